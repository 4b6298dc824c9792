package unnamed;

/**
 * An option of a server-sent option document (radio, check box or text): id, label, detail
 * text, whether it is checked or active, and whether it is a section title.
 */
public final class Slot2 {
  public byte id;
  public String label;
  public String detail = "";
  public boolean checked;
  public boolean active = true;
  public boolean titled;

  public Slot2(byte id, String label) {
    this.id = id;
    this.label = label;
  }
}

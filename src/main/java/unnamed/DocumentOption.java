package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An option of a server-sent option document (radio, check box or text): id, label, detail
 * text, whether it is checked or active, and whether it is a section title. It is carried as
 * the data item of its list row.
 */
public final class DocumentOption extends DataItem {
  public byte id;
  public String detail = "";
  public boolean checked;
  public boolean active = true;
  public boolean titled;

  public DocumentOption(byte id, String label) {
    super((byte) 0);
    this.id = id;
    this.label = label;
  }

  public final boolean isSameAs(DataItem other) {
    return other instanceof DocumentOption && ((DocumentOption) other).id == this.id;
  }

  public final DataItem duplicate() {
    DocumentOption copy = new DocumentOption(this.id, this.label);
    copy.detail = this.detail;
    copy.checked = this.checked;
    copy.active = this.active;
    copy.titled = this.titled;
    return copy;
  }

  public final String describe(boolean wantLabel) {
    return wantLabel || this.detail == null || this.detail.length() == 0 ? this.label : this.detail;
  }

  public final Image getIcon(boolean ignored) {
    return null;
  }
}

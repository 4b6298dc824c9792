package unnamed;

/**
 * Handler 207 of a server-sent option document: the document (its sections of options), its
 * title and label, the option chosen last, and sending the chosen option ids back.
 */
public final class PlaceState extends ScreenContext {
  public OptionDocument document = new OptionDocument();
  public String title = "";
  public String label = "";
  public DocumentOption selectedSlot;
  public int selectedIndex = -1;
  /** The last ids sent and whether they were confirmed. */
  public byte[] sentIds;
  public boolean confirmed;

  public PlaceState(int id, ActionTarget owner) {
    super(207, owner);
  }

  /** Sends the chosen option ids (confirmed = final choice) and leaves the document. */
  public final void navigate(byte[] ids, boolean confirm) {
    this.sentIds = ids;
    this.confirmed = confirm;
    if (confirm) {
      this.owner.goBack();
    }
  }

  /** Opens the detail of an option row. */
  public final void open(ListItem item) {
    if (item != null && item.data instanceof DocumentOption) {
      this.selectedSlot = (DocumentOption) item.data;
      this.owner.showMessage(null, this.selectedSlot.detail, 1);
    }
  }

  /** The sections of the option document. */
  public static final class OptionDocument {
    public Section[] sections = new Section[0];
  }
}

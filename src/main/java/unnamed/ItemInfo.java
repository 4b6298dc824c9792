/*
 * A mutable holder for one list entry and the DataItem behind it; the constructor just sets the
 * defaults.
 */
package unnamed;

public final class ItemInfo
{
  public byte type;
  public String label;
  public boolean selected;
  public String hint;
  public int index;
  public DataItem item;
  public String detail;
  
  public ItemInfo() {
    super();
    this.type = 0;
    this.selected = false;
    this.item = null;
    this.hint = null;
    this.detail = null;
  }
}

package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A row of an icon list (route option entries, MainMenuScreen): an icon in a box of a given
 * size, a title, and the index of the entry it stands for (ListItem.index).
 */
public final class ImageEntry extends ListItem {
  /** Side of the icon box; the row is at least this high. */
  private final int iconSize;

  public ImageEntry(int iconSize, Image icon, BaseScreen screen, String title, int index, int flags) {
    super(screen, index, icon, title, flags);
    this.index = index;
    this.iconSize = iconSize;
  }

  public int getPreferredHeight(int width) {
    int h = super.getPreferredHeight(width);
    int min = this.iconSize + 2 * this.padding + 4;
    return h < min ? min : h;
  }
}

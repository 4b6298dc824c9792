package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Paints the turn of the next manoeuvre in the guidance panel box: the manoeuvre icon of the
 * guidance state centred in the box, or a straight-on arrow while there is no icon.
 */
public final class ArrowPainter {
  private final int left;
  private final int top;
  private final int width;
  private final int height;
  private final ListItemState navData;

  public ArrowPainter(int left, int top, int width, int height, ListItemState navData) {
    this.left = left;
    this.top = top;
    this.width = width;
    this.height = height;
    this.navData = navData;
  }

  public final void paint(Graphics g) {
    int cx = this.left + (this.width >> 1);
    int cy = this.top + (this.height >> 1);
    Image icon = this.navData == null ? null : this.navData.getIcon();
    if (icon != null) {
      g.drawImage(icon, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
      return;
    }
    int thickness = Math.max(2, this.width / 8);
    // direction 0 = up (straight on)
    TextUtil.drawArrow(g, cx, this.top + this.height - 4, thickness, 0);
  }
}

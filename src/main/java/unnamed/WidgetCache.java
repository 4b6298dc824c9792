package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Off-screen copy of a widget's content. When cached, render(g, false) draws the copy and
 * render(g, true) refreshes the copy's validity after the content was painted anew.
 */
public final class WidgetCache {
  public boolean cached;
  private Image image;
  private boolean valid;

  public final void setImage(Image img) {
    this.image = img;
    this.cached = img != null;
    this.valid = false;
  }

  /** Draws the stored copy (store == false) or marks it as up to date (store == true). */
  public final boolean render(Graphics g, boolean store) {
    if (this.image == null) {
      return false;
    }
    if (store) {
      this.valid = true;
      return true;
    }
    if (!this.valid) {
      return false;
    }
    g.drawImage(this.image, 0, 0, Graphics.TOP | Graphics.LEFT);
    return true;
  }

  public final void invalidate() {
    this.valid = false;
  }
}

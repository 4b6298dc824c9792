package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One marker on the map screen (MapScreen): an icon centred on a screen point of the map image,
 * with the item it stands for. type is the marker's role (0 to 6 the fixed markers, 99 places and
 * nearby items); state 0 hides it, 1 and 2 show it.
 */
public final class Marker {
  private final MapScreen owner;
  public final int type;
  /** Index of the marker in its list (places or nearby items). */
  public int index;
  public byte state;
  public short x;
  public short y;
  public short width;
  public short height;
  public Image icon;
  public DataItem item;

  public Marker(MapScreen owner, int type) {
    this.owner = owner;
    this.type = type;
  }

  /**
   * Sets the icon and item; a marker that is not fixed is placed at its item's position
   * (tag latitude, value longitude) and shown when that lies on the map image.
   */
  public final void set(int index, Image icon, DataItem item, boolean fixed) {
    this.index = index;
    this.icon = icon;
    this.item = item;
    if (icon != null) {
      this.width = (short) icon.getWidth();
      this.height = (short) icon.getHeight();
    } else {
      this.width = 10;
      this.height = 10;
    }
    this.state = 0;
    if (!fixed && item != null) {
      if (this.project(item.value, item.tag)) {
        this.state = 1;
      }
    }
  }

  /** Moves the marker to the map position x (longitude), y (latitude), in micro-degrees. */
  public final void setLocation(int x, int y) {
    this.project(x, y);
  }

  private boolean project(int lon, int lat) {
    MapViewport viewport = this.owner.projector;
    if (viewport == null) {
      return false;
    }
    boolean inside = viewport.project(lat, lon, (this.width + this.height) >> 1);
    this.x = (short) viewport.screenX;
    this.y = (short) viewport.screenY;
    return inside;
  }

  /** Puts the marker at a screen point of the map and shows it; the item is dropped unless kept. */
  public final void placeAt(int x, int y, boolean keepItem) {
    this.x = (short) x;
    this.y = (short) y;
    this.state = 1;
    if (!keepItem) {
      this.item = null;
    }
  }

  /**
   * Gives the marker a pin item at the map position under it; without a map, or when the marker
   * is outside the view, the item stays null.
   */
  public final void createItem(int viewWidth, int viewHeight) {
    MapViewport viewport = this.owner.projector;
    if (viewport == null || this.x < 0 || this.y < 0 || this.x >= viewWidth || this.y >= viewHeight) {
      return;
    }
    int savedX = viewport.x;
    int savedY = viewport.y;
    if (viewport.hitTest(this.x, this.y)) {
      DataItem pin = new AddressItem((byte) 11);
      pin.tag = viewport.y;
      pin.value = viewport.x;
      this.item = pin;
    }
    viewport.x = savedX;
    viewport.y = savedY;
  }

  /** True when the window of halfSize pixels around x, y overlaps the marker. */
  public final boolean contains(int x, int y, int halfSize) {
    int dx = x - this.x;
    int dy = y - this.y;
    if (dx < 0) {
      dx = -dx;
    }
    if (dy < 0) {
      dy = -dy;
    }
    return dx <= (this.width >> 1) + halfSize && dy <= (this.height >> 1) + halfSize;
  }

  /** Draws the marker centred on its point; one lying wholly outside the view is skipped. */
  public final void paint(Graphics g, int originX, int originY, int viewWidth, int viewHeight) {
    int left = this.x - (this.width >> 1);
    int top = this.y - (this.height >> 1);
    if (left + this.width < 0 || top + this.height < 0 || left > viewWidth || top > viewHeight) {
      return;
    }
    if (this.icon != null) {
      g.drawImage(this.icon, originX + left, originY + top, Graphics.TOP | Graphics.LEFT);
    } else {
      g.setColor(0);
      g.fillRect(originX + left, originY + top, this.width, this.height);
    }
  }
}

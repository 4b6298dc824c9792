package unnamed;

/**
 * The part of the server map image shown on the route screen. World units are micro-degrees
 * divided by 10 (x = longitude, y = latitude); the view has an origin (top-left of the image in
 * world units) and a zoom (world units per pixel). Results of the conversions are left in the
 * fields: x/y (world), screenX/screenY (pixels of a projected position), pixelX/pixelY (pixels
 * of the last hit test).
 */
public final class MapViewport {
  public int x;
  public int y;
  public int screenX;
  public int screenY;
  public int pixelX;
  public int pixelY;
  /** True for layers whose extent wraps around (extent of 10,000,000 or more). */
  public boolean wrapped;

  private final RouteScreen owner;
  private int originX;
  private int originY;
  private int zoom = 1;
  private int widthPx;
  private int heightPx;
  private int flags;
  private boolean placed;

  public MapViewport(RouteScreen owner) {
    this.owner = owner;
  }

  public final void setFlag(int bit, boolean on) {
    if (on) {
      this.flags |= bit;
    } else {
      this.flags &= ~bit;
    }
  }

  /** Sets the world position (the centre of the view). */
  public final void setCenter(long cx, long cy) {
    this.x = (int) cx;
    this.y = (int) cy;
  }

  public final void setCenter(long cx, long cy, long unused) {
    this.setCenter(cx, cy);
  }

  /** Moves the world position by an offset in world units. */
  public final void project(long dx, long dy) {
    this.x += (int) dx;
    this.y += (int) dy;
  }

  /** Converts a position (latitude, longitude in micro-degrees) to world units in x/y. */
  public final void project(int lat, int lon) {
    this.x = lon / 10;
    this.y = lat / 10;
  }

  /**
   * Converts a position to pixels of the image (screenX/screenY); true when it lies inside
   * the image extended by the margin.
   */
  public final boolean project(int lat, int lon, int margin) {
    this.screenX = (lon / 10 - this.originX) / this.zoom;
    this.screenY = (this.originY - lat / 10) / this.zoom;
    return this.screenX >= -margin && this.screenY >= -margin && this.screenX < this.widthPx + margin
        && this.screenY < this.heightPx + margin;
  }

  public final boolean contains(int lat, int lon, int margin) {
    return this.project(lat, lon, margin);
  }

  /** Sets the view from a map layer header. */
  public final void setView(int originY, int originX, long centerY, int extentX, int extentY, int zoom,
      long centerX, long centerY2) {
    this.originX = originX;
    this.originY = originY;
    this.zoom = zoom <= 0 ? 1 : zoom;
    this.widthPx = extentX / this.zoom;
    this.heightPx = extentY / this.zoom;
    this.x = (int) centerX;
    this.y = (int) centerY;
  }

  /** Converts a pixel of the view to world units (x/y); true when it lies in the image. */
  public final boolean hitTest(int px, int py) {
    this.pixelX = px;
    this.pixelY = py;
    this.x = this.originX + px * this.zoom;
    this.y = this.originY - py * this.zoom;
    return px >= 0 && py >= 0 && px < this.widthPx && py < this.heightPx;
  }

  /** Places the view for a request: a position x with a width and a zoom value. */
  public static void place(MapViewport v, int x, int width, int zoom) {
    v.placed = true;
    v.x = width;
    v.zoom = zoom <= 0 ? 1 : zoom;
  }

  public static void release(MapViewport v) {
    v.placed = false;
  }
}

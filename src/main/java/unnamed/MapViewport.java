package unnamed;

/**
 * The part of the server map image shown on the route screen. A map layer's header gives the
 * centre as (latitude, longitude) in micro-degrees and the extents (longitude, latitude) at ten
 * times micro-degrees; the view keeps the south-west corner and the zoom (micro-degrees per
 * pixel), north up. Results of the conversions are left in the fields: x/y (the position moved
 * or projected), screenX/screenY (pixels of a projected position), x/y and pixelX/pixelY
 * (longitude, latitude of the last hit test).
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

  /** Sets the world position of a position (latitude, longitude): x the longitude, y the latitude. */
  public final void setCenter(int lat, int lon) {
    this.setCenter((long) lon, (long) lat);
  }

  public final void setCenter(long lat, long lon, long unused) {
    this.setCenter((int) lat, (int) lon);
  }

  /** Moves the world position by an offset in world units. */
  public final void project(long dx, long dy) {
    this.x += (int) dx;
    this.y += (int) dy;
  }

  /** Converts a position (latitude, longitude in micro-degrees) to planar units of about a metre in x/y. */
  public final void project(int lat, int lon) {
    this.x = lon / 10;
    this.y = lat / 10;
  }

  /**
   * Converts a position to pixels of the image (screenX/screenY); true when it lies inside
   * the image extended by the margin.
   */
  public final boolean project(int lat, int lon, int margin) {
    this.screenX = (lon - this.originX) / this.zoom;
    this.screenY = (this.originY + this.heightPx * this.zoom - lat) / this.zoom;
    return this.screenX >= -margin && this.screenY >= -margin && this.screenX < this.widthPx + margin
        && this.screenY < this.heightPx + margin;
  }

  public final boolean contains(int lat, int lon, int margin) {
    return this.project(lat, lon, margin);
  }

  /** Sets the view from a map layer header: its south and west edges, extents and zoom. */
  public final void setView(int south, int west, long centerY, int extentLon, int extentLat, int zoom,
      long centerX, long centerY2) {
    this.originX = west;
    this.originY = south;
    this.zoom = zoom <= 0 ? 1 : zoom;
    this.widthPx = extentLon / 10 / this.zoom;
    this.heightPx = extentLat / 10 / this.zoom;
  }

  /** Converts a pixel of the view to its longitude (x) and latitude (y); true when it lies in the image. */
  public final boolean hitTest(int px, int py) {
    this.pixelX = this.x = this.originX + px * this.zoom;
    this.pixelY = this.y = this.originY + (this.heightPx - py) * this.zoom;
    return px >= 0 && py >= 0 && px < this.widthPx && py < this.heightPx;
  }

  /** Places the view for a request: a position x with a width and a zoom value. */
  public static void place(MapViewport v, int x, int width, int zoom) {
    v.placed = true;
    v.x = x;
    v.zoom = zoom <= 0 ? 1 : zoom;
  }

  public static void release(MapViewport v) {
    v.placed = false;
  }
}

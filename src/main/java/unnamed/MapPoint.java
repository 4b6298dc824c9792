package unnamed;

/**
 * A map position for the map screen's markers (RouteInfo.nextManeuver): x is the longitude and
 * y the latitude, both in micro-degrees; invalid until set.
 */
public final class MapPoint {
  public int x = Integer.MIN_VALUE;
  public int y = Integer.MIN_VALUE;

  public final void set(int x, int y) {
    this.x = x;
    this.y = y;
  }

  public final void clear() {
    this.x = Integer.MIN_VALUE;
    this.y = Integer.MIN_VALUE;
  }

  public final boolean isValid() {
    return this.x != Integer.MIN_VALUE && this.y != Integer.MIN_VALUE;
  }
}

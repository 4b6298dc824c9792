package unnamed;

/**
 * A position in micro-degrees (lat/lon); latitude/longitude hold the same values for callers
 * that read them under those names.
 */
public final class GeoPoint {
  public int lat;
  public int lon;
  public int latitude;
  public int longitude;

  public final void set(GeoPoint p) {
    this.lat = this.latitude = p.lat;
    this.lon = this.longitude = p.lon;
  }

  public final void set(int lat, int lon) {
    this.lat = this.latitude = lat;
    this.lon = this.longitude = lon;
  }

  public final void set(SavedState s) {
    this.set(s.latitudeE6, s.longitudeE6);
  }

  /** True once a position has been set (0,0 counts as unset). */
  public final boolean isValid() {
    return this.lat != 0 || this.lon != 0;
  }
}

package unnamed;

/**
 * Turns a position into the (tag, value) pair of a location item: tag is the latitude and
 * value the longitude in micro-degrees. The same pair is kept under the names the callers read
 * (resultTag/resultValue, name/position, latitudeE6/longitudeE6).
 */
public final class Geocoder {
  public int latitudeE6;
  public int longitudeE6;
  public int resultTag;
  public int resultValue;
  public int name;
  public int position;

  private void set(int lat, int lon) {
    this.latitudeE6 = this.resultTag = this.name = lat;
    this.longitudeE6 = this.resultValue = this.position = lon;
  }

  /** Takes the position of a location item. */
  public final void copyValue(DataItem item) {
    this.set(item.tag, item.value);
  }

  public final void geocode(DataItem item) {
    this.copyValue(item);
  }

  /** Takes a position (the session's current location). */
  public final void encode(GeoPoint p) {
    this.set(p.lat, p.lon);
  }

  /** Takes the position of a GPS fix. */
  public final void resolve(SavedState fix) {
    this.set(fix.latitudeE6, fix.longitudeE6);
  }
}

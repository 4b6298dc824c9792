package unnamed;

/**
 * The simulated GPS source used when no receiver is connected: it reports a fix at the
 * position it was given (setPosition) and follows the route when told to (refresh). The
 * static mode holds the login method chosen in the settings.
 */
public final class Units implements Controller {
  public static int mode;

  private final Buffer store;
  private int state;
  private int lat;
  private int lon;
  private int fixes;

  public Units(Buffer store) {
    this.store = store;
  }

  public final void setPosition(int lat, int lon) {
    this.lat = lat;
    this.lon = lon;
  }

  public final void setMode(int m) {
    this.state = m;
  }

  public final void activate() {
    this.state = 1;
  }

  public final int getMode() {
    return this.state;
  }

  /** Writes the current position as a fix into the state; returns the fix number. */
  public final int indexOf(SavedState s) {
    if (this.state == 0) {
      return -1;
    }
    s.latitudeE6 = this.lat;
    s.longitudeE6 = this.lon;
    s.timestamp = System.currentTimeMillis();
    return ++this.fixes;
  }

  public final int clear() {
    this.fixes = 0;
    return 0;
  }

  public final void update() {
  }

  /** Starts over from the first fix. */
  public final void refresh() {
    this.fixes = 0;
  }

  public final void reset() {
    this.state = 0;
    this.fixes = 0;
  }
}

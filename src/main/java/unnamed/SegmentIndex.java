package unnamed;

/**
 * The index of the route segment the vehicle is on, as last set by the navigator
 * (RouteNavigator) for the route state and for the route data cursor.
 */
public final class SegmentIndex {
  /** The current segment index; 0 before the first fix on the route. */
  public int index;

  public final void setIndex(int index) {
    this.index = index;
  }
}

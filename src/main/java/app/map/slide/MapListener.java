package app.map.slide;

/**
 * Interface for map rendering callbacks: zoom level, region and style changes.
 */
public interface MapListener {
  /**
   * Called when the zoom level changes.
   * @param level new zoom level index
   */
  public void onLevelChanged(int level);

  /**
   * Called when the current map region changes.
   * @param x region grid X
   * @param y region grid Y
   * @param z region grid Z
   */
  public void onRegionChanged(int x, int y, int z);

  /**
   * Called when the map style changes.
   * @param inverted style value
   */
  public void onStyleChanged(int inverted);
}

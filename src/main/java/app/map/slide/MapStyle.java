package app.map.slide;

/**
 * Abstract base class defining map rendering style parameters.
 * Contains colors, widths and spacing used when drawing the map.
 */
public abstract class MapStyle {

  // Spacing
  public int minSpacing = 20;
  public int maxSpacing = 60;

  public int ringWidth;

  public int labelWidth;

  // Color values
  public int bgColor;
  public int ditherColor;
  public int waterColor;
  public int shadowColor;

  public int markerSize;

  public short iconSize = 30;

  // Day/night mode flag
  public boolean isDay = true;

  /**
   * The argument is not used here, so every field keeps its initializer value until a subclass
   * assigns it.
   */
  protected MapStyle(short minRouteWidth) {
  }
}

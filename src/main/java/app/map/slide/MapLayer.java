package app.map.slide;

import app.ui.widget.ToolkitImage;

/**
 * Abstract base class for map layer data.
 * The layer's data source is held in an ToolkitImage container.
 */
public abstract class MapLayer {

  public byte zoomLevel = -1;

  protected ToolkitImage dataSource = null;

  // Long.MIN_VALUE marks the key as unset
  public long screenPos = Long.MIN_VALUE;

  /**
   * Stores the zoom level only; dataSource stays null and cacheKey stays at the unset marker until
   * a subclass fills them.
   */
  public MapLayer(byte zoomLevel) {
    this.zoomLevel = zoomLevel;
  }
}

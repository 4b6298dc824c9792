package app.label;

import app.core.io.Session;
import app.core.layout.CodeEntryList;
import app.line.LineState;
import app.lookup.SegmentMath;
import app.map.slide.MapListener;
import app.map.slide.SlideMapStyle;
import app.route.RouteSink;
import app.ui.widget.Surface;

/**
 * Owns the label renderer, its backing surface and the two label styles.
 */
public final class MapLabelView {
  static int defaultTextSize = 40;
  private SlideMapStyle[] styles;  // [0] used while icons are shown, [1] otherwise
  private LabelSurface buffer;   // backing surface for the renderer
  private LabelCanvas renderer;       // active renderer (null until setSize)
  private int offset;                   // Y offset, clamped by the renderer
  private boolean smoothing;             // smoothing flag passed to styles and offset clamping
  private boolean dirty;                  // passed to the renderer on setup
  private boolean showLabels;
  // Data providers, set by init()
  private MapListener theme;            // theme callback listener
  private RouteSink labelSource;
  private SegmentMath metrics;
  private Session dataSource;
  private boolean showIcons;
  private CodeEntryList target;           // overview record set by the guidance driver

  public MapLabelView() {
    labelSource = null;
    metrics = null;
    theme = null;
    dataSource = null;
    styles = new SlideMapStyle[2];
    buffer = null;
    renderer = null;
    offset = 0;
    smoothing = true;
    dirty = false;
    showLabels = true;
    showIcons = true;
    dirty = true;
  }

  public final boolean init(RouteSink textSource,
      SegmentMath routeLookup, Session chunkLoader) {
    labelSource = textSource;
    metrics = routeLookup;
    dataSource = chunkLoader;
    return true;
  }

  /**
   * Create the surface, styles and renderer for the given size.
   * Any failure is ignored.
   */
  public final void setSize(int width, int height) {
    // Any exception or error is swallowed. Fields assigned before the failure keep their new
    // values.
    try {
      if (width <= 0 || height <= 0) {
        return;
      }
      // A new size drops the old surface and builds a new one. The same size reuses it.
      if (buffer != null && (width != buffer.width || height != buffer.height)) {
        buffer = null;
      }

      if (buffer == null) {
        buffer = new LabelSurface();
        buffer.resize(width, height, true);
      }

      if (styles[0] == null) {
        styles[0] = new SlideMapStyle(true);
      }
      if (styles[1] == null) {
        styles[1] = new SlideMapStyle(false);
      }

      int w = (buffer != null) ? buffer.width : 200;
      int h = (buffer != null) ? buffer.height : 300;

      styles[0].updateWidths(smoothing, w, h);
      styles[1].updateWidths(smoothing, w, h);

      // A new engine is built on every call, even when the size is unchanged.
      renderer = new LabelEngine(width, height);
      renderer.owner = this;
      // Bind data sources
      renderer.textSource = labelSource;
      renderer.dataSource = dataSource;
      // Bind buffer and current style
      renderer.surface = buffer;
      renderer.style = styles[0];
      renderer.setup();

      // The new size can narrow the valid range, so the stored offset is clamped again.
      offset = renderer.clampOffset(smoothing, offset);
      renderer.configure(dirty, showLabels);
    } catch (Throwable t) {
    }
  }

  /**
   * Return the renderer's bottom edge, or -1 without a renderer.
   */
  public final int getLabelCount() {
    return renderer != null ? renderer.bottom : -1;
  }


  public final void resizeIfChanged(int width, int height) {
    if (renderer == null || buffer == null || width <= 0 || height <= 0) return;
    if (renderer.getWidth() == width && renderer.getHeight() == height)
      return;  // unchanged

    // Stop renderer before any resize mutations
    int savedStatus = 0;
    // Only a renderer in state 1 or 2 before stop is rendered again after the resize.
    if (renderer.state > 0 && renderer.state <= 2) savedStatus = 1;
    renderer.stop();

    // drawTo renders under the same lock, so a render started there never sees the surface
    // mid-resize.
    synchronized (this) {
      buffer.resize(width, height, true);
    }

    if (renderer != null) {
      renderer.resize(width, height);
      offset = renderer.clampOffset(smoothing, offset);
    }
    // setSize creates both styles together, so styles[1] is present whenever styles[0] is.
    if (styles[0] != null) {
      styles[0].updateWidths(smoothing, buffer.width, buffer.height);
      styles[1].updateWidths(smoothing, buffer.width, buffer.height);
    }

    if (savedStatus != 0) {
      drawTo(null, false, false);
    }
  }

  /**
   * Toggle smoothing and re-layout if state changed.
   */
public final void setSmoothing(boolean enabled) {
    if (renderer != null && enabled != smoothing) {
      // drawTo skips rendering in state 1, so the renderer is stopped and given 50 ms before the
      // redraw.
      if (renderer.state == 1) {
        renderer.stop();
        try {
          Thread.sleep(50);
        } catch (Exception ex) {
        }
      }
      smoothing = enabled;
      styles[0].updateWidths(smoothing, buffer.width, buffer.height);
      styles[1].updateWidths(smoothing, buffer.width, buffer.height);
      offset = renderer.clampOffset(smoothing, offset);
      drawTo(null, false,false);
    } else {
      smoothing = enabled;
    }
  }

  /**
   * Shift the Y draw offset and clamp it to the valid viewport range.
   */
  public final int addOffset(int deltaY) {
    // Without a renderer the offset accumulates unclamped until the next clamp.
    offset += deltaY;
    if (renderer != null) {
      offset = renderer.clampOffset(smoothing, offset);
      drawTo(null, false, false);
    }
    return offset;
  }

  /**
   * Store the map-feature listener (theme/style callbacks).
   */
  public final void setTheme(MapListener ms) {
    theme = ms;
  }

  /**
   * Toggle POI icon rendering and stop/restart the engine to apply the change.
   */
  public final void setShowIcons(boolean showIcons) {
    if (renderer != null && showIcons != this.showIcons) {
      if (renderer.state == 1) {
        renderer.stop();
        try {
          Thread.sleep(50);
        } catch (Exception ex) {
        }
      }
      this.showIcons = showIcons;
      if (renderer != null) {
        renderer.setShowIcons(this.showIcons);
      }
      drawTo(null, false, false);
    } else {
      this.showIcons = showIcons;
    }
  }

  /**
   * Dispose and null the renderer, the buffer, the styles and the theme.
   */
  public final void release() {
    if (renderer != null) {
      renderer.dispose();
      renderer = null;
    }
    if (buffer != null) {
      buffer.recycle();
      buffer = null;
    }
    // After release, renderer is null, so the methods that check it do nothing until setSize runs
    // again.
    styles[0] = styles[1] = null;
    theme = null;
  }

  /**
   * Pass the overlay on to the renderer, if any.
   */
  public final void setOverlay(MapListener overlay) {
    if (renderer != null) {
      renderer.setOverlay(overlay);
    }
  }

  /**
   * Mark the renderer dirty
   */
  public final void refresh() {
    if (renderer != null) {
      renderer.invalidate();
    }
  }

  /**
   * Render with the current style unless the renderer is busy (state 1).
   */
  public final void drawTo(LineState banner, boolean isPresent, boolean drawText) {
    synchronized (this) {
      if (renderer != null) {
        // setSize only ever creates a LabelEngine, so the cast holds.
        LabelEngine eng = (LabelEngine) renderer;
        if (eng.state != 1) {
          eng.style = showIcons ? styles[0] : styles[1];
          eng.render(banner, theme, false,drawText);
        }
      }
    }
  }

  /**
   * Let the renderer draw onto the canvas.
   */
  public final void draw(Surface canvas, int x, int y) {
    if (renderer != null) {
      renderer.draw(canvas, x, y);
    }
  }

  /**
   * Keep the overview record (route links around the next maneuver) the guidance driver shows
   * and mark the renderer dirty so the next drawTo redraws.
   */
  public final void setTarget(CodeEntryList overview) {
    target = overview;
    refresh();
  }

  /**
   * Return the renderer's top edge, or 0 without a renderer.
   */
  public final int getOffsetY() {
    return (renderer == null) ? 0 : renderer.top;
  }
}

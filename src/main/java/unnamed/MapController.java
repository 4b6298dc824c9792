/*
 * Holds the map's display settings and builds a NavigationMap that draws into an off-screen
 * PixelCanvas with one of two ColorScheme layers. setSources should come before configure, because
 * configure gives the data source and renderer to the new map only once and later calls do not
 * reach it. Each setter stores its flag and, when a map exists, passes the change on to it.
 * Night-mode and follow changes first cancel a draw in progress. If configure fails, mapView stays
 * null and each map call here does nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MapController {
  String title;
  static int cellSize = 40;
  private Buffer dataSource = null;
  private ImageFactory renderer;
  private RouteNavigator styleSet;
  /**
   * Index 0 is built with ColorScheme(true) and is used while following GPS. Index 1 is built with
   * false and is used otherwise. Both are always laid out together.
   */
  private ColorScheme[] layers = new ColorScheme[2];
  private PixelCanvas viewport = null;
  private MapView mapView = null;
  private int drawState = 0;
  private boolean nightMode = false;
  private boolean headingUp = false;
  private boolean showGrid = true;
  private boolean followGps = true;
  private boolean simpleMode;

  public MapController(boolean simpleMode) {
    this.simpleMode = simpleMode;
    // Heading-up is always on; no method here turns it off.
    headingUp = true;
  }

  public final boolean setSources(Buffer dataSource, ImageFactory renderer) {
    this.dataSource = dataSource;
    this.renderer = renderer;
    return true;
  }

  public final void configure(int width, int height, TextFont font, String title) {
    this.title = title;

    if (width > 0 && height > 0) {
      try {
        // A size change drops the old canvas so that a buffer of the new size is allocated below;
        // the same size keeps the existing canvas.
        if (viewport != null && (width != viewport.width || height != viewport.height)) {
          viewport = null;
        }

        if (viewport == null) {
          viewport = new PixelCanvas();
          viewport.allocate(width, height);
        }

        int canvasW;
        int canvasH;
        MapController self = this;
        if (self.layers[0] == null) {
          self.layers[0] = new ColorScheme(true);
        }

        if (self.layers[1] == null) {
          self.layers[1] = new ColorScheme(false);
        }

        if (self.viewport == null) {
          canvasW = 200;
          canvasH = 300;
        } else {
          canvasW = self.viewport.width;
          canvasH = self.viewport.height;
        }

        self.layers[0].layout(self.nightMode, canvasW, canvasH);
        self.layers[1].layout(self.nightMode, canvasW, canvasH);
        layers[0].font = font;
        layers[1].font = font;

        // Each configure call builds a new map, replacing any previous one.
        mapView = new NavigationMap(width, height);
        mapView.controller = this;
        mapView.walker = dataSource;
        mapView.imageSource = renderer;
        mapView.canvasBuffer = viewport;
        mapView.theme = layers[0];
        mapView.init();
        drawState = mapView.applyNightMode(nightMode, drawState);
        mapView.setOptions(headingUp, showGrid);
      } catch (Throwable ignored) {
        viewport = null;
        mapView = null;
      }
    }
  }

  public final void setShowGrid(boolean showGrid) {
    this.showGrid = showGrid;
    if (mapView != null) {
      mapView.setOptions(headingUp, this.showGrid);
    }
  }

  public final void setNightMode(boolean nightMode) {
    if (mapView != null && !mapView.stopped) {
      if (nightMode != this.nightMode) {
        // State 1 marks a draw in progress. It is cancelled and given 50 ms to stop before the
        // schemes are laid out again underneath it.
        if (mapView.state == 1) {
          mapView.cancelDraw();

          try {
            Thread.sleep(50L);
          } catch (Exception ignored) {
          }
        }

        this.nightMode = nightMode;
        layers[0].layout(this.nightMode, viewport.width, viewport.height);
        layers[1].layout(this.nightMode, viewport.width, viewport.height);
        drawState = mapView.applyNightMode(nightMode, drawState);
        // A null target redraws at the current position with the new colours.
        moveTo(null, false, false);
        return;
      }
    }

    // With no live map, or no change, only the flag is stored; configure applies it later.
    this.nightMode = nightMode;
  }

  public final void setStyle(RouteNavigator navigator) {
    this.styleSet = navigator;
  }

  public final void setFollowGps(boolean followGps) {
    if (mapView != null && followGps != this.followGps) {
      if (mapView.state == 1) {
        mapView.cancelDraw();

        try {
          Thread.sleep(50L);
        } catch (Exception ignored) {
        }
      }

      this.followGps = followGps;
      if (!mapView.stopped) {
        moveTo(null, false, false);
      }

    } else {
      this.followGps = followGps;
    }
  }

  public final void setListener(RouteNavigator listener) {
    if (mapView != null) {
      mapView.setListener(listener);
    }

  }

  /**
   * The text argument is not used; the map reloads from its own source.
   */
  public final void reloadData(String text) {
    if (mapView != null) {
      mapView.reload();
    }

  }

  public final void redraw() {
    if (mapView != null) {
      mapView.redraw();
    }

  }

  public final void moveTo(Snapshot target, boolean flag1, boolean animate) {
    if (mapView != null && !mapView.stopped) {
      NavigationMap nav = (NavigationMap) mapView;
      if (nav.state != 1) {
        // The scheme is chosen on each move, so a follow change takes effect on the next call.
        // While a draw is running (state 1) the move is skipped.
        nav.theme = followGps ? layers[0] : layers[1];
        nav.onPointerUpdate(target, styleSet, false, animate);
      }
    }
  }

  public final void paint(Graphics graphics, int x, int y) {
    if (mapView != null) {
      mapView.paint(graphics, x, y, simpleMode);
    }

  }
}

/*
 * Contract for the tile renderer: building, looking up, adding and dropping tiles per route
 * segment, with lifecycle controls (start, stop, pause, resume, reset) and state queries. It also
 * hands out a rerouter iterator for a row and column, and serializes its state to a stream.
 */
package inca.navigation.map;

import app.core.cell.CellInfo;
import app.core.io.Updater;
import app.map.RouteSegment;
import app.map.Tile;

import inca.connection.RouteModel;

import inca.navigation.TrailPointIterator;

import java.io.DataOutputStream;
import java.io.IOException;

public interface RenderCallback {
    void addTile(Tile tile);

    Tile buildTile(RouteSegment route, int zoomLevel, boolean useCoarse, int detailLevel);

    void clearAll();

    void dropTile(RouteSegment route);

    void finish();

    void flush();

    Tile getTile(RouteSegment route);

    TrailPointIterator getRerouter(int row, int col);

    void invalidate();

    boolean isBusy();

    boolean isCancelled();

    boolean isRendering();

    void pause();

    void render(CellInfo cellInfo, boolean flag);

    void renderTileAt(Updater updater, int row);

    void reset();

    void resume();

    void setEnabled(boolean enabled);

    void setRouteView(RouteModel routeModel);

    void setZoom(int zoom);

    void start();

    void stop();

    /**
     * RenderPacket sends its message body through this method.
     */
    boolean writeTo(DataOutputStream out) throws IOException;
}

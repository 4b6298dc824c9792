package app.label;

import app.line.LineState;
import app.lookup.SegmentMath;
import app.map.slide.MapListener;
import app.route.RouteBlock;
import app.route.RouteState;
import app.route.RouteWalker;
import app.ui.widget.Surface;

/**
 * Renders the slide map: the route ahead of the matched vehicle position and the roads branching
 * off it, turned to the heading and laid towards a horizon, the vehicle marker and the road name
 * labels. render draws into the surface; draw copies it to the screen with the label texts.
 */
final class LabelEngine extends LabelCanvas {
    /** Route links drawn ahead of the vehicle. */
    private static final int MAX_LINKS = 40;
    /** Map units from the vehicle to the top of the flat view at walking speed. */
    private static final int BASE_RANGE = 250;

    private final PathPainter painter = new PathPainter();
    private final PathWalker walker = new PathWalker(this);
    private final RoutePath path = new RoutePath();
    private final RouteState node = new RouteState();
    private LabelLayout layout;
    private MapListener overlay;
    private boolean showLabels = true;
    private boolean dayStyle = true;
    private boolean styleChanged = true;
    private boolean dirty = true;
    private volatile boolean stopped;
    private int level = -1;
    private int regionX = Integer.MIN_VALUE;
    private int regionY = Integer.MIN_VALUE;

    LabelEngine(int width, int height) {
        super(width, height);
    }

    final void configure(boolean perspective, boolean showLabels) {
        this.clampToBounds = perspective;
        this.showLabels = showLabels;
        this.dirty = true;
    }

    final void stop() {
        if (state == 1) {
            stopped = true;
        }
        state = 0;
    }

    final void setShowIcons(boolean day) {
        if (day != dayStyle) {
            dayStyle = day;
            styleChanged = true;
        }
    }

    final void setOverlay(MapListener overlay) {
        this.overlay = overlay;
    }

    final void invalidate() {
        dirty = true;
    }

    final void dispose() {
        stop();
        surface = null;
        layout = null;
        overlay = null;
        painter.setTarget(null);
    }

    /**
     * Renders the view for the matched state (null repeats the last view). Nothing is drawn
     * without route data or a surface.
     */
    final void render(LineState at, MapListener listener, boolean force, boolean drawText) {
        if (surface == null || surface.canvas == null || textSource == null || !textSource.isReady() || style == null) {
            return;
        }
        state = 1;
        stopped = false;
        Surface g = surface.canvas;
        painter.setTarget(g);
        if (layout == null) {
            layout = new LabelLayout(this, textSource, painter);
        }
        if (at != null && at.index != 0 && !placeVehicle(at)) {
            state = 0;
            return;
        }
        notifyListeners(listener);

        g.setClip(0, 0, width, height);
        g.setColor(style.bgColor);
        g.fillRect(0, 0, width, height);
        if (clampToBounds && style.skyEffect != 0) {
            g.setColor(style.skyEffect);
            g.fillRect(0, 0, width, top);
        }

        layout.reset(style);
        int first = at != null && at.index != 0 ? at.index : routeStart;
        // roads branching off the route first, then the route over them
        for (int pass = 0; pass < 2 && !stopped; pass++) {
            RouteWalker links = new RouteWalker(textSource, first, -1, 0, -1);
            for (int n = 0; links.hasNext() && n < MAX_LINKS && !stopped; n++) {
                int link = links.getCurrent();
                if (pass == 0) {
                    drawBranches(link);
                } else {
                    drawLink(link, style.routeFill, style.routeBorder, style.maxSpacing);
                    if (showLabels && n > 0) {
                        layout.addFromPoint(link, 0, 3);
                    }
                }
                links.advance();
            }
        }
        if (stopped) {
            state = 0;
            return;
        }
        drawMarker();
        if (showLabels) {
            int half = style.markerSize >> 1;
            layout.placeLabels(anchorX - half, anchorY - half, anchorX + half, anchorY + half);
            if (drawText) {
                layout.drawBoxes();
            }
        }
        dirty = false;
        state = 2;
    }

    private int routeStart;

    /** Centres the view on the vehicle's point of its link; false when the link is not loaded. */
    private boolean placeVehicle(LineState at) {
        if (textSource.insertItem(at.index, path) != 1) {
            return false;
        }
        routeStart = at.index;
        int[] point = SegmentMath.statsFor(path, at.index > 0, at.offset);
        int[] ahead = SegmentMath.statsFor(path, at.index > 0, at.offset + 10);
        int heading = at.heading;
        if (point != null && ahead != null && (point[0] != ahead[0] || point[1] != ahead[1])) {
            // RouteWalker.bearing counts from +y, which points south on the map
            heading = (540 - RouteWalker.bearing(point[0], point[1], ahead[0], ahead[1])) % 360;
        }
        // faster vehicles see further: 20 s ahead at their speed (0.1 m/s, about one map unit)
        int range = BASE_RANGE + at.speed * 2;
        level = range / BASE_RANGE;
        setView(point[0], point[1], heading, (anchorY << 10) / range);
        return true;
    }

    private void notifyListeners(MapListener listener) {
        MapListener[] targets = {listener, overlay};
        int rx = centerX >> 16;
        int ry = centerY >> 16;
        for (int i = 0; i < targets.length; i++) {
            if (targets[i] == null) {
                continue;
            }
            targets[i].onLevelChanged(level);
            if (rx != regionX || ry != regionY) {
                targets[i].onRegionChanged(rx, ry, level);
            }
            if (styleChanged) {
                targets[i].onStyleChanged(dayStyle ? 0 : 1);
            }
        }
        regionX = rx;
        regionY = ry;
        styleChanged = false;
    }

    /** Draws the roads leaving a route link (its open branches other than the next link). */
    private void drawBranches(int link) {
        if (textSource.setState(link, node) != 1) {
            return;
        }
        for (int i = 0; i < node.capacity; i++) {
            int branch = node.distances[i];
            if (!node.openFlags[i] || branch == node.cost || branch == -link) {
                continue;
            }
            int cls = textSource.readFlags(branch);
            if (cls < 0 || cls > 5) {
                cls = 5;
            }
            if (drawLink(branch, style.hwayFill[cls], style.hwayBorder[cls], style.laneWidths[cls]) && showLabels) {
                layout.addFromPoint(branch, 1, 2);
            }
        }
    }

    private boolean drawLink(int link, int fill, int border, int width) {
        if (textSource.insertItem(link, path) != 1) {
            return false;
        }
        path.direction = link;
        painter.setRoadStyle(fill, border, width);
        painter.begin(path.count, true);
        path.walkPath(walker, painter);
        painter.flush();
        return true;
    }

    /** Arrow at the vehicle, pointing up the view. */
    private void drawMarker() {
        int size = style.markerSize > 8 ? style.markerSize >> 1 : 8;
        painter.setLabelStyle(style.manFill, style.manBorder, 255);
        painter.begin(4, false);
        painter.addPoint(anchorX, anchorY - size);
        painter.addPoint(anchorX + (size * 3 >> 2), anchorY + size);
        painter.addPoint(anchorX, anchorY + (size >> 1));
        painter.addPoint(anchorX - (size * 3 >> 2), anchorY + size);
        painter.draw();
    }

    final void draw(Surface canvas, int x, int y) {
        if (surface == null || surface.image == null) {
            return;
        }
        canvas.drawImage(surface.image, x, y);
        if (layout != null && showLabels && state == 2) {
            layout.drawText(canvas, x, y);
        }
    }
}

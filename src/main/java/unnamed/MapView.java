package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of the software vector map (NavigationMap): owns the pixel canvas, the route data
 * (walker), the scratch records and the projection. A frame is built by the subclass's update
 * loop: aimAt/computeBounds place the view, advance starts drawing (status 1), the roads are
 * drawn through the scanline filler, and reportResult/finish end the frame (status 2 when
 * complete, 0 when nothing was in range or the draw was cancelled, -1 on error).
 *
 * Projection: map units are rotated by the view angle about the centre and scaled by zoom
 * (screen pixels per 1024 map units) to the anchor point on the screen; the perspective view
 * then bends the flat picture toward the horizon the same way ScanlineFiller does.
 */
abstract class MapView {
    /** Wiring set by MapController before init(). */
    MapController controller;
    Buffer walker;
    ImageFactory imageSource;
    PixelCanvas canvasBuffer;
    ColorScheme theme;
    RouteNavigator navigator;
    /** The route cursor image (MapController.title names it), drawn by paint. */
    Image backImage;

    int viewWidth;
    int viewHeight;
    boolean perspective;
    /** Depth of the perspective, in flat pixels from the bottom row. */
    int perspectiveWidth;
    int horizonY;
    int horizonPercent;

    RouteBuffer index;
    int status;
    /** 1 while a frame is being drawn (MapController waits for it before switching). */
    int state;
    boolean stopped;
    Throwable error;

    ScanlineFiller scanlineFiller;
    LineDrawer lineDrawer;
    int lineScale;
    RouteLine routeLine;
    SearchResult scratch;
    SearchResult linkInfo;
    CursorMarker cursorState;
    int cursorLink;
    BranchTracker tracker;
    boolean trackerEnabled;
    Sprite sprite;
    boolean spritesEnabled;

    /** View centre in map units, and the last projected point in screen pixels. */
    int centerX;
    int centerY;
    int projX;
    int projY;
    /** Screen pixels per 1024 map units. */
    int zoom;
    /** Rotation and scale handed to RouteLine.transform, and the map point at the screen origin. */
    int rotationCos;
    int rotationSin;
    int originX;
    int originY;
    /** The view box: set by the subclass around the centre, widened to map bounds by computeBounds. */
    int minX;
    int maxX;
    int minY;
    int maxY;
    int viewAngle;
    int viewScale;

    long startTime;
    long frameTime;
    int linkCount;
    int drawnSegments;
    int drawnPoints;
    int routeEnd;
    int nextLink;

    boolean headingUp = true;
    boolean showGrid = true;
    boolean nightMode;

    private int anchorX;
    private int anchorY;
    /** cos and sin of the view angle, scaled by 1024. */
    private int cos1024 = 1024;
    private int sin1024;
    private RouteLine probe;

    MapView(int width, int height, boolean perspective) {
        this.viewWidth = width;
        this.viewHeight = height;
        this.perspective = perspective;
        this.horizonPercent = 60;
    }

    /** Takes the wiring set by MapController and prepares an empty view. */
    void init() {
        stopped = false;
        if (canvasBuffer != null) {
            viewWidth = canvasBuffer.width;
            viewHeight = canvasBuffer.height;
        }
        if (controller != null && controller.title != null && imageSource != null) {
            backImage = imageSource.getImage(controller.title, false);
        }
        reset();
    }

    void reset() {
        index = new RouteBuffer();
        lineDrawer = new LineDrawer();
        routeLine = new RouteLine();
        probe = new RouteLine();
        scratch = new SearchResult();
        linkInfo = new SearchResult();
        cursorState = new CursorMarker();
        tracker = new BranchTracker();
        sprite = new Sprite();
        scanlineFiller = canvasBuffer != null ? new ScanlineFiller(canvasBuffer) : null;
        spritesEnabled = imageSource != null;
        status = 0;
        state = 0;
        error = null;
        cursorLink = 0;
        zoom = 1024;
        lineScale = 1024;
        viewScale = 1024;
    }

    /**
     * Sets up the perspective: on or off, and the share (percent) of the screen below the
     * horizon that the flat map depth covers. Returns the horizon row.
     */
    int computeLimits(boolean tilted, int percent) {
        perspective = tilted;
        horizonPercent = percent > 0 ? percent : 60;
        horizonY = tilted ? viewHeight / 5 : 0;
        perspectiveWidth = viewHeight * horizonPercent / 100;
        if (perspectiveWidth < 1) {
            perspectiveWidth = 1;
        }
        if (scanlineFiller != null) {
            scanlineFiller.setViewport(viewHeight, viewHeight - horizonY, perspectiveWidth, horizonY, tilted);
        }
        return horizonY;
    }

    final void computeLimitsDefault() {
        computeLimits(perspective, horizonPercent);
    }

    final void setTracking(boolean on) {
        trackerEnabled = on;
    }

    /**
     * Re-applies the perspective to the filler and the view size to the clip of the line drawer, in its unit (half
     * pixels, as RouteLine.transform gives the points).
     */
    final void refreshHeading() {
        if (scanlineFiller != null) {
            scanlineFiller.setPerspective(perspective);
        }
        lineDrawer.setClip(0, perspective ? -6 * viewHeight : 0, viewWidth << 1, viewHeight << 1);
    }

    /** Starts the counters of a new frame. */
    final void updateHeadingStep() {
        drawnSegments = 0;
        drawnPoints = 0;
        routeEnd = 0;
        nextLink = -1;
    }

    /** Centres the view on (x, y) and turns it so that the heading points up (north up otherwise). */
    final void aimAt(int heading, int x, int y) {
        centerX = x;
        centerY = y;
        viewAngle = headingUp ? heading : 0;
        // cos and sin of -angle: the heading direction (sin h, -cos h) ends up pointing up.
        cos1024 = cosScaled(viewAngle, 1024);
        sin1024 = -sinScaled(viewAngle, 1024);
    }

    /**
     * Turns the view box (minY..maxY around the centre, the part above the centre ahead) into
     * the zoom, the screen anchor and the map bounds of everything visible.
     */
    final void computeBounds() {
        int span = maxY - minY;
        if (span <= 0) {
            span = 1;
        }
        zoom = (int) (((long) viewHeight << 10) / span);
        lineScale = zoom;
        viewScale = zoom;
        anchorX = viewWidth >> 1;
        anchorY = (int) ((long) viewHeight * (maxY - centerY) / span);
        // RouteLine.transform gives half pixels (the line drawer's unit): it doubles the offset of the
        // centre from the origin and scales by cos/512.
        rotationCos = (int) ((long) cos1024 * zoom >> 10);
        rotationSin = (int) ((long) sin1024 * zoom >> 10);
        originX = centerX - anchorX;
        originY = centerY - anchorY;
        // Map bounds of the screen corners; the perspective view sees farther up.
        int top = perspective ? -3 * viewHeight : 0;
        int bx0 = Integer.MAX_VALUE, by0 = Integer.MAX_VALUE;
        int bx1 = Integer.MIN_VALUE, by1 = Integer.MIN_VALUE;
        for (int corner = 0; corner < 4; corner++) {
            int sx = (corner & 1) == 0 ? 0 : viewWidth;
            int sy = (corner & 2) == 0 ? top : viewHeight;
            unproject(sx, sy);
            if (projX < bx0) bx0 = projX;
            if (projX > bx1) bx1 = projX;
            if (projY < by0) by0 = projY;
            if (projY > by1) by1 = projY;
        }
        minX = bx0;
        maxX = bx1;
        minY = by0;
        maxY = by1;
        index.setBounds(minX, minY, maxX, maxY);
    }

    /** Map point shown at the flat screen point (sx, sy), into projX/projY. */
    private void unproject(int sx, int sy) {
        long dx = ((long) (sx - anchorX) << 10) / zoom;
        long dy = ((long) (sy - anchorY) << 10) / zoom;
        // The inverse of a rotation is its transpose.
        projX = centerX + (int) ((dx * cos1024 + dy * sin1024) >> 10);
        projY = centerY + (int) ((-dx * sin1024 + dy * cos1024) >> 10);
    }

    /** Starts drawing the frame. */
    final void advance(long time) {
        startTime = time;
        status = 1;
        state = 1;
    }

    final void clearCanvas(int background, int grid) {
        canvasBuffer.fillPatternBackground(background, showGrid ? grid : background, theme.palette);
    }

    /** Ends the drawing pass that began at time. */
    final void restartLoop(long time) {
        frameTime = System.currentTimeMillis() - time;
    }

    /** Marks the end of the route (destination), when it was drawn, with a dot of the given radius. */
    final void drawOverlay(int radius) {
        if (routeEnd == 0 || walker.readGlyph(routeEnd, probe) != 1 || probe.count <= 0) {
            return;
        }
        int last = routeEnd > 0 ? probe.count - 1 : 0;
        projectPoint(probe.ids[last], probe.weights[last], true);
        if (perspective && applyPerspective(projX, projY)) {
            return;
        }
        canvasBuffer.setPaint(theme.routeEdgeColor, -16777216);
        fillDisc(projX, projY, radius + 2);
        canvasBuffer.setPaint(theme.pathFillColor, -16777216);
        fillDisc(projX, projY, radius);
    }

    /** Flat screen point of the map point (x, y), into projX/projY; clip keeps it near the view. */
    final void projectPoint(int x, int y, boolean clip) {
        long dx = x - centerX;
        long dy = y - centerY;
        long px = anchorX + ((dx * cos1024 - dy * sin1024) * zoom >> 20);
        long py = anchorY + ((dx * sin1024 + dy * cos1024) * zoom >> 20);
        if (clip) {
            long limit = (viewWidth + viewHeight) << 2;
            px = px < -limit ? -limit : px > limit ? limit : px;
            py = py < -limit ? -limit : py > limit ? limit : py;
        }
        projX = (int) px;
        projY = (int) py;
    }

    /**
     * Screen offset of length distance across the map direction (dirX, dirY): to the right of it
     * for side 2, to the left otherwise; into projX/projY.
     */
    final void projectOffset(int dirX, int dirY, int distance, int side) {
        long rx = (long) dirX * cos1024 - (long) dirY * sin1024;
        long ry = (long) dirX * sin1024 + (long) dirY * cos1024;
        int len = FixedMath.sqrtLong(rx * rx + ry * ry);
        if (len == 0) {
            projX = 0;
            projY = 0;
            return;
        }
        long ox = side == 2 ? -ry : ry;
        long oy = side == 2 ? rx : -rx;
        projX = (int) (ox * distance / len);
        projY = (int) (oy * distance / len);
    }

    /**
     * Perspective screen point of the flat point (x, y), into projX/projY; true when the point
     * lies behind the viewer or at the horizon and cannot be shown.
     */
    final boolean applyPerspective(int x, int y) {
        int depth = perspectiveWidth - (y - viewHeight);
        if (depth <= 0) {
            return true;
        }
        projX = (viewWidth >> 1) + (int) ((long) perspectiveWidth * (x - (viewWidth >> 1)) / depth);
        projY = horizonY + (int) ((long) perspectiveWidth * (viewHeight - horizonY) / depth);
        return projY <= horizonY;
    }

    /** The position marker (a dot of the given radius) at the map point (x, y). */
    final void drawPositionMarker(int x, int y, int radius) {
        projectPoint(x, y, true);
        if (perspective && applyPerspective(projX, projY)) {
            return;
        }
        canvasBuffer.setPaint(theme.markerEdgeColor, -16777216);
        fillDisc(projX, projY, radius + 1);
        canvasBuffer.setPaint(theme.markerColor, -16777216);
        fillDisc(projX, projY, radius);
    }

    /** The position arrow at the map point (x, y), pointing along heading. */
    final void drawHeadingMarker(int x, int y, int heading) {
        projectPoint(x, y, true);
        if (perspective && applyPerspective(projX, projY)) {
            return;
        }
        int cx = projX;
        int cy = projY;
        int size = theme.markerStyle << 1;
        int angle = heading - viewAngle;
        int s = sinScaled(angle, size);
        int c = cosScaled(angle, size);
        // tip ahead, the two back corners at +-140 degrees from it
        int tipX = cx + s;
        int tipY = cy - c;
        int s2 = sinScaled(angle + 140, size);
        int c2 = cosScaled(angle + 140, size);
        int s3 = sinScaled(angle - 140, size);
        int c3 = cosScaled(angle - 140, size);
        canvasBuffer.setPaint(theme.markerColor, -16777216);
        fillTriangle(tipX, tipY, cx + s2, cy - c2, cx + s3, cy - c3);
    }

    /** Ends the frame: status 2 when it completed, -1 on error; tells the listener. */
    final void reportResult(Throwable failure, boolean quiet) {
        if (failure != null) {
            status = -1;
        } else if (status == 1) {
            status = 2;
        }
        state = 0;
        if (!quiet && navigator != null) {
            navigator.markDirty(status);
        }
    }

    /**
     * Direction to draw a two-way link in: the one whose far end continues on an undrawn link
     * of the same level (link, or -link for the reverse); 0 when the link cannot be read.
     */
    final int computeTurn(int link, int level) {
        boolean forward = walker.readOutline(link, scratch) == 1;
        boolean ahead = forward && continues(link, level);
        boolean backward = walker.readOutline(-link, scratch) == 1;
        boolean behind = backward && continues(-link, level);
        if (!forward && !backward) {
            return 0;
        }
        if (behind && !ahead || !forward) {
            return -link;
        }
        return link;
    }

    private boolean continues(int link, int level) {
        for (int i = 0; i < scratch.turnCount; i++) {
            int next = scratch.turnIds[i];
            if (next != link && next != -link && index.findIndexWithFlag(next, level) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The undrawn link of the same level that goes on most straight from the end of startLink
     * (scratch holds its turns), leaving (dirX, dirY); its index slot goes to nextLink. 0 when
     * none turns by less than about 45 degrees.
     */
    final int computeSpanEnd(int level, int startLink, int dirX, int dirY) {
        int best = 0;
        long bestScore = 0;
        int dirLen = FixedMath.sqrtInt(dirX * dirX + dirY * dirY);
        if (dirLen == 0) {
            return 0;
        }
        int count = scratch.turnCount;
        int[] turns = new int[count];
        System.arraycopy(scratch.turnIds, 0, turns, 0, count);
        for (int i = 0; i < count; i++) {
            int next = turns[i];
            int slot;
            if (next == startLink || next == -startLink || (slot = index.findIndexWithFlag(next, level)) < 0) {
                continue;
            }
            if (walker.readGlyph(next, probe) != 1 || probe.count < 2) {
                continue;
            }
            int dx;
            int dy;
            if (next > 0) {
                dx = probe.ids[1] - probe.ids[0];
                dy = probe.weights[1] - probe.weights[0];
            } else {
                int n = probe.count - 1;
                dx = probe.ids[n - 1] - probe.ids[n];
                dy = probe.weights[n - 1] - probe.weights[n];
            }
            int len = FixedMath.sqrtInt(dx * dx + dy * dy);
            if (len == 0) {
                continue;
            }
            // cosine of the turn, scaled by 1000
            long score = ((long) dirX * dx + (long) dirY * dy) * 1000 / ((long) dirLen * len);
            if (score > 700 && score > bestScore) {
                bestScore = score;
                best = next;
                nextLink = slot;
            }
        }
        return best;
    }

    /** Ends an update: a frame still drawing counts as complete. */
    void finish() {
        if (status == 1) {
            status = 2;
        }
        state = 0;
    }

    /** Drops the current frame and the links found for it. */
    void restart() {
        if (status == 1) {
            status = 0;
        }
        if (index != null) {
            index.clear();
        }
        cursorLink = 0;
        if (tracker != null) {
            tracker.reset(theme);
        }
    }

    /** The route data changed: the view is built again. */
    final void reload() {
        restart();
    }

    /** Forces the next update to draw even if the position did not move. */
    final void redraw() {
        if (status == 2) {
            status = 0;
        }
    }

    /** Stops a frame being drawn; the drawing loops end at their next status check. */
    final void cancelDraw() {
        if (status == 1) {
            status = 0;
        }
    }

    /** Switches to night or day colours and starts over; returns the mode applied (1 night). */
    final int applyNightMode(boolean night, int current) {
        int applied = night ? 1 : 0;
        nightMode = night;
        if (applied != current) {
            restart();
        }
        return applied;
    }

    final void setOptions(boolean headingUp, boolean showGrid) {
        this.headingUp = headingUp;
        this.showGrid = showGrid;
    }

    final void setListener(RouteNavigator listener) {
        navigator = listener;
    }

    /** Draws the canvas at (x, y), and the route cursor unless simple. */
    final void paint(Graphics g, int x, int y, boolean simple) {
        if (canvasBuffer == null) {
            return;
        }
        g.drawRGB(canvasBuffer.getPixels(), 0, canvasBuffer.width, x, y, canvasBuffer.width, canvasBuffer.height, false);
        if (!simple && backImage != null && cursorState != null && cursorState.visible) {
            g.drawImage(backImage, x + cursorState.screenX, y + cursorState.screenY, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /** scale * sin(degrees); FixedMath.cos gives the sine (and FixedMath.sin the cosine). */
    private static int sinScaled(int degrees, int scale) {
        return (int) ((long) FixedMath.cos(degrees * 1000000) * scale / 100000000);
    }

    private static int cosScaled(int degrees, int scale) {
        return (int) ((long) FixedMath.sin(degrees * 1000000) * scale / 100000000);
    }

    private void fillDisc(int cx, int cy, int r) {
        for (int dy = -r; dy <= r; dy++) {
            int half = FixedMath.sqrtInt(r * r - dy * dy);
            canvasBuffer.fillSpan(cy + dy, cx - half, cx + half);
        }
    }

    private void fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2) {
        int top = Math.min(y0, Math.min(y1, y2));
        int bottom = Math.max(y0, Math.max(y1, y2));
        int[] xs = {x0, x1, x2};
        int[] ys = {y0, y1, y2};
        for (int y = top; y <= bottom; y++) {
            int left = Integer.MAX_VALUE;
            int right = Integer.MIN_VALUE;
            for (int e = 0; e < 3; e++) {
                int ax = xs[e], ay = ys[e];
                int bx = xs[(e + 1) % 3], by = ys[(e + 1) % 3];
                if (ay == by || y < Math.min(ay, by) || y > Math.max(ay, by)) {
                    continue;
                }
                int x = ax + (bx - ax) * (y - ay) / (by - ay);
                if (x < left) left = x;
                if (x > right) right = x;
            }
            if (left <= right) {
                canvasBuffer.fillSpan(y, left, right);
            }
        }
    }
}

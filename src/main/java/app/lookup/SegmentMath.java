package app.lookup;

import app.route.RouteBlock;
import app.route.RouteSink;
import app.route.RouteWalker;
import app.ui.widget.Surface;
import app.ui.widget.ToolkitImage;

/**
 * Geometry helpers for route links: points along a link's polyline, conversion of route points to
 * packed map coordinates (with the route data the tracker is attached to), a small picture of the
 * route around a point and the map scale.
 */
public final class SegmentMath {

    /** Map units per degree of longitude times 10 (RouteWalker.encodeGeo). */
    private static final int UNITS_PER_DEGREE_X10 = 932068;

    /** Side of the route icon (pixels), map units shown either side of its centre. */
    private static final int ICON_SIZE = 64;
    private static final int ICON_RANGE = 300;
    /** Links of the route looked at for the icon. */
    private static final int ICON_LINKS = 400;
    private static final int ICON_BACKGROUND = 0xFFFFFFFF;
    private static final int ICON_ROUTE = 0x3060C0;
    private static final int ICON_POINT = 0xD02020;

    private RouteSink route;
    private int lastX;
    private int lastY;
    private int nodeCount;

    public SegmentMath() {
        reset();
    }

    public final void attach(RouteSink route) {
        this.route = route;
        reset();
    }

    /** Forgets the last resolved point. */
    public final void reset() {
        lastX = Integer.MIN_VALUE;
        lastY = Integer.MIN_VALUE;
        nodeCount = 0;
    }

    /**
     * Records a route point and counts the points resolved since the last different point; out[0]
     * gets that count, out[1]/out[2] the point.
     */
    public final void resolveNode(int x, int y, int[] out) {
        if (x != lastX || y != lastY) {
            lastX = x;
            lastY = y;
            nodeCount = 1;
        } else {
            nodeCount++;
        }
        out[0] = nodeCount;
        if (out.length > 2) {
            out[1] = x;
            out[2] = y;
        }
    }

    /** Packed map coordinate (RouteWalker packing) of a route point. */
    public final long resolvePacked(int x, int y, int[] out) {
        resolveNode(x, y, out);
        return RouteWalker.packClamped(x, y);
    }

    /**
     * Grid (map unit) coordinates of a route point into out[0], out[1]. Route points are stored
     * in map units, so they are taken as they are.
     */
    public final void toGrid(int x, int y, int[] out) {
        out[0] = x;
        out[1] = y;
    }

    /**
     * A small picture of the attached route around the point (x, y): the route links from the
     * start of the route that pass within ICON_RANGE map units, drawn centred on the point. into
     * is drawn over when it has the icon size; otherwise a new image is made. Null without a
     * loaded route.
     */
    public final ToolkitImage iconAt(int x, int y, ToolkitImage into) {
        if (route == null || !route.isReady()) {
            return null;
        }
        ToolkitImage icon = into != null && into.getWidth() == ICON_SIZE && into.getHeight() == ICON_SIZE && into.isMutable()
                ? into : ToolkitImage.create(ICON_SIZE, ICON_SIZE, ICON_BACKGROUND);
        Surface g = icon.getGraphics();
        g.setColor(ICON_BACKGROUND & 0xFFFFFF);
        g.fillRect(0, 0, ICON_SIZE, ICON_SIZE);
        g.setColor(ICON_ROUTE);
        int half = ICON_SIZE / 2;
        RouteBlock block = new RouteBlock();
        int links = 0;
        for (int link = route.getOffset(); link != 0 && links < ICON_LINKS; link = route.readUnsigned(link), links++) {
            if (route.insertItem(link, block) != 1) {
                continue;
            }
            for (int i = 1; i < block.count; i++) {
                int ax = block.keys[i - 1] - x;
                int ay = block.values[i - 1] - y;
                int bx = block.keys[i] - x;
                int by = block.values[i] - y;
                if (Math.max(Math.abs(ax), Math.abs(ay)) <= ICON_RANGE || Math.max(Math.abs(bx), Math.abs(by)) <= ICON_RANGE) {
                    g.drawLine(half + ax * half / ICON_RANGE, half + ay * half / ICON_RANGE,
                            half + bx * half / ICON_RANGE, half + by * half / ICON_RANGE);
                }
            }
        }
        g.setColor(ICON_POINT);
        g.fillRect(half - 2, half - 2, 5, 5);
        return icon;
    }

    /**
     * The point distance map units further along the attached route than offset units into link:
     * out[0], out[1] the point, out[2] the link it lies on. The walk follows the links to the end
     * of the route and stops at its last point. Without a loaded route the point is 0, 0.
     */
    public final int[] locate(int link, int offset, int distance) {
        int[] out = new int[3];
        out[2] = link;
        if (route == null || !route.isReady()) {
            return out;
        }
        int remaining = offset + distance;
        RouteBlock block = new RouteBlock();
        for (int l = link; l != 0; l = route.readUnsigned(l)) {
            if (route.insertItem(l, block) != 1 || block.count == 0) {
                continue;
            }
            out[0] = block.keys[0];
            out[1] = block.values[0];
            out[2] = l;
            for (int i = 1; i < block.count; i++) {
                int ax = block.keys[i - 1];
                int ay = block.values[i - 1];
                int bx = block.keys[i];
                int by = block.values[i];
                int segment = RouteWalker.distance(ax, ay, bx, by);
                if (segment >= remaining) {
                    // the point lies on this segment, in proportion to the length left
                    if (segment > 0) {
                        out[0] = ax + (int) ((long) (bx - ax) * remaining / segment);
                        out[1] = ay + (int) ((long) (by - ay) * remaining / segment);
                    }
                    return out;
                }
                remaining -= segment;
                out[0] = bx;
                out[1] = by;
            }
        }
        return out;
    }

    /** Wraps an offset into [0, count); a count of 0 or less leaves it. */
    public static int wrapIndex(int offset, int count) {
        if (count <= 0) {
            return offset;
        }
        offset %= count;
        return offset < 0 ? offset + count : offset;
    }

    /**
     * The point at distance along the points of block, walked from the first point when forward
     * and from the last otherwise; the last point when the block is shorter. Null for an empty
     * block.
     */
    public static int[] statsFor(RouteBlock block, boolean forward, int distance) {
        if (block == null || block.count <= 0) {
            return null;
        }
        int step = forward ? 1 : -1;
        int i = forward ? 0 : block.count - 1;
        int end = forward ? block.count - 1 : 0;
        int x = block.keys[i];
        int y = block.values[i];
        int walked = 0;
        while (i != end) {
            int nx = block.keys[i + step];
            int ny = block.values[i + step];
            int length = RouteWalker.distance(x, y, nx, ny);
            if (walked + length >= distance && length > 0) {
                int part = distance - walked;
                return new int[] {x + (nx - x) * part / length, y + (ny - y) * part / length};
            }
            walked += length;
            x = nx;
            y = ny;
            i += step;
        }
        return new int[] {x, y};
    }

    /**
     * Metres per pixel at a latitude (degrees * 1000000) and zoom level; level 0 shows one map
     * unit per pixel and each level doubles the scale.
     */
    public static long pixelScale(int latitude, int zoom) {
        // metres per map unit on the equator, times 1000000
        long perUnit = 111319490L * 10000000L / UNITS_PER_DEGREE_X10 / 1000L;
        // FixedMath.sin evaluates the cosine series (value * 100000000)
        long scale = perUnit * FixedMath.sin(latitude) / 100000000L;
        // rounded, so the sub-metre scale of the closest levels is not 0
        return ((scale << zoom) + 500000L) / 1000000L;
    }
}

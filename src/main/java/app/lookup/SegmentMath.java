package app.lookup;

import app.route.RouteBlock;
import app.route.RouteSink;
import app.route.RouteWalker;

/**
 * Geometry helpers for route links: points along a link's polyline, conversion of route points to
 * packed map coordinates (with the route data the tracker is attached to) and the map scale.
 */
public final class SegmentMath {

    /** Map units per degree of longitude times 10 (RouteWalker.encodeGeo). */
    private static final int UNITS_PER_DEGREE_X10 = 932068;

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
        return (scale << zoom) / 1000000L;
    }
}

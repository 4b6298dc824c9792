package app.codec;

import app.core.cell.CellInfo;
import app.core.stream.Encoder;
import app.line.LineState;
import app.lookup.SegmentMath;
import app.route.RouteBlock;
import app.route.RouteSink;
import app.route.RouteState;
import app.route.RouteWalker;

/**
 * Route follower: projects each fix to map units and looks for the nearest point of the route
 * links from the last matched link on (from the start of the route after clear), and fills in the
 * metres and seconds left. Status of the state: 1 on the route, 2 no usable fix, 3 off the route,
 * 5 route not loaded yet.
 */
public final class ByteEncoder implements Encoder {
    /** Links searched ahead of the last match. */
    private static final int SEARCH_LINKS = 30;
    private static final int DEFAULT_LIMIT = 40;
    private static final int DEFAULT_BEARING = 90;

    private RouteSink route;
    private final RouteBlock block = new RouteBlock();
    private final RouteState node = new RouteState();
    private int lastLink;
    private int limit = DEFAULT_LIMIT;
    private int bearing = DEFAULT_BEARING;

    public final void flush(RouteSink route, SegmentMath projection) {
        this.route = route;
        clear();
    }

    public final void encodeRoute(int destX, int destY, int limit, int speed, int bearing, int profile, boolean routing) {
        this.limit = limit > 0 ? limit : DEFAULT_LIMIT;
        this.bearing = bearing > 0 ? bearing : DEFAULT_BEARING;
    }

    public final void clear() {
        lastLink = 0;
    }

    public final void reset() {
        clear();
        limit = DEFAULT_LIMIT;
        bearing = DEFAULT_BEARING;
    }

    public final void begin(CellInfo fix, CellInfo last, LineState state) {
        if (fix == null) {
            state.status = 2;
            return;
        }
        state.latitude = fix.latitude;
        state.longitude = fix.longitude;
        state.heading = fix.course;
        state.speed = fix.speed;
        state.quality = fix.quality;
        if (last != null) {
            last.copyFrom(fix);
        }
        if (fix.state != 1) {
            state.status = 2;
            state.valid = false;
            return;
        }
        if (route == null || !route.isReady()) {
            state.status = 5;
            return;
        }
        long packed = RouteWalker.encodeGeo(fix.latitude, fix.longitude);
        int x = RouteWalker.highWord(packed);
        int y = (int) packed;
        if (!match(x, y, fix, state)) {
            state.status = 3;
            state.valid = false;
            state.linked = false;
        }
    }

    /** Nearest route point within limit, preferring links that run along the heading at speed. */
    private boolean match(int x, int y, CellInfo fix, LineState state) {
        int from = lastLink != 0 ? lastLink : route.getOffset();
        int best = Integer.MAX_VALUE;
        int bestLink = 0;
        int bestOffset = 0;
        int bestBearing = 0;
        RouteWalker walker = new RouteWalker(route, from, -1, 0, -1);
        for (int n = 0; walker.hasNext() && n < SEARCH_LINKS; n++) {
            int link = walker.getCurrent();
            if (route.insertItem(link, block) == 1) {
                int walked = 0;
                boolean forward = link > 0;
                for (int i = 1; i < block.count; i++) {
                    int a = forward ? i - 1 : block.count - i;
                    int b = forward ? i : block.count - i - 1;
                    int ax = block.keys[a];
                    int ay = block.values[a];
                    int bx = block.keys[b];
                    int by = block.values[b];
                    int d = RouteWalker.segmentDistance(x, y, ax, ay, bx, by);
                    // RouteWalker.bearing counts from +y, which points south on the map
                    int stepBearing = (540 - RouteWalker.bearing(ax, ay, bx, by)) % 360;
                    // a moving vehicle must run along the link
                    boolean along = fix.speed < 30 || RouteWalker.angleDifference(stepBearing, fix.course) <= bearing;
                    if (d < best && along) {
                        best = d;
                        bestLink = link;
                        bestOffset = walked + RouteWalker.projectionFraction(x, y, ax, ay, bx, by);
                        bestBearing = stepBearing;
                    }
                    walked += RouteWalker.distance(ax, ay, bx, by);
                }
            }
            walker.advance();
        }
        if (bestLink == 0 || best > limit * limit) {
            return false;
        }
        state.linked = lastLink != 0 && state.valid;
        lastLink = bestLink;
        state.index = bestLink;
        state.nodeId = bestLink;
        state.offset = bestOffset;
        state.position = route.readSigned(bestLink) - bestOffset;
        if (state.position < 0) {
            state.position = 0;
        }
        // seconds left: the link's remaining seconds for the share of its remaining metres still ahead
        int linkRemaining = route.readSigned(bestLink);
        if (route.setState(bestLink, node) == 1 && linkRemaining > 0) {
            state.length = (int) ((long) node.rank * state.position / linkRemaining);
        }
        state.bearing = bestBearing;
        state.status = 1;
        state.valid = true;
        return true;
    }
}

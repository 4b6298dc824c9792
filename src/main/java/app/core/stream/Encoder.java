package app.core.stream;

import app.core.cell.CellInfo;
import app.line.LineState;
import app.lookup.SegmentMath;
import app.route.RouteSink;

/**
 * Follows the vehicle along the route: matches each position fix onto the route links and
 * reports the result as a LineState (link, offset, distance left, status).
 */
public interface Encoder {

    /** Route to follow and its point conversion; forgets the previous match. */
    public void flush(RouteSink route, SegmentMath projection);

    /**
     * Route request settings: destination (map units), limit = greatest distance from the route
     * (map units) still on it, speed (0.1 m/s), bearing = greatest heading difference (degrees)
     * to the link while moving, the vehicle profile and the routing flag.
     */
    public void encodeRoute(int destX, int destY, int limit, int speed, int bearing, int profile, boolean routing);

    /** Matches fix onto the route into state; last keeps the previous fix. */
    public void begin(CellInfo fix, CellInfo last, LineState state);

    /** Forgets the match (the next fix is searched from the start of the route). */
    public void clear();

    /** Forgets the match, the destination and the limits. */
    public void reset();
}

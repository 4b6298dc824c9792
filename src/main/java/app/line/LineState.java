package app.line;

/**
 * Vehicle state matched onto the route for one position fix: the route link and the offset on it,
 * the remaining distance, heading, speed and the match status (1 and 4 = on the route).
 */
public final class LineState {
    /** Route link key the fix was matched to (signed: direction of travel), 0 when none. */
    public int index;
    /** Metres from the start of the link. */
    public int offset;
    /** Metres left to the destination. */
    public int position;
    public boolean valid;
    /** Match status: 1 on route, 4 on route (replayed), other values off route or no fix. */
    public int status;
    /** The route was followed without a break since the last request. */
    public boolean linked;
    /** Route link the guidance driver reads names, side and node state for (the matched link). */
    public int nodeId;
    public int start;
    public int length;
    /** Previous shown value, for smoothing. */
    public int lastValue;
    public int bearing;
    public int heading;
    /** Speed in 0.1 m/s. */
    public int speed;
    public int quality;
    /** Degrees * 1000000. */
    public int latitude;
    public int longitude;
    /** Guidance label shown for the state (GuidanceController): its kind and text. */
    public int type;
    public String label;
    /** Extra height of the guidance notification. */
    public int extra;

    public LineState() {
        reset();
    }

    public final void reset() {
        index = 0;
        offset = 0;
        position = 0;
        valid = false;
        status = 0;
        linked = false;
        nodeId = -1;
        start = 0;
        length = 0;
        lastValue = 0;
        bearing = 0;
        heading = 0;
        speed = 0;
        quality = 0;
        latitude = 0;
        longitude = 0;
        type = 0;
        label = null;
        extra = 0;
    }

    public final void copyFrom(LineState other) {
        index = other.index;
        offset = other.offset;
        position = other.position;
        valid = other.valid;
        status = other.status;
        linked = other.linked;
        nodeId = other.nodeId;
        start = other.start;
        length = other.length;
        lastValue = other.lastValue;
        bearing = other.bearing;
        heading = other.heading;
        speed = other.speed;
        quality = other.quality;
        latitude = other.latitude;
        longitude = other.longitude;
        type = other.type;
        label = other.label;
        extra = other.extra;
    }
}

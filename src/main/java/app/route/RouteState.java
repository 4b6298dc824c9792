package app.route;

/**
 * Route state container for navigation pathfinding.
 * Stores segment indices, costs, coordinates, and route metadata.
 * Supports copy operations for route comparison.
 */
public class RouteState {

    // Segment identification
    public int index;
    public boolean visited;
    public int routeKey;
    /** Unsigned key of the link this node belongs to. */
    public int linkId;
    /** Route the node belongs to (the guidance driver reroutes when the vehicle changes group). */
    public int groupId;

    // Route parameters
    private byte mode;
    public int cost;
    public int priority;
    public int rank;

    // Route status flags
    public boolean found;
    public boolean locked;
    public boolean reversed;
    public boolean hidden;
    public boolean selected;
    public boolean active;
    public boolean pending;
    public boolean complete;
    public boolean expanded;

    // Capacity and scoring
    public int capacity;
    public int[] distances;
    public boolean[] openFlags;
    public boolean[] closedFlags;

    // Start/end coordinates and headings
    public int startX, endX;
    public int startY, endY;
    public int startHeading;              // Starting heading in degrees
    public int endHeading;              // Ending heading in degrees
    public byte leftType, rightType;
    /**
     * Default constructor - creates empty route state.
     */
    public RouteState() {
        // reset() runs before the arrays are created, so it must not touch distances, openFlags or
        // closedFlags.
        reset();
        // Four slots by default; copyTo grows a target's arrays when this capacity exceeds their
        // length.
        distances = new int[4];
        openFlags = new boolean[4];
        closedFlags = new boolean[4];
    }

    /**
     * Copies route state to another object.
     */
    public final void copyTo(RouteState target) {
        // A null target is ignored.
        if (target == null) return;

        target.index = this.index;
        target.routeKey = this.routeKey;
        target.capacity = this.capacity;

        // Target arrays are only replaced when too short and never shrunk; entries past capacity
        // keep their old values.
        if (this.capacity > target.distances.length) {
            target.distances = new int[this.capacity];
            target.openFlags = new boolean[this.capacity];
            target.closedFlags = new boolean[this.capacity];
        }

        // Reads this object's arrays up to capacity, so capacity must not exceed their own
        // lengths.
        for (int i = 0; i < this.capacity; i++) {
            target.distances[i] = this.distances[i];
            target.openFlags[i] = this.openFlags[i];
            target.closedFlags[i] = this.closedFlags[i];
        }

        target.cost = this.cost;
        target.mode = this.mode;
        target.priority = this.priority;
        target.rank = this.rank;
        target.found = this.found;
        target.locked = this.locked;
        target.reversed = this.reversed;
        target.hidden = this.hidden;
    }

    /**
     * Compares route keys for equality.
     */
    public boolean equals(Object other) {
        boolean equal = false;
        if (other != null) {
            if (other instanceof RouteState) {
                RouteState ro = (RouteState) other;
                // Equality depends only on routeKey, not on index, cost or the status flags.
                equal = this.routeKey == ro.routeKey;
            }
        }
        return equal;
    }

    /**
     * Hash code consistent with equals, based only on routeKey.
     */
    public int hashCode() {
        return this.routeKey;
    }

    /**
     * Resets identification, cost, flags and coordinates to default values.
     */
    public final void reset() {
        // Identification
        this.index = 0;
        // reset leaves mode, priority, rank, capacity and the three arrays unchanged.
        this.visited = false;
        this.groupId = 0;
        this.linkId = 0;
        this.routeKey = 0;

        // Parameters
        this.cost = 0;

        // Status flags
        this.found = false;
        this.locked = false;
        this.reversed = false;
        this.hidden = false;
        this.selected = false;
        this.active = false;
        this.pending = false;
        this.complete = false;
        this.expanded = false;

        // Coordinates and headings
        this.startX = 0;
        this.startY = 0;
        this.endX = 0;
        // Both headings reset to 180 degrees rather than 0.
        this.startHeading = 180;
        this.endY = 0;
        this.endHeading = 180;
        this.leftType = 0;
        this.rightType = 0;
    }
}

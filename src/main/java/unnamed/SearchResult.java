package unnamed;

/**
 * Result of looking a route segment up in the route data (Buffer.readOutline): the segment and
 * its direction, offsets along the route, the turns possible at its end (ids, enabled and flag per
 * turn) and the turn that leads on (mode).
 */
public class SearchResult {

    /** The segment id, negative when the segment is driven backwards. */
    public int lane;
    public int segment;
    public boolean forward;
    public int id;
    public int offset;
    public int length;

    public int edge;
    public boolean hasEdge;

    public boolean flagB;
    public boolean flagE;
    public boolean flagF;

    public boolean hasOffset;
    public int offsetX = -1;
    public int offsetY = -1;

    /** The segment the route continues on (0 for none). */
    public int mode;
    public boolean hasTarget;

    public int turnCount;
    public int[] turnIds = new int[4];
    public boolean[] turnEnabled = new boolean[4];
    public boolean[] turnFlags = new boolean[4];

    /** Clears the result before a lookup; the turn arrays are kept for reuse. */
    public void init() {
        lane = 0;
        segment = 0;
        forward = false;
        id = 0;
        offset = 0;
        length = 0;
        edge = 0;
        hasEdge = false;
        flagB = false;
        flagE = false;
        flagF = false;
        hasOffset = false;
        offsetX = -1;
        offsetY = -1;
        mode = 0;
        hasTarget = false;
        turnCount = 0;
    }
}

package app.core.layout;

/**
 * The guidance records laid out for one stretch of route (buffers/bufferCount) and the route link
 * keys they cover (codes/count, the last one valid up to offset endCode; endKey is the key of the
 * last matched node).
 */
public final class CodeBufferSet {
    /** Greatest number of matched segments chained into one layout. */
    public static int maxSegments = 4;
    /** Segment count that makes RouteMatcher.collect take a single further link. */
    public static int partialMode = 1;

    public CodeBuffer[] buffers = new CodeBuffer[0];
    public int bufferCount;
    public int[] codes = new int[0];
    public int count;
    public int endCode = -1;
    public int endKey;
    public boolean fallback;
    public int[] heights = new int[maxSegments + 1];
    public int[] widths = new int[maxSegments + 1];
    /** Last segment index of the final route node taken into the set, -1 when none. */
    public int lastIndex = -1;
    /** More records were due than the set holds. */
    public boolean overflow;

    /** Lowest trigger distance of the enabled records (the last to fire), -1 when none. */
    public final int startDistance() {
        int low = -1;
        for (int i = 0; i < bufferCount; i++) {
            if (buffers[i].enabled && (low == -1 || buffers[i].distance < low)) {
                low = buffers[i].distance;
            }
        }
        return low;
    }

    /** Highest trigger distance of the enabled records (the first to fire), -1 when none. */
    public final int endDistance() {
        int high = -1;
        for (int i = 0; i < bufferCount; i++) {
            if (buffers[i].enabled && buffers[i].distance > high) {
                high = buffers[i].distance;
            }
        }
        return high;
    }

    /** Position of the nearest annotation (kind 8) at or ahead of position, -1 when none. */
    public final int previousMark(int position) {
        int mark = -1;
        for (int i = 0; i < bufferCount; i++) {
            int at = buffers[i].position;
            if (buffers[i].kind == 8 && at <= position && at > mark) {
                mark = at;
            }
        }
        return mark;
    }

    public final void clear() {
        for (int i = 0; i < buffers.length; i++) {
            buffers[i].reset();
        }
        bufferCount = 0;
        count = 0;
        endCode = -1;
        endKey = 0;
        fallback = false;
        lastIndex = -1;
        overflow = false;
        for (int i = 0; i < heights.length; i++) {
            heights[i] = 0;
            widths[i] = 0;
        }
    }
}

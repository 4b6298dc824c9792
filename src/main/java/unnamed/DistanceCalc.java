package unnamed;

/**
 * Distance helpers for the route data, in map units.
 */
public final class DistanceCalc {

    private DistanceCalc() {
    }

    /** Distance from point (px, py) to the segment (x1, y1)-(x2, y2). */
    public static int distanceToSegment(int px, int py, int x1, int y1, int x2, int y2) {
        long dx = x2 - x1;
        long dy = y2 - y1;
        long lengthSq = dx * dx + dy * dy;
        long cx = x1;
        long cy = y1;
        if (lengthSq > 0) {
            long t = (px - x1) * dx + (py - y1) * dy;
            if (t >= lengthSq) {
                cx = x2;
                cy = y2;
            } else if (t > 0) {
                cx = x1 + dx * t / lengthSq;
                cy = y1 + dy * t / lengthSq;
            }
        }
        long ex = px - cx;
        long ey = py - cy;
        return (int) Math.sqrt((double) (ex * ex + ey * ey));
    }
}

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

    /** Distance between two points (map units). */
    public static int lengthBetween(int x1, int y1, int x2, int y2) {
        return (int) Math.sqrt((double) squaredDistance(x1, y1, x2, y2));
    }

    /** Squared distance between two points, as the route follower compares it. */
    public static long pointDistance(int x1, int y1, int x2, int y2) {
        return squaredDistance(x1, y1, x2, y2);
    }

    public static int segmentLength(int x1, int y1, int x2, int y2) {
        return lengthBetween(x1, y1, x2, y2);
    }

    /** Squared distance from a point to a segment (the route follower's scores and radii are squared). */
    public static int pointSegmentDistance(int px, int py, int x1, int y1, int x2, int y2) {
        return squaredDistanceToSegment(px, py, x1, y1, x2, y2);
    }

    public static long squaredDistance(int x1, int y1, int x2, int y2) {
        long dx = x2 - x1;
        long dy = y2 - y1;
        return dx * dx + dy * dy;
    }

    public static int squaredDistanceToSegment(int px, int py, int x1, int y1, int x2, int y2) {
        long d = distanceToSegment(px, py, x1, y1, x2, y2);
        return (int) Math.min(d * d, Integer.MAX_VALUE); // saturates: a far segment stays far (a wrapped square read as near)
    }

    /**
     * Compass bearing in degrees (0 = north = falling y, map y runs south; 90 = east = growing x) from the first
     * point to the second. Uses a polynomial arc tangent (CLDC has no atan2), error below 0.3 deg.
     */
    public static int bearing(int x1, int y1, int x2, int y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        if (dx == 0 && dy == 0) {
            return 0;
        }
        double ax = dx < 0 ? -dx : dx;
        double ay = dy < 0 ? -dy : dy;
        double a = (ax < ay ? ax / ay : ay / ax);
        double s = a * a;
        double r = ((-0.0464964749 * s + 0.15931422) * s - 0.327622764) * s * a + a;
        if (ax > ay) {
            r = 1.57079637 - r;
        }
        // r is now the angle from the y axis towards the x axis, 0..pi/2
        double deg = r * 57.2957795;
        if (dy > 0) {
            deg = 180 - deg;
        }
        if (dx < 0) {
            deg = 360 - deg;
        }
        int b = (int) (deg + 0.5);
        return b >= 360 ? b - 360 : b;
    }

    /** Unsigned difference of two bearings, 0..180 (the route follower's angle score). */
    public static int angleDiff(int a, int b) {
        int d = angleBetween(a, b);
        return d > 180 ? 360 - d : d;
    }

    /** Turn from bearing a to bearing b, clockwise, 0..359 (below 180 a right turn). */
    public static int angleBetween(int a, int b) {
        int d = (b - a) % 360;
        return d < 0 ? d + 360 : d;
    }
}

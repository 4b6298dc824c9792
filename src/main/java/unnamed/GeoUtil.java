package unnamed;

/**
 * Polyline helpers of the map matching (TrackPursuit) on route shapes held in a SlotState (x in
 * ids, y in weights, count points): position conversion, the point at a distance along a shape,
 * and the projection of a position onto a shape.
 */
public final class GeoUtil {
  private GeoUtil() {
  }

  /** Latitude/longitude E6 to map units: out[0] x, out[1] y. */
  public static void toPixel(int latE6, int lonE6, int[] out) {
    Geometry.toMap(latE6, lonE6, out);
  }

  /** Length of the shape in map units. */
  public static int pathLength(SlotState shape) {
    return Geometry.totalLength(shape);
  }

  /**
   * The point the given distance along the shape, measured from its first point (forward) or
   * from its last; the far end when the shape is shorter; null for an empty shape.
   */
  public static int[] findCrossing(SlotState shape, boolean forward, int distance) {
    if (shape.ids == null || shape.count <= 0) {
      return null;
    }
    int n = shape.count;
    int[] p = new int[2];
    int i = forward ? 0 : n - 1;
    int step = forward ? 1 : -1;
    p[0] = shape.ids[i];
    p[1] = shape.weights[i];
    int left = distance < 0 ? 0 : distance;
    for (int k = 1; k < n; ++k) {
      int j = i + step;
      int len = DistanceCalc.lengthBetween(shape.ids[i], shape.weights[i], shape.ids[j], shape.weights[j]);
      if (len >= left && len > 0) {
        p[0] = shape.ids[i] + (shape.ids[j] - shape.ids[i]) * left / len;
        p[1] = shape.weights[i] + (shape.weights[j] - shape.weights[i]) * left / len;
        return p;
      }
      left -= len;
      i = j;
      p[0] = shape.ids[i];
      p[1] = shape.weights[i];
    }
    return p;
  }

  /**
   * Projects (x, y) onto the part of the shape from point index to index + 1: out[0], out[1] the
   * projected point, out[2] its distance along the shape from the first point (forward) or from
   * the last.
   */
  public static void projectOnto(int x, int y, SlotState shape, int index, boolean forward, int[] out) {
    if (shape.count < 2 || index < 0 || index > shape.count - 2) {
      out[0] = shape.count > 0 ? shape.ids[0] : x;
      out[1] = shape.count > 0 ? shape.weights[0] : y;
      out[2] = 0;
      return;
    }
    int x1 = shape.ids[index];
    int y1 = shape.weights[index];
    int x2 = shape.ids[index + 1];
    int y2 = shape.weights[index + 1];
    long dx = x2 - x1;
    long dy = y2 - y1;
    long lenSq = dx * dx + dy * dy;
    long t = 0;
    if (lenSq > 0) {
      // position on the segment in 1/1024 of its length, clamped to the segment
      t = ((x - x1) * dx + (y - y1) * dy) * 1024L / lenSq;
      if (t < 0) {
        t = 0;
      } else if (t > 1024) {
        t = 1024;
      }
    }
    out[0] = (int) (x1 + dx * t / 1024);
    out[1] = (int) (y1 + dy * t / 1024);
    int along = 0;
    for (int i = 0; i < index; ++i) {
      along += DistanceCalc.lengthBetween(shape.ids[i], shape.weights[i], shape.ids[i + 1], shape.weights[i + 1]);
    }
    along += DistanceCalc.lengthBetween(x1, y1, out[0], out[1]);
    out[2] = forward ? along : Geometry.totalLength(shape) - along;
  }

  /** Projects (x, y) onto the nearest part of the whole shape; out as for the indexed form. */
  public static void projectOnto(int x, int y, SlotState shape, boolean forward, int[] out) {
    int best = 0;
    long bestDistance = Long.MAX_VALUE;
    for (int i = 0; i < shape.count - 1; ++i) {
      long d = DistanceCalc.squaredDistanceToSegment(x, y, shape.ids[i], shape.weights[i], shape.ids[i + 1], shape.weights[i + 1]);
      if (d < bestDistance) {
        bestDistance = d;
        best = i;
      }
    }
    projectOnto(x, y, shape, best, forward, out);
  }
}

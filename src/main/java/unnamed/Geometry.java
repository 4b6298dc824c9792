package unnamed;

/**
 * Map geometry of the route engine: converts between map units (metres, x east (longitude
 * times the cosine of the latitude), y south, from the route store's origin, as the route's links are) and coordinates in millionths of a degree, measures polylines held in a SlotState
 * (x in ids, y in weights, count points), and locates path ends. The map store set by
 * setSource gives segment lengths for distanceOf.
 */
public final class Geometry {
  /** Map units per 100,000 millionths of a degree (one degree is about 111,320 m). */
  private static final long UNITS_PER_E5 = 11132L;

  private static Buffer source;
  private static final SearchResult scratch = new SearchResult();

  private Geometry() {
  }

  public static void setSource(Buffer store) {
    source = store;
  }

  /** Forgets the cached segment record. */
  public static void reset() {
    scratch.init();
  }

  /** Converts a map point to latitude/longitude E6: out[0] latitude, out[1] longitude. */
  public static void toCoordinates(int x, int y, int[] out) {
    out[0] = (int) (-(y + (source == null ? 0L : source.getOriginY())) * 100000L / UNITS_PER_E5);
    out[1] = (int) ((x + (source == null ? 0L : source.getOriginX())) * 100000L / UNITS_PER_E5 / Math.cos(Math.toRadians(out[0] / 1e6)));
  }

  /** Same conversion as toCoordinates, for the position found by locate. */
  public static void locateInto(int x, int y, int[] out) {
    toCoordinates(x, y, out);
  }

  /** Converts latitude/longitude E6 to a map point: out[0] x, out[1] y. */
  public static void toMap(int latE6, int lonE6, int[] out) {
    out[0] = (int) (lonE6 * UNITS_PER_E5 / 100000L * Math.cos(Math.toRadians(latE6 / 1e6))) - (source == null ? 0 : source.getOriginX());
    out[1] = (int) (-latE6 * UNITS_PER_E5 / 100000L) - (source == null ? 0 : source.getOriginY());
  }

  /**
   * The first point of the path (fromStart) or its last, as {x, y}; {0, 0} for an empty path.
   * Flag bit 1 of the map store marks paths stored end first.
   */
  public static int[] locate(SlotState path, boolean fromStart, int flags) {
    int[] p = new int[2];
    if (path.ids == null || path.count <= 0) {
      return p;
    }
    boolean first = fromStart != ((flags & 1) != 0);
    int i = first ? 0 : path.count - 1;
    p[0] = path.ids[i];
    p[1] = path.weights[i];
    return p;
  }

  /** Length of the polyline in map units. */
  public static int totalLength(SlotState path) {
    if (path == null || path.ids == null) {
      return 0;
    }
    int total = 0;
    for (int i = 1; i < path.count; ++i) {
      total += DistanceCalc.lengthBetween(path.ids[i - 1], path.weights[i - 1], path.ids[i], path.weights[i]);
    }
    return total;
  }

  /**
   * Length of the road the slot table belongs to: its polyline when it has points, else the
   * stored length of the segment (slot table index) in the map store.
   */
  public static int distanceOf(SlotState path) {
    if (path.ids != null && path.count > 1) {
      return totalLength(path);
    }
    if (source != null && source.lookup(path.left, scratch) == 1) {
      return scratch.length;
    }
    return 0;
  }

  /** Stored length of a segment, 0 when unknown. */
  public static int length(int segment) {
    if (source != null && source.lookup(segment, scratch) == 1) {
      return scratch.length;
    }
    return 0;
  }

  /** Number of entries of a slot table. */
  public static int length(SlotState slots) {
    return slots.slotCount;
  }
}

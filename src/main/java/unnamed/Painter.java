package unnamed;

/**
 * A road segment record of the route engine, filled by MapStore.lookup: the segment, the
 * segment that follows it, its length and score, and the running totals of a search.
 */
public class Painter {
  public int id;
  public int segmentId;
  public int nextIndex;
  public int distance;
  public int totalDistance;
  public int totalLength;
  public int score;
  public int count;
  public int linkCount;
  public boolean[] linkFlags;
  public int[] ids;
  /** Segment ids a search continues from: the segment itself and the one after it. */
  public int primary;
  public int secondary;
  public boolean forward;
  public Painter next;

  public void reset() {
    this.segmentId = -1;
    this.nextIndex = -1;
    this.distance = 0;
    this.totalDistance = 0;
    this.totalLength = 0;
    this.score = 0;
    this.count = 0;
    this.linkCount = 0;
    this.linkFlags = null;
    this.forward = true;
  }
}

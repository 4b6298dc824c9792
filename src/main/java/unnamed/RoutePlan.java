package unnamed;

/**
 * The route ahead as the guidance engine follows it (RouteNavigator, RouteWorker): the road
 * segments in points[0..pointCount), its guidance steps, the route distances where it starts
 * and ends, and the length left. Filled by PathSearcher.search.
 */
public final class RoutePlan {
  public static final int MAX_STEPS = 16;
  public static final int MAX_POINTS = 64;

  public Step[] steps = new Step[MAX_STEPS];
  public int stepCount;
  public int[] points = new int[MAX_POINTS];
  public int pointCount;
  /** Index of the last point already passed, or -1. */
  public int lastPoint;
  public int startTime;
  public int endTime;
  public boolean forceAlert;
  public int distance;
  /** Slot index of the route's target entry, or -1. */
  public int targetIndex;

  public RoutePlan() {
    for (int i = 0; i < this.steps.length; ++i) {
      this.steps[i] = new Step();
    }
    this.clear();
  }

  public final void clear() {
    this.stepCount = 0;
    this.pointCount = 0;
    this.lastPoint = -1;
    this.startTime = 0;
    this.endTime = 0;
    this.forceAlert = false;
    this.distance = 0;
    this.targetIndex = -1;
  }

  /** The number of segments of the plan. */
  public final int getCount() {
    return this.pointCount;
  }

  /** The segment at a position of the plan. */
  public final int getAt(int index) {
    return this.points[index];
  }

  /** Appends a segment; false when the plan is full. */
  public final boolean addPoint(int segment) {
    if (this.pointCount >= this.points.length) {
      return false;
    }
    this.points[this.pointCount++] = segment;
    return true;
  }

  /** The next free step, reset; the steps grow with what the plan's segments carry. */
  public final Step addStep(int kind) {
    if (this.stepCount >= this.steps.length) {
      Step[] steps = new Step[this.steps.length * 2];
      System.arraycopy(this.steps, 0, steps, 0, this.stepCount);
      for (int i = this.stepCount; i < steps.length; ++i) {
        steps[i] = new Step();
      }
      this.steps = steps;
    }
    Step step = this.steps[this.stepCount++];
    step.reset();
    step.kind = kind;
    step.active = true;
    return step;
  }
}

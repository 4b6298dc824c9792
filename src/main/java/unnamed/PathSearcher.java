package unnamed;

/**
 * Builds the route plan ahead of the current position on the map store (RouteNavigator,
 * RouteWorker): follows the segments from the snapshot's segment, collects them as points and
 * turns each segment's slot entries into guidance steps, and tells whether a position still
 * lies on a plan. Results: 1 found, 0 nothing found, -1 map not loaded, -2 unknown segment,
 * -3 search disabled.
 */
public final class PathSearcher {
  private Buffer store;
  private boolean withSteps;
  private Object settings;
  private boolean enabled = true;
  private final SearchResult segment = new SearchResult();
  private final SlotState slots = new SlotState();

  public final void init(Buffer store, boolean withSteps, Object settings) {
    this.store = store;
    this.withSteps = withSteps;
    this.settings = settings;
    this.slots.init();
  }

  public final void setLimit(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * True while the snapshot's segment is one of the plan's points not yet passed and its route
   * distance lies within the plan.
   */
  public final boolean isOnRoute(Snapshot snapshot, RoutePlan plan) {
    if (plan == null || plan.pointCount == 0) {
      return false;
    }
    if (snapshot.frame < plan.startTime || snapshot.frame > plan.endTime) {
      return false;
    }
    for (int i = plan.lastPoint + 1; i < plan.pointCount; ++i) {
      if (i >= 0 && plan.points[i] == snapshot.score) {
        return true;
      }
    }
    return false;
  }

  /**
   * Fills into with the segments following the snapshot's segment (at most maxPoints) and the
   * steps of their slot entries: all the way (steps, the navigator) or up to the first maneuver
   * (the route step worker's one step at a time); from is the plan followed so far, whose
   * distance gives the distance left when it ends on the same segment.
   */
  public final int search(Snapshot snapshot, RoutePlan from, RoutePlan into, boolean strict, boolean steps, int maxPoints) {
    if (!this.enabled) {
      return -3;
    }
    if (this.store == null || !this.store.isLoaded()) {
      return -1;
    }
    int current = snapshot.score;
    if (this.store.lookup(current, this.segment) != 1) {
      return -2;
    }
    into.clear();
    int base = snapshot.frame - snapshot.segmentOffset;
    into.startTime = snapshot.frame;
    int distance = base;
    int guard = this.store.getCount();
    while (into.pointCount < maxPoints && guard-- >= 0) {
      if (!into.addPoint(current)) {
        break;
      }
      int length = this.store.lookup(current, this.slots) == 1 ? Geometry.totalLength(this.slots) : 0;
      boolean maneuver = this.withSteps && this.addSteps(into, current, distance, length);
      distance += length;
      int next = this.segment.mode;
      if (next < 0 || this.store.lookup(next, this.segment) != 1) {
        // the road ends here: the destination step closes the plan
        Step finish = into.addStep(32);
        finish.baseTime = distance;
        finish.earliest = distance - length;
        finish.pointX = current;
        break;
      }
      if (maneuver && !steps) {
        break;
      }
      current = next;
    }
    into.endTime = distance;
    into.distance = distance - snapshot.frame;
    if (strict && from != null && from.pointCount > 0 && from.points[from.pointCount - 1] == into.points[0]) {
      into.lastPoint = from.lastPoint;
    }
    return into.pointCount > 0 ? 1 : 0;
  }

  /** One step per slot entry of the segment, firing while the segment is driven; true when one is a maneuver (8). */
  private boolean addSteps(RoutePlan plan, int segmentId, int start, int length) {
    boolean maneuver = false;
    if (this.store.lookupSlot(segmentId, this.slots) != 1) {
      return false;
    }
    for (int i = 0; i < this.slots.slotCount; ++i) {
      ResourceEntry entry = this.slots.slots[i];
      Step step = plan.addStep(entry.type);
      maneuver |= entry.type == 8;
      // due until the segment's end (the navigator's deadline is the base)
      step.baseTime = start + length;
      step.earliest = start;
      step.latest = start + length;
      step.priority = entry.flags;
      step.group = segmentId;
      step.slotId = segmentId;
      step.slotIndex = entry.type;
      // a point entry's maneuver (the guidance icon) is its extra byte
      step.pointX = entry.extra;
      step.pointY = entry.imageOffset;
      if (entry.type == 2) {
        step.addData(segmentId);
      } else if (entry.type == 1 || entry.type == 4) {
        String name = entry.getName();
        step.title = name;
        step.path = name;
      }
    }
    return maneuver;
  }
}

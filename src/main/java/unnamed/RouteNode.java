package unnamed;

/**
 * Route graph node that is pooled in GameState.mainPool and counted by refCount from parents and
 * linkChild calls.
 */
public final class RouteNode {
  public Painter mapRange = new Painter();
  public SlotState path = new SlotState();
  public boolean visited = false;
  public RouteNode[] children = null;
  public int bestScore = -1;
  public int bestIndex = -1;
  public int heading = Integer.MAX_VALUE;
  public boolean hasBonus = false;
  public boolean isCorner = false;
  public int startDist = Integer.MAX_VALUE;
  public byte refCount = 0;
  public int turns = 0;
  public int offset = 0;

  private RouteNode() {
  }

  final void clearLinks() {
    children = null;
    mapRange = null;
    path = null;
  }

  /**
   * Takes a node from the pool when one is available, otherwise allocates a new one. On a failed
   * load the node is recycled and null is returned.
   */
  public static RouteNode obtain(int key) {
    RouteNode node;
    if (GameState.mainCount > 0) {
      // mainCount points at the top used slot and is incremented before each store, so slot 0 is
      // never filled or taken.
      node = GameState.mainPool[GameState.mainCount];
      GameState.mainPool[GameState.mainCount] = null;
      --GameState.mainCount;
    } else {
      node = new RouteNode();
    }

    if (GameState.loader.loadRange(key, node.mapRange) != 1) {
      node.recycle();
      return null;
    }

    if (GameState.loader.loadPath(key, node.path) != 1) {
      node.recycle();
      return null;
    }

    Painter range = node.mapRange;
    int links = 0;

    for (int i = 0; i < range.linkCount; ++i) {
      if (range.linkFlags[i]) {
        ++links;
      }
    }

    // Reuses the children array when it is large enough; otherwise it allocates at least 3 slots.
    if (node.children == null || links > node.children.length) {
      node.children = new RouteNode[Math.max(links, 3)];
    } else {
      for (int i = 0; i < node.children.length; ++i) {
        node.children[i] = null;
      }
    }

    node.offset = Geometry.totalLength(node.path);
    return node;
  }

  /**
   * Returns the node to the pool only while no parent holds it.
   */
  public final void recycle() {
    if (this.refCount <= 0) {
      if (this.path != null) {
        this.path.init();
      }

      ++GameState.mainCount;
      GameState.mainPool[GameState.mainCount] = this;
      this.refCount = 0;
    }
  }

  /**
   * A child with the same segmentId counts as already linked and returns true without any change.
   * The method returns false only when every slot is full.
   */
  public final boolean linkChild(RouteNode child, boolean register) {
    int freeSlot = -1;

    for (int i = 0; i < this.children.length; ++i) {
      if (this.children[i] == null) {
        if (freeSlot == -1) {
          freeSlot = i;
        }
      } else if (this.children[i].mapRange.segmentId == child.mapRange.segmentId) {
        return true;
      }
    }

    if (freeSlot == -1) {
      return false;
    } else {
      this.children[freeSlot] = child;
      ++child.refCount;
      if (register) {
        ++GameState.bigCount;
        GameState.bigPool[GameState.bigCount] = child;
      }

      return true;
    }
  }

  /**
   * When the last reference is dropped, the child is removed from bigPool by swapping in the top
   * entry. Its own children are then released recursively before it is recycled.
   */
  public final RouteNode unlinkChild(int index) {
    if (index >= 0 && index < this.children.length && this.children[index] != null) {
      RouteNode child = this.children[index];
      this.children[index] = null;
      --child.refCount;
      if (child.refCount <= 0) {
        int slot;
        for (slot = 0; slot <= GameState.bigCount && (GameState.bigPool[slot] == null || GameState.bigPool[slot].mapRange.segmentId != child.mapRange.segmentId); ++slot) {
        }

        if (slot <= GameState.bigCount) {
          GameState.bigPool[slot] = GameState.bigPool[GameState.bigCount];
          GameState.bigPool[GameState.bigCount] = null;
          --GameState.bigCount;

          // Release the removed node's own links as well
          for (int i = 0; i < child.children.length; ++i) {
            if (child.children[i] != null) {
              child.unlinkChild(i);
            }
          }
        }

        child.recycle();
      }

      return child;
    } else {
      return null;
    }
  }

  /**
   * Scores each path segment within 4900 of the current point. The result combines 20% distance,
   * 45% angle and 10% of the reach bonus, plus the corner penalty and the 1000 bonus.
   */
  public final void computeBest() {
    this.bestScore = -1;
    this.bestIndex = -1;
    // A negative segmentId means the path runs backwards, so dist starts at the far end and
    // decreases along it.
    int dist = this.startDist;
    if (this.mapRange.segmentId < 0) {
      dist += this.offset;
    }

    for (int i = 0; i < this.path.count - 1; ++i) {
      int length = DistanceCalc.segmentLength(this.path.ids[i], ((SlotState) this.path).weights[i], this.path.ids[i + 1], ((SlotState) this.path).weights[i + 1]);
      int distance;
      int time = this.mapRange.segmentId > 0 ? dist + length : dist - length;
      if ((distance = DistanceCalc.pointSegmentDistance(GameState.counters[0], GameState.counters[1], this.path.ids[i], ((SlotState) this.path).weights[i], this.path.ids[i + 1], ((SlotState) this.path).weights[i + 1])) <= 4900) {
        int score = distanceScore(distance);
        int bearing;
        if (this.mapRange.segmentId > 0) {
          bearing = DistanceCalc.bearing(this.path.ids[i], ((SlotState) this.path).weights[i], this.path.ids[i + 1], ((SlotState) this.path).weights[i + 1]);
        } else {
          bearing = DistanceCalc.bearing(this.path.ids[i + 1], ((SlotState) this.path).weights[i + 1], this.path.ids[i], ((SlotState) this.path).weights[i]);
        }

        int ret = 0;
        if (GameState.selectedId > -1) {
          int diff = DistanceCalc.angleDiff(bearing, GameState.selectedId);
          ret = angleScore(diff);
        }

        boolean hasSegmentMeta = this.hasBonus;
        int bonus = hasSegmentMeta ? 1000 : 0;
        hasSegmentMeta = this.isCorner;
        int penalty = hasSegmentMeta ? GameState.retries : 0;
        hasSegmentMeta = this.hasBonus;
        int reachBonus = 0;
        // dist * time <= 0 means zero lies between the two ends of the segment.
        if (hasSegmentMeta && (dist >= 0 && dist <= GameState.depth || time >= 0 && time <= GameState.depth || dist * time <= 0)) {
          reachBonus = 10000;
        }

        int total;
        if ((total = (score * 20 + ret * 45 + reachBonus * 10) / 100 + penalty + bonus) > this.bestScore) {
          this.bestScore = total;
          this.bestIndex = i;
          this.heading = bearing;
        }
      }

      dist = time;
    }
  }

  /**
   * Scores the end of this node that joins next, using 9850 as an all-or-nothing angle term. It
   * returns true only when the best score improves.
   */
  public final boolean evaluatePair(RouteNode next) {
    long distance = 0L;
    if (this.mapRange.segmentId > 0) {
      distance = DistanceCalc.pointDistance(GameState.counters[0], GameState.counters[1], this.path.ids[this.path.count - 1], ((SlotState) this.path).weights[this.path.count - 1]);
    } else {
      distance = DistanceCalc.pointDistance(GameState.counters[0], GameState.counters[1], this.path.ids[0], ((SlotState) this.path).weights[0]);
    }

    if (distance <= 4900L) {
      int score = distanceScore((int) distance);
      int angleBonus = 0;
      int heading = Integer.MIN_VALUE;
      if (GameState.selectedId > -1) {
        int ownBearing;
        if (this.mapRange.segmentId > 0) {
          ownBearing = DistanceCalc.bearing(this.path.ids[this.path.count - 2], ((SlotState) this.path).weights[this.path.count - 2], this.path.ids[this.path.count - 1], ((SlotState) this.path).weights[this.path.count - 1]);
        } else {
          ownBearing = DistanceCalc.bearing(this.path.ids[1], ((SlotState) this.path).weights[1], this.path.ids[0], ((SlotState) this.path).weights[0]);
        }

        int nextBearing = 0;
        if (next.mapRange.segmentId > 0) {
          nextBearing = DistanceCalc.bearing(next.path.ids[0], ((SlotState) next.path).weights[0], next.path.ids[1], ((SlotState) next.path).weights[1]);
        } else {
          nextBearing = DistanceCalc.bearing(next.path.ids[next.path.count - 1], ((SlotState) next.path).weights[next.path.count - 1], next.path.ids[next.path.count - 2], ((SlotState) next.path).weights[next.path.count - 2]);
        }

        int bearing = DistanceCalc.angleBetween(ownBearing, nextBearing);
        if (bearing < 180) {
          if (DistanceCalc.angleBetween(GameState.selectedId, nextBearing) < bearing) {
            heading = GameState.selectedId;
          }
        } else if (DistanceCalc.angleBetween(GameState.selectedId, nextBearing) > bearing) {
          heading = GameState.selectedId;
        }

        angleBonus = heading != Integer.MIN_VALUE ? 9850 : 0;
      }

      boolean hasSegmentMeta = this.hasBonus;
      int bonus = hasSegmentMeta ? 1000 : 0;
      hasSegmentMeta = this.isCorner;
      int penalty = hasSegmentMeta ? GameState.retries : 0;
      hasSegmentMeta = this.hasBonus;
      int reachBonus = 0;
      if (hasSegmentMeta && this.startDist + this.offset <= GameState.depth) {
        reachBonus = 10000;
      }

      int total;
      if ((total = (score * 20 + angleBonus * 45 + reachBonus * 10) / 100 + penalty + bonus) > this.bestScore) {
        this.bestScore = total;
        this.bestIndex = this.mapRange.segmentId > 0 ? this.path.count - 2 : 0;
        this.heading = heading;
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Linear score from 10000 at distance 0 down to 0 at GameState.index. For example, half of index
   * scores 5000.
   */
  public static int distanceScore(int distance) {
    return distance >= GameState.index ? 0 : 10000 - distance * 10000 / GameState.index;
  }

  /**
   * Example: a diff of 30 gives factor 7500, which returns 5625. Any diff of 60 or more returns 0.
   */
  public static int angleScore(int diff) {
    if (diff >= 60) {
      return 0;
    } else {
      int factor = 10000 - diff * diff * 10000 / 3600;
      return factor * factor / 10000;
    }
  }
}

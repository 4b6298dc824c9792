/*
 * A pooled graph node for matching a position to road segments. obtain loads the node's outline
 * and shape points for a key, links form a reference-counted tree, and scoring measures the point
 * in GameState.counters against each segment. Free nodes sit on the GameState.mainPool stack and
 * registered linked nodes sit on GameState.bigPool. Both counts index the top element, so a push
 * pre-increments and a pop reads and then decrements. computeScore picks the best of the node's
 * own segments, and evaluatePair may then replace that choice with the node's exit end; bestScore,
 * index and heading hold the winner.
 */
package unnamed;

public final class RouteNode {
  public SearchResult path = new SearchResult();
  public SlotState shape = new SlotState();
  public boolean visited = false;
  public RouteNode[] children = null;
  public int bestScore = -1;
  public int index = -1;
  public int heading = Integer.MAX_VALUE;
  public boolean track = false;
  public boolean branch = false;
  public int mark = Integer.MAX_VALUE;
  /**
   * Counts the parents that link to this node; recycle returns the node to the pool only at zero
   * or below.
   */
  public byte refCount = 0;
  public int epoch = 0;
  public int offset = 0;

  private RouteNode() {
  }

  final void clearLinks() {
    children = null;
    path = null;
    shape = null;
  }

  /**
   * Returns null, after handing the node back to the pool, when either read does not report 1. A
   * reused node keeps its other fields from earlier use.
   */
  public static RouteNode obtain(int key) {
    RouteNode node;
    if (GameState.mainCount > 0) {
      node = GameState.mainPool[GameState.mainCount];
      GameState.mainPool[GameState.mainCount] = null;
      --GameState.mainCount;
    } else {
      node = new RouteNode();
    }

    if (GameState.loader.readOutline(key, node.path) != 1) {
      node.recycle();
      return null;
    }

    if (GameState.loader.readGlyph(key, node.shape) != 1) {
      node.recycle();
      return null;
    }

    SearchResult range = node.path;
    int links = 0;

    for (int i = 0; i < range.turnCount; ++i) {
      if (range.turnEnabled[i]) {
        ++links;
      }
    }

    // The child array is sized by the number of enabled turns, at least 3. For example, 5 enabled
    // turns on a node with a 3-slot array gets a new 5-slot array; otherwise the old slots are
    // cleared.
    if (node.children == null || links > node.children.length) {
      node.children = new RouteNode[Math.max(links, 3)];
    } else {
      for (int i = 0; i < node.children.length; ++i) {
        node.children[i] = null;
      }
    }

    // offset holds the whole shape length, which computeScore uses as the starting distance on
    // nodes with a negative lane.
    node.offset = Geometry.totalLength(node.shape);
    return node;
  }

  public final void recycle() {
    if (this.refCount <= 0) {
      if (this.shape != null) {
        this.shape.init();
      }

      ++GameState.mainCount;
      GameState.mainPool[GameState.mainCount] = this;
      this.refCount = 0;
    }
  }

  /**
   * A child whose lane is already linked counts as linked, and its refCount is not raised again.
   * Returns false only when every slot is taken.
   */
  public final boolean linkChild(RouteNode child, boolean register) {
    int freeSlot = -1;

    for (int i = 0; i < this.children.length; ++i) {
      if (this.children[i] == null) {
        if (freeSlot == -1) {
          freeSlot = i;
        }
      } else if (this.children[i].path.lane == child.path.lane) {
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

  public final RouteNode unlinkChild(int index) {
    if (index >= 0 && index < this.children.length && this.children[index] != null) {
      RouteNode child = this.children[index];
      this.children[index] = null;
      --child.refCount;
      // On the last release the node is removed from bigPool by matching its lane and moving the
      // top entry into its slot. Its own children are then released recursively before the node
      // itself is pooled.
      if (child.refCount <= 0) {
        int slot;
        for (slot = 0; slot <= GameState.bigCount && (GameState.bigPool[slot] == null || GameState.bigPool[slot].path.lane != child.path.lane); ++slot) {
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

  public final void computeScore() {
    this.bestScore = -1;
    this.index = -1;
    // dist is the running distance at the start of segment i and time is the distance at its end.
    // It grows along a positive lane and shrinks along the others.
    int dist = this.mark;
    if (this.path.lane < 0) {
      dist += this.offset;
    }

    for (int i = 0; i < this.shape.count - 1; ++i) {
      int length = DistanceCalc.segmentLength(this.shape.ids[i], this.shape.weights[i], this.shape.ids[i + 1], this.shape.weights[i + 1]);
      int distance;
      int time = this.path.lane > 0 ? dist + length : dist - length;
      // Segments farther than 4900 from the point are skipped but still advance dist.
      if ((distance = DistanceCalc.pointSegmentDistance(GameState.counters[0], GameState.counters[1], this.shape.ids[i], this.shape.weights[i], this.shape.ids[i + 1], this.shape.weights[i + 1])) <= 4900) {
        int score = distanceScore(distance);
        int bearing;
        if (this.path.lane > 0) {
          bearing = DistanceCalc.bearing(this.shape.ids[i], this.shape.weights[i], this.shape.ids[i + 1], this.shape.weights[i + 1]);
        } else {
          bearing = DistanceCalc.bearing(this.shape.ids[i + 1], this.shape.weights[i + 1], this.shape.ids[i], this.shape.weights[i]);
        }

        int ret = 0;
        if (GameState.selectedId > -1) {
          int diff = DistanceCalc.angleDiff(bearing, GameState.selectedId);
          ret = angleScore(diff);
        }

        boolean hasSegmentMeta = this.track;
        int bonus = hasSegmentMeta ? 1000 : 0;
        hasSegmentMeta = this.branch;
        int penalty = hasSegmentMeta ? GameState.retries : 0;
        hasSegmentMeta = this.track;
        int reachBonus = 0;
        // The reach bonus applies when either end lies within [0, GameState.depth], or when the
        // two ends differ in sign so that zero falls inside the segment.
        if (hasSegmentMeta && (dist >= 0 && dist <= GameState.depth || time >= 0 && time <= GameState.depth || dist * time <= 0)) {
          reachBonus = 10000;
        }

        int total;
        // The weights are 20, 45 and 10 percent. A point on the segment, heading exactly along it
        // and within reach, gives (200000 + 450000 + 100000) / 100 = 7500, plus 1000 for a track
        // node. On a tie the earlier segment is kept.
        if ((total = (score * 20 + ret * 45 + reachBonus * 10) / 100 + penalty + bonus) > this.bestScore) {
          this.bestScore = total;
          this.index = i;
          this.heading = bearing;
        }
      }

      dist = time;
    }
  }

  /**
   * Measures the point against this node's exit end in its lane direction, and needs at least two
   * shape points in both nodes. The selected bearing earns a fixed 9850 when it falls inside the
   * turn from this node's last segment into next's first segment. Returns true only when the total
   * beats bestScore, so calling it after computeScore lets the junction compete with the segments.
   */
  public final boolean evaluatePair(RouteNode next) {
    long distance = 0L;
    if (this.path.lane > 0) {
      distance = DistanceCalc.pointDistance(GameState.counters[0], GameState.counters[1], this.shape.ids[this.shape.count - 1], this.shape.weights[this.shape.count - 1]);
    } else {
      distance = DistanceCalc.pointDistance(GameState.counters[0], GameState.counters[1], this.shape.ids[0], this.shape.weights[0]);
    }

    if (distance <= 4900L) {
      int score = distanceScore((int) distance);
      int angleBonus = 0;
      int heading = Integer.MIN_VALUE;
      if (GameState.selectedId > -1) {
        int ownBearing;
        if (this.path.lane > 0) {
          ownBearing = DistanceCalc.bearing(this.shape.ids[this.shape.count - 2], this.shape.weights[this.shape.count - 2], this.shape.ids[this.shape.count - 1], this.shape.weights[this.shape.count - 1]);
        } else {
          ownBearing = DistanceCalc.bearing(this.shape.ids[1], this.shape.weights[1], this.shape.ids[0], this.shape.weights[0]);
        }

        int nextBearing = 0;
        if (next.path.lane > 0) {
          nextBearing = DistanceCalc.bearing(next.shape.ids[0], next.shape.weights[0], next.shape.ids[1], next.shape.weights[1]);
        } else {
          nextBearing = DistanceCalc.bearing(next.shape.ids[next.shape.count - 1], next.shape.weights[next.shape.count - 1], next.shape.ids[next.shape.count - 2], next.shape.weights[next.shape.count - 2]);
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

      boolean hasSegmentMeta = this.track;
      int bonus = hasSegmentMeta ? 1000 : 0;
      hasSegmentMeta = this.branch;
      int penalty = hasSegmentMeta ? GameState.retries : 0;
      hasSegmentMeta = this.track;
      int reachBonus = 0;
      // Here the reach test asks whether the node as a whole ends within GameState.depth.
      if (hasSegmentMeta && this.mark + this.offset <= GameState.depth) {
        reachBonus = 10000;
      }

      int total;
      if ((total = (score * 20 + angleBonus * 45 + reachBonus * 10) / 100 + penalty + bonus) > this.bestScore) {
        this.bestScore = total;
        this.index = this.path.lane > 0 ? this.shape.count - 2 : 0;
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
   * Linear score from 10000 at distance 0 down to 0 at GameState.nearRadiusSq. For example, half of index
   * scores 5000.
   */
  public static int distanceScore(int distance) {
    return distance >= GameState.nearRadiusSq ? 0 : 10000 - distance * 10000 / GameState.nearRadiusSq;
  }

  /**
   * The score falls off quadratically and is then squared. For example, diff 30 gives 10000 -
   * 900*10000/3600 = 7500, then 7500*7500/10000 = 5625.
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

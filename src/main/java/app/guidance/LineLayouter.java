/*
 * Builds spoken and drawn guidance records for one matched position on a route. layoutLine
 * searches for the route match at the given line state and may chain further matches through each
 * matcher's parent link, merging straight continuations. It then fills a CodeBufferSet with link
 * codes, an overview glyph record, annotation, text, turn, sign, speed-camera and end records, and
 * per-segment heights and widths. Label selection fills the shared RouteState once per segment
 * before that segment's records are written. configure must run first because it creates the pool,
 * scratch buffer and label state; resolveConflicts and evaluateTrigger later compare the written
 * records against the current position.
 */
package app.guidance;

import app.core.io.Session;
import app.core.layout.CodeBuffer;
import app.core.layout.CodeBufferSet;
import app.core.layout.CodeEntry;
import app.core.layout.CodeEntryList;
import app.core.layout.LayoutEngine;
import app.core.layout.ScratchBuffer;
import app.line.LineState;
import app.lookup.PackedDictionary;
import app.lookup.SegmentMath;
import app.lookup.StringTable;
import app.route.RecordBase;
import app.route.RouteBlock;
import app.route.RouteItem;
import app.route.RouteSink;
import app.route.RouteWalker;
import app.route.SpeedcamInfo;

public final class LineLayouter implements LayoutEngine {
   /**
    * Passed to GuidanceEncoder for position and weight computations; set only by configure.
    */
   private int width = 0;
   /**
    * Becomes true once a main turn record has been written for a segment of the current layout,
    * and is cleared before the segment pass. Later segments use it to append a repeated
    * instruction to an earlier turn record and to decide whether their own record gets capped at
    * the segment limit.
    */
   private boolean hasPrevious = false;
   /**
    * Index exchanged with RouteMatcher.search through a one-element array; whatever search leaves
    * there is kept and later passed to turnCode and to the instruction writer.
    */
   private int currentIndex;
   /**
    * Passed to every search call; within this class it is only assigned, to false, in configure.
    */
   private boolean active;
   private RouteSink font;
   /**
    * Compared with "enus" to pick the short imperial near-announcement distance.
    */
   private String locale = null;
   /**
    * Its isEnabled result gates turn triggers in evaluateTrigger, and it is passed to every
    * GuidanceEncoder position computation.
    */
   private Session style;
   /**
    * One pool shared by all matchers of a layout; nodes and tokens taken from it are handed back
    * per use and in bulk at the end of layoutLine.
    */
   private NodePool glyphState;
   /**
    * Reused for each segment: reset, filled by one of the label methods, then read by the record
    * writers for that segment.
    */
   private RouteState layoutInfo;
   /**
    * Collects the link ids that become glyph entries of the overview record; cleared before each
    * use.
    */
   private ScratchBuffer scratch;

   /**
    * Must run before layoutLine: sets the index to 1 and replaces the pool, scratch buffer and
    * label state, so any state from earlier layouts is dropped.
    */
   public final void configure(RouteSink font, boolean nightMode, String locale, Session style, int width) {
      this.font = font;
      this.scratch = new ScratchBuffer();
      this.active = false;
      this.currentIndex = 1;
      this.locale = locale;
      this.style = style;
      this.width = width;
      this.glyphState = new NodePool();
      this.layoutInfo = new RouteState();
   }

   /**
    * Checks whether the state's link index appears among the set's codes; for the last code the
    * offset must also lie before endCode unless endCode is -1. Example: codes {10, 20}, endCode
    * 300: index 20 with offset 250 matches, offset 350 does not, and index 10 matches at any
    * offset.
    */
   public final boolean hasMatchingSpan(LineState state, CodeBufferSet set) {
      if (!isSupportedState(state)) {
         return false;
      } else {
         for (int i = 0; i < set.count; i++) {
            if (state.index == set.codes[i] && (i != set.count - 1 || set.endCode == -1 || state.offset < set.endCode)) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Result codes: 1 when the first search found a match or returned -4 (then only fallback
    * records are written), -4 when search returned -2, -3 for any other search status, -2 when the
    * state's status is neither 1 nor 4, and -1 when anything throws. The low bits of flags select
    * record groups: 1 text, 2 turns and cameras, 4 overview, 8 annotations, 0x20 end record, 0x40
    * sign records.
    */
   public final int layoutLine(LineState state, CodeBufferSet unusedSet, CodeBufferSet target, boolean metric, boolean lookAhead, int flags, boolean compact) {
      int result;
      try {
         if (isSupportedState(state)) {
            // Decides whether turn class 14 or 15 counts as a mergeable straight continuation, and
            // is passed to turnCode.
            boolean rightHand = this.font.isDirty();
            RouteMatcher first = new RouteMatcher(this.glyphState, this.font);
            NodePool pool = this.glyphState;
            RouteState info = this.layoutInfo;
            int nextStatus = -1;
            RouteMatcher current = first;
            int[] index = new int[1];
            index[0] = this.currentIndex;
            // The first search starts at the state's own link and offset with no cost limit.
            int status = first.search(state.index, state.offset, Integer.MAX_VALUE, this.active, index);
            this.currentIndex = index[0];
            if (status == -4) {
               this.addRecordsFallback(target, first, pool, info);
            } else if (status == 1) {
               // Running count of link codes; it grows with each found follow-up match and with
               // whatever collect adds, and sizes the code array.
               int total = first.pathTo.size;
               // Set while current is still the first matcher, so endKey is the first match's end
               // node.
               target.endKey = current.endNode.routeKey;
               int segments = 1;
               // extend the route with the following matches, merging straight continuations
               if (!compact && lookAhead && first.turnKind != 5) {
                  boolean found;
                  do {
                     RouteMatcher previous = current;
                     int startKey = current.endNode.routeKey;
                     int searchLimit;
                     // The follow-up search limit depends on the road class of the match being
                     // extended: classes 1 to 3 get the major limit, class 4 the medium one, any
                     // other class the minor one, and special edges add a bonus.
                     if (current.roadClass != 1 && current.roadClass != 2 && current.roadClass != 3) {
                        if (current.roadClass == 4) {
                           searchLimit = RouteConstants.searchLimitMedium;
                        } else {
                           searchLimit = RouteConstants.searchLimitMinor;
                        }
                     } else {
                        searchLimit = RouteConstants.searchLimitMajor;
                     }

                     if (GuidanceEncoder.isSpecialEdge(current)) {
                        searchLimit += RouteConstants.specialBonus;
                     }

                     // Each new matcher hangs off the current one's parent, so the chain runs
                     // forward from first through parent links.
                     current.parent = new RouteMatcher(pool, this.font);
                     current = current.parent;
                     this.currentIndex = this.font.getStatus();
                     // The follow-up search starts at offset 0 of the previous match's end link.
                     nextStatus = current.search(startKey, 0, searchLimit, this.active, index);
                     this.currentIndex = index[0];
                     found = nextStatus == 1;
                     if (found) {
                        total += current.pathTo.size;
                        int tolerance;
                        // Tolerance comes from the smaller road class of the pair: classes 1 and 2
                        // give 35, 3 and 4 give 30, anything else 25. Example: previous class 4
                        // and current class 2 give class 2, so 35.
                        switch (current.roadClass < previous.roadClass ? current.roadClass : previous.roadClass) {
                           case 1:
                           case 2:
                              tolerance = 35;
                              break;
                           case 3:
                           case 4:
                              tolerance = 30;
                              break;
                           default:
                              tolerance = 25;
                              break;
                        }

                        // Two bearings summing to about 180 modulo 360 are accepted. Example:
                        // bearings 90 and 95 give 185, accepted when angleTolerance is at least 5.
                        int angle = (previous.bearing + current.bearing) % 360;
                        boolean mergeable = false;
                        // Merging needs both turns of kind 1 or 3 with the same class (14 with the
                        // flag set, 15 without), remaining values closer than the tolerance, both
                        // matches found, an opposing bearing pair, and the current limit not below
                        // its start cost.
                        if ((previous.turnKind == 1 || previous.turnKind == 3)
                           && (current.turnKind == 1 || current.turnKind == 3)
                           && previous.turnClass == current.turnClass
                           && (previous.turnClass == 14 && rightHand || previous.turnClass == 15 && !rightHand)
                           && previous.remaining - current.remaining < tolerance
                           && previous.found
                           && current.found
                           && angle >= 180 - RouteConstants.angleTolerance
                           && angle <= 180 + RouteConstants.angleTolerance
                           && current.limit >= current.startCost) {
                           mergeable = true;
                        }

                        if (mergeable) {
                           // The merged match is folded into the previous one and current points
                           // back at it, so the next search starts from the merged end and
                           // segments stays the same; only unmerged matches count toward
                           // maxSegments.
                           previous.mergeFrom(current, pool);
                           current = previous;
                        } else {
                           segments++;
                        }
                     }
                  } while (found && segments < CodeBufferSet.maxSegments && current.turnKind != 5);
               }

               // Only the last follow-up search can leave -4 here; the fallback then uses the
               // first matcher's path alone.
               if (nextStatus == -4) {
                  this.addRecordsFallback(target, first, pool, info);
               } else {
                  // Finds the deepest found matcher: the loop keeps the matcher whose parent is
                  // missing or not found.
                  RouteMatcher last = first;
                  for (RouteMatcher m = first; m != null && m.found; m = m.parent) {
                     if (m.parent == null || !m.parent.found) {
                        last = m;
                     }
                  }

                  // Unless the route ends in the last match, collect adds codes beyond it, with a
                  // larger limit on special edges; its returned count goes into total before the
                  // code array is sized.
                  if (last.turnKind != 5) {
                     if (GuidanceEncoder.isSpecialEdge(last)) {
                        total += last.collect(RouteConstants.specialBonus, segments);
                     } else {
                        total += last.collect(RouteConstants.collectLimit, segments);
                     }
                  }

                  // The array only grows; count is set to total either way, so entries past count
                  // are stale.
                  if (target.codes.length < total) {
                     target.codes = new int[total];
                  }

                  target.count = total;
                  int codePosition = 0;
                  // Codes are the pathTo lists of all found matchers, concatenated in chain order.
                  for (RouteMatcher m = first; m != null && m.found; m = m.parent) {
                     int size = m.pathTo.size;
                     int k = 0;
                     while (k < size) {
                        target.codes[codePosition] = m.pathTo.items[k];
                        k++;
                        codePosition++;
                     }
                  }

                  // hasMatchingSpan uses endCode as the offset bound on the last code.
                  target.endCode = last.hold;
                  // Ensures the record array has more than six buffers before any record is
                  // written.
                  addSpaceRecordSimple(target, 6);
                  // Index of the next free record; each writer fills buffers[recordCount] and
                  // bumps bufferCount, so both must advance together.
                  int recordCount = 0;

                  // overview record with the glyphs around the start of the route
                  if ((flags & 4) != 0) {
                     if (first != null && first.found) {
                        addSpaceRecordSimple(target, 1);
                        target.buffers[0].kind = 4;
                        CodeEntryList glyphs = target.buffers[0].glyphs;
                        this.scratch.clear();
                        int[] bounds = new int[2];
                        boolean reachedEnd = false;
                        int baseSize = GuidanceEncoder.computeBaseSize(first);
                        // When the route ends in the first match, the bounds are centred on the
                        // start value, or cover the whole link when it is shorter than twice
                        // baseSize. Example: baseSize 50, value 120 and length 300 give 70..170;
                        // length 80 gives 0..80.
                        if (first.turnKind == 5) {
                           int length = this.font.getColumnOffset(first.startNode.routeKey);
                           int value = this.font.lookupValue(first.startNode.routeKey);
                           if (length >= baseSize << 1) {
                              bounds[0] = value - baseSize;
                              bounds[1] = value + baseSize;
                           } else {
                              bounds[0] = 0;
                              bounds[1] = length;
                           }

                           this.scratch.add(first.startNode.routeKey);
                           reachedEnd = true;
                        } else {
                           int startIndex;
                           // Walks back from the start link through chainable links until baseSize
                           // is covered, then adds those earlier links in order. A non-chainable
                           // link stops the walk and is not counted. Example: baseSize 100 and
                           // offsets 40, 30, 50 walking back give 120, so bounds[0] is 20. A start
                           // link at position 0 adds nothing.
                           if ((startIndex = first.pathTo.lookupKeys(first.startNode.routeKey)) > 0) {
                              int k = startIndex;
                              int link = first.pathTo.items[startIndex];
                              if (this.font.isChainable(link)) {
                                 int length;
                                 int prev;
                                 for (length = this.font.getColumnOffset(link); length < baseSize && k > 0; length += this.font.getColumnOffset(prev)) {
                                    k--;
                                    prev = first.pathTo.items[k];
                                    if (!this.font.isChainable(prev)) {
                                       k++;
                                       break;
                                    }
                                 }

                                 for (int n = k; n < startIndex; n++) {
                                    this.scratch.add(first.pathTo.items[n]);
                                 }

                                 bounds[0] = length - baseSize;
                              }
                           }
                        }

                        if (!reachedEnd) {
                           // For matchers after the first, the whole pathTo is added; every found
                           // matcher adds its pathFrom. A kind 5 matcher sets the end bound from
                           // its start value and marks the end as reached.
                           for (RouteMatcher m = first; m != null && m.found; m = m.parent) {
                              if (m != first) {
                                 int size = m.pathTo.size;
                                 for (int k = 0; k < size; k++) {
                                    this.scratch.add(m.pathTo.items[k]);
                                 }

                                 if (m.turnKind == 5) {
                                    bounds[1] = this.font.lookupValue(m.startNode.routeKey) + baseSize;
                                    this.scratch.add(m.startNode.routeKey);
                                    reachedEnd = true;
                                 }
                              }

                              int size = m.pathFrom.size;
                              for (int k = 0; k < size; k++) {
                                 this.scratch.add(m.pathFrom.items[k]);
                              }
                           }
                        }

                        int endSize = GuidanceEncoder.computeBaseSize(first);
                        // Without a reached end, the last collected link is extended through
                        // chainable successors until endSize is covered, and bounds[1] becomes the
                        // offset inside the final link. Example: endSize 100, tail offset 60, next
                        // 70: total 130, bounds[1] = 70 - 30 = 40.
                        if (!reachedEnd && this.scratch.size > 0) {
                           int tail = this.scratch.items[this.scratch.size - 1];
                           if (this.font.isChainable(tail)) {
                              this.scratch.add(tail);
                              int tailLength = this.font.getColumnOffset(tail);
                              while (tailLength < endSize) {
                                 int next = this.font.readUnsigned(tail);
                                 if (!this.font.isChainable(next)) {
                                    break;
                                 }

                                 tail = next;
                                 tailLength += this.font.getColumnOffset(tail);
                                 this.scratch.add(tail);
                              }

                              bounds[1] = this.font.getColumnOffset(tail) - (tailLength - endSize);
                           }
                        }

                        int spanBefore;
                        // Glyph span is half the base size on each side, or a fixed 10 in compact
                        // mode.
                        int spanAfter = spanBefore = GuidanceEncoder.computeBaseSize(first) / 2;
                        if (compact) {
                           spanBefore = 10;
                           spanAfter = 10;
                        }

                        // Entries whose id equals the start link get kind 3 and the start offset;
                        // the entry equal to the end link gets the end offset with flag 1 if
                        // allowed, otherwise 2. One link can get both.
                        int[] glyphPosition = this.computeGlyphPosition(first, spanBefore, spanAfter);
                        int scratchSize = this.scratch.size;
                        for (int k = 0; k < scratchSize; k++) {
                           int id = this.scratch.items[k];
                           CodeEntry entry = new CodeEntry();
                           entry.id = id;
                           if (entry.id == glyphPosition[0]) {
                              entry.startValue = (short)glyphPosition[1];
                              entry.kind = 3;
                           }

                           if (entry.id == glyphPosition[2]) {
                              entry.endValue = (short)glyphPosition[3];
                              if (this.font.isAllowed(entry.id)) {
                                 entry.flag = 1;
                              } else {
                                 entry.flag = 2;
                              }
                           }

                           glyphs.add(entry);
                        }

                        // follow the branches of junction segments and add their links
                        for (RouteMatcher m = first; m != null && m.found; m = m.parent) {
                           if (m.turnKind == 2) {
                              int k;
                              for (k = m.pathFrom.size - 1; k >= 0 && this.font.readByte(m.pathFrom.items[k]) != 4; k--) {
                              }

                              app.route.RouteState node = pool.acquireNode();
                              int loaded = this.font.setState(m.pathFrom.items[k], node);
                              boolean known = false;
                              boolean advanced = true;
                              while (loaded == 1 && !known && advanced) {
                                 advanced = false;
                                 if (node.capacity < RouteConstants.minBranches) {
                                    break;
                                 }

                                 for (int n = 0; n < node.capacity; n++) {
                                    if (node.openFlags[n] && node.closedFlags[n] && (advanced = this.font.readByte(node.distances[n]) == 4)) {
                                       int id = node.distances[n];
                                       boolean listed = false;
                                       for (int e = 0; e < glyphs.count; e++) {
                                          if (glyphs.entries[e].id == id) {
                                             listed = true;
                                             break;
                                          }
                                       }

                                       if (!listed) {
                                          CodeEntry entry = new CodeEntry();
                                          entry.id = node.distances[n];
                                          glyphs.add(entry);
                                          loaded = this.font.setState(node.distances[n], node);
                                          break;
                                       }

                                       known = true;
                                       break;
                                    }
                                 }
                              }

                              pool.releaseNode(node);
                           }
                        }

                        // average position of the route segments
                        int[] weights = null;
                        // Centre of the route: each found matcher contributes one averaged point,
                        // and the sum is divided by the number of parts. A failed insertItem
                        // aborts the whole average and leaves the glyph weights untouched.
                        RouteBlock block = pool.acquireToken();
                        int sumX = 0;
                        int sumY = 0;
                        int parts = 0;
                        boolean failed = false;
                        for (RouteMatcher m = first; m != null && m.found; m = m.parent) {
                           int x = 0;
                           int y = 0;
                           if (m.turnKind != 5) {
                              // Junction matches average the chosen end point of each tier 4
                              // pathFrom link, then keep following tier 4 branches from the link
                              // before the last, up to 100 samples, until they reach a link
                              // already in pathFrom.
                              if (m.turnKind == 2) {
                                 int samples = 0;
                                 for (int k = 0; k < m.pathFrom.size; k++) {
                                    int link = m.pathFrom.items[k];
                                    if (this.font.insertItem(link, block) != 1) {
                                       failed = true;
                                       break;
                                    }

                                    if (block.tier == 4) {
                                       // A positive link contributes the block's last point, a
                                       // negative one its first.
                                       if (link > 0) {
                                          x += block.keys[block.count - 1];
                                          y += block.values[block.count - 1];
                                       } else {
                                          x += block.keys[0];
                                          y += block.values[0];
                                       }

                                       samples++;
                                    }
                                 }

                                 if (failed) {
                                    break;
                                 }

                                 app.route.RouteState node = pool.acquireNode();
                                 int loaded = this.font.setState(m.pathFrom.items[m.pathFrom.size - 2], node);
                                 for (; loaded == 1 && samples < 100; samples++) {
                                    boolean advanced = false;
                                    for (int n = 0; n < node.capacity; n++) {
                                       if (node.openFlags[n] && node.closedFlags[n] && (loaded = this.font.insertItem(node.distances[n], block)) == 1 && block.tier == 4) {
                                          advanced = true;
                                          loaded = this.font.setState(node.distances[n], node);
                                          break;
                                       }
                                    }

                                    if (loaded != 1 || !advanced || m.pathFrom.containsKey(node.routeKey)) {
                                       break;
                                    }

                                    if (node.routeKey > 0) {
                                       x += block.keys[block.count - 1];
                                       y += block.values[block.count - 1];
                                    } else {
                                       x += block.keys[0];
                                       y += block.values[0];
                                    }
                                 }

                                 sumX += x / samples;
                                 sumY += y / samples;
                                 pool.releaseNode(node);
                              } else {
                                 // Other kinds average every pathFrom link except the last,
                                 // walking backward. Example: two links with points (10,20) and
                                 // (30,40) give (20,30).
                                 for (int k = m.pathFrom.size - 2; k >= 0; k--) {
                                    int link = m.pathFrom.items[k];
                                    if (this.font.insertItem(link, block) != 1) {
                                       failed = true;
                                       break;
                                    }

                                    if (link > 0) {
                                       x += block.keys[block.count - 1];
                                       y += block.values[block.count - 1];
                                    } else {
                                       x += block.keys[0];
                                       y += block.values[0];
                                    }
                                 }

                                 if (failed) {
                                    break;
                                 }

                                 sumX += x / (m.pathFrom.size - 1);
                                 sumY += y / (m.pathFrom.size - 1);
                              }
                           } else {
                              // A match of turn kind 5 contributes the point that SegmentMath
                              // computes at the start link's value, when one is returned.
                              int key = m.startNode.routeKey;
                              if (this.font.insertItem(key, block) != 1) {
                                 failed = true;
                                 break;
                              }

                              int[] stats;
                              if ((stats = SegmentMath.statsFor(block, key > 0, this.font.lookupValue(key))) != null) {
                                 sumX += stats[0];
                                 sumY += stats[1];
                              }
                           }

                           parts++;
                        }

                        if (!failed) {
                           weights = new int[2];
                           weights[0] = sumX / parts;
                           weights[1] = sumY / parts;
                        }

                        pool.releaseToken(block);
                        if (weights != null) {
                           glyphs.weight1 = weights[0];
                           glyphs.weight2 = weights[1];
                        }

                        RouteBlock startBlock = pool.acquireToken();
                        int headKey = first.startNode.routeKey;
                        if (this.font.insertItem(headKey, startBlock) == 1) {
                           int to = 0;
                           boolean forward = true;
                           // A positive start key walks backward from the last point, otherwise
                           // forward from point 0; a negative walk result falls back to the far
                           // end of the block.
                           if (headKey > 0) {
                              forward = false;
                              to = startBlock.count - 1;
                           }

                           int from;
                           if ((from = RouteWalker.walkToDistance(startBlock.keys, startBlock.values, startBlock.count, GuidanceEncoder.computeBaseSize(first), forward)) < 0) {
                              if (forward) {
                                 from = startBlock.count - 1;
                              } else {
                                 from = 0;
                              }
                           }

                           RouteWalker.bearing(startBlock.keys[from], startBlock.values[from], startBlock.keys[to], startBlock.values[to]);
                        }

                        pool.releaseToken(startBlock);
                        int startCost = first.startCost;
                        // Distance is clamped up to minDistance; the same clamp is applied to
                        // every start distance below.
                        target.buffers[0].distance = startCost < RouteConstants.minDistance ? RouteConstants.minDistance : startCost;
                        target.buffers[0].position = first.remaining;
                        recordCount++;
                        target.bufferCount++;
                     }
                  }

                  // One annotation record per found matcher with its turn code; only junction
                  // matches (kind 2) carry a turn class, the rest pass -1.
                  if ((flags & 8) != 0) {
                     for (RouteMatcher m = first; m != null && m.found; m = m.parent) {
                        int glyph = m.turnCode(rightHand, this.currentIndex);
                        addSpaceRecordSimple(target, recordCount + 1);
                        int startCost = m.startCost;
                        addAnnotationRecordStatic(target, glyph, startCost < RouteConstants.minDistance ? RouteConstants.minDistance : startCost, recordCount, m.turnKind == 2 ? m.turnClass : -1, m.remaining);
                        recordCount++;
                     }
                  }

                  // Per-segment pass: pick labels, then write text, turn and sign records for each
                  // found matcher in chain order.
                  int segmentNo = 0;
                  int previousEnd = -1;
                  RouteBlock primaryBlock = pool.acquireToken();
                  RouteBlock secondaryBlock = pool.acquireToken();
                  this.hasPrevious = false;
                  for (RouteMatcher m = first; m != null && m.found; m = m.parent) {
                     segmentNo++;
                     boolean isFirst = m == first;
                     int start = m.startCost < RouteConstants.minDistance ? RouteConstants.minDistance : m.startCost;
                     info.reset();
                     // Mode sets the label order. Mode 2 tries number types before route types
                     // without exit labels; mode 3 tries route types first with exits; mode 4
                     // tries numbers first with exits. Sign types are used only when neither of
                     // the first two is present, and default labels when none are. Other modes
                     // always use default labels. If either block fails to load, info stays reset.
                     switch (m.mode) {
                        case 2: {
                           boolean positive = m.startNode.routeKey > 0;
                           if (this.font.updateItem(m.startNode.linkId, primaryBlock) == 1 && this.font.updateItem(m.endNode.linkId, secondaryBlock) == 1) {
                              int mask = labelMask(primaryBlock);
                              // Example: with label items 5 and 6, a positive start key picks type
                              // 5 and a negative key picks 6; a type 4 item would win either way.
                              int firstType = primaryType(mask, positive);
                              int secondType = secondaryType(mask, positive);
                              int thirdType = tertiaryType(mask, positive);
                              int fourthType = quaternaryType(mask, positive);
                              if (firstType != -1) {
                                 this.applyNumberLabels(flags, primaryBlock, secondaryBlock, info, firstType, thirdType, fourthType, m, false);
                                 break;
                              }

                              if (secondType != -1) {
                                 this.applyRouteLabels(flags, primaryBlock, secondaryBlock, info, secondType, thirdType, fourthType, false);
                                 break;
                              }

                              if (thirdType == -1 && fourthType == -1) {
                                 this.applyDefaultLabels(flags, m, info, secondaryBlock, pool);
                                 break;
                              }

                              this.applySignLabels(flags, primaryBlock, secondaryBlock, info, thirdType, fourthType, false);
                           }
                           break;
                        }
                        case 3: {
                           boolean positive = m.startNode.routeKey > 0;
                           if (this.font.updateItem(m.startNode.linkId, primaryBlock) == 1 && this.font.updateItem(m.endNode.linkId, secondaryBlock) == 1) {
                              int mask = labelMask(primaryBlock);
                              int firstType = primaryType(mask, positive);
                              int secondType = secondaryType(mask, positive);
                              int thirdType = tertiaryType(mask, positive);
                              int fourthType = quaternaryType(mask, positive);
                              if (secondType != -1) {
                                 this.applyRouteLabels(flags, primaryBlock, secondaryBlock, info, secondType, thirdType, fourthType, true);
                                 break;
                              }

                              if (firstType != -1) {
                                 this.applyNumberLabels(flags, primaryBlock, secondaryBlock, info, firstType, thirdType, fourthType, m, true);
                                 break;
                              }

                              if (thirdType == -1 && fourthType == -1) {
                                 this.applyDefaultLabels(flags, m, info, secondaryBlock, pool);
                                 break;
                              }

                              this.applySignLabels(flags, primaryBlock, secondaryBlock, info, thirdType, fourthType, true);
                           }
                           break;
                        }
                        case 4: {
                           boolean positive = m.startNode.routeKey > 0;
                           if (this.font.updateItem(m.startNode.linkId, primaryBlock) == 1 && this.font.updateItem(m.endNode.linkId, secondaryBlock) == 1) {
                              int mask = labelMask(primaryBlock);
                              int firstType = primaryType(mask, positive);
                              int secondType = secondaryType(mask, positive);
                              int thirdType = tertiaryType(mask, positive);
                              int fourthType = quaternaryType(mask, positive);
                              if (firstType != -1) {
                                 this.applyNumberLabels(flags, primaryBlock, secondaryBlock, info, firstType, thirdType, fourthType, m, true);
                                 break;
                              }

                              if (secondType != -1) {
                                 this.applyRouteLabels(flags, primaryBlock, secondaryBlock, info, secondType, thirdType, fourthType, true);
                                 break;
                              }

                              if (thirdType == -1 && fourthType == -1) {
                                 this.applyDefaultLabels(flags, m, info, secondaryBlock, pool);
                                 break;
                              }

                              this.applySignLabels(flags, primaryBlock, secondaryBlock, info, thirdType, fourthType, true);
                           }
                           break;
                        }
                        default:
                           this.applyDefaultLabels(flags, m, info, secondaryBlock, pool);
                           break;
                     }

                     // Text record from the chosen names; a segment of turn kind 5 also gets a
                     // fixed string-table text at its end distance.
                     if ((flags & 1) != 0) {
                        int end = m.remaining;
                        int kind = m.turnKind;
                        addSpaceRecordSimple(target, recordCount + 1);
                        addTextRecord(target, GuidanceEncoder.buildRouteLabel(info.nameLabel, info.altNameLabel, info.direction), start, recordCount, end);
                        recordCount++;
                        if (kind == 5) {
                           addSpaceRecordSimple(target, recordCount + 1);
                           int endDistance = end < RouteConstants.minDistance ? RouteConstants.minDistance : end;
                           addTextRecord(target, StringTable.get(245), endDistance, recordCount, end);
                           recordCount++;
                        }
                     }

                     if ((flags & 2) != 0) {
                        // The upper bound is the previous segment's remaining value, or this
                        // segment's start cost for the first segment.
                        int upper = previousEnd != -1 ? previousEnd : m.startCost;
                        if (m.speed >= 2) {
                           int end = m.remaining;
                           if (m.turnKind == 5) {
                              // A segment of turn kind 5 gets no lower bound, so its record stays
                              // valid to the end.
                              end = Integer.MIN_VALUE;
                           }

                           int cap = Integer.MAX_VALUE;
                           // After an earlier main turn record, this segment's instruction is also
                           // written into the most recent turn buffer as a repeat, and that
                           // buffer's priority becomes 20 minus the segment number, e.g. 18 for
                           // segment 2.
                           if (!isFirst && this.hasPrevious) {
                              for (int k = target.bufferCount - 1; k >= 0; k--) {
                                 if (target.buffers[k].kind == 2) {
                                    this.addSequenceRecordFull(compact, m, info, 1, true, m.limit < m.startCost, target.buffers[k]);
                                    target.buffers[k].priority = 10 + (10 - segmentNo);
                                    break;
                                 }
                              }
                           }

                           int span = m.startCost - m.remaining;
                           int recordsBefore = recordCount;
                           // early announcements on long segments
                           if (!compact && m.speed >= 3) {
                              addSpaceRecordSimple(target, recordCount + 2);
                              int farDistance;
                              int farCount;
                              int nearDistance;
                              int nearCount;
                              if (m.maxCost >= RouteConstants.highImportance) {
                                 if (metric) {
                                    farDistance = 2000;
                                    farCount = 6;
                                    nearDistance = 500;
                                    nearCount = 4;
                                 } else {
                                    farDistance = 3218;
                                    farCount = 10;
                                    nearDistance = 644;
                                    nearCount = 8;
                                 }
                              } else if (metric) {
                                 farDistance = 500;
                                 farCount = 4;
                                 nearDistance = 200;
                                 nearCount = 3;
                              } else {
                                 farDistance = 644;
                                 farCount = 8;
                                 if (this.locale.equals("enus")) {
                                    nearDistance = 322;
                                 } else {
                                    nearDistance = 274;
                                 }

                                 nearCount = 7;
                              }

                              int segmentStart = m.startCost;
                              if (span >= farDistance) {
                                 int at;
                                 this.addTurnRecord(compact, target, m, info, farCount, false, false,
                                    (at = m.remaining + farDistance) > segmentStart ? span : at, -1, -1, 5, segmentStart, m.remaining,
                                    Integer.MAX_VALUE, recordCount);
                                 recordCount++;
                              }

                              if (span >= nearDistance) {
                                 int at;
                                 this.addTurnRecord(compact, target, m, info, nearCount, false, false,
                                    (at = m.remaining + nearDistance) > segmentStart ? span : at, -1, -1, 3, segmentStart, m.remaining,
                                    Integer.MAX_VALUE, recordCount);
                                 recordCount++;
                              } else if (span >= nearDistance * RouteConstants.shortPercent / 100 && m.turnKind != 5 && m.turnClass != 16) {
                                 int shortened = nearDistance * RouteConstants.shortPercent / 100;
                                 int at;
                                 this.addTurnRecord(compact, target, m, info, 2, false, false,
                                    (at = m.remaining + shortened) > segmentStart ? span : at, -1, -1, 3, segmentStart, m.remaining,
                                    Integer.MAX_VALUE, recordCount);
                                 recordCount++;
                              }
                           }

                           boolean announced = recordCount > recordsBefore;
                           int announce = GuidanceEncoder.pickSpeedLimit(m, compact);
                           addSpaceRecordSimple(target, recordCount + 1);
                           int distance;
                           // A length beyond the segment limit is cut to the limit and the
                           // announcement value dropped.
                           if ((distance = GuidanceEncoder.computeSegmentLength(m, m.parent != null && m.parent.found, compact)) > m.limit) {
                              distance = m.limit;
                              announce = -1;
                           }

                           // The limit caps the record only when the upper bound exceeds it and an
                           // early or earlier turn record exists.
                           if (upper > m.limit && (announced || this.hasPrevious)) {
                              cap = m.limit;
                           }

                           // Main turn record: count 1, priority 9, bounded by upper and end.
                           this.addTurnRecord(compact, target, m, info, 1, false, false, distance < RouteConstants.minDistance ? RouteConstants.minDistance : distance, announce, m.remaining,
                              9, upper, end, cap, recordCount);
                           recordCount++;
                           this.hasPrevious = true;
                        }
                     }

                     // Sign records of kind 64 use the label's record id; later segments without
                     // one still get a placeholder with id 0 and kind -1, the first segment gets
                     // none.
                     if ((flags & 0x40) != 0) {
                        boolean later = segmentNo > 1;
                        int end = m.remaining;
                        if (info.recordId != 0) {
                           addSpaceRecordSimple(target, recordCount + 1);
                           CodeBuffer buffer = target.buffers[recordCount];
                           buffer.kind = 64;
                           buffer.distance = start;
                           buffer.position = end;
                           buffer.signId = info.recordId;
                           buffer.signKind = info.recordKind;
                           target.bufferCount++;
                           recordCount++;
                        } else if (later) {
                           addSpaceRecordSimple(target, recordCount + 1);
                           CodeBuffer buffer = target.buffers[recordCount];
                           buffer.kind = 64;
                           buffer.distance = start;
                           buffer.position = end;
                           buffer.signId = 0;
                           buffer.signKind = -1;
                           target.bufferCount++;
                           recordCount++;
                        }
                     }

                     // Becomes the next segment's upper bound.
                     previousEnd = m.remaining;
                  }

                  pool.releaseToken(primaryBlock);
                  pool.releaseToken(secondaryBlock);

                  // speed camera warnings along the route
                  if ((flags & 2) != 0) {
                     RouteMatcher lastMatch = first;
                     if (first.pathTo.size > 0) {
                        for (; lastMatch.parent != null && lastMatch.parent.found; lastMatch = lastMatch.parent) {
                        }

                        int from = first.startCost;
                        int to = lastMatch.lastCost;
                        if (lastMatch.turnKind == 4) {
                           to -= 800;
                        }

                        int nearest = Math.min(first.startCost, state.position);
                        int end = first.remaining;
                        SpeedcamInfo[] cams;
                        if ((cams = this.font.findSpeedcams(from, to)) != null) {
                           for (int k = 0; k < cams.length; k++) {
                              SpeedcamInfo cam = cams[k];
                              int farCode = cam.code(true);
                              int nearCode = cam.code(false);
                              addSpaceRecordSimple(target, recordCount + 2);
                              int gap;
                              // Each gap is measured from the previous camera, or from the nearer
                              // of start cost and current position. 800 or more gives a far
                              // warning 800 ahead, 400 to 799 a near warning 400 ahead, and 100 or
                              // more also a code 24 warning 100 ahead. Example: nearest 5000,
                              // camera at 3900: records at 4700 and 4000.
                              if ((gap = nearest - cam.position) >= 800) {
                                 addSpeedcamRecord(target, farCode, cam.position, 800, 1, recordCount, end, nearest);
                                 recordCount++;
                              } else if (gap >= 400) {
                                 addSpeedcamRecord(target, nearCode, cam.position, 400, 1, recordCount, end, nearest);
                                 recordCount++;
                              }

                              if (gap >= 100) {
                                 addSpeedcamRecord(target, 24, cam.position, 100, 0, recordCount, end, nearest);
                                 recordCount++;
                              }

                              nearest = cam.position;
                           }
                        }
                     }
                  }

                  // Only the first matcher with turn kind 5 gets the kind 32 end record.
                  if ((flags & 0x20) != 0) {
                     for (RouteMatcher m = first; m != null && m.found; m = m.parent) {
                        if (m.turnKind == 5) {
                           int end = m.remaining;
                           addSpaceRecordSimple(target, recordCount + 1);
                           target.buffers[recordCount].kind = 32;
                           target.buffers[recordCount].distance = end < RouteConstants.minDistance ? RouteConstants.minDistance : end;
                           target.buffers[recordCount].position = end;
                           recordCount++;
                           target.bufferCount++;
                           break;
                        }
                     }
                  }

                  // One height and width per found matcher: width is the start cost, height the
                  // remaining value.
                  int slot = 0;
                  for (RouteMatcher m = first; m != null && m.found; m = m.parent) {
                     int kind = m.turnKind;
                     int height;
                     if (kind != 1 && kind != 3) {
                        height = m.remaining;
                     } else {
                        // shift by half the average width of the crossing links
                        app.route.RouteState node = m.startNode;
                        int offset = 0;
                        int counted = 0;
                        int widthSum = 0;
                        // Kind 1 and 3 turns shift the height by half the mean width of the node's
                        // links, skipping the reverse of the incoming key. Example: widths 6 and
                        // 10 give 16 / 4 = 4.
                        if (node != null && node.capacity > 0 && node.distances != null && node.distances.length >= node.capacity) {
                           for (int k = 0; k < node.capacity; k++) {
                              int link = node.distances[k];
                              byte linkFlags;
                              int linkWidth;
                              if (node.routeKey != -link && (linkWidth = RouteBlock.widthOf(linkFlags = this.font.readFlags(link))) > 0) {
                                 widthSum += linkWidth;
                                 counted++;
                              }
                           }

                           if (counted > 0 && widthSum > 0) {
                              offset = widthSum / (counted * 2);
                           }
                        }

                        height = m.remaining + offset;
                     }

                     target.heights[slot] = height;
                     target.widths[slot] = m.startCost;
                     slot++;
                  }

                  GuidanceEncoder.applyWeights(target, this.style, this.width);
               }
            }

            int code;
            // Status -4 is reported as success because fallback records were written.
            if (status != 1 && status != -4) {
               if (status == -2) {
                  code = -4;
               } else {
                  code = -3;
               }
            } else {
               code = 1;
            }

            // Hands the matcher chain and the pool's nodes and tokens back before the next layout.
            first.release();
            pool.releaseAllNodes();
            pool.releaseAllTokens();
            result = code;
         } else {
            result = -2;
         }
      } catch (Throwable e) {
         result = -1;
      }

      return result;
   }

   /**
    * Fallback output: heights from each found matcher, codes from this matcher's path only. With a
    * non-empty path it writes an optional text record for the last link and then a glyph 0
    * annotation. The annotation goes into the first buffer when the last link fails to load,
    * otherwise the second. A path of one link uses link 0 and start index -1.
    */
   private void addRecordsFallback(CodeBufferSet target, RouteMatcher matcher, NodePool pool, RouteState info) {
      target.fallback = true;
      int slot = 0;
      for (RouteMatcher m = matcher; m != null && m.found; m = m.parent) {
         target.heights[slot] = m.remaining;
         slot++;
      }

      int size = matcher.pathTo.size;
      target.count = size;
      if (size > 0) {
         if (target.codes.length < size) {
            target.codes = new int[size];
         }

         for (int k = 0; k < size; k++) {
            target.codes[k] = matcher.pathTo.items[k];
         }

         int lastLink = 0;
         int startIndex = -1;
         if (matcher.pathTo.size > 1) {
            int firstLink = matcher.pathTo.items[0];
            lastLink = matcher.pathTo.items[matcher.pathTo.size - 1];
            startIndex = this.font.readAt(firstLink);
         }

         int records = 0;
         RouteBlock block = pool.acquireToken();
         addSpaceRecordSimple(target, 2);
         if (this.font.updateItem(lastLink, block) == 1) {
            info.reset();
            this.applyLinkLabels(1, matcher, block, info);
            String text = GuidanceEncoder.buildRouteLabel(info.nameLabel, info.altNameLabel, info.direction);
            records++;
            addTextRecord(target, text, startIndex, 0, matcher.remaining);
         }

         addAnnotationRecordStatic(target, 0, startIndex, records, -1, matcher.remaining);
         pool.releaseToken(block);
      }
   }

   /**
    * Names of the main type and of the alternative type are collected separately and joined as
    * "main/alt". With exits enabled, item 3 is treated as an exit rather than a name. For flag
    * 0x40 an exit label wins with the exit block's state and kind 3; otherwise the main type
    * supplies the record.
    */
   private void applySignLabels(int flags, RouteBlock block, RouteBlock exitBlock, RouteState info, int mainType, int altType, boolean withExit) {
      StringBuffer names = new StringBuffer();
      StringBuffer altNames = new StringBuffer();
      for (int k = 0; k < block.itemCount; k++) {
         RouteItem label = block.items[k];
         if (withExit && label.id == 3) {
            if ((flags & 2) != 0) {
               info.exitLabel = label;
            }
         } else if (label.id == mainType) {
            if ((flags & 1) != 0) {
               appendName(label, names);
            }
         } else if (label.id == altType && (flags & 1) != 0) {
            appendName(label, altNames);
         }
      }

      if (withExit) {
         applyExitLabel(flags, info, exitBlock);
      }

      if ((flags & 1) != 0) {
         info.direction = joinNames(names, altNames);
      }

      if ((flags & 0x40) != 0) {
         if (info.exitLabel != null) {
            info.recordId = ((RecordBase)exitBlock).state;
            info.recordKind = 3;
            return;
         }

         if (mainType != -1) {
            info.recordId = ((RecordBase)block).state;
            info.recordKind = mainType;
         }
      }
   }

   /**
    * The first main-type item becomes both sign and name; alternative and extra types only feed
    * the joined direction text, which is set only when either type exists. The record id is set
    * only from an exit label.
    */
   private void applyRouteLabels(int flags, RouteBlock block, RouteBlock exitBlock, RouteState info, int mainType, int altType, int extraType, boolean withExit) {
      StringBuffer names = new StringBuffer();
      StringBuffer altNames = new StringBuffer();
      for (int k = 0; k < block.itemCount; k++) {
         RouteItem label;
         if ((label = block.items[k]).id == mainType) {
            if ((flags & 2) != 0 && info.signLabel == null) {
               info.signLabel = label;
               info.signRecordId = ((RecordBase)block).state;
            }

            if ((flags & 1) != 0 && info.nameLabel == null) {
               info.nameLabel = label;
            }
         } else if (label.id == altType) {
            if ((flags & 1) != 0) {
               appendName(label, names);
            }
         } else if (label.id == extraType && (flags & 1) != 0) {
            appendName(label, altNames);
         }
      }

      if (withExit) {
         applyExitLabel(flags, info, exitBlock);
      }

      if ((flags & 1) != 0 && (altType != -1 || extraType != -1)) {
         info.direction = joinNames(names, altNames);
      }

      if ((flags & 0x40) != 0 && info.exitLabel != null) {
         info.recordId = ((RecordBase)exitBlock).state;
         info.recordKind = 3;
      }
   }

   /**
    * The first two main-type items fill the sign and alternative sign, and the name and
    * alternative name. For flag 0x40, mode 3 prefers an exit label; otherwise the record uses the
    * primary block state with the main type.
    */
   private void applyNumberLabels(int flags, RouteBlock block, RouteBlock exitBlock, RouteState info, int mainType, int altType, int extraType, RouteMatcher matcher, boolean withExit) {
      StringBuffer names = new StringBuffer();
      StringBuffer altNames = new StringBuffer();
      for (int k = 0; k < block.itemCount; k++) {
         RouteItem label;
         if ((label = block.items[k]).id == mainType) {
            if ((flags & 2) != 0) {
               if (info.signLabel == null) {
                  info.signLabel = label;
                  info.signRecordId = ((RecordBase)block).state;
               } else if (info.altSignLabel == null) {
                  info.altSignLabel = label;
               }
            }

            if ((flags & 1) != 0) {
               if (info.nameLabel == null) {
                  info.nameLabel = label;
               } else if (info.altNameLabel == null) {
                  info.altNameLabel = label;
               }
            }
         } else if (label.id == altType) {
            if ((flags & 1) != 0) {
               appendName(label, names);
            }
         } else if (label.id == extraType && (flags & 1) != 0) {
            appendName(label, altNames);
         }
      }

      if (withExit) {
         applyExitLabel(flags, info, exitBlock);
      }

      if ((flags & 1) != 0 && (altType != -1 || extraType != -1)) {
         info.direction = joinNames(names, altNames);
      }

      if ((flags & 0x40) != 0) {
         if (matcher.mode == 3) {
            if (info.exitLabel != null) {
               info.recordId = ((RecordBase)exitBlock).state;
               info.recordKind = 3;
               return;
            }

            info.recordId = ((RecordBase)block).state;
            info.recordKind = mainType;
            return;
         }

         info.recordId = ((RecordBase)block).state;
         info.recordKind = mainType;
      }
   }

   /**
    * Joins with "/" and appends into the first buffer. Example: "A/B" and "C" give "A/B/C"; two
    * empty buffers give null.
    */
   private static String joinNames(StringBuffer names, StringBuffer altNames) {
      String joined = null;
      if (names.length() > 0) {
         if (altNames.length() > 0) {
            names.append("/");
            names.append((Object)altNames);
            joined = names.toString();
         } else {
            joined = names.toString();
         }
      } else if (altNames.length() > 0) {
         joined = altNames.toString();
      }

      return joined;
   }

   /**
    * Separates repeated names with "/": appending "B" to "A" gives "A/B".
    */
   private static void appendName(RouteItem label, StringBuffer buffer) {
      if (buffer.length() > 0) {
         buffer.append("/");
      }

      buffer.append(label.getName());
   }

   // bit mask of the label types present in the block
   private static int labelMask(RouteBlock block) {
      // Ids 4 to 15 map to bits 0 to 11, so id n sets 1 << (n - 4). Example: items 4 and 9 give
      // 0x21; other ids are ignored.
      int mask = 0;
      for (int k = 0; k < block.itemCount; k++) {
         switch (block.items[k].id) {
            case 4:
               mask |= 1;
               break;
            case 5:
               mask |= 2;
               break;
            case 6:
               mask |= 4;
               break;
            case 7:
               mask |= 8;
               break;
            case 8:
               mask |= 0x10;
               break;
            case 9:
               mask |= 0x20;
               break;
            case 10:
               mask |= 0x40;
               break;
            case 11:
               mask |= 0x80;
               break;
            case 12:
               mask |= 0x100;
               break;
            case 13:
               mask |= 0x200;
               break;
            case 14:
               mask |= 0x400;
               break;
            case 15:
               mask |= 0x800;
               break;
            default:
               break;
         }
      }

      return mask;
   }

   /**
    * The neutral type 4 wins when present; otherwise the key direction picks type 5 for positive
    * or 6 for negative, and -1 means none. The next three methods repeat this pattern for types
    * 7-9, 10-12 and 13-15.
    */
   private static int primaryType(int mask, boolean positive) {
      int type = -1;
      if ((mask & 1) != 0) {
         type = 4;
      } else if (positive) {
         if ((mask & 2) != 0) {
            type = 5;
         }
      } else if ((mask & 4) != 0) {
         type = 6;
      }

      return type;
   }

   private static int secondaryType(int mask, boolean positive) {
      int type = -1;
      if ((mask & 8) != 0) {
         type = 7;
      } else if (positive) {
         if ((mask & 0x10) != 0) {
            type = 8;
         }
      } else if ((mask & 0x20) != 0) {
         type = 9;
      }

      return type;
   }

   private static int tertiaryType(int mask, boolean positive) {
      int type = -1;
      if ((mask & 0x40) != 0) {
         type = 10;
      } else if (positive) {
         if ((mask & 0x80) != 0) {
            type = 11;
         }
      } else if ((mask & 0x100) != 0) {
         type = 12;
      }

      return type;
   }

   private static int quaternaryType(int mask, boolean positive) {
      int type = -1;
      if ((mask & 0x200) != 0) {
         type = 13;
      } else if (positive) {
         if ((mask & 0x400) != 0) {
            type = 14;
         }
      } else if ((mask & 0x800) != 0) {
         type = 15;
      }

      return type;
   }

   /**
    * Restricted matches write only a zero code. Unmerged mode 4 matches are encoded as category 1.
    * Outside compact mode a kind 3 turn with count 1 or 2 is spoken as kind 1. For junctions (kind
    * 2) the original turn class moves to altClass and pickTurn supplies the main one.
    */
   private void addSequenceRecordFull(boolean compact, RouteMatcher matcher, RouteState info, int count, boolean repeated, boolean overLimit, CodeBuffer buffer) {
      if (matcher.restricted) {
         GuidanceEncoder.appendCodeZero(buffer);
         return;
      }

      int category;
      if ((category = matcher.mode) == 4 && !matcher.merged) {
         category = 1;
      }

      int kind = matcher.turnKind;
      if (!compact && matcher.turnKind == 3 && (count == 1 || count == 2)) {
         kind = 1;
      }

      int turnClass = matcher.turnClass;
      int altClass = -1;
      if (kind == 2) {
         altClass = matcher.turnClass;
         turnClass = matcher.pickTurn();
      }

      GuidanceEncoder.writeInstructionBytes(compact, kind, category, count, repeated, overLimit, turnClass, altClass, buffer, info.signLabel, info.signRecordId, info.altSignLabel, info.exitLabel, this.currentIndex, info.sameSign);
   }

   /**
    * Text record of kind 1; the caller must have made room at index.
    */
   private static void addTextRecord(CodeBufferSet target, String text, int distance, int index, int position) {
      if (text != null && text.startsWith("**")) {
         System.out.println(text);
      }

      CodeBuffer buffer;
      (buffer = target.buffers[index]).kind = 1;
      buffer.text = text;
      buffer.distance = distance;
      buffer.position = position;
      target.bufferCount++;
   }

   /**
    * Annotation record of kind 8; turnClass -1 means none.
    */
   private static void addAnnotationRecordStatic(CodeBufferSet target, int glyph, int distance, int index, int turnClass, int position) {
      CodeBuffer buffer;
      (buffer = target.buffers[index]).kind = 8;
      buffer.glyph = glyph;
      buffer.turnClass = turnClass;
      buffer.distance = distance;
      buffer.position = position;
      target.bufferCount++;
   }

   /**
    * Turn record of kind 2, sub-kind 1; the instruction bytes are written first, then distances,
    * bounds, priority and limit.
    */
   private void addTurnRecord(boolean compact, CodeBufferSet target, RouteMatcher matcher, RouteState info, int count, boolean repeated, boolean overLimit, int distance, int announce, int announcePosition,
      int priority, int upper, int lower, int limit, int index) {
      CodeBuffer buffer;
      (buffer = target.buffers[index]).kind = 2;
      buffer.subKind = 1;
      this.addSequenceRecordFull(compact, matcher, info, count, false, false, buffer);
      buffer.distance = distance;
      buffer.position = matcher.remaining;
      buffer.announceValue = announce;
      buffer.announcePosition = announcePosition;
      buffer.priority = priority;
      buffer.upperBound = upper;
      buffer.lowerBound = lower;
      buffer.limit = limit;
      target.bufferCount++;
   }

   // returns {start link, offset in start link, end link, offset in end link}
   private int[] computeGlyphPosition(RouteMatcher matcher, int before, int after) {
      int[] result = new int[4];
      boolean reachedEnd = false;
      int startIndex;
      // Walks back from the start link until the before span is covered. Example: before 25, start
      // offset 10 and previous offset 20 give 30, so the previous link with offset 5.
      int k = startIndex = matcher.pathTo.lookupKeys(matcher.startNode.routeKey);
      int link = matcher.pathTo.items[startIndex];
      int length;
      for (length = this.font.getColumnOffset(link); length < before && k > 0; length += this.font.getColumnOffset(link)) {
         k--;
         link = matcher.pathTo.items[k];
      }

      result[0] = link;
      result[1] = length - before;
      if (matcher.turnKind == 5) {
         int value = this.font.lookupValue(matcher.startNode.routeKey);
         result[2] = matcher.startNode.routeKey;
         result[3] = value;
         reachedEnd = true;
      }

      if (!reachedEnd) {
         int endLink = 0;
         // Only the last found matcher decides whether the route end was reached.
         for (RouteMatcher m = matcher; m != null && m.found; m = m.parent) {
            endLink = m.endNode.routeKey;
            if (m.turnKind == 5) {
               reachedEnd = true;
            } else {
               reachedEnd = false;
            }
         }

         if (reachedEnd) {
            try {
               result[2] = endLink;
            } catch (Exception e) {
               System.err.println(":");
            }

            if (this.font.isAllowed(endLink)) {
               result[3] = this.font.lookupValue(endLink);
            }
         } else {
            // Otherwise chainable successors of the last end link are added until after is
            // covered. Example: after 25, end offset 15 and next 20 give 35, so offset 20 - 10 =
            // 10 in the next link.
            int next = this.font.readUnsigned(endLink);
            int step;
            int total = step = this.font.getColumnOffset(endLink);
            for (; total < after && this.font.isChainable(next); next = this.font.readUnsigned(next)) {
               step = this.font.getColumnOffset(next);
               total += step;
               endLink = next;
            }

            result[2] = endLink;
            result[3] = step - (total - after);
         }
      }

      return result;
   }

   // grows the record array so that it holds more than the given number of records
   private static void addSpaceRecordSimple(CodeBufferSet target, int size) {
      // Grows to size plus 5, keeping existing buffers and filling new slots with fresh ones.
      // Example: length 7 and size 7 give 12; length 8 is left alone.
      if (target.buffers.length <= size) {
         CodeBuffer[] grown = new CodeBuffer[size + 5];
         for (int k = 0; k < grown.length; k++) {
            if (k < target.buffers.length) {
               grown[k] = target.buffers[k];
            } else {
               grown[k] = new CodeBuffer();
            }
         }

         target.buffers = grown;
      }
   }

   private static boolean isSupportedState(LineState state) {
      // Only line statuses 1 and 4 allow layout.
      if (state.status != 1 && state.status != 4) {
         return false;
      }

      return true;
   }

   /**
    * Camera record of kind 2, sub-kind 2, spoken as dictionary code 23 followed by the camera
    * code. It sits at camera plus lead with a lower bound 200 below, never below the camera.
    * Example: lead 100 at 3900 gives 4000, lower 3900; lead 800 gives 4700, lower 4500.
    */
   private static void addSpeedcamRecord(CodeBufferSet target, int code, int camPosition, int lead, int priority, int index, int position, int upper) {
      CodeBuffer buffer;
      (buffer = target.buffers[index]).kind = 2;
      buffer.subKind = 2;
      buffer.distance = camPosition + lead;
      buffer.position = position;
      buffer.priority = priority;
      buffer.phrases[buffer.phraseCount++] = PackedDictionary.getCode(23);
      buffer.phrases[buffer.phraseCount++] = PackedDictionary.getCode(code);
      buffer.upperBound = upper;
      buffer.lowerBound = buffer.distance - 200;
      target.bufferCount++;
      if (buffer.lowerBound < camPosition) {
         buffer.lowerBound = camPosition;
      }
   }

   private static void applyExitLabel(int flags, RouteState info, RouteBlock block) {
      RouteItem label;
      // An existing exit label is kept when the block has no usable item 3.
      if ((flags & 2) != 0 && (label = block.findItem(3)) != null && label.dataOffset != -1) {
         info.exitLabel = label;
      }
   }

   /**
    * Labels come from the best-cost link of the end node. Only kind 4 turns can set sameSign: it
    * is true when the start link's sign text, read into a separate state, is non-empty and equals
    * this segment's sign text.
    */
   private void applyDefaultLabels(int flags, RouteMatcher matcher, RouteState info, RouteBlock block, NodePool pool) {
      int link;
      if ((link = GuidanceEncoder.findBestCost(matcher.endNode, this.font)) > 0 && this.font.updateItem(link, block) == 1) {
         this.applyLinkLabels(flags, matcher, block, info);
      }

      info.sameSign = false;
      if (matcher.turnKind == 4) {
         // check whether the sign before the turn names the same target
         boolean same = false;
         RouteState other;
         (other = new RouteState()).reset();
         RouteBlock otherBlock = pool.acquireToken();
         int key;
         if ((key = Math.abs(matcher.startNode.routeKey)) > 0 && this.font.updateItem(key, otherBlock) == 1) {
            this.applyLinkLabels(2, matcher, otherBlock, other);
            String otherText = null;
            String ownText = null;
            if (other.signLabel != null && other.signLabel.dataOffset != -1) {
               otherText = other.signLabel.getName();
            }

            if (info.signLabel != null && info.signLabel.dataOffset != -1) {
               ownText = info.signLabel.getName();
            }

            if (otherText != null && ownText != null && otherText.length() > 0 && otherText.equals(ownText)) {
               same = true;
            }
         }

         pool.releaseToken(otherBlock);
         info.sameSign = same;
      }
   }

   private void applyLinkLabels(int flags, RouteMatcher matcher, RouteBlock block, RouteState info) {
      if ((flags & 1) != 0 || (flags & 2) != 0) {
         int preferred;
         int fallback;
         // Type 0 is tried first unless the block has a small count or the mode is 2 or 4; type 1
         // is then tried first.
         if (!GuidanceEncoder.isSmallCount(block) && matcher.mode != 4 && matcher.mode != 2) {
            preferred = 0;
            fallback = 1;
         } else {
            preferred = 1;
            fallback = 0;
         }

         if (!applyLabelOfType(block, flags, info, preferred)) {
            applyLabelOfType(block, flags, info, fallback);
         }

         RouteItem exit;
         if ((flags & 2) != 0 && (exit = block.findItem(3)) != null && exit.dataOffset != -1) {
            info.exitLabel = exit;
         }
      }

      // Mode 3 prefers an exit label as the record; in every mode a type 1 sign label can supply
      // the record with kind 1.
      if ((flags & 0x40) != 0) {
         if (matcher.mode == 3) {
            if (info.exitLabel != null) {
               info.recordId = ((RecordBase)block).state;
               info.recordKind = 3;
               return;
            }

            if (info.signLabel != null && info.signLabel.id == 1) {
               info.recordId = ((RecordBase)block).state;
               info.recordKind = 1;
               return;
            }
         } else if (info.signLabel != null && info.signLabel.id == 1) {
            info.recordId = ((RecordBase)block).state;
            info.recordKind = 1;
         }
      }
   }

   /**
    * Returns whether a usable label of the type exists. Type 1 always becomes the sign and pulls
    * item 2 as alternative name and sign; other types become the sign only when none is set.
    */
   private static boolean applyLabelOfType(RouteBlock block, int flags, RouteState info, int type) {
      boolean applied = false;
      RouteItem label;
      if ((label = block.findItem(type)) != null && label.dataOffset != -1) {
         applied = true;
         if ((flags & 1) != 0) {
            info.nameLabel = label;
         }

         if (type == 1) {
            if ((flags & 2) != 0) {
               info.signLabel = label;
               info.signRecordId = ((RecordBase)block).state;
            }

            RouteItem second;
            if ((second = block.findItem(2)) != null && second.dataOffset != -1) {
               if ((flags & 1) != 0) {
                  info.altNameLabel = second;
               }

               if ((flags & 2) != 0) {
                  info.altSignLabel = second;
               }
            }
         } else if ((flags & 2) != 0 && info.signLabel == null) {
            info.signLabel = label;
            info.signRecordId = ((RecordBase)block).state;
         }
      }

      return applied;
   }

   /**
    * Turn records use a speed of at least 111 and look ahead leadFactor * speed / 10000 from the
    * position. Example: position 5000, leadFactor 2000 give threshold 4978. The first enabled
    * buffer of the same kind with a smaller distance, reaching the threshold, and with priority no
    * lower disables this buffer when sub-kinds match, otherwise defers it.
    */
   public final void resolveConflicts(CodeBufferSet set, CodeBuffer buffer, LineState state, int speed, boolean isTwoLane) {
      if (buffer.kind == 2 && speed < 111) {
         speed = 111;
      }

      int threshold;
      if (buffer.kind == 2) {
         threshold = state.position - buffer.leadFactor * speed / 10000;
      } else {
         threshold = state.position;
      }

      for (int k = 0; k < set.bufferCount; k++) {
         if (set.buffers[k].enabled && set.buffers[k].kind == buffer.kind && set.buffers[k].distance < buffer.distance && set.buffers[k] != buffer
            && GuidanceEncoder.computeMinPosition(set.buffers[k], speed, this.style, this.width, isTwoLane) >= threshold) {
            boolean sameSubKind = buffer.subKind == set.buffers[k].subKind;
            if (buffer.priority <= set.buffers[k].priority) {
               if (sameSubKind) {
                  buffer.enabled = false;
                  return;
               }

               buffer.deferred = true;
               return;
            }
         }
      }
   }

   // returns {1 if the record triggers at the current position else 0, trigger position}
   public final int[] evaluateTrigger(CodeBuffer buffer, LineState state, int speed, boolean isTwoLane) {
      int[] result = {0, Integer.MAX_VALUE};
      // Outside the record's bounds the default result {0, MAX_VALUE} is returned.
      if (state.position <= buffer.upperBound && state.position >= buffer.lowerBound) {
         int effectiveSpeed = speed;
         if (buffer.kind == 2 && speed < 111) {
            effectiveSpeed = 111;
         }

         boolean inRange = false;
         int trigger = Integer.MAX_VALUE;
         boolean isTurn = buffer.kind == 2;
         boolean disabled = !this.style.isEnabled();
         // Turn records are skipped while the style is disabled; the trigger is the minimum
         // position, computed only when the position lies between the maximum and limit positions.
         if (!isTurn || !disabled) {
            int upper = GuidanceEncoder.computeLimitPosition(buffer, effectiveSpeed, this.style, this.width, isTwoLane);
            if (state.position <= upper && state.position >= GuidanceEncoder.computeMaxPosition(buffer, effectiveSpeed, upper, this.style, this.width, isTwoLane)
               && (trigger = GuidanceEncoder.computeMinPosition(buffer, effectiveSpeed, this.style, this.width, isTwoLane)) >= state.position) {
               inRange = true;
            }
         }

         result[0] = inRange ? 1 : 0;
         result[1] = trigger;
         return result;
      }

      return result;
   }
}

package app.guidance;

import app.core.layout.CodeBufferSet;
import app.core.layout.ScratchBuffer;
import app.route.RouteBlock;
import app.route.RouteState;
import app.route.RouteSink;

// ==========================================================
// RouteMatcher -- collects the states of one route segment
// (pathTo/pathFrom), its start/end nodes and search metadata
// (cost, mode flags, etc.), and derives a turn code from them.
// ==========================================================
public final class RouteMatcher {

    /**
     * pathTo receives every state the walk passes. pathFrom receives only the allowed or selected
     * state and its followers. The first and last keys of pathFrom load startNode and endNode.
     */
    ScratchBuffer       pathTo;

    public ScratchBuffer       pathFrom;
    public RouteMatcher        parent;
    public boolean             found;
    public RouteState         startNode;
    RouteState         endNode;
    public int remaining;
    int hold;
    public int bearing;
    public int turnKind;
    public int turnClass; 
    public int roadClass;
    
    int minCost;
    int maxCost;
    int startCost;
    int lastCost;
    int limit;
    int speed;
    
    private int defaultBearing;
    private int segmentStart;
    
    byte mode;
    boolean restricted;
    boolean merged;
    private int lowCost;
    private int highCost;
    
    private NodePool     pool;
    private RouteSink        map;

    public RouteMatcher(NodePool pool, RouteSink map) 
    {
    	this.pathTo   = new ScratchBuffer();
    	this.pathFrom = new ScratchBuffer();
        this.pool     = pool;
        this.map      = map;
        // start/end nodes are acquired once here and returned in release().
        this.startNode = this.pool.acquireNode();
        this.endNode   = this.pool.acquireNode();
        reset();
    }

    /* ================================================================
     * search()
     *
     * Walks the state chain starting at {@code from}, adding states to
     * pathTo/pathFrom, until an allowed state is reached, a selected
     * state and its followers are collected, or the accumulated column
     * offset exceeds {@code maxLimit}.
     *
     * @param from         key of the first state
     * @param bypassCode   threshold passed to isAllowed() for the first state only
     * @param maxLimit     stop once the accumulated column offset exceeds this
     * @param acceptExit   return -4 instead of resetting when the map is closed
     *                     and the state lookup returned -3
     * @param to           receives the value read for the allowed state
     * @return 1 = found, -1 = failed, -2 = walk ended at a hidden state,
     *         -4 = walk ended at a closed map
     * ================================================================ */

    final int search(int from, int bypassCode, int maxLimit, boolean acceptExit, int[] to ) {
        // found stays true unless a failed walk ends in reset().
        found = true;
        boolean matched = false;
        int code = -1;
        int state = from;
        int totalCost = 0;
        // Only the first state is checked against bypassCode, which is swapped for sentinel (0) on
        // the first pass. The selected branch reuses sentinel for keys and status codes, but that
        // branch always ends the loop, so those values never reach isAllowed().
        int sentinel = 0;
        // This is a scratch node for the walk. Every exit from the loop reaches the release after
        // it.
        RouteState node = pool.acquireNode();
        int status;
        
        // If the first load fails, nothing is collected and status keeps the failure code for the
        // -4 check.
        if ((status = map.setState(from, node)) == 1) {
            startCost = node.priority;
            highCost = startCost;
            lowCost = startCost;
            
            // Order matters here. The state must load before its column offset is read. The offset
            // is added before the state is examined, so a state that pushes the total past
            // maxLimit is never collected. A failed load leaves its code in status.
            LOOP: while (!matched && (status = map.setState(state, node)) == 1 && (totalCost += map.getColumnOffset(node.routeKey)) <= maxLimit) {
                // node.cost is the key loaded on the next pass.
                state = node.cost;
                int i = bypassCode;
                bypassCode = sentinel;
                if (isAllowed(node.routeKey, i)) {
                    this.pathTo.add(node.routeKey);
                    this.pathFrom.add(node.routeKey);
                    this.turnKind = node.startX;
                    this.turnClass = node.startY;
                    this.roadClass = node.endX;
                    this.speed = node.endY;
                    // startCost was already set from the first state, so this only replaces a
                    // negative value.
                    if (this.startCost < 0) {
                        this.startCost = node.priority;
                    }
                    this.limit = this.startCost;
                    if (this.map.isAllowed(node.routeKey)) {
                        // The result is clamped at 0. Example: priority 30 with lookup value 50
                        // gives -20, which is stored as 0.
                        this.segmentStart = node.priority - this.map.lookupValue(node.routeKey);
                        this.segmentStart = this.segmentStart < 0 ? 0 : this.segmentStart;
                        this.remaining = this.segmentStart;
                        this.lastCost = this.segmentStart;
                    }
                    // pathFrom cannot be empty here because of the add above.
                    int startKey = this.pathFrom.items[0];
                    this.map.setState(startKey, this.startNode);
                    int endKey = this.pathFrom.items[this.pathFrom.size - 1];
                    this.map.setState(endKey, this.endNode);
                    // to must have at least one element.
                    to[0] = this.map.readAt(node.routeKey);
                    code = 1;
                    matched = true;
                } else if (!node.locked) {
                    if (node.hidden) {
                        code = -2;
                    }
                    break LOOP;
                } else {
                    // The token is returned on every branch below: on a failed update, on a
                    // selected state, and after an unselected one.
                    RouteBlock token = pool.acquireToken();
                    if (map.updateItem(node.routeKey, token) != 1) {
                        pool.releaseToken(token);
                        break LOOP;
                    }
                    RouteBlock block = token;
                    // minCost starts at 6, so only kinds below 6 lower it.
                    if (block.kind < this.minCost) {
                        this.minCost = block.kind;
                    }
                    // Keep the largest non-negative time span seen.
                    int timeSpan;
                    if ((timeSpan = GuidanceEncoder.computeTimeSpan(node, pool, map)) >= 0 && timeSpan > this.maxCost) {
                        this.maxCost = timeSpan;
                    }
                    boolean selected;
                    if (selected = node.selected) {
                        pool.releaseToken(token);
                        this.pathFrom.add(node.routeKey);
                        this.segmentStart = node.priority;
                        // The result is clamped at 0. Example: priority 90 with column offset 120
                        // gives -30, which is stored as 0.
                        this.remaining = this.segmentStart - this.map.getColumnOffset(node.routeKey);
                        this.remaining = this.remaining < 0 ? 0 : this.remaining;
                        byte rightType = node.rightType;
                        boolean paused = false;
                        // Follows at most rightType - 1 further states. Each current key goes to
                        // pathTo before the walk moves on. A locked follower is also added to
                        // pathFrom. The first unlocked follower ends the run, but only if it
                        // passes isAllowed() with threshold 0. A failed load or a refused follower
                        // ends the whole walk without a match. A rightType of 0 or 1 adds no
                        // followers.
                        for (int i2 = 0; i2 < rightType - 1; i2++) {
                            this.pathTo.add(node.routeKey);
                            state = node.cost;
                            if ((status = map.setState(state, node)) != 1) {
                                paused = true;
                                break;
                            }
                            if (node.locked) {
                                this.pathFrom.add(node.routeKey);
                            } else {
                                if (!isAllowed(node.routeKey, 0)) {
                                    paused = true;
                                    break;
                                }
                                this.pathFrom.add(node.routeKey);
                                break;
                            }
                        }
                        if (paused) {
                            break LOOP;
                        }
                        // node now holds either the selected state or its last follower.
                        this.lastCost = node.priority;
                        RouteMatcher routeMatcher = this;
                        // valid is always true here, since the selected key was added to pathFrom.
                        // The start and end nodes are reloaded from the current ends of pathFrom.
                        boolean valid = routeMatcher.pathFrom.size > 0;
                        int result = 1;
                        if (valid) {
                            sentinel = routeMatcher.pathFrom.items[0];
                            i = routeMatcher.map.setState(sentinel, routeMatcher.startNode);
                            sentinel = routeMatcher.pathFrom.items[routeMatcher.pathFrom.size - 1];
                            sentinel = routeMatcher.map.setState(sentinel, routeMatcher.endNode);
                            result = i == 1 && sentinel == 1 ? 1 : 0;
                        }
                        if (result != 1) {
                            break LOOP;
                        }
                        // Both updates must succeed before startNode's fields are read. The tokens
                        // are returned in either case.
                        RouteBlock startToken = pool.acquireToken();
                        RouteBlock endToken = pool.acquireToken();
                        if (map.updateItem(startNode.routeKey, startToken) != 1 || map.updateItem(endNode.routeKey, endToken) != 1) {
                            pool.releaseToken(startToken);
                            pool.releaseToken(endToken);
                            break LOOP;
                        }
                        applyRestriction(startNode);
                        turnKind = startNode.startX;
                        defaultBearing = startNode.endHeading;
                        turnClass = startNode.startY;
                        roadClass = startNode.endX;
                        bearing = startNode.startHeading;
                        merged = startNode.expanded;
                        mode = startNode.leftType;
                        turnKind = startNode.startX;
                        speed = startNode.endY;
                        // For turnKind 1 or 4, roadClass 15 uses lowCost and roadClass 14 uses
                        // highCost. Both start at startCost and then follow the latest pending and
                        // active states.
                        if (turnKind == 1 || turnKind == 4) {
                            if (roadClass == 15) {
                                limit = lowCost;
                            } else {
                                if (roadClass == 14) {
                                    limit = highCost;
                                } else {
                                    limit = startCost;
                                }
                            }
                        } else {
                            limit = startCost;
                        }
                        pool.releaseToken(startToken);
                        pool.releaseToken(endToken);
                        matched = true;
                        code = 1;
                    } else {
                        this.pathTo.add(node.routeKey);
                        pool.releaseToken(token);
                    }
                    // node may be a follower at this point rather than the state the loop
                    // loaded. These updates run even after a match.
                    if (node.active) {
                        highCost = node.priority - map.getColumnOffset(node.routeKey);
                    }
                    if (node.pending) {
                        lowCost = node.priority - map.getColumnOffset(node.routeKey);
                    }
                }
            }
        }
        pool.releaseNode(node);
        if (!matched) {
            // -4 is returned only when acceptExit is set and the walk stopped on a -3 load with a
            // closed map. In that case the partial paths are kept. Every other failure clears all
            // search state.
            if (acceptExit && map.isClosed() && status == -3) {
                code = -4;
            } else {
                reset();
            }
        }
        // A match still returns -1 if no best cost exists for the end node. The collected paths
        // are kept in that case.
        if (matched) {
            code = 1;
            boolean noBestCost;
            if ((noBestCost = GuidanceEncoder.findBestCost(endNode, map) == Integer.MIN_VALUE)) {
                code = -1;
            }
        }
        return code;
    }

    /* ================================================================
     * applyRestriction()
     * Takes a node and sets restricted = node.complete.
     * ================================================================ */
    private void applyRestriction(RouteState node) {
        restricted = node.complete;
    }

    /* ================================================================
     * release()
     * Reset this matcher and return its pooled nodes to the pool.
     * Also recursively releases the parent matcher if there is one.
     * ================================================================ */
    final void release() {
        reset();
        pool.releaseNode(startNode);
        pool.releaseNode(endNode);
        // Releases the whole parent chain, one level per call, and detaches it.
        if (parent != null) {
            parent.release();
            parent = null;
        }
    }

    /* ================================================================
     * reset()
     * Clear all search state, returning to "no route found".
     * Called by the constructor, by release() and when search() fails.
     * ================================================================ */
    private void reset() {
        // -1 marks unset values, and minCost starts at 6 as an upper bound. Both bearings return
        // to 180, which pickTurn() maps to 13.
        pathTo.clear();
        pathFrom.clear();
        segmentStart = -1;
        speed = -1;
        lastCost = -1;
        remaining = -1;
        limit = -1;
        turnKind = -1;
        roadClass = -1;
        startCost = -1;
        maxCost = 0;
        minCost = 6;
        turnClass = -1;
        defaultBearing = 180;
        bearing = 180;
        hold = -1;
        found = false;
        startNode.reset();
        endNode.reset();
    }

    /* ================================================================
     * isAllowed()
     * True if the map allows the state and maxHeading does not exceed
     * the map's lookup value for it.
     *
     * @param state        the state key to check
     * @param maxHeading   threshold compared with the lookup value
     * @return true if the state passes both checks
     * ================================================================ */
    private boolean isAllowed(int state, int maxHeading) {
        int allowed = 0;
        // A state the map does not allow always fails. With maxHeading 0, an allowed state passes
        // only when its lookup value is not negative.
        if (map.isAllowed(state)) {
            allowed = maxHeading <= map.lookupValue(state) ? 1 : 0;
        }
        return allowed == 1;
    }

    /* ================================================================
     * mergeFrom(RouteMatcher other, NodePool pool)
     * Merge another matcher's results into this one.
     *
     * Copies the end node, extends the paths, updates flags (merged,
     * found), computes the merged turn class, and re-evaluates
     * restrictions.
     *
     * @param other matcher to merge from
     * @param pool  pool for the temporary token
     * ================================================================ */
    public final void mergeFrom(RouteMatcher other, NodePool pool) {
        // Order matters: other's paths are appended, and its end node copied, before they are cleared
        // and reset. other keeps its other fields, including parent.
        other.pathFrom.appendTo(pathFrom);
        other.endNode.copyTo(endNode);
        other.pathFrom.clear();
        other.endNode.reset();
        other.startNode.reset();
        other.pathTo.appendTo(pathTo);
        other.pathTo.clear();
        int fromClass = turnClass;
        int toClass = other.turnClass;
        int mergedClass = 1;

        // The result is 1 or 2 when turnClass is 1 or 2, and 3 or 4 when it is 3 or 4. The higher
        // of the pair is taken when other's class is even. Example: 3 merged with 2 gives 4. Any
        // class outside 1-4 on either side leaves 1.
        if (fromClass == 2 || fromClass == 1) {
            if (toClass == 1 || toClass == 3) {
                mergedClass = 1;
            } else if (toClass == 2 || toClass == 4) {
                mergedClass = 2;
            }
        } else if (fromClass == 4 || fromClass == 3) {
            if (toClass == 1 || toClass == 3) {
                mergedClass = 3;
            } else if (toClass == 2 || toClass == 4) {
                mergedClass = 4;
            }
        }
        // For turnKind 1, turnCode() gives 21 or 22 when roadClass is 16.
        roadClass = 16;
        turnClass = mergedClass;
        minCost = other.minCost < minCost ? other.minCost : minCost;
        maxCost = other.maxCost > maxCost ? other.maxCost : maxCost;
        lastCost = other.lastCost;
        // limit falls back to this matcher's own startCost, not the low/high choice made in
        // search().
        limit = startCost;
        speed = other.speed > speed ? other.speed : speed;
        RouteBlock tok = pool.acquireToken();
        // If the update fails, restricted keeps its previous value.
        if (map.updateItem(startNode.routeKey, tok) == 1) {
            applyRestriction(startNode);
        }
        pool.releaseToken(tok);
        parent = other.parent;
        found |= other.found;
        merged |= other.merged;
    }

    /* ================================================================
     * collect(int chunkCost, int chunkByte)
     * Extend pathTo by following the state chain forward from its
     * last state while the states are enabled and not allowed.
     *
     *   - In partial mode only one more state is added and hold is
     *     set from its column offset.
     *   - Otherwise states are added until the accumulated column
     *     offset reaches chunkCost; hold is set from the last one.
     *
     * @param chunkCost     target cost to reach
     * @param chunkByte     selects partial mode when equal to
     *                      CodeBufferSet.partialMode
     * @return number of states appended
     * ================================================================ */
    public final int collect(int chunkCost, int chunkByte) {
        int count = 0;
        int acc = 0;
        boolean enabled = false;
        boolean partial = chunkByte == CodeBufferSet.partialMode ? true : false;
        // pathTo must hold at least one key. On an empty pathTo the index is -1 and the array
        // access throws.
        int key = pathTo.items[pathTo.size - 1];
        // If the last key is not enabled, nothing is added and hold is left unchanged.
        if (map.isChainable(key)) {
            while (acc < chunkCost) {
                key = map.readUnsigned(key);
                // The walk stops before an allowed or disabled state, so neither is added.
                if (isAllowed(key, 0) || !(enabled = map.isChainable(key))) {
                    break;
                }
                int offset = map.getColumnOffset(key);
                acc += offset;
                if (!partial) {
                    pathTo.add(key);
                    count++;
                } else {
                    // hold is the part of this state's offset needed to reach chunkCost exactly.
                    // Example: chunkCost 50 with offset 80 gives 80 - 30 = 50.
                    if (acc > chunkCost) {
                        pathTo.add(key);
                        count++;
                        hold = offset - (acc - chunkCost);
                    } else {
                        pathTo.add(key);
                        count++;
                        hold = offset - 7;
                    }
                    break;
                }
            }
            // Example: chunkCost 100 with offsets 40, 40 and 30 adds three states, reaching acc
            // 110, so hold is 30 - 10 = 20. A chunkCost of 0 or less adds nothing and leaves hold
            // unchanged.
            if (enabled && !partial) {
                hold = map.getColumnOffset(key) - (acc - chunkCost);
            }
        }
        return count;
    }

    /* ================================================================
     * Bearing to heading classification.
     *
     * The default bearing is rounded to the nearest 45 via
     * (degree + 22) / 45 * 45 and mapped to 13 (180), 16 (0),
     * 15 (below 180) or 14 (above 180).
     * ================================================================ */
    public final int pickTurn() {
        // Integer division truncates. Example: 200 gives 222 / 45 = 4, which is 180 and returns
        // 13. 350 gives 8 * 45 = 360, which counts as above 180 and returns 14, not 16. This uses
        // defaultBearing, not bearing.
        int rounded = ((defaultBearing + 22) / 45) * 45;
        int turn = 0;
        if (rounded == 180) {
            turn = 13;
        } else if (rounded == 0) {
            turn = 16;
        } else if (rounded < 180) {
            turn = 15;
        } else {
            turn = 14;
        }
        return turn;
    }

    /* ================================================================
     * turnCode(boolean isLeft, int juncty)
     * Derive the final arrow/turn code to display from turnKind,
     * turnClass, roadClass, the start node and the rounded default
     * bearing.  Returns 0 if nothing matched and roadClass is 13,
     * otherwise -1 when nothing matched.
     *
     * @param isLeft   selects between the paired codes
     * @param juncty   junction type; every value gives 23 for turnKind 5
     * @return final turn code
     * ================================================================ */
    public final int turnCode(boolean isLeft, int juncty) {
        int code = -1;
        int secondary = 0;
        // Codes come in pairs, and roadClass 14 picks the first code of each pair.
        if (roadClass == 14) {
            secondary = 1;
        }
        if (turnKind == 1) {
            // For turnKind 1, roadClass 16 (set by mergeFrom) takes precedence over turnClass.
            if (roadClass == 16) {
                code = isLeft ? 21 : 22;
            } else if (turnClass == 2 || turnClass == 1) {
                code = secondary == 1 ? 1 : 2;
            } else if (turnClass == 4) {
                // A startNode.cost of 0 selects 30 or 31 instead of 3 or 4.
                if (0 == startNode.cost) {
                    code = secondary == 1 ? 30 : 31;
                } else {
                    code = secondary == 1 ? 3 : 4;
                }
            } else if (turnClass == 3) {
                code = secondary == 1 ? 24 : 25;
            }
        } else if (turnKind == 4) {
            if (turnClass == 2 || turnClass == 1) {
                // Only modes 1 and 2 yield a code; any other mode leaves -1. mode is copied from
                // startNode.leftType in search().
                switch (mode) {
                    case 1:
                        code = secondary == 1 ? 26 : 27;
                        break;
                    case 2:
                        code = secondary == 1 ? 3 : 4;
                        break;
                }
            } else if (turnClass == 4) {
                if (0 == startNode.cost) {
                    code = secondary == 1 ? 30 : 31;
                } else {
                    code = secondary == 1 ? 3 : 4;
                }
            } else if (turnClass == 3) {
                code = secondary == 1 ? 24 : 25;
            }
        } else if (turnKind == 3) {
            if (roadClass == 16) {
                code = isLeft ? 21 : 22;
            } else if (turnClass == 2 || turnClass == 1) {
                code = secondary == 1 ? 28 : 29;
            } else if (turnClass == 4) {
                if (0 == startNode.cost) {
                    code = secondary == 1 ? 30 : 31;
                } else {
                    code = secondary == 1 ? 3 : 4;
                }
            } else if (turnClass == 3) {
                code = secondary == 1 ? 24 : 25;
            }
        } else if (turnKind == 2) {
            // Every multiple of 45 from 0 to 360 is listed, and 0 and 45 share codes. Example:
            // defaultBearing 100 rounds to 90, giving 14 when isLeft and 10 otherwise. Only a
            // rounded value below 0 or above 360 leaves -1.
            switch (roundBearing(defaultBearing)) {
                case 45:
                case 0:
                    code = isLeft ? 13 : 11;
                    break;                    
                case 90:
                    code = isLeft ? 14 : 10;
                    break;
                case 180:
                    code = isLeft ? 16 : 8;
                    break;
                case 270:
                    code = isLeft ? 18 : 6;
                    break;
                case 360:
                    code = isLeft ? 20 : 12;
                    break;
                case 225:
                    code = isLeft ? 17 : 7;
                    break;
                case 315:
                    code = isLeft ? 19 : 5;
                    break;
                case 135:
                    code = isLeft ? 15 : 9;
                    break;
            }
        } else if (turnKind == 5) {
            switch (juncty) {
                case 0:
                    code = 23;
                    break;
                case 2:
                    code = 23;
                    break;
                default:
                    code = 23;
                    break;
            }
        }
        // code is still -1 only when no branch matched. In that case roadClass 13 turns it into 0.
        if (code == -1 && roadClass == 13) {
            code = 0;
        }
        return code;
    }

    // Rounds a bearing to the nearest multiple of 45.
    private static int roundBearing(int bearing) {
        // Ties round down: 22 gives 0 and 23 gives 45, while 67 gives 45 and 68 gives 90. Because
        // division truncates toward zero, every bearing from -66 to 22 rounds to 0.
        return (bearing + 22) / 45 * 45;
    }
}

/*
 * Turns a stream of position messages into positions matched on route segments (RouteNode
 * objects). When a message carries no usable fix, it moves the last match forward along its
 * segment chain by speed times elapsed time. Each update call first filters the message into
 * GameState.queue: it computes the elapsed gap, tests heading and speed changes against
 * GameState.pending, and applies a hysteresis jitter suppressor. It then either dead-reckons from
 * previousTarget or matches against a pool of candidate nodes that propagate grows and prunes
 * around the position, scores, and passes through stay-on-segment rules. Most shared state lives
 * in static GameState fields, while previousTarget and last link one call to the next. bind must
 * run before start or stop, because stop locks GameState.loader, and update returns 7 until start
 * has run.
 */
package unnamed;

/*
 * Matches incoming position fixes to the road network and dead-reckons
 * along the followed segment while no usable fix is available.
 */
public final class TrackPursuit {

    /**
     * target is the node matched by the current update. runnerUp is the best node once the bonus
     * is taken off branch nodes. runnerUp is not cleared between calls, so it keeps an earlier
     * node whenever no adjusted score in a pass exceeds 1000.
     */
    private RouteNode target = null, runnerUp = null;
    /**
     * The target of the previous update, handed over at the end of update and nulled by stop.
     * While it is non-null, unusable fixes can be dead-reckoned along it, and usable fixes are
     * checked against the stay rules before switching away from it.
     */
    private RouteNode previousTarget = null;
    /**
     * Copy of the previous result. stop keeps it and only clear drops it. Dead reckoning reads its
     * left/top position, its right offset and its type. A type other than 4 or 6 starts a fresh
     * reckoning run.
     */
    private Snapshot last = null;
    /**
     * Filled by GeoUtil.projectOnto: [0] and [1] hold the projected point, and [2] holds the
     * offset along the shape, as update and tryAcquire read them. It is allocated in start and
     * nulled in stop.
     */
    private int[] projection = null;

    /**
     * Scratch SearchResult that every loader.readOutline call in this class overwrites; read it
     * only right after its own call.
     */
    private SearchResult outline = null;

    /**
     * Scratch SlotState shared by every loader.readGlyph call. The junction check, the route walk
     * and tryAcquire each refill it before reading.
     */
    private SlotState glyph = null;

    /**
     * Set true at the start of every initialized update. It is cleared when RouteNode.obtain
     * fails, when the initial search finds nothing, or when acquisition fails, and a false value
     * yields result type 5.
     */
    private boolean active = true;

    /**
     * Set by start and cleared by stop. While false, update still filters the message but returns
     * 7.
     */
    private boolean initialized = false;

    /**
     * time is bumped once per matching pass and serves as the epoch that keeps propagate from
     * visiting a node twice in one pass.
     */
    private int time = 0, lost = 0;
    /**
     * shape.left of the last matched target. While the loader is not finished, a fresh nearby
     * search waits until loader.findLastIndex() reaches this value plus AHEAD.
     */
    private int lastIndex = 0;
    /**
     * score accumulates the offsets of segments passed while following a continuation chain, and
     * is added to the segment offset to give the route distance in res.frame. Both counters are
     * reset by resetCounters.
     */
    private int score = 0, steps = 0;
    private int[] sz = new int[2];

    /**
     * Minimum advance of loader.findLastIndex() past lastIndex before an initial search runs on an
     * unfinished loader.
     */
    private static final int AHEAD = 50;

    /**
     * Installs the shared loader and a fresh RouteBuffer used for area queries. It has to run
     * before start or stop: stop synchronizes on GameState.loader, and start calls stop when
     * already initialized.
     */
    public final void bind(Buffer context) {
        GameState.loader = context;
        GameState.session = new RouteBuffer();
    }

    /**
     * Prepares a run: scratch objects, GameState pools, and the three radii stored as
     * GameState.mode, stage and flags. mode squared limits the route walk, stage and flags squared
     * are the off-track distances to the two crossing points, and their maximum is the first
     * acquisition radius. A valid lat/lng with init false becomes the start point in
     * GameState.timers.
     */
    public final void start(int lat, int lng, int sampleRate, int durationLimit, int subDur, boolean init) {

        // A second start releases the current run first, so pools are not allocated twice over
        // live state.
        if (initialized) {
            stop();
        }

        outline = new SearchResult();
        glyph = new SlotState();
        projection = new int[3];

        GameState.allocatePools();

        GameState.mode = sampleRate;
        GameState.stage = durationLimit;
        GameState.flags = subDur;
        // Integer.MIN_VALUE in either coordinate means no start point. In that case loaded is
        // false and the start-area rejection of weak matches is skipped.
        if ((lat != Integer.MIN_VALUE) && (lng != Integer.MIN_VALUE) && !init) {
            GameState.loaded = true;
            try {
                GeoUtil.toPixel(lat, lng, GameState.timers);
            } catch (Exception ignore) {
            }
        } else {
            GameState.loaded = false;
        }

        // These crossing points are computed lazily by the off-track test. Nulling them makes the
        // new run compute its own.
        GameState.resultBuffer = null;
        GameState.tempBuffer = null;

        // The accumulated route distance starts at zero for each run.
        resetCounters();

        initialized = true;
    }

    /**
     * Tears down the run while holding the loader's monitor. last and GameState.pending survive
     * this, so only clear fully forgets the previous position.
     */
    public final void stop() {

        synchronized (GameState.loader) {

            initialized = false;

            GameState.clearSecondary();
            GameState.resetAll();

            previousTarget = null;
            sz = null;
            runnerUp = null;
            projection = null;
            target = null;
            outline = null;
            glyph = null;

            // lastIndex goes back to 0, so the next initial search is gated against the start of
            // the loader's data.
            lastIndex = 0;
            resetCounters();
        }
    }

    /**
     * The route reset (stop, cancel) and a new route's answer: stop, and the kept match and the pending fix go
     * too, as at the position source's reset, so the next route's first fix is matched afresh where it stands
     * (a route update while guiding keeps them).
     */
    public final void clear() {
        stop();
        last = null;
        // pending is the reference fix for the plausibility test and the jitter suppressor.
        // Clearing it means the next usable fix is not compared with the old route's.
        flush();
    }

    /**
     * Called by start, by stop, and at each initial search while no segment is followed, so the
     * route distance restarts whenever matching restarts.
     */
    private void resetCounters() {
        score = 0;
        steps = 0;
    }

    /** The fix as the follower reads it: its heading under time, its time (ms) under speed. */
    private final SavedState fix = new SavedState();

    /**
     * Processes one message and writes the result into res, returning its type. 1 is a match from
     * a usable fix, 2 is no match but on track, 3 is off track, 4 is dead-reckoned or held, 5
     * means matching stopped, 6 means no usable fix could be reckoned, and 7 means not started.
     * The swapped fields let the rest of the code use queue.time as the heading in degrees and
     * queue.speed as a millisecond clock for gapBetween.
     */
    public final int update(SavedState msg, Snapshot res) {
        fix.copyFrom(msg);
        fix.time = msg.heading;
        fix.speed = msg.time;

        // Interval between the previous and the current message
        GameState.focusId = gapBetween(GameState.queue, fix);

        // The newest message then becomes the previous message:
        GameState.queue.copyFrom(fix);

        // Messages with flags 5 or 6 are downgraded to 3 in the queue. They then skip the jitter
        // suppressor and go down the no-fix path, while hits still resets because msg.flags is
        // neither 0 nor 2.
        if (msg.flags == 6 || msg.flags == 5) {
            GameState.queue.flags = 3;
        }

        // Reject fixes whose heading or speed changed implausibly fast
        if (msg.flags == 1 && GameState.pending.flags == 1) {
            // info_2 is the last accepted fix (pending) and info_3 the current one. A current fix
            // without a heading is rejected. A missing pending heading or a negative pending
            // distance skips the test and accepts the fix.
            boolean info_1 = true;
            SavedState info_2 = GameState.pending;
            SavedState info_3 = GameState.queue;
            if (info_3.time == Integer.MIN_VALUE) {
                info_1 = false;
            } else if (info_2.time == Integer.MIN_VALUE) {
            } else if (info_2.distance < 0) {
            } else {
                int info_5 = gapBetween(info_2, info_3);
                if (info_5 != 0) {
                    int info_6 = (info_3.time - info_2.time);
                    // The heading change is folded into 0..180. For example, 350 to 10 gives -340,
                    // then 20, so a 1000 ms gap yields a rate of 20, which is under the limit of
                    // 30.
                    while (info_6 < 0) {
                        info_6 += 360;
                    }
                    if (info_6 > 180) {
                        info_6 = 360 - info_6;
                    }
                    int info_7 = 1000 * info_6 / info_5;
                    // The distance field is treated as a speed here. A change of 120 over a 2000
                    // ms gap gives 60, which exceeds 55 and rejects the fix.
                    int info_8 = 1000 * (info_3.distance - info_2.distance) / info_5;
                    if (info_8 < 0) {
                        info_8 = -info_8;
                    }
                    if (info_7 > 30 || info_8 > 55) {
                        info_1 = false;
                    }
                }
            }
            // A rejected fix is marked 3, so it is handled like a message without a usable fix and
            // does not update pending.
            if (!info_1) {
                GameState.queue.flags = 3;
            }
        }

        // hits counts consecutive messages with flags 0 or 2. Dead reckoning gives up once it
        // exceeds 20.
        if (msg.flags == 0 || msg.flags == 2) {
            GameState.hits++;
        } else {
            GameState.hits = 0;
        }

        /*
         * Soft jitter suppressor
         */
        if (GameState.queue.flags == 1) {

            // Hysteresis: a fix enters the busy state below 9 and leaves it only above 23. A value
            // of 15 keeps whichever state was already set, which stops the flag from flickering
            // around one threshold.
            boolean isClose = false;

            if (GameState.busy) {
                // busy flag removal threshold
                if (GameState.queue.distance <= 23) {
                    isClose = true;
                }
            } else {
                // busy flag set threshold
                if (GameState.queue.distance < 9) {
                    isClose = true;
                }
            }
            GameState.busy = isClose;

            /*
             *  Ignore close points
             */
            if (GameState.busy) {
                // While busy, the fix is held still with speed 0. When pending was a usable fix,
                // its position and heading are reused; otherwise the heading is marked unknown
                // with Integer.MIN_VALUE.
                GameState.queue.distance = 0;
                GameState.lastId = 0;
                if (!(GameState.pending.flags == 1 || GameState.queue.flags == 4)) {
                    GameState.queue.time = Integer.MIN_VALUE;
                } else {
                    GameState.queue.latitudeE6 = GameState.pending.latitudeE6;
                    GameState.queue.longitudeE6 = GameState.pending.longitudeE6;
                    GameState.queue.time = GameState.pending.time;
                }
            }
            // pending only ever takes usable fixes, so the plausibility test always compares
            // against the last accepted one.
            GameState.pending.copyFrom(GameState.queue);
        }

        if (GameState.queue.flags == 1) {
            // Only at a speed of 23 or more is the heading trusted enough to become selectedId,
            // the reference heading for angle scoring and the fallback result heading.
            if ((GameState.paused = (GameState.queue.distance >= 23))) {
                if (GameState.queue.time != Integer.MIN_VALUE) {
                    GameState.selectedId = GameState.queue.time;
                }
            }
            // lastId keeps the last usable speed. Unusable fixes leave it untouched, so dead
            // reckoning keeps moving at that speed.
            GameState.lastId = GameState.queue.distance;
        }

        // The filtering above also runs before start, so pending and the gap reference are current
        // when matching begins.
        if (!initialized) {
            res.type = 7;
            return 7;
        }

        active = true;
        target = null;
        // The queue position in map pixels goes into GameState.counters. If the conversion throws,
        // counters keep the previous position.
        try {
            GeoUtil.toPixel(GameState.queue.latitudeE6, GameState.queue.longitudeE6, GameState.counters);
        } catch (Exception ignore) {
        }

        // No usable fix: try to advance along the previously followed segment.
        if (GameState.queue.flags != 1) {

            // following is true only for messages with flags 0 or 2. Only then can a blocked
            // segment end hold the result instead of counting a miss straight away.
            boolean following = GameState.queue.flags == 0 || GameState.queue.flags == 2;
            boolean handled;

            /*
             * Dead reckoning along the previously followed segment
             */
            reckon: {
                // Reckoning needs a followed segment with path.flagB, a non-negative last speed,
                // and no more than 20 consecutive flag 0/2 messages.
                if (previousTarget != null && GameState.lastId >= 0 && previousTarget.path.flagB
                        && GameState.hits <= 20) {
                    // When the previous result was neither reckoned nor unreckoned, a new
                    // reckoning run begins. Misses, elapsed time, the end flag and retries are
                    // reset, and won records whether the segment's shape has priority 1.
                    if (last.type != 4 && last.type != 6) {
                        GameState.misses = 0;
                        GameState.startTime = 0;
                        GameState.over = false;
                        GameState.won = previousTarget.shape.priority == 1;
                        GameState.retries = 0;
                    }
                    // Parsed as (misses < 10 && startTime < Long.MAX_VALUE) || won, so a won run
                    // keeps reckoning regardless of misses.
                    if ((GameState.misses < 10) && (GameState.startTime < Long.MAX_VALUE) || GameState.won) {
                        resolved: {
                            // Once the end has been reached, the last result is repeated with
                            // speed 0 on the same node.
                            if (GameState.over) {
                                res.copyFrom(last);
                                res.type = 4;
                                res.frame = 0;
                                target = previousTarget;
                            } else {
                                GameState.startTime += (long) GameState.focusId;

                                RouteNode node = previousTarget;
                                int index = previousTarget.index;
                                int segLen = DistanceCalc.lengthBetween(
                                        node.shape.ids[index], node.shape.weights[index],
                                        node.shape.ids[index + 1], node.shape.weights[index + 1]);

                                // Distance moved since the last result, speed times milliseconds
                                // over 10000. For example, speed 100 over 2000 ms moves 20.
                                int travelled = GameState.lastId * GameState.focusId / 10000;
                                int fromStart;
                                // A positive lane runs from shape point index toward index+1, and
                                // a negative lane runs the other way. fromStart is therefore the
                                // distance from the point where travel enters the current piece to
                                // the last position.
                                if (node.path.lane > 0) {
                                    fromStart = DistanceCalc.lengthBetween(last.left, last.top,
                                            node.shape.ids[index], node.shape.weights[index]);
                                } else {
                                    fromStart = DistanceCalc.lengthBetween(last.left, last.top,
                                            node.shape.ids[index + 1], node.shape.weights[index + 1]);
                                }
                                // along is the distance from the entry point and base the segment
                                // offset at that point. For example, last.right 300 and fromStart
                                // 40 give base 260, and with travelled 20, along is 60.
                                int along = travelled + fromStart;
                                int base = last.right - fromStart;
                                boolean ended = false;

                                // Each round consumes one whole piece and moves index in the
                                // travel direction. The update clause recomputes segLen for the
                                // new index.
                                for (; along > segLen && !ended; segLen = DistanceCalc.lengthBetween(
                                        node.shape.ids[index], node.shape.weights[index],
                                        node.shape.ids[index + 1], node.shape.weights[index + 1])) {
                                    along -= segLen;
                                    base += segLen;
                                    boolean atEnd = false;
                                    if (node.path.lane > 0) {
                                        // Forward travel stops at count-2, the start of the last
                                        // piece, and backward travel stops at 0. Beyond that the
                                        // segment's end is reached.
                                        if (index < node.shape.count - 2) {
                                            ++index;
                                        } else {
                                            atEnd = true;
                                        }
                                    } else if (index > 0) {
                                        --index;
                                    } else {
                                        atEnd = true;
                                    }

                                    if (atEnd) {

                                        /*
                                         * At the segment's end: is it a plain junction of two roads?
                                         */
                                        boolean blocked = true;
                                        int joined = 0;
                                        // The end is open only if the glyph read for the id in
                                        // res.score has priority 1 and exactly two of the
                                        // outline's turns lead to priority-1 glyphs. Any other
                                        // count leaves it blocked.
                                        if (GameState.loader.readGlyph(res.score, glyph) == 1 && glyph.priority == 1
                                                && GameState.loader.readOutline(res.score, outline) == 1) {
                                            for (int tmp = 0; tmp < outline.turnCount; ++tmp) {
                                                if (GameState.loader.readGlyph(outline.turnIds[tmp], glyph) == 1
                                                        && glyph.priority == 1) {
                                                    ++joined;
                                                }
                                            }
                                            if (joined == 2) {
                                                blocked = false;
                                            }
                                        }

                                        // At a blocked end, the first two attempts hold the last
                                        // result with speed 0. The queue's clock fields are moved
                                        // back by the gap, so the next gapBetween spans both
                                        // intervals and the retry covers the full distance. On the
                                        // third attempt retries resets and a miss is counted.
                                        if (blocked && following) {
                                            if (++GameState.retries <= 2) {
                                                res.copyFrom(last);
                                                res.type = 4;
                                                res.frame = 0;
                                                target = previousTarget;
                                                GameState.queue.speed -= GameState.focusId;
                                                GameState.queue.timestamp -= (long) GameState.focusId;
                                                break resolved;
                                            }
                                            GameState.retries = 0;
                                            GameState.misses++;
                                        }

                                        // Ten misses end the reckoning unless the run was won, and
                                        // the result is then pinned to the node's end.
                                        if (GameState.misses >= 10 && !GameState.won) {
                                            ended = true;
                                            GameState.over = true;
                                        } else {
                                            /*
                                             * switching out to the continuing segment
                                             */
                                            int pos;
                                            // The continuation is the child whose lane equals this
                                            // node's path.mode. Failing that, the registry is
                                            // searched with findEntry, and only then is a new node
                                            // obtained.
                                            for (pos = 0; pos < node.children.length
                                                    && (node.children[pos] == null
                                                    || node.children[pos].path.lane != node.path.mode); ++pos) {
                                            }
                                            RouteNode next;
                                            if (pos < node.children.length) {
                                                next = node.children[pos];
                                            } else if ((next = GameState.findEntry(node.path.mode)) == null) {
                                                next = RouteNode.obtain(node.path.mode);
                                                // If no node can be obtained, reckoning aborts with
                                                // active false (type 5) unless the current lane is
                                                // one of the loader's levels. In that case travel
                                                // restarts on the same node.
                                                boolean isLevel = false;
                                                int[] levels = GameState.loader.getLevelsA();
                                                if (levels != null) {
                                                    for (int i = 0; i < levels.length; ++i) {
                                                        if (node.path.lane == levels[i]) {
                                                            isLevel = true;
                                                        }
                                                    }
                                                }
                                                if (next == null) {
                                                    if (!isLevel) {
                                                        active = false;
                                                        handled = false;
                                                        break reckon;
                                                    }
                                                } else {
                                                    node.linkChild(next, true);
                                                }
                                            } else {
                                                node.linkChild(next, false);
                                            }

                                            // In a won run, stepping onto a continuation whose
                                            // shape lacks priority 1 ends the reckoning instead.
                                            if (GameState.won && next != null && next.shape.priority != 1) {
                                                ended = true;
                                                GameState.over = true;
                                            } else {
                                                if (next != null) {
                                                    node = next;
                                                }
                                                // Entering a node starts at its first piece in the
                                                // travel direction, with its offset counted from
                                                // zero.
                                                if (node.path.lane > 0) {
                                                    index = 0;
                                                } else {
                                                    index = node.shape.count - 2;
                                                }
                                                base = 0;
                                            }
                                        }
                                    }
                                }

                                // res.score receives the lane id. target is set so the next call
                                // keeps reckoning from where this one stopped.
                                target = node;
                                target.index = index;
                                res.type = 4;
                                res.score = target.path.lane;
                                if (!ended) {
                                    res.right = along + base;
                                    int x1 = node.shape.ids[index];
                                    int y1 = node.shape.weights[index];
                                    int x2 = node.shape.ids[index + 1];
                                    int y2 = node.shape.weights[index + 1];
                                    // The fraction of the piece in units of 1/10000. For example,
                                    // along 30 on a piece of length 120 gives 2500, a quarter of
                                    // the way from the entry point.
                                    int ratio = along * 10000 / segLen;
                                    // The heading and interpolation run from the entry point,
                                    // which is the first point for positive lanes and the second
                                    // for negative ones.
                                    if (target.path.lane > 0) {
                                        res.energy = DistanceCalc.bearing(x1, y1, x2, y2);
                                        res.left = x1 + ratio * (x2 - x1) / 10000;
                                        res.top = y1 + ratio * (y2 - y1) / 10000;
                                    } else {
                                        res.energy = DistanceCalc.bearing(x2, y2, x1, y1);
                                        res.left = x2 + ratio * (x1 - x2) / 10000;
                                        res.top = y2 + ratio * (y1 - y2) / 10000;
                                    }
                                    res.frame = GameState.lastId;
                                } else {
                                    // At the end, the result sits on the node's final vertex in
                                    // the travel direction, with the node's full offset and speed
                                    // 0.
                                    res.right = node.offset;
                                    if (target.path.lane > 0) {
                                        int lastPoint = node.shape.count - 2;
                                        res.energy = DistanceCalc.bearing(node.shape.ids[lastPoint],
                                                node.shape.weights[lastPoint],
                                                node.shape.ids[lastPoint + 1],
                                                node.shape.weights[lastPoint + 1]);
                                        res.left = node.shape.ids[lastPoint + 1];
                                        res.top = node.shape.weights[lastPoint + 1];
                                    } else {
                                        res.energy = DistanceCalc.bearing(node.shape.ids[1],
                                                node.shape.weights[1],
                                                node.shape.ids[0], node.shape.weights[0]);
                                        res.left = node.shape.ids[0];
                                        res.top = node.shape.weights[0];
                                    }
                                    res.frame = 0;
                                }
                            }
                        }
                        handled = true;
                    } else {
                        handled = false;
                    }
                } else {
                    handled = false;
                }
            }

            // Without reckoning, the result is 6 while matching is still possible, or 5 when a
            // node could not be obtained.
            if (!handled) {
                if (active) {
                    res.type = 6;
                } else {
                    res.type = 5;
                }
            }
        } else {
            // While jitter suppression is active and the last result was a real match, that result
            // is repeated with speed 0 and no new matching is done.
            if ((GameState.busy) && (last != null) && (last.type != 6) && (last.type != 7) && (last.type != 3) && (last.type != 5)) {
                res.copyFrom(last);
                res.width = 0;
                return res.type;
            }

            int info_1;
            // The search radius shrinks with satellite count: 3 or fewer gives 70, 8 or more gives
            // 20, and 5 gives 20 + 50*3/5 = 50. Its square is published for the scoring code.
            if (GameState.queue.satellites <= 3) {
                info_1 = 70;
            } else if (GameState.queue.satellites >= 8) {
                info_1 = 20;
            } else {
                info_1 = 20 + ((50 * (8 - GameState.queue.satellites)) / 5);
            }
            GameState.nearRadiusSq = (info_1 * info_1);

            // The start-area mode stays on only while the previous result was not a match, the
            // position is within 100 of the start point, and the speed is below 150. Once off, it
            // stays off until start sets it again.
            if (GameState.loaded) {
                long info_2 = DistanceCalc.squaredDistance(GameState.counters[0], GameState.counters[1], GameState.timers[0], GameState.timers[1]);
                GameState.loaded = (((last == null) || (last.type != 1)) && (info_2 < 10000L) && (GameState.lastId < 150));
            }

            // tick bounds how far propagate looks ahead through segments that are not near. It is
            // derived from the message's own distance, not the possibly zeroed queue value.
            GameState.tick = (msg.distance / 10);

            /* ----------------------------------
             * Initialise tracker while no segment is followed
             */
            if (previousTarget == null) {
                // Nothing is followed, so candidates are sought afresh around the position, and
                // the route distance restarts.
                try {
                    resetCounters();
                    GeoUtil.toPixel(GameState.queue.latitudeE6, GameState.queue.longitudeE6, GameState.counters);
                } catch (Exception ignore) {
                }
                boolean found = false;

                // The search runs only when the loader is finished or has advanced AHEAD past the
                // last match. Otherwise found stays false and this update ends inactive.
                if (GameState.loader.isFinished() || (GameState.loader.findLastIndex() >= (lastIndex + AHEAD))) {

                    GameState.clearSecondary();
                    // A 140 by 140 box centred on the position.
                    int left = GameState.counters[0] - 70;
                    int top = GameState.counters[1] - 70;
                    GameState.session.setBounds(left, top, left + 140, top + 140);
                    GameState.session.setViewSize(1, 2);
                    GameState.loader.computeLayout(GameState.session);

                    if (GameState.session.size > 0) {
                        // Selects up to five keys with the smallest values by repeated minimum
                        // search. Each chosen value is overwritten with Integer.MAX_VALUE so it is
                        // not picked again.
                        int nearPaths = (5 < GameState.session.size) ? 5 : GameState.session.size;
                        int[] ids = new int[nearPaths];
                        for (int c = 0; c < nearPaths; ++c) {
                            int minValue = Integer.MAX_VALUE;
                            int pos = -1;
                            for (int k = 0; k < GameState.session.size; ++k) {
                                if (minValue > GameState.session.values[k]) {
                                    minValue = GameState.session.values[k];
                                    pos = k;
                                }
                            }
                            if (pos != -1) {
                                ids[c] = GameState.session.keys[pos];
                                GameState.session.values[pos] = Integer.MAX_VALUE;
                            }
                        }
                        // Each id is tried as itself and negated, one node per travel direction,
                        // and only nodes whose path has flagF enter the tracked pool.
                        for (int c = 0; c < ids.length; ++c) {
                            RouteNode node;
                            if ((node = RouteNode.obtain(ids[c])) != null) {
                                if (node.path.flagF) {
                                    registerTrack(node);
                                    found = true;
                                }
                            }
                            if ((node = RouteNode.obtain(-ids[c])) != null) {
                                if (node.path.flagF) {
                                    registerTrack(node);
                                    found = true;
                                }
                            }
                        }
                    }

                    // A finished loader keeps matching active even with no candidates, so
                    // off-track handling and acquisition can still run.
                    found = ((found) || (GameState.loader.isFinished()));

                }
                active = found;
            }

            /*
             * Main running
             */
            if (active) {
                // A new epoch lets propagate visit each node once in this pass.
                time++;

                // Pool counts are the index of the last entry, so the loops are inclusive and -1
                // means empty. Every flag is reset before the followed node reseeds them.
                for (int tmp = 0; tmp <= GameState.smallCount; ++tmp) {
                    GameState.smallPool[tmp].track = false;
                    GameState.smallPool[tmp].branch = false;
                    GameState.smallPool[tmp].mark = Integer.MAX_VALUE;
                }
                for (int tmp = 0; tmp <= GameState.bigCount; ++tmp) {
                    GameState.bigPool[tmp].track = false;
                    GameState.bigPool[tmp].branch = false;
                    GameState.bigPool[tmp].mark = Integer.MAX_VALUE;
                }

                if (previousTarget != null) {
                    previousTarget.track = true;
                    previousTarget.branch = true;
                    // Seeding the mark with -last.right makes a child's mark, mark + offset, equal
                    // the distance left on the followed node. For example, offset 400 and
                    // last.right 150 give 250.
                    previousTarget.mark = -last.right;
                }

                // Drop tracked segments that no longer pass near the position
                for (int tmp = 0; tmp <= GameState.smallCount; ++tmp) {
                    if (GameState.smallPool[tmp] != null) {
                        if (passesNear(GameState.smallPool[tmp].shape)) {
                            propagate(GameState.smallPool[tmp], true, 0);
                        } else {
                            propagate(GameState.smallPool[tmp], false, 0);
                            if ((tmp < 0) ? true : ((tmp >= GameState.smallPool.length) ? true : false)) {
                                // error not suppose to happen
                            } else {
                                RouteNode removed;
                                removed = GameState.smallPool[tmp];
                                GameState.smallPool[tmp] = GameState.smallPool[GameState.smallCount];
                                GameState.smallPool[GameState.smallCount] = null;
                                --GameState.smallCount;
                                // Children are unlinked only when the last reference to the node
                                // goes, and the node is recycled either way.
                                --removed.refCount;
                                if (removed.refCount <= 0) {
                                    for (int c = 0; c < removed.children.length; ++c) {
                                        if (removed.children[c] != null) {
                                            removed.unlinkChild(c);
                                        }
                                    }
                                }
                                removed.recycle();
                            }
                            --tmp;
                        }
                    }
                }

                if (active) {

                    // Expected travel since the last fix, as in reckoning, plus 10, published for
                    // the scoring code.
                    GameState.depth = GameState.lastId * GameState.focusId / 10000 + 10;

                    // Pick the best scoring segment and the best one corrected by the bonus
                    target = null;
                    // Only scores above 1000 can be chosen, so target stays null when none exceeds
                    // it.
                    int bestScore = 1000;
                    int runnerScore = 1000;
                    for (int tmp = 0; tmp <= GameState.smallCount; ++tmp) {
                        RouteNode node = GameState.smallPool[tmp];
                        node.computeScore();
                        if (node.bestScore > bestScore) {
                            bestScore = node.bestScore;
                            target = node;
                        }
                        // runnerUp is chosen after subtracting the bonus from branch nodes, so it
                        // differs from target when the bonus decides the order.
                        int adjusted = node.bestScore - (node.branch ? GameState.bonus : 0);
                        if (adjusted > runnerScore) {
                            runnerScore = adjusted;
                            runnerUp = node;
                        }
                    }

                    for (int tmp = 0; tmp <= GameState.bigCount; ++tmp) {
                        RouteNode node = GameState.bigPool[tmp];
                        node.computeScore();
                        if (node.bestScore > bestScore) {
                            bestScore = node.bestScore;
                            target = node;
                        }
                        int adjusted = node.bestScore - (node.branch ? GameState.bonus : 0);
                        if (adjusted > runnerScore) {
                            runnerScore = adjusted;
                            runnerUp = node;
                        }
                    }

                    // Near the start point, a match is dropped unless it lies far off (distance
                    // score over 8000) or scores both well on angle (over 9500) and over 6000 on
                    // distance. For example, distance 7000 with angle 9000 is dropped.
                    if (target != null && GameState.loaded) {
                        int angleScore = 0;
                        if (GameState.selectedId > -1) {
                            angleScore = RouteNode.angleScore(DistanceCalc.angleDiff(target.heading, GameState.selectedId));
                        }
                        int distanceScore = RouteNode.distanceScore(DistanceCalc.squaredDistanceToSegment(
                                GameState.counters[0], GameState.counters[1],
                                target.shape.ids[target.index], target.shape.weights[target.index],
                                target.shape.ids[target.index + 1], target.shape.weights[target.index + 1]));
                        if ((angleScore <= 9500 || distanceScore <= 6000) && distanceScore <= 8000) {
                            target = null;
                        }
                    }

                    /*
                     * check do we not want to enter/move into another path
                     */
                    stay: {
                        // These rules apply only when a different node won while a flagB segment
                        // was being followed.
                        if (target != null && previousTarget != null && previousTarget.path.flagB
                                && target != previousTarget) {
                            // Within 25 of the followed segment's end, it is kept if any child
                            // pairs with it and it still outscores the winner.
                            if (last.right > previousTarget.offset - 25) {
                                boolean paired = false;
                                for (int k = 0; k < previousTarget.children.length; ++k) {
                                    if (previousTarget.children[k] != null
                                            && previousTarget.evaluatePair(previousTarget.children[k])) {
                                        paired = true;
                                        break;
                                    }
                                }
                                if (paired && previousTarget.bestScore > target.bestScore) {
                                    target = previousTarget;
                                    break stay;
                                }
                            }

                            // straight is the continuation child whose lane equals the followed
                            // node's mode, and isChild tells whether the winner is one of its
                            // children.
                            RouteNode straight = null;
                            boolean isChild = false;
                            for (int k = 0; k < previousTarget.children.length; ++k) {
                                if (previousTarget.children[k] != null) {
                                    if (previousTarget.children[k] == target) {
                                        isChild = true;
                                    }
                                    if (previousTarget.children[k].path.lane == previousTarget.path.mode) {
                                        straight = previousTarget.children[k];
                                    }
                                }
                            }
                            if (straight != null && straight != target) {
                                // The winner is a child but not the continuation: the better of
                                // the followed node and its continuation is kept unless the winner
                                // beats it by 500 or more. For example, 3000 against 3400 keeps
                                // the followed node.
                                if (isChild) {
                                    previousTarget.evaluatePair(straight);
                                    RouteNode better = previousTarget.bestScore > straight.bestScore ? previousTarget : straight;
                                    if (better.bestScore + 500 > target.bestScore) {
                                        target = better;
                                    }
                                } else if (last.right > previousTarget.offset - 25) {
                                    if (previousTarget.evaluatePair(straight) && previousTarget.bestScore > target.bestScore) {
                                        target = previousTarget;
                                    } else {
                                        // Walks the continuation chain through findEntry(mode). A
                                        // candidate is skipped when it trails the winner by 500 or
                                        // more and either has no next node, does not pair with it,
                                        // or does not outscore the winner. The first candidate not
                                        // skipped wins, and an exhausted chain keeps the winner.
                                        RouteNode candidate = straight;
                                        RouteNode after = GameState.findEntry(straight.path.mode);
                                        while (candidate != null) {
                                            if (candidate.bestScore + 500 <= target.bestScore
                                                    && (after == null || !candidate.evaluatePair(after)
                                                    || candidate.bestScore <= target.bestScore)) {
                                                candidate = after;
                                                if (after != null) {
                                                    after = GameState.findEntry(after.path.mode);
                                                }
                                                continue;
                                            }
                                            target = candidate;
                                            candidate = null;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // stability stays in 0..10. It rises while a branch winner is also the
                    // runner-up, falls for other branch winners, and resets to 5 for non-branch
                    // winners.
                    if (target != null) {
                        if (target.branch) {
                            if (target == runnerUp) {
                                if (GameState.stability < 10) {
                                    GameState.stability++;
                                }
                            } else {
                                if (GameState.stability > 0) {
                                    GameState.stability--;
                                }
                            }
                        } else {
                            GameState.stability = 5;
                        }
                        // Works out to stability times 150, so 5 gives a bonus of 750 and 10 gives
                        // 1500.
                        GameState.bonus = GameState.stability * 10000 / 10 * 15 / 100;
                    }
                }
            }

            if (active) {
                boolean offTrack;
                // With no match, once off track the state stays off track. Otherwise the route
                // ahead is searched for a nearby point.
                if (target == null) {
                    if (GameState.offTrack) {
                        offTrack = true;
                    } else {
                        int x = GameState.counters[0];
                        int y = GameState.counters[1];
                        boolean near = false;
                        // A point within mode (squared, to compare with squared distances) counts
                        // as near.
                        long limit = GameState.mode * GameState.mode;
                        long best = Long.MAX_VALUE;
                        int bestStep = -1;
                        int id = GameState.loader.getAscender();

                        int first;
                        int second;
                        int[] levels;
                        // The first two level ids, or the single one twice, mark where the route
                        // walk counts the levels as reached.
                        if ((levels = GameState.loader.getLevelsA()).length > 1) {
                            first = levels[0];
                            second = levels[1];
                        } else {
                            first = second = levels[0];
                        }

                        // Walk the route ahead and look for a point near the position
                        GameState.loader.readGlyph(id, glyph);
                        int status = GameState.loader.readOutline(id, outline);
                        int step = 0;
                        boolean reached = false;
                        while (status == 1) {
                            for (int tmp = 0; tmp < glyph.count; ++tmp) {
                                long distance;
                                if ((distance = DistanceCalc.squaredDistance(x, y, glyph.ids[tmp], glyph.weights[tmp])) < best) {
                                    best = distance;
                                    bestStep = step;
                                }
                            }
                            if (best < limit) {
                                near = true;
                                break;
                            }
                            int next;
                            if ((next = outline.mode) == first || next == second) {
                                reached = true;
                            }
                            GameState.loader.readGlyph(next, glyph);
                            status = GameState.loader.readOutline(next, outline);
                            ++step;
                        }

                        // A nearest point within the last 50 steps of a walk that never reached
                        // the levels also counts as near.
                        if (!near && bestStep >= step - 50 && !reached) {
                            near = true;
                        }

                        if (!near) {
                            // The crossing point on the ascender glyph at the descender distance,
                            // computed once per run.
                            if (GameState.resultBuffer == null) {
                                int ascender = GameState.loader.getAscender();
                                int[] points;
                                if (GameState.loader.readGlyph(((ascender > 0) ? ascender : -ascender), glyph) == 1
                                        && (points = GeoUtil.findCrossing(glyph, ascender > 0, GameState.loader.getDescender())) != null) {
                                    GameState.resultBuffer = new int[2];
                                    GameState.resultBuffer[0] = points[0];
                                    GameState.resultBuffer[1] = points[1];
                                }
                            }

                            // The crossing point on the first level's glyph at the first levelsB
                            // distance, also computed once per run.
                            if (GameState.tempBuffer == null) {
                                int level = GameState.loader.getLevelsA()[0];
                                int[] points;
                                if (GameState.loader.readGlyph(level, glyph) == 1
                                        && (points = GeoUtil.findCrossing(glyph, level > 0, GameState.loader.getLevelsB()[0])) != null) {
                                    GameState.tempBuffer = new int[2];
                                    GameState.tempBuffer[0] = points[0];
                                    GameState.tempBuffer[1] = points[1];
                                }
                            }
                            long resultDistance = GameState.resultBuffer == null ? 0L
                                    : DistanceCalc.squaredDistance(GameState.counters[0], GameState.counters[1],
                                            GameState.resultBuffer[0], GameState.resultBuffer[1]);
                            long tempDistance = GameState.tempBuffer == null ? 0L
                                    : DistanceCalc.squaredDistance(GameState.counters[0], GameState.counters[1],
                                            GameState.tempBuffer[0], GameState.tempBuffer[1]);
                            // Off track only when each crossing point is either absent or farther
                            // than its radius, stage for the first and flags for the second.
                            if ((GameState.resultBuffer == null || resultDistance > GameState.stage * GameState.stage)
                                    && (GameState.tempBuffer == null || tempDistance > GameState.flags * GameState.flags)) {
                                offTrack = true;
                            } else {
                                offTrack = false;
                            }
                        } else {
                            offTrack = false;
                        }
                    }
                } else if (!target.path.flagB && !isSelected(target)) {
                    offTrack = true;
                } else {
                    offTrack = false;
                }

                GameState.offTrack = offTrack;

                // A good match clears dirty. Otherwise the position is reacquired, first around
                // the fix with the largest radius, and once acquired around the last projected
                // point with radius 100.
                if (target != null && !target.path.flagE && !GameState.offTrack) {
                    GameState.dirty = false;
                } else {
                    boolean acquired;
                    if (!GameState.dirty) {
                        int radius = Math.max(GameState.mode, Math.max(GameState.stage, GameState.flags));
                        if (!tryAcquire(GameState.counters[0], GameState.counters[1], radius)) {
                            acquired = false;
                        } else {
                            GameState.dirty = true;
                            acquired = true;
                        }
                    } else if (!tryAcquire(GameState.scores[0], GameState.scores[1], 100)) {
                        acquired = false;
                    } else {
                        acquired = true;
                    }
                    // Failing acquisition stops matching and gives type 5.
                    active = acquired;
                }
            }

            if (!(active)) {
                res.type = 5;
            } else if (GameState.offTrack) {
                res.type = 3;
            } else if (target != null) {
                res.type = 1;
            } else {
                res.type = 2;
            }

            if (target != null) {
                res.score = target.path.lane;
                res.energy = target.heading;
                // The position is projected onto the matched node's current piece in its travel
                // direction.
                GeoUtil.projectOnto(GameState.counters[0], GameState.counters[1], target.shape, target.index, target.path.lane > 0, projection);
                res.left = projection[0];
                res.top = projection[1];
                res.right = projection[2];
                // When the same lane is followed and progress was made, the speed is derived from
                // it. For example, 30 along in 2000 ms gives 150; otherwise the last fix speed is
                // used.
                if ((previousTarget != null) && (last != null) && (target.path.lane == previousTarget.path.lane)
                        && (res.right > last.right)) {
                    res.frame = (res.right - last.right) * 10000 / GameState.focusId;
                } else {
                    res.frame = GameState.lastId;
                }
            } else {
                // Without a match, the raw position and the reference heading are returned with
                // offset -1.
                res.score = 0;
                res.energy = GameState.selectedId;
                res.frame = GameState.lastId;
                res.left = GameState.counters[0];
                res.top = GameState.counters[1];
                res.right = -1;
            }
        }

        // Types 2 and 3 get the bearing and distance to the point 50 beyond the acquired offset on
        // the level. The bearing is measured from the raw position or from the matched point.
        if ((res.type != 1) && (res.type != 4)) {
            if ((res.type == 3) || (res.type == 2)) {
                GameState.loader.readGlyph(GameState.level, glyph);
                int[] targets = GeoUtil.findCrossing(glyph, GameState.level > 0, GameState.current + 50);
                if (targets != null) {
                    if (target == null) {
                        res.speed = (DistanceCalc.bearing(GameState.counters[0], GameState.counters[1], targets[0], targets[1]));
                    } else {
                        res.speed = (DistanceCalc.bearing(res.left, res.top, targets[0], targets[1]));
                    }
                    res.jumpHeight = DistanceCalc.lengthBetween(GameState.counters[0], GameState.counters[1], targets[0], targets[1]);
                }
                res.gravity = 0;
                res.lives = (GameState.level > 0) ? GameState.level : -GameState.level;
            }
        } else if (isSelected(target)) {
            res.gap = (target.path.length - res.right);
            int endOffset;
            if ((endOffset = target.path.length) != 0) {
                res.delay = (target.path.offset * res.gap) / endOffset;
            }
        } else if (target.path.flagB) {
            res.gap = (target.path.length - res.right);
            GameState.loader.readOutline(target.path.mode, outline);
            res.delay = (target.path.offset - (((target.path.offset - outline.offset) * res.right) / target.offset));
        }

        // The navigator reads the speed under width, the heading under bottom and the distance
        // along the route under frame: score, where the matched link starts (the lengths of the
        // route's links passed), plus the offset on it.
        if (target != null && previousTarget != null && target.path.lane == previousTarget.path.mode) {
            // Moving onto the continuation of the previous node adds that node's full offset, so
            // res.frame keeps growing across links. For example, 400 plus 30 on the new link gives
            // 430.
            score += previousTarget.offset;
        }
        res.width = res.frame;
        res.bottom = res.energy;
        res.segmentOffset = res.right;
        res.frame = score + res.right;
        // Handed over before returning, so the next call sees this match as previousTarget.
        previousTarget = target;
        if (target != null) {
            lastIndex = target.shape.left;
        }
        // last is allocated once and then overwritten in place on every initialized update.
        if (last == null) {
            last = new Snapshot();
        }
        last.copyFrom(res);

        return res.type;
    }

    /**
     * Elapsed milliseconds between two fixes. A null first fix gives 1000. Timestamps are used
     * when the second fix has flags 0 or either clock field is negative, and the speed fields
     * otherwise. The result is raised to at least 1000, so 400 becomes 1000 and it is never zero.
     */
    private static int gapBetween(SavedState info, SavedState info_2) {
        int info_1 = 0;

        if (info != null) {
            if (((info_2.flags == 0) || (info.speed < 0) || (info_2.speed < 0))) {
                info_1 = (int) (info_2.timestamp - info.timestamp);
            } else {
                info_1 = info_2.speed - info.speed;
            }
        } else {
            info_1 = (1 * 1000);
        }

        if (info_1 < (1 * 1000)) {
            info_1 = (1 * 1000);
        }

        return info_1;
    }

    /**
     * Recursively grows and prunes the candidate graph from a node, carrying track, branch and
     * mark into its children. The epoch check stops revisits within a pass. If RouteNode.obtain
     * fails anywhere, active is cleared and that branch stops.
     */
    private void propagate(RouteNode node, boolean near, int depth) {
        if (node.epoch == time) {
            return;
        }
        node.epoch = time;

        if (near) {
            int endX;
            int endY;
            // The far end is the last shape point for a positive lane and the first for a negative
            // one.
            if (node.path.lane > 0) {
                endX = node.shape.ids[node.shape.count - 1];
                endY = node.shape.weights[node.shape.count - 1];
            } else {
                endX = node.shape.ids[0];
                endY = node.shape.weights[0];
            }

            // Expand the links once the far end of the segment is within reach
            if (DistanceCalc.squaredDistance(GameState.counters[0], GameState.counters[1], endX, endY) < 4900L) {
                // Within 70 (4900 squared) of the far end, every enabled turn is linked. An
                // already linked child inherits flags and a smaller mark, and other turns are
                // found or obtained and linked.
                for (int tmp = 0; tmp < node.path.turnCount; ++tmp) {
                    if (node.path.turnEnabled[tmp]) {
                        if (node.visited) {
                            int linkId = node.path.turnIds[tmp];
                            int pos;
                            for (pos = 0; pos < node.children.length
                                    && (node.children[pos] == null || node.children[pos].path.lane != linkId); ++pos) {
                            }
                            RouteNode child = pos < node.children.length ? node.children[pos] : null;
                            if (child != null) {
                                child.track = child.track || node.track;
                                // branch passes only along the continuation, where the child's
                                // lane equals the node's mode, while track passes to every child.
                                child.branch = child.branch || node.branch && child.path.lane == node.path.mode;
                                int mark = node.mark + node.offset;
                                if (node.track && mark < child.mark) {
                                    child.mark = mark;
                                }
                                propagate(child, true, 0);
                                continue;
                            }
                        }

                        RouteNode known;
                        if ((known = GameState.findEntry(node.path.turnIds[tmp])) == null) {
                            RouteNode fresh;
                            if ((fresh = RouteNode.obtain(node.path.turnIds[tmp])) == null) {
                                active = false;
                                return;
                            }
                            node.linkChild(fresh, true);
                            fresh.track = node.track;
                            fresh.branch = node.branch && fresh.path.lane == node.path.mode;
                            if (node.track) {
                                fresh.mark = node.mark + node.offset;
                            }
                            propagate(fresh, true, 0);
                        } else {
                            node.linkChild(known, false);
                            int mark = node.mark + node.offset;
                            // A known node reached along a branch continuation with a smaller mark
                            // gets the mark pushed through its own continuation chain.
                            if (node.branch && known.path.lane == node.path.mode && mark < known.mark) {
                                setDeadline(known, mark);
                            }
                        }
                    }
                }
                // The turns are expanded once, and later passes walk the linked children instead.
                node.visited = true;
                return;
            }

            // Still far from the end: linked children stay only if they pass near, and the others
            // are visited as not near and unlinked.
            if (node.visited) {
                for (int tmp = 0; tmp < node.children.length; ++tmp) {
                    RouteNode child;
                    if ((child = node.children[tmp]) != null) {
                        if (passesNear(child.shape)) {
                            propagate(child, true, 0);
                        } else {
                            propagate(child, false, 0);
                            node.unlinkChild(tmp);
                        }
                    }
                }
                return;
            }
        } else {
            // A node that is not near hands its flags to its children. Near children are
            // registered for tracking, and far ones are followed with the depth grown by their
            // offset and then unlinked.
            if (node.visited) {
                for (int tmp = 0; tmp < node.children.length; ++tmp) {
                    RouteNode child;
                    if ((child = node.children[tmp]) != null) {
                        child.track = child.track || node.track;
                        child.branch = child.branch || node.branch && child.path.lane == node.path.mode;
                        if (passesNear(child.shape)) {
                            registerTrack(child);
                            propagate(child, true, 0);
                        } else {
                            propagate(child, false, depth + child.offset);
                            node.unlinkChild(tmp);
                        }
                    }
                }
                return;
            }

            // An unexpanded node that is not near looks through its enabled turns. Near ones are
            // registered, and far ones are followed only while the accumulated depth is below
            // tick.
            for (int tmp = 0; tmp < node.path.turnCount; ++tmp) {
                if (node.path.turnEnabled[tmp]) {
                    RouteNode child;
                    if ((child = GameState.findEntry(node.path.turnIds[tmp])) == null) {
                        child = RouteNode.obtain(node.path.turnIds[tmp]);
                    }
                    if (child == null) {
                        active = false;
                        return;
                    }
                    if (passesNear(child.shape)) {
                        registerTrack(child);
                        child.track = node.track;
                        child.branch = node.branch && child.path.lane == node.path.mode;
                        int mark = node.mark + node.offset;
                        if (node.track && mark < child.mark) {
                            child.mark = mark;
                        }
                        propagate(child, true, 0);
                    } else if (depth < GameState.tick) {
                        int nextDepth = depth + child.offset;
                        child.track = node.track;
                        child.branch = node.branch && child.path.lane == node.path.mode;
                        int mark = node.mark + node.offset;
                        if (node.track && mark < child.mark) {
                            child.mark = mark;
                        }
                        propagate(child, false, nextDepth);
                    }
                    child.recycle();
                }
            }
        }
    }

    /**
     *  Add entry to the tracked pool, taking it out of the secondary pool
     *
     *  @param entry
     */
    private static void registerTrack(RouteNode entry) {

        /* Check entry has already registered */
        int info_2 = 0;
        // Tracked entries are matched by lane id, so registering a node with an already tracked
        // lane does nothing.
        for (; info_2 <= GameState.smallCount && (GameState.smallPool[info_2] == null || GameState.smallPool[info_2].path.lane != entry.path.lane); ++info_2) {
        }

        /*
         * Is it already tracked?
         */
        if (info_2 <= GameState.smallCount) {
            return;
        }

        info_2 = 0;
        for (; info_2 <= GameState.bigCount && (GameState.bigPool[info_2] == null || GameState.bigPool[info_2].path.lane != entry.path.lane); ++info_2) {
        }

        // A node found in the secondary pool is removed there by swapping in its last entry before
        // being appended to the tracked pool.
        if (info_2 <= GameState.bigCount) {
            GameState.bigPool[info_2] = GameState.bigPool[GameState.bigCount];
            GameState.bigPool[GameState.bigCount] = null;
            --GameState.bigCount;
        }

        // The count is incremented before storing because it holds the last index. The new
        // reference is counted on the node.
        ++GameState.smallCount;
        GameState.smallPool[GameState.smallCount] = entry;
        ++entry.refCount;
    }

    /**
     * Marks the node as tracked with the given mark. The mark plus the node's offset is pushed
     * into children continuing the node's mode whose mark is larger than the given one.
     */
    private void setDeadline(RouteNode info_5, int info_6) {
        info_5.track = true;
        info_5.mark = info_6;
        // Children receive the mark plus this node's offset, which is the distance at the child's
        // start.
        int info_7 = info_6 + info_5.offset;
        for (int tmp = 0; tmp < info_5.children.length; ++tmp) {
            if (info_5.children[tmp] != null) {
                if ((info_5.children[tmp].path.lane == info_5.path.mode)) {
                    if ((info_6 < info_5.children[tmp].mark)) {
                        setDeadline(info_5.children[tmp], info_7);
                    }
                }
            }
        }
    }

    /**
     * Whether any part of the path lies within reach of the current position.
     *
     * @param path
     * @return
     */
    private static boolean passesNear(SlotState path) {
        // Tests each piece of the shape against 70 (4900 squared) and stops at the first hit. A
        // shape with fewer than two points is never near.
        boolean info_1 = false;
        for (int i = 0; !(info_1) && (i < path.count - 1); ++i) {
            if (DistanceCalc.squaredDistanceToSegment(GameState.counters[0], GameState.counters[1], path.ids[i], path.weights[i], path.ids[i + 1], path.weights[i + 1]) < 4900) {
                info_1 = true;
            }
        }
        return info_1;
    }

    /**
     * Whether the node's id is one of the loader's levels.
     *
     * @param node
     * @return
     */
    private static boolean isSelected(RouteNode node) {
        // Every level is checked, so duplicates in the level list do not change the result.
        boolean result = false;
        int[] levels = GameState.loader.getLevelsA();
        for (int tmp = 0; tmp < levels.length; ++tmp) {
            if (node.path.lane == levels[tmp]) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Looks up the nearest entry around the given point and projects the
     * position onto it.
     *
     * @param current_x
     * @param current_y
     * @param radius
     * @return
     */
    private boolean tryAcquire(int current_x, int current_y, int radius) {

        // The key with the smallest value in the box of side 2*radius wins. An empty result falls
        // back to the ascender's magnitude only when the loader is finished. Entry 0 or a failed
        // outline read means nothing is acquired.
        int entry = 0;

        GameState.session.setBounds(current_x - radius, current_y - radius, current_x + radius, current_y + radius);
        GameState.session.setViewSize(3, 2);
        GameState.loader.computeLayout(GameState.session);

        if (GameState.session.size == 0) {
            if (GameState.loader.isFinished()) {
                int ascender = GameState.loader.getAscender();
                entry = (ascender > 0) ? ascender : -ascender;
            } else {
                return false;
            }
        } else {
            int minScore = Integer.MAX_VALUE;
            for (int tmp = 0; tmp < GameState.session.size; ++tmp) {
                if (minScore > GameState.session.values[tmp]) {
                    minScore = GameState.session.values[tmp];
                    entry = GameState.session.keys[tmp];
                }
            }
        }

        if (entry == 0) {
            return false;
        }

        int status = GameState.loader.readOutline(entry, outline);
        if (status != 1) {
            return false;
        }

        // level carries the direction in its sign: positive when the outline runs forward.
        if (outline.forward) {
            GameState.level = entry;
        } else {
            GameState.level = -entry;
        }

        GameState.loader.readGlyph(entry, glyph);
        // The projected point becomes the centre of later reacquisition, and its offset along the
        // glyph goes into current.
        GeoUtil.projectOnto(GameState.counters[0], GameState.counters[1], glyph, true, projection);
        GameState.scores[0] = projection[0];
        GameState.scores[1] = projection[1];

        if (GameState.level > 0) {
            GameState.current = projection[2];
        } else {
            // For a backward level the offset is counted from the glyph's other end. For example,
            // a path length of 800 with projection 300 gives 500.
            GameState.current = GeoUtil.pathLength(glyph) - projection[2];
        }

        return true;
    }

    /**
     * Clears the pending fix.
     */
    public final void flush() {
        // The next usable fix then has no predecessor, so it skips the plausibility test and the
        // jitter suppressor compares only its own speed.
        GameState.pending.clear();
    }
}

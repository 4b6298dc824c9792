/*
 * Drives a navigation session as a phase machine advanced by repeated calls to step, turning the
 * current fix and line state into Packet replies. Each reply is copied into the session's shared
 * config packet. Phase 2 waits for readiness, builds fresh queues and the label view, works out a
 * destination grid cell, encodes the route request and moves to 3. Phase 3 sends the first reply
 * and moves to 4, and phase 4 sends a reply every tick. Phase 5 reports progress and, once the
 * transport is idle and a nine second sleep passes, goes back to 2. Replies come from fillReply
 * when the transport is ready, otherwise from prepareReply, which turns line status codes into
 * placeholder replies.
 */
package inca.connection;

import app.codec.ByteEncoder;
import app.core.layout.CodeBuffer;
import app.core.layout.CodeBufferSet;
import app.core.layout.LayoutEngine;
import app.lookup.SegmentMath;
import app.lookup.StringTable;
import app.route.RouteBlock;
import app.route.RouteItem;
import app.route.RouteState;
import app.route.RouteWalker;
import app.map.slide.MapListener;
import app.core.stream.Encoder;
import app.line.LineState;
import app.guidance.GuidanceEncoder;
import app.label.MapLabelView;
import app.ui.widget.ToolkitImage;

public final class StreamController implements MapListener {

    /**
     * Running value passed through GuidanceEncoder.smoothValue each tick and handed to trigger
     * evaluation and conflict resolution.
     */
    int crc;
    private Packet packet;
    /**
     * Node id whose label was built last. It is -1 before setup and 0 after phase 2, so the first
     * fill builds a label for any non-zero node.
     */
    private int lastKind;
    /**
     * sendQueue is the queue evaluated for triggers. pendingQueue receives a fresh layout and is
     * swapped in on success. spareQueue is laid out ahead for the next stretch and swapped in when
     * it already matches the state.
     */
    private CodeBufferSet sendQueue;
    private CodeBufferSet pendingQueue;
    private CodeBufferSet spareQueue;
    private LineState sendItem;
    /**
     * Second value from the last kind 2 trigger evaluation, and -1 after a queue reset. A value
     * above 100 allows the spare queue to be prepared.
     */
    private int seqValue;
    /**
     * waitCount, idleCount and errorCount count consecutive ticks of status 2, 3 and 6 for
     * prepareReply's delays. fillReply zeroes all of them.
     */
    private int waitCount;
    Encoder encoder;
    private int idleCount;
    private int errorCount;
    /**
     * Consecutive -3 layout results in fills that are not forced; the fourth sends a type 3 reply.
     */
    private int pauseCount;
    MapLabelView clock;
    /**
     * Set after a tick whose drawing took over 1500 ms and cleared when abortRequested is set. It
     * feeds the last argument of clock.drawTo.
     */
    private boolean paused;
    private boolean abortRequested;
    private RouteBlock dictionary;
    private RouteState scratch;
    private boolean ready;
    private boolean fastMode;
    /**
     * Distance limits for the fastMode switch, recomputed whenever a label is rebuilt.
     */
    private int lowThreshold;
    private int highThreshold;
    /**
     * Set by every fillReply and cleared only by setup. prepareReply uses it to decide whether the
     * status 3 wait may end.
     */
    private boolean requestPending;
    private int syncRetries;
    private boolean needsReset;
    private long idleSince;
    private long elapsedMs;
    private SessionController context;
    private PositionEngine transport;
    /**
     * Milliseconds passed to endpoint.vibrate when a kind 2 code fires while routing.
     */
    private int maxWait;
    /**
     * Set by the phase 3 send. For that one tick it suppresses drawing and makes step call
     * listener.onFinished once.
     */
    private boolean sentThisTick;
    /**
     * Keeps onProgress to one call per entry into phase 5.
     */
    private boolean sleepScheduled;
    /**
     * When set, the next fillReply lays out sendQueue again even if it matches, and ignores the
     * spare queue. It is cleared once used.
     */
    boolean forceRebuild;

    /**
     * Takes the transport from session.manager and puts the session in phase 0, where step does
     * nothing.
     */
    public StreamController(SessionController session) {
        this.sentThisTick = false;
        this.sleepScheduled = false;
        this.maxWait = 2000;
        this.forceRebuild = false;
        this.context = session;
        this.transport = session.manager;
        this.context.phase = 0;
        this.lastKind = -1;
        this.waitCount = 0;
        this.pauseCount = 0;
        this.encoder = new ByteEncoder();
    }

    public final void setMaxWait(int ms) {
        this.maxWait = ms;
    }

    /**
     * Any exception from the flush is dropped, so the caller carries on.
     */
    final void flushOutput() {
        try {
            encoder.flush(context.mainChannel.routeLine, context.mainChannel.routeTracker);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Any level other than 2 sets abortRequested, which the phase 4 drawing step reads to clear
     * paused.
     */
    public final void onLevelChanged(int level) {
        if (level != 2)
            abortRequested = true;
    }

    /**
     * Needs clock to exist, which phase 2 ensures before step ever calls this.
     */
    public final void syncClock() {
        clock.resizeIfChanged(context.pingTimeout, context.pingInterval);
    }

    /**
     * One tick of the session. Under the route line lock the encoder takes the current fix and
     * fills context.state, then the phase switch runs. Drawing and the finish callback happen
     * after the lock is released. Every Throwable is caught, so an error ends the tick with
     * whatever phase had already been set.
     */
    protected final void step() {
        try {
            synchronized (context.mainChannel.routeLine) {
                encoder.begin(transport.getCurrentFix(), context.buffer, context.state);
                crc = GuidanceEncoder.smoothValue(context.state, crc);
                switch (context.phase) {
                    case 2:
                        // Setup waits until the session is ready and the transport is not dirty.
                        // Until then the tick does nothing more.
                        if (context.isReady() && !transport.isDirty()) {
                            context.startKeepAlive();
                            waitCount = 0;
                            idleCount = 0;
                            errorCount = 0;
                            pauseCount = 0;
                            // New objects on every pass through setup, so a return from phase 5
                            // starts with empty queues, a blank packet and a new dictionary.
                            dictionary = new RouteBlock();
                            scratch = new RouteState();
                            sendQueue = new CodeBufferSet();
                            pendingQueue = new CodeBufferSet();
                            spareQueue = new CodeBufferSet();
                            sendItem = new LineState();
                            seqValue = -1;
                            packet = new Packet();
                            requestPending = false;
                            ready = false;
                            lastKind = 0;
                            clearQueue(sendQueue);
                            clearQueue(pendingQueue);
                            clearQueue(spareQueue);
                            packet.reset();
                            fastMode = false;
                            // The label view survives restarts; only the first setup creates and
                            // sizes it.
                            if (clock == null) {
                                clock = new MapLabelView();
                                clock.init(context.mainChannel.routeLine, context.mainChannel.routeTracker, context.channel);
                                clock.setShowIcons(context.active);
                                clock.setOverlay(this);
                                clock.setSize(context.pingTimeout, context.pingInterval);
                            }
                            transport.waitForDemoFix();
                            int destCol = 0;
                            int destRow = 0;
                            // Origins of type 11 or 12 carry packed coordinates:
                            // RouteWalker.highWord of the value gives the column, and its low 32
                            // bits give the row.
                            if (context.mainChannel.routeConfig.origin.type == 12 || context.mainChannel.routeConfig.origin.type == 11) {
                                destCol = RouteWalker.highWord(context.mainChannel.routeConfig.origin.packedCoords);
                                destRow = (int) context.mainChannel.routeConfig.origin.packedCoords;
                            } else {
                                int nodeCount = context.mainChannel.routeLine.nodeCount();
                                int[] destXY = new int[2];
                                RouteBlock routeBlock = new RouteBlock();
                                int routeResult = context.mainChannel.routeLine.insertItem(nodeCount, routeBlock);
                                if (1 == routeResult) {
                                    int[] geoXY = SegmentMath.statsFor(routeBlock, nodeCount > 0, context.mainChannel.routeLine.getHeading());
                                    try {
                                        context.mainChannel.routeTracker.toGrid(geoXY[0], geoXY[1], destXY);
                                        destCol = destXY[0];
                                        destRow = destXY[1];
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                            RequestFlags reqFlags = context.mainChannel.routeConfig.options;
                            encoder.encodeRoute(destCol, destRow, reqFlags.limit, reqFlags.speed, reqFlags.bearing, context.mainChannel.routeConfig.getProfile(), reqFlags.routing);
                            sentThisTick = false;
                            context.phase = 3;
                        }
                        break; // breaks from switch

                    case 3:
                        // Status 5 holds back the first send. With any other status the reply is
                        // built with initial set, and fillReply also gets force, so a -3 layout is
                        // reported at once.
                        if (context.state.status != 5) {
                            boolean sendFailed = false;
                            // Clearing the mask first means the copied mask shows only what
                            // changed in this tick.
                            packet.setAllFlags(false);
                            idleSince = 0L;
                            if (context.isTransportReady()) {
                                clock.refresh();
                                fillReply(packet, context.state, true, true);
                            } else {
                                // A false return means the status is still being waited out, so
                                // nothing is sent and the phase stays 3.
                                sendFailed = !prepareReply(packet, context.state, true);
                            }
                            if (!sendFailed) {
                                writeTiming(context.state, packet);
                                sendPacket(packet);
                                sentThisTick = true;
                                sleepScheduled = false;
                                context.phase = 4;
                            }
                        }
                        break; // breaks from switch

                    case 4:
                        boolean readyFailed = false;
                        packet.setAllFlags(false);
                        // Both flags are cleared each tick because prepareReply sets them only for
                        // status 6 and 5, and Packet.reset leaves them as they are.
                        packet.urgent = false;
                        packet.closed = false;
                        if (context.isTransportReady()) {
                            fillReply(packet, context.state, true, false);
                        } else {
                            readyFailed = !prepareReply(packet, context.state, false);
                        }
                        if (!readyFailed) {
                            writeTiming(context.state, packet);
                            sendPacket(packet);
                        }
                        break; // breaks from switch

                    case 5:
                        // Reports progress once per entry into phase 5, with the code resolved for
                        // the current node.
                        if (!sleepScheduled) {
                            sleepScheduled = true;
                            int busyCode = context.mainChannel.routeLine.resolveCode(context.state.nodeId);
                            context.listener.onProgress(busyCode);
                        }
                        // Only an idle transport leads back to setup. The thread sleeps nine
                        // seconds while still holding the route line lock. If the phase is still 5
                        // afterwards, the route line delay is set to the maximum and phase 2
                        // rebuilds everything.
                        if (transport.isIdle()) {
                            try {
                                Thread.sleep(9000L);
                            } catch (InterruptedException ex) {
                            }
                            if (context.phase == 5) {
                                context.mainChannel.routeLine.setDelay(Integer.MAX_VALUE);
                                context.phase = 2;
                            }
                        }
                        break; // breaks from switch

                    default:
                        break;
                }
            }
            // Drawing runs only in phase 4 without routing, outside the route line lock, and is
            // timed.
            if (context.phase == 4 && !context.mainChannel.routeConfig.options.routing) {
                elapsedMs = System.currentTimeMillis();
                if (abortRequested) {
                    paused = false;
                } else if (0L > 600L) {
                    paused = true;
                }
                // didDraw starts as paused and is forced false on the tick of the first send.
                boolean didDraw = paused;
                if (sentThisTick) {
                    didDraw = false;
                }
                // Config type 2 skips drawing. context.dirty is tested and cleared under the
                // session lock, so a concurrent set between the test and the clear is not lost.
                if (context.config.getType() != 2) {
                    boolean shouldUpdate = false;
                    synchronized (context) {
                        if (context.dirty) {
                            context.dirty = false;
                            shouldUpdate = true;
                        }
                    }
                    if (shouldUpdate) {
                        syncClock();
                    }
                    clock.drawTo(context.state, false, didDraw);
                }
                // Carries didDraw into the next tick: a drawn tick sets abortRequested, which
                // clears paused on the following tick.
                abortRequested = didDraw;
                elapsedMs = System.currentTimeMillis() - elapsedMs;
                // a slow frame skips drawing on the next tick
                if (!didDraw && elapsedMs > 1500L) {
                    paused = true;
                }
            }
            // The tick of the first send ends with exactly one onFinished call.
            if (sentThisTick) {
                sentThisTick = false;
                context.listener.onFinished();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Builds a reply from the laid-out code queues. It refreshes the label when the node changes
     * and makes sure sendQueue matches the state. It then fires each enabled code whose trigger
     * holds, prepares the spare queue ahead and fills position, distance since the previous mark
     * and type. Results -3 and -4 return early, and -1 or -2 skip everything after the layout,
     * leaving count, index and length as they were.
     */
    private void fillReply(Packet reply, LineState state, boolean initial, boolean force) {
        // The transport is ready, so prepareReply's wait counters start over.
        requestPending = true;
        syncRetries = 0;
        waitCount = 0;
        waitCount = 0;
        idleCount = 0;
        errorCount = 0;
        context.mainChannel.updateSegment(state);
        context.mainChannel.routeLine.setPosition(state.position);
        if (lastKind != state.nodeId) {
            lastKind = state.nodeId;
            String label = null;
            RouteItem next = null;
            // Label and thresholds are recomputed only when updateItem fills the dictionary with
            // result 1. Otherwise the label is set to null.
            if (context.mainChannel.routeLine.updateItem(lastKind, dictionary) == 1) {
                RouteItem current;
                // When the preferred entry has id 1 and entry 2 has no data (dataOffset -1), entry
                // 2 is left out of the label.
                if ((current = GuidanceEncoder.selectPreferredEntry(dictionary)) != null && current.id == 1
                        && (next = dictionary.findItem(2)) != null && next.dataOffset == -1) {
                    next = null;
                }
                label = GuidanceEncoder.buildRouteLabel(current, next, null);
                // For example, mode 0 with dictionary kind 3 gives 2500 and 3000, and kind 5 gives
                // 750 and 1000.
                if (dictionary.kind <= 3) {
                    lowThreshold = context.mainChannel.routeConfig.options.mode == 0 ? 2500 : 3500;
                    highThreshold = lowThreshold + 500;
                } else {
                    lowThreshold = 750;
                    highThreshold = lowThreshold + 250;
                }
            }
            reply.setLabel(label);
        }
        LayoutEngine layout = context.mainChannel.routeSearch;
        int result = 0;
        boolean missing;
        // missing records whether sendQueue lacked a span for the state before any swap. It
        // decides the reroute checks after a fresh layout.
        if ((missing = !layout.hasMatchingSpan(state, sendQueue)) || forceRebuild) {
            if (layout.hasMatchingSpan(state, spareQueue) && !forceRebuild) {
                // the prepared spare queue already fits: swap it in
                CodeBufferSet swap = sendQueue;
                sendQueue = spareQueue;
                spareQueue = swap;
                resetQueues();
                result = 1;
            } else {
                if (forceRebuild) {
                    forceRebuild = false;
                }
                // Only a result of 1 swaps pendingQueue in as the new send queue.
                if ((result = layout.layoutLine(state, sendQueue, pendingQueue, context.mainChannel.routeConfig.options.mode == 0,
                        !context.mainChannel.routeConfig.options.routing, 111, context.mainChannel.routeConfig.options.routing)) == 1) {
                    if (missing) {
                        // An empty layout requests a reroute if the current node's state is found
                        // and not visited. A non-empty layout requests one if the last code's
                        // group differs from the group of the last labelled node.
                        if (sendQueue.count == 0) {
                            if (context.mainChannel.routeLine.setState(state.nodeId, scratch) == 1 && !scratch.visited) {
                                context.requestReroute();
                            }
                        } else if (sendQueue.count > 0
                                && context.mainChannel.routeLine.setState(sendQueue.codes[sendQueue.count - 1], scratch) == 1) {
                            int group = scratch.groupId;
                            if (lastKind != group && context.mainChannel.routeLine.setState(lastKind, scratch) == 1 && scratch.groupId != group) {
                                context.requestReroute();
                            }
                        }
                    }
                    CodeBufferSet swap = sendQueue;
                    sendQueue = pendingQueue;
                    pendingQueue = swap;
                    resetQueues();
                }
            }
        }
        // result is 0 when sendQueue already matched, 1 after a swap, or otherwise whatever
        // layoutLine returned.
        int code = result;
        if (result == -3) {
            // Without force, the first three consecutive -3 results send nothing new. The fourth,
            // or any forced call, sends type 3 with the current position and length and an empty
            // range.
            if (!force && ++pauseCount < 4) {
                return;
            }
            reply.setIndex(-1);
            reply.setText((String) null);
            reply.setBody((ToolkitImage) null);
            reply.setRange(0, -1);
            reply.setStamp(0L);
            reply.setType((byte) 3);
            reply.setCount(state.position);
            reply.setLength(state.length);
            return;
        }
        pauseCount = 0;
        if (code == -4) {
            return;
        }
        if (code != -1 && code != -2) {
            CodeBufferSet queue = sendQueue;
            boolean hasMarker = false;
            boolean routing = context.mainChannel.routeConfig.options.routing;
            // Buffers are visited in array order. A triggered buffer acts according to its kind
            // and is then disabled, with duplicates cleared, unless its action leaves done false.
            for (int idx = 0; idx < queue.bufferCount; idx++) {
                CodeBuffer item;
                if ((item = queue.buffers[idx]).enabled) {
                    int[] eval = context.mainChannel.routeSearch.evaluateTrigger(item, state, crc, routing);
                    boolean triggered = eval[0] != 0;
                    // Kind 2 copies the evaluator's second value into seqValue whether or not it
                    // fired.
                    if (item.kind == 2) {
                        seqValue = eval[1];
                    }
                    if (triggered) {
                        boolean done = true;
                        // Kind 64 shows the icon of the referenced route item, or clears the body
                        // when the item is missing or has no extra data. It also cancels the body
                        // clear that a queue reset would cause.
                        if (item.kind == 64) {
                            needsReset = false;
                            ToolkitImage icon = null;
                            RouteBlock block = new RouteBlock();
                            int nodeRef;
                            RouteItem routeItem;
                            if ((nodeRef = item.nodeRef) != 0 && context.mainChannel.routeLine.updateItem(nodeRef, block) == 1
                                    && (routeItem = block.findItem(item.itemIndex)) != null && routeItem.extraOffset != -1) {
                                icon = routeItem.getIcon();
                            }
                            packet.setBody(icon);
                        } else if (item.kind == 1) {
                            packet.setText(item.text);
                        } else if (item.kind == 2) {
                            context.mainChannel.routeSearch.resolveConflicts(queue, item, state, crc, routing);
                            // A deferred item is re-armed and stays enabled for a later tick. An
                            // enabled item vibrates when routing with a busy manager and runs the
                            // channel range check if the channel is enabled. It stays enabled only
                            // if neither of these happened.
                            if (item.deferred) {
                                done = false;
                                item.deferred = false;
                            } else if (item.enabled) {
                                boolean alerted = false;
                                if (context.mainChannel.routeConfig.options.routing && !context.manager.isIdle()) {
                                    context.endpoint.vibrate(maxWait);
                                    alerted = true;
                                }
                                if (context.channel.isEnabled()) {
                                    context.channel.checkRange(item.data, item.size, 0);
                                    packet.markChanged();
                                } else if (!alerted) {
                                    done = false;
                                }
                            }
                        } else if (item.kind == 4) {
                            clock.setTarget(item.glyphs);
                            packet.setBody(context.mainChannel.routeTracker.iconAt(item.glyphs.weight1, item.glyphs.weight2, null));
                        } else if (item.kind == 8) {
                            // hasMarker lets later kind 8 buffers that did not fire supply the
                            // limit.
                            packet.setRange(item.rangeStart, item.rangeEnd);
                            hasMarker = true;
                        } else if (item.kind == 32) {
                            // Kind 32 ends the route: phase 5 zeroes the reply below and the next
                            // tick starts the progress wait.
                            context.phase = 5;
                        }
                        if (done) {
                            item.enabled = false;
                            GuidanceEncoder.clearDuplicateFlags(queue, item);
                        }
                    } else if (hasMarker && item.kind == 8 && packet.getLimit() == -1) {
                        packet.setLimit(item.rangeStart);
                    }
                }
            }
            // After a queue reset in which no kind 64 code fired, the body left from the old queue
            // is cleared.
            if (needsReset) {
                needsReset = false;
                packet.setBody((ToolkitImage) null);
            }
            // prepare the spare queue ahead of time when far enough from both ends
            if (spareQueue.bufferCount <= 0 && seqValue > 100 && state.position - sendQueue.startDistance() > 100
                    && sendQueue.endDistance() - state.position > 100) {
                // Picks the stretch the spare layout covers. It is the columns after lastIndex on
                // the last node, or the columns from lastIndex when readUnsigned gives 0.
                // Otherwise it is the whole node returned by readUnsigned. If no chainable node is
                // found, sendItem keeps its previous values.
                int length = -1;
                int start = -1;
                int node = sendQueue.codes[sendQueue.count - 1];
                boolean found;
                if (found = context.mainChannel.routeLine.isChainable(node)) {
                    if (sendQueue.lastIndex != -1 && sendQueue.lastIndex != context.mainChannel.routeLine.getColumnOffset(node)) {
                        start = sendQueue.lastIndex + 1;
                        length = context.mainChannel.routeLine.getColumnOffset(node) - start;
                    } else if (context.mainChannel.routeLine.readUnsigned(node) == 0) {
                        start = sendQueue.lastIndex;
                        length = context.mainChannel.routeLine.getColumnOffset(node) - start;
                    } else {
                        node = context.mainChannel.routeLine.readUnsigned(node);
                        if (found = context.mainChannel.routeLine.isChainable(node)) {
                            start = 0;
                            length = context.mainChannel.routeLine.getColumnOffset(node);
                        }
                    }
                }
                if (found) {
                    sendItem.status = 1;
                    sendItem.index = node;
                    sendItem.offset = start;
                    sendItem.position = length;
                }
                int built;
                // Any result other than 1 empties spareQueue, so it never stands in as a ready
                // layout.
                if ((built = context.mainChannel.routeSearch.layoutLine(sendItem, sendQueue, spareQueue, context.mainChannel.routeConfig.options.mode == 0,
                        !context.mainChannel.routeConfig.options.routing, 111, context.mainChannel.routeConfig.options.routing)) != 1) {
                    clearQueue(spareQueue);
                }
            }
            // With no limit set yet, the first kind 8 buffer in pendingQueue, then in spareQueue,
            // supplies it. Otherwise it stays -1.
            if (packet.getLimit() == -1) {
                search:
                {
                    for (int n = 0; n < pendingQueue.bufferCount; n++) {
                        if (pendingQueue.buffers[n].kind == 8) {
                            packet.setLimit(pendingQueue.buffers[n].rangeStart);
                            break search;
                        }
                    }
                    for (int n = 0; n < spareQueue.bufferCount; n++) {
                        if (spareQueue.buffers[n].kind == 8) {
                            packet.setLimit(spareQueue.buffers[n].rangeStart);
                            break search;
                        }
                    }
                    packet.setLimit(-1);
                }
            }
            reply.setType((byte) 0);
            // In phase 5 the reply reports zero count, index and length.
            if (context.phase == 5) {
                reply.setCount(0);
                reply.setIndex(0);
                reply.setLength(0);
                return;
            }
            reply.setCount(state.position);
            // distance is how far the state lies past the previous mark in sendQueue. For example,
            // position 1200 with mark 1000 gives index 200.
            int mark = sendQueue.previousMark(state.position);
            int distance = -1;
            if (mark != -1) {
                distance = state.position - mark;
            }
            if (distance >= 0) {
                reply.setIndex(distance);
            } else {
                // With no mark, distance becomes 0. If the count bit was raised this tick, setting
                // 1 then 0 leaves index at 0 with bit 0x20 raised, even if it was 0 already.
                distance = distance < 0 ? 0 : distance;
                if ((reply.getFlags() & 0x10) > 0) {
                    reply.setIndex(1);
                    reply.setIndex(0);
                }
            }
            reply.setLength(state.length);
            // Hysteresis: fast mode turns on, and the reply becomes type 3, when distance exceeds
            // highThreshold (or lowThreshold once already on) or the queue overflows. It turns off
            // when distance falls to lowThreshold or below without overflow. With limits 750 and
            // 1000, a distance of 900 keeps whichever mode is current.
            if (fastMode && distance > lowThreshold || !fastMode && distance > highThreshold || sendQueue.overflow) {
                fastMode = true;
                reply.setType((byte) 3);
            }
            if (fastMode && distance <= lowThreshold && !sendQueue.overflow) {
                fastMode = false;
            }
            return;
        }
    }

    /**
     * Builds a placeholder reply while the transport is not ready, and returns false when nothing
     * should be sent this tick. Outside the initial send, status 2 sends only from its fifth
     * consecutive tick. Status 6 sends from its sixth, after a full reset that marks the reply
     * urgent. Status 6 ticks leave the status 2 and 3 counters untouched.
     */
    private boolean prepareReply(Packet reply, LineState state, boolean initial) {
        pauseCount = 0;
        if (state.status == 2 && !initial) {
            if (++waitCount < 5) {
                return false;
            }
        } else if (state.status != 6) {
            waitCount = 0;
        }
        if (state.status == 3 && !initial) {
            if (++idleCount <= 0) {
                return false;
            }
        } else if (state.status != 6) {
            idleCount = 0;
        }
        if (state.status == 6) {
            if (errorCount++ <= 4) {
                return false;
            }
            reply.reset();
            reply.urgent = true;
        } else {
            errorCount = 0;
        }
        switch (state.status) {
            case 2: {
                reply.setType((byte) 2);
                reply.setCount(-1);
                reply.setLength(-1);
                reply.setRange(-1, -1);
                reply.setStamp(0L);
                reply.setLabel("");
                reply.setIndex(state.quality);
                int angle;
                // A negative difference gets 360 added: bearing 10 with heading 350 gives 20.
                if ((angle = state.bearing - state.heading) < 0) {
                    angle += 360;
                }
                reply.setCode(angle);
                reply.setText((String) null);
                break;
            }
            case 3: {
                // Until ready, status 3 pauses the transport and sends type 0 with StringTable
                // text 147. If no fill has happened yet, the first three such ticks count retries
                // and send nothing, and the fourth falls through to type 1. Once a fill has
                // happened, the waiting reply is sent once and ready is set, so later status 3
                // ticks build type 1.
                if (!ready && (requestPending || syncRetries < 3)) {
                    context.pauseTransport(true);
                    context.listener.onPaused();
                    reply.setType((byte) 0);
                    reply.setCount(-1);
                    reply.setLength(-1);
                    reply.setRange(-1, -1);
                    reply.setStamp(0L);
                    reply.setLabel("");
                    reply.setIndex(-1);
                    reply.setText(StringTable.get(147));
                    if (!requestPending) {
                        syncRetries++;
                        return false;
                    }
                    ready = true;
                    syncRetries = 0;
                    break;
                }
                reply.setType((byte) 1);
                reply.setCount(-1);
                reply.setLength(-1);
                reply.setRange(-1, -1);
                reply.setStamp(0L);
                reply.setLabel("");
                reply.setIndex(state.quality);
                int angle;
                if ((angle = state.bearing - state.heading) < 0) {
                    angle += 360;
                }
                reply.setCode(angle);
                reply.setText((String) null);
                break;
            }
            case 5:
                reply.closed = true;
                break;
            default:
                break;
        }
        // Reached only when a reply will be sent; the send queue is emptied first.
        clearQueue(sendQueue);
        return true;
    }

    /**
     * Runs after every queue swap. It drops fast mode and seqValue, empties the pending and spare
     * queues, and sets needsReset so the body is cleared unless a kind 64 code sets it.
     */
    private void resetQueues() {
        fastMode = false;
        needsReset = true;
        seqValue = -1;
        clearQueue(pendingQueue);
        clearQueue(spareQueue);
    }

    /**
     * Through the Packet setters, heading, speed and fix time raise their bits only when they
     * move.
     */
    private void writeTiming(LineState state, Packet reply) {
        reply.setOffset(state.heading);
        reply.setStart(state.speed);
        reply.setStep(transport.getCurrentFix().time);
    }

    /**
     * Resets every buffer in the array, including those beyond the set's current count.
     */
    private static void clearQueue(CodeBufferSet queue) {
        queue.clear();
        for (int n = 0; n < queue.buffers.length; n++) {
            queue.buffers[n].reset();
        }
    }

    /**
     * The copy runs under the config lock, so any reader that also locks config sees a complete
     * packet, with the mask telling which values changed.
     */
    private void sendPacket(Packet reply) {
        synchronized (context.config) {
            reply.copyTo(context.config);
        }
    }

    /**
     * Only stores the style id on the session; nothing here reacts to it.
     */
    public final void onStyleChanged(int styleId) {
        context.sequence = styleId;
    }

    /**
     * Stores the three values on the session's error and warning fields without further action.
     */
    public final void onRegionChanged(int dep, int timetable, int cloud) {
        context.lastErrorCode = dep;
        context.lastErrorSub = timetable;
        context.lastWarning = cloud;
    }
}

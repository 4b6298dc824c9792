/*
 * Runs one route-request session against a server and feeds the answers into route models.
 * submitRequest and requestReroute build a RouteNode. validate replaces a current-position origin
 * (type 19) with a recent fix, and dispatchRequest or switchRequest submits a RouteDataMessage
 * through RequestDispatcher with this object as the callback. onResponse handles the reply codes
 * in turn: 44 sizes the alternative-route slots, 18 parses a route header, and 5, 6, 30 and 36
 * stream line data into the route line or the reconnect sink. onComplete, onError and onAck close
 * the request by dropping currentChannel. The phase byte and the shared fields request,
 * pendingTask, currentChannel and subChannels carry the state between these callbacks, and
 * cleanup, resumeSession and shutdown lock on mainChannel.routeLine.
 */
package inca.connection;

import app.core.io.Context;
import app.core.io.Filter;
import app.core.io.IncaTimer;
import app.core.io.ServerMessage;
import app.core.io.Session;
import app.core.io.TimerNode;
import app.core.io.Writer;
import app.location2.LocationItem;
import app.lookup.Margins;
import app.core.cell.CellInfo;
import app.location.LocationSource;
import app.route.RouteSink;
import app.route.RouteWalker;
import app.line.LineState;
import app.net.RequestDispatcher;
import app.support.Resettable;
import app.tile.TileCache;
import app.ui.widget.Surface;
import inca.navigation.NavigationListener;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class SessionController implements Filter, Writer, NavigationListener {
    public RouteListener listener;
    PositionEngine manager;
    StreamController link;
    boolean active;
    int pingTimeout;
    int pingInterval;
    public Packet config;
    String label;
    public LineState state;
    public final RouteModel mainChannel;
    private RouteModel currentChannel;
    int sequence;
    /**
     * Request state: this class itself only assigns 0 (idle), 1 (requesting) and 2 (route
     * received); isConnected treats 3 and above as connected and onSelect acts only at 4.
     */
    public byte phase;
    /**
     * Phase to fall back to when a request started with phase 1 fails validation or ends in
     * onError.
     */
    private byte savedPhase;
    /**
     * Set under this object's lock when ping settings change but are not pushed to the clock at
     * once.
     */
    boolean dirty;
    private TimerNode timer;
    private RouteNode request;
    /**
     * Action to retry once a usable fix arrives; 1 makes isAccepted fill the parked request's
     * origin and start it.
     */
    private byte pendingAction;
    /**
     * Set by cancelPending so that an onComplete for an abandoned task is ignored; reset whenever
     * a new task is submitted.
     */
    private boolean cancelled;
    /**
     * While set, line data goes to reconnectSink instead of the current route line, and
     * dispatchRequest submits nothing.
     */
    private boolean reconnecting;
    /**
     * Both stay -1 until the first recordLatency call; each new task from dispatchRequest copies
     * them into segmentIndex and segmentCount.
     */
    private int pingLow;
    private int pingHigh;
    private RouteDataMessage pendingTask;
    LineState pendingState;

    public final void setRate(int measurementRate) {
        this.link.setMaxWait(measurementRate);
    }

    /**
     * Acts only when a value actually changes, and then only when the link has a clock. For
     * example, calling it with 20 and 15 on a new controller does nothing, because those are the
     * constructor defaults.
     */
    public final void configurePing(int pingTimeout, int pingInterval, boolean apply) {
        if (pingTimeout != this.pingTimeout || pingInterval != this.pingInterval) {
            this.pingTimeout = pingTimeout;
            this.pingInterval = pingInterval;
            boolean changed = false;
            if (!changed && this.link.clock != null) {
                changed = true;
            }
            if (changed) {
                if (apply) {
                    this.link.syncClock();
                } else {
                    // the clock picks up the new values later
                    synchronized(this) {
                        this.dirty = true;
                    }
                }
            }
        }

    }

    /**
     * Sets every default before creating the link, then flushes the link's output at once. The
     * engine, when given, gets this controller as its navigation engine.
     */
    public SessionController(RouteListener listener, Context uri, Session socket, PositionEngine engine) {
        this.sequence = 0;
        this.pingTimeout = 20;
        this.pingInterval = 15;
        this.buffer = new CellInfo();
        this.listener = listener;
        this.channel = socket;
        this.endpoint = uri;
        this.manager = engine;
        this.state = new LineState();
        this.pendingState = new LineState();
        this.config = new Packet();
        this.active = true;
        this.label = "enuk";
        this.pingLow = -1;
        this.pingHigh = -1;
        this.dirty = false;
        this.timer = new TimerNode(1);
        this.mainChannel = new RouteModel(null, this);
        if (this.manager != null) {
            this.manager.navigationEngine = this;
        }

        this.link = new StreamController(this);
        this.link.flushOutput();
    }

    /**
     * Returns the clock's label count, or -1 when no clock exists, as is the case after shutdown.
     */
    public final int getProgress() {
        int progress = -1;
        if (this.link.clock != null) {
            progress = this.link.clock.getLabelCount();
        }

        return progress;
    }

    /**
     * Maps the direction code to request options. Codes 11, 15 and 17 are silent and set enabled.
     * The mode is 1 for codes 16 and 17, 2 for codes 13, 14 and 15, and 0 for any other code.
     * Codes 12 and 13 set loading. For example, 15 gives silent, enabled, mode 2, not loading, not
     * retryable and retryCount 0.
     */
    public final int submitRequest(LocationItem from, LocationItem to, RequestFlags opts, byte direction, String label) {
        byte mode;
        switch(direction) {
        case 11:
        case 15:
        case 17:
            opts.silent = true;
            break;
        default:
            opts.silent = false;
        }
        // Walking, walking directions and demo walking (RT_WALK = 11, 15, 17: ActionRunner's route
        // types, PolarisApp.isPedestrianMode) ask for the pedestrian profile.
        opts.enabled = direction == 11 || direction == 15 || direction == 17;

        switch(direction) {
        case 16:
        case 17:
            mode = 1;
            break;
        case 14:
        case 15:
            mode = 2;
            break;
        case 12:
        default:
            mode = 0;
            break;
        case 13:
            mode = 2;
        }

        boolean loading = direction == 12 || direction == 13;
        if (direction == 14 || opts.silent) {
            opts.retryable = false;
        }

        if (opts.silent) {
            opts.retryCount = 0;
        }

        RouteNode result = new RouteNode(mode, from, to, opts, loading, direction, label);
        // A missing origin means "start from the current position", which validate then resolves
        // to a fix.
        if (result.origin == null) {
            result.origin = new LocationItem((byte)19);
        }

        // Returns the validate status: 0 once submitted, -1 when the engine is idle without a fix,
        // or -2 when no fix is available yet. Unlike requestReroute, this method schedules no
        // retry.
        int statusCode = this.validate(result);
        if (statusCode == 0) {
            // Reversed (multi-route) requests leave the phase alone; any other request saves the
            // phase and switches to requesting. Submission goes straight to dispatchRequest,
            // without the cancelPending step that beginRequest does.
            if (!result.reversed) {
                this.savedPhase = this.phase;
                this.phase = 1;
            }

            this.dispatchRequest(result);
        }

        return statusCode;
    }

    /** Angle of the vehicle to the route ahead, -180..180 (the guidance view turns the car by it). */
    public int heading;
    /** Horizontal scroll of the guidance view's sky: one pixel per degree of vehicle heading. */
    public int scrollX;

    /**
     * Wraps the difference into -180..180. For example, heading 10 with bearing 350 gives -340,
     * and adding 360 makes it 20.
     */
    public final void render(Surface g, int originX, int originY) {
        int turn = this.state.heading - this.state.bearing;
        if (turn > 180) {
            turn -= 360;
        } else if (turn < -180) {
            turn += 360;
        }
        this.heading = turn;
        // The double modulo keeps negative headings in 0..359; for example, -30 becomes 330.
        this.scrollX = (this.state.heading % 360 + 360) % 360;
        if (this.link.clock != null) {
            this.link.clock.draw(g, 0, 0);
        }

    }

    public final void stop() {
        this.shutdown(true);
    }

    public final boolean isActive() {
        return this.active;
    }

    /**
     * The clock's icon display follows the flag only when the flag actually changes and a clock
     * exists.
     */
    public final void setActive(boolean value) {
        if (this.active != value) {
            this.active = value;
            if (this.link.clock != null) {
                this.link.clock.setShowIcons(this.active);
            }
        }

    }

    public final void pauseTransport(boolean flag) {
        if (this.link.clock != null) {
            this.link.clock.setSmoothing(true);
        }

    }

    /**
     * Returns 0 when there is no link or no clock.
     */
    public final int getCode(int key) {
        int value = 0;
        if (this.link != null && this.link.clock != null) {
            value = this.link.clock.addOffset(key);
        }

        return value;
    }

    public final boolean isConnected() {
        return this.phase >= 3;
    }

    public final boolean isReady() {
        return this.mainChannel.routeLine.isReady();
    }

    /**
     * Unlike isReadyToSend, this assumes the main channel already has a routeConfig.
     */
    public final boolean isPrivileged() {
        return this.mainChannel.routeConfig.options.silent;
    }

    public final boolean isReadyToSend() {
        return this.mainChannel.routeConfig != null && this.mainChannel.routeConfig.options.silent && this.state != null && this.state.linked;
    }

    /**
     * Reactivates the route line and any reconnect sink. It locks the same monitor as
     * resumeSession and shutdown, so these never interleave with each other.
     */
    private void cleanup() {
        synchronized(this.mainChannel.routeLine) {
            this.mainChannel.routeLine.setActive(true);
            if (this.reconnectSink != null) {
                this.reconnectSink.setActive(true);
            }

        }
    }

    /**
     * Rebuilds the current main route from a fresh current-position origin, with state 1. On
     * status 0 it cancels any pending task and submits. On -2, outside demo mode, it parks the
     * request and schedules the timer for 1000 so that isAccepted can retry once a fix exists; the
     * phase then stays at 1. On -1 it restores the saved phase.
     */
    public final void requestReroute() {
        this.savedPhase = this.phase;
        this.phase = 1;
        RouteNode args = new RouteNode(this.mainChannel.routeConfig.kind, new LocationItem((byte)19), this.mainChannel.routeConfig.destination, this.mainChannel.routeConfig.options, false, this.mainChannel.routeConfig.direction, this.mainChannel.routeConfig.label);
        args.state = 1;
        int result = this.validate(args);
        if (result == 0) {
            this.beginRequest(args);
        } else if (result == -2) {
            if (!this.manager.isDemoMode()) {
                this.request = args;
                this.pendingAction = 1;
                IncaTimer.schedule(this.timer, this, 1000);
            }
        } else if (this.phase == 1) {
            this.phase = this.savedPhase;
        }

    }

    /**
     * Rejects a null origin or destination, or one of type -1, with IllegalArgumentException. Only
     * an origin of type 19 needs a fix, and it is replaced by a location built from that fix.
     */
    private int validate(RouteNode request) {
        LocationItem from = request.origin;
        LocationItem to = request.destination;
        if (from != null && from.type != -1) {
            if (to != null && to.type != -1) {
                if (from.type == 19) {
                    CellInfo cell = this.fetchSessionBuffer();
                    if (cell != null) {
                        request.origin = new LocationItem(cell);
                    } else {
                        if (this.manager.isIdle()) {
                            return -1;
                        }

                        return -2;
                    }
                }

                return 0;
            } else {
                throw new IllegalArgumentException("No destination");
            }
        } else {
            throw new IllegalArgumentException("No origin");
        }
    }

    /**
     * Releases and restarts the main channel's rendering, then, if the route asks to notify the
     * user, sends pendingState with type 3. This needs the notifier from startKeepAlive, which
     * shutdown clears. It then checkpoints the current line state and tells the listener that
     * guidance has resumed.
     */
    final void closeChannels() {
        this.mainChannel.release();
        this.mainChannel.startRenderer();
        if (this.mainChannel.routeConfig.options.notifyUser) {
            this.notifier.send(this.pendingState, (byte)3);
        }

        this.mainChannel.setCheckpoint(this.state);
        this.listener.onResumed();
    }

    private void beginRequest(RouteNode request) {
        if (!this.reconnecting) {
            this.cancelPending();
        }

        this.dispatchRequest(request);
    }

    /**
     * Always records the request, but submits a task only when not reconnecting. The score is the
     * fix's cell id, or 0 when there is no usable fix. Clearing cancelled lets onComplete handle
     * the reply.
     */
    private void dispatchRequest(RouteNode request) {
        this.request = request;
        if (!this.reconnecting) {
            CellInfo cell = this.fetchSessionBuffer();
            this.request.score = cell != null ? cell.cellId : 0;
            this.pendingTask = new RouteDataMessage();
            this.pendingTask.node = this.request;
            this.pendingTask.mode = 0;
            this.pendingTask.segmentIndex = this.pingLow;
            this.pendingTask.segmentCount = this.pingHigh;
            this.cancelled = false;
            RequestDispatcher.getInstance().submit(this.pendingTask, this);
        }

    }

    /**
     * Only messages of type code 4 are handled, and every path returns true. Code 44 comes first
     * and carries the route count in its first unsigned byte. Sub-route slots are allocated only
     * for reversed requests or a switchRequest reroute (mode 1); otherwise the single answer goes
     * into mainChannel.
     */
    public final boolean onResponse(ServerMessage message, byte code, byte[] payload) {
        if (message.getTypeCode() == 4) {
            if (code == 44) {
                this.listener.onRouteStarted();
                int nodeCount = payload[0] & 0xFF;
                if (this.request.reversed || this.pendingTask.mode == 1) {
                    this.subChannels = new RouteModel[nodeCount];
                    this.subIndex = -1;
                } else {
                    this.subChannels = null;
                }
            }

            if (code == 18) {
                if (this.subChannels != null) {
                    // Any header beyond the announced count is ignored. Before a new slot is
                    // opened, the previous sub-route is finished and reported.
                    if (this.subIndex + 1 >= this.subChannels.length) {
                        return true;
                    }

                    if (this.currentChannel != null) {
                        this.currentChannel.updateOverlay();
                        this.listener.onNodeSelected(this.currentChannel);
                    }

                    this.currentChannel = new RouteModel(this.request, this);
                    ++this.subIndex;
                    this.subChannels[this.subIndex] = this.currentChannel;
                } else {
                    this.currentChannel = this.mainChannel;
                    this.currentChannel.routeConfig = this.request;
                }

                // Header layout: int flags, kept as a byte; short count plus that many modifier
                // bytes; int cache seconds; byte state; int id; byte count plus that many UTF
                // strings; a boolean; and, when the boolean is set, four ints of extent. If the
                // payload is truncated, the IOException is swallowed and the fields read so far
                // stay set.
                DataInputStream reader = new DataInputStream(new ByteArrayInputStream(payload));

                try {
                    this.currentChannel.routeFlags = (byte)reader.readInt();
                    short modifierCount = reader.readShort();
                    if (modifierCount > 0) {
                        Vector modifiers = new Vector(modifierCount);

                        for(short i = 0; i < modifierCount; ++i) {
                            modifiers.addElement(new Byte(reader.readByte()));
                        }

                        this.currentChannel.instructionCodes = modifiers;
                    }

                    int cacheSeconds = reader.readInt();
                    // The cache time has a floor of 60 seconds; for example, 45 gives a
                    // cacheTimeout of 60000 ms.
                    if (cacheSeconds < 60) {
                        cacheSeconds = 60;
                    }

                    this.currentChannel.cacheTimeout = cacheSeconds * 1000;
                    this.currentChannel.routeState = reader.readByte();
                    this.currentChannel.routeId = reader.readInt();
                    byte stringCount = reader.readByte();
                    if (stringCount > 0) {
                        Vector labels = new Vector(stringCount);

                        for(int i = 0; i < stringCount; ++i) {
                            labels.addElement(reader.readUTF());
                        }

                        this.currentChannel.instructionTexts = labels;
                    }

                    boolean hasExtent = reader.readBoolean();
                    if (hasExtent) {
                        // the extent arrives in the order right, bottom, top, left
                        int[] extent = new int[4];
                        extent[0] = reader.readInt();
                        extent[1] = reader.readInt();
                        extent[3] = reader.readInt();
                        extent[2] = reader.readInt();
                        this.currentChannel.linkIds = extent;
                        // The four values are stored as minY, maxY, maxX and minX in read order.
                        // ne pairs maxX with minY and sw pairs minX with maxY. Margins takes each
                        // packed long's low int and its highWord.
                        this.currentChannel.routeBounds.minY = extent[0];
                        this.currentChannel.routeBounds.maxY = extent[1];
                        this.currentChannel.routeBounds.maxX = extent[3];
                        this.currentChannel.routeBounds.minX = extent[2];
                        long ne = RouteWalker.reprojectPoint((long)extent[3], (long)extent[0]);
                        long sw = RouteWalker.reprojectPoint((long)extent[2], (long)extent[1]);
                        this.currentChannel.routeSummary = new Margins((int)ne, (int)sw, RouteWalker.highWord(ne), RouteWalker.highWord(sw));
                    }

                    this.listener.onStepChanged(this.currentChannel, 0);
                } catch (IOException e) {
                }
            } else if (code == 5) {
                // Code 5 starts the line data. The main route line is disabled, and the reconnect
                // sink is created on first use and enabled.
                this.mainChannel.routeLine.setEnabled(8388607, false);
                if (this.reconnectSink == null) {
                    this.reconnectSink = new TileCache();
                }

                if (this.reconnectSink != null) {
                    this.reconnectSink.setEnabled(15000, true);
                }

                // A reconnect buffers the new data in the inactive sink, so the old route stays
                // shown until code 6 reports -6.
                if (this.reconnecting) {
                    this.reconnectSink.setActive(false);
                    this.reconnectSink.readBytes(1, payload);
                } else {
                    // For a fresh main route that is not kind 2, the encoder is cleared and the
                    // lines are reactivated before the new data is read. On the main channel, kind
                    // 2 ends the session as cancelled, kind 1 switches the engine to demo mode,
                    // and any other kind sets the phase to route received.
                    if (this.currentChannel == this.mainChannel && this.currentChannel.routeConfig.kind != 2) {
                        this.link.encoder.clear();
                        this.cleanup();
                    }

                    this.currentChannel.routeLine.readBytes(1, payload);
                    this.currentChannel.reset();
                    if (this.currentChannel == this.mainChannel) {
                        if (this.currentChannel.routeConfig.kind == 2) {
                            this.phase = 0;
                            this.listener.onCancelled();
                        } else {
                            if (this.currentChannel.routeConfig.kind == 1) {
                                this.manager.setDemoMode(true);
                            }

                            this.phase = 2;
                        }
                    }
                }

                this.listener.onStepChanged(this.currentChannel, 1);
            } else if (code == 6) {
                int retval;
                // A -6 from the sink means the reconnected route is complete. resumeSession then
                // swaps the sink in, and the same payload is also fed to the current route line.
                if (this.reconnecting) {
                    retval = this.reconnectSink.readBytes(2, payload);
                    if (retval == -6) {
                        this.resumeSession();
                        retval = this.currentChannel.routeLine.readBytes(2, payload);
                    }
                } else {
                    retval = this.currentChannel.routeLine.readBytes(2, payload);
                }

                // A final -6 ends the pending task and refreshes the channel's overlay.
                if (retval == -6) {
                    this.cancelPending();
                    this.currentChannel.updateOverlay();
                }

                this.listener.onStepChanged(this.currentChannel, 2);
            } else if (code == 30) {
                if (this.reconnecting) {
                    this.reconnectSink.readBytes(3, payload);
                } else {
                    this.currentChannel.routeLine.readBytes(3, payload);
                }

                this.listener.onStepChanged(this.currentChannel, 2);
            } else if (code == 36) {
                // Code 36 data always goes to the current route line, even while reconnecting.
                this.currentChannel.routeLine.readBytes(4, payload);
                this.listener.onStepChanged(this.currentChannel, 2);
            }
        }

        return true;
    }

    /**
     * Makes the reconnect sink the main route line's observer, clears the encoder, resets the
     * current channel and leaves reconnect mode. All of this happens under the route-line lock,
     * and the phase ends at route received.
     */
    private void resumeSession() {
        synchronized(this.mainChannel.routeLine) {
            this.phase = 1;
            this.link.encoder.clear();
            this.mainChannel.routeLine.setObserver(this.reconnectSink);
            this.currentChannel.reset();
            this.reconnecting = false;
            this.phase = 2;
        }
    }

    /**
     * Rolls the phase back: requesting returns to the saved phase, and route received drops to
     * idle. Status -40, -41 or -42 shuts the whole session down before the listener sees the
     * message.
     */
    public final void onError(ServerMessage message, byte statusCode, String errorMessage) {
        if (message.getTypeCode() == 4) {
            this.currentChannel = null;
            if (this.phase == 1) {
                this.phase = this.savedPhase;
            } else if (this.phase == 2) {
                this.phase = 0;
            }

            if (statusCode == -40 || statusCode == -41 || statusCode == -42) {
                this.shutdown(true);
            }

            this.listener.onStatusMessage(statusCode, errorMessage);
        }
    }

    public final void onAck(ServerMessage message, boolean flag) {
        this.currentChannel = null;
    }

    /**
     * Skipped after cancelPending. A pending reconnect is resumed first, and the last filled
     * channel is finalised and reported.
     */
    public final void onComplete(ServerMessage message) {
        if (!this.cancelled && message.getTypeCode() == 4) {
            if (this.reconnecting) {
                this.resumeSession();
            }

            this.currentChannel.updateOverlay();
            this.listener.onNodeSelected(this.currentChannel);
            int i;
            // Reversed requests yield one RouteLink per sub-route slot. endIndex is computed from
            // that link's own durationSeconds. While connected, the result goes out as a route
            // update rather than as a fresh result.
            if (this.request.reversed) {
                StatusReport result = new StatusReport();
                result.routes = new RouteLink[this.subChannels.length];
                result.type = this.request.kind;

                for(i = 0; i < this.subChannels.length; ++i) {
                    RouteLink chunk = new RouteLink();
                    RouteModel channel = this.subChannels[i];
                    chunk.route = channel;
                    chunk.type = channel.routeFlags;
                    chunk.config = channel.routeConfig;
                    chunk.durationSeconds = channel.getDistanceRemaining();
                    chunk.startIndex = channel.getProgress();
                    chunk.endIndex = channel.getTimeToNext(chunk.durationSeconds);
                    result.routes[i] = chunk;
                }

                // While guiding they answer a traffic update: a notice over the map offers them.
                if (this.isConnected()) {
                    this.listener.onRouteUpdated(false, result, false);
                } else {
                    this.listener.onResultReady(result);
                }
            } else if (this.pendingTask.mode == 1) {
                this.listener.onNodeRemoved(this.currentChannel);
            }

            // Whatever the branch, the per-request channel state is dropped here.
            this.subChannels = null;
            this.currentChannel = null;
        }

    }

    /**
     * Cancels any task, then, under the route-line lock, goes idle. In demo mode it first resets
     * the position source when that source is Resettable, and it always turns demo mode off. Once
     * the clock is released and nulled, getProgress returns -1, and getCode and getHorizonY return
     * 0.
     */
    private void shutdown(boolean flag) {
        this.reconnecting = false;
        this.cancelPending();
        synchronized(this.mainChannel.routeLine) {
            this.phase = 0;
            if (this.manager.isDemoMode()) {
                LocationSource loc = this.manager.positionSource;
                if (loc instanceof Resettable) {
                    ((Resettable)loc).reset();
                }
            }
            this.manager.setDemoMode(false);

            this.link.encoder.clear();
            this.cleanup();
        }

        this.request = null;
        this.currentChannel = null;
        this.subChannels = null;
        this.notifier = null;
        this.mainChannel.stopRendering();
        if (this.link.clock != null) {
            this.link.clock.release();
            this.link.clock = null;
        }

    }

    /**
     * Replaces any running task without validation or a phase change. Mode 1 (reroute) makes code
     * 44 allocate sub-route slots, and mode 2 does not. reversed is forced false, so onComplete
     * takes the mode branch. With force set, the task is still submitted, but its line data goes
     * to reconnectSink.
     */
    public final void switchRequest(byte type, RouteNode config, boolean reroute, boolean force) {
        RequestDispatcher.getInstance().cancelRequests(this.pendingTask, false);
        this.pendingTask = new RouteDataMessage();
        this.pendingTask.mode = reroute ? (byte)1 : (byte)2;
        this.pendingTask.flags = type;
        config.reversed = false;
        this.request = config;
        this.pendingTask.node = this.request;
        this.reconnecting = force;
        this.cancelled = false;
        RequestDispatcher.getInstance().submit(this.pendingTask, this);
    }

    /**
     * Has no effect when no task is pending; after a cancel, pendingTask is null until the next
     * submission.
     */
    private void cancelPending() {
        if (this.pendingTask != null) {
            this.cancelled = true;
            RequestDispatcher.getInstance().cancelRequests(this.pendingTask, false);
            this.pendingTask = null;
        }

    }

    /**
     * Only event 1 with a usable fix is consumed (returns false); if pendingAction is 1, it fills
     * the parked request's origin and starts it. Any other event, or event 1 without a fix,
     * returns true.
     */
    public final boolean isAccepted(int eventType) {
        if (eventType == 1) {
            CellInfo cell = this.fetchSessionBuffer();
            if (cell != null) {
                switch(this.pendingAction) {
                case 1:
                    this.request.origin = new LocationItem(cell);
                    this.beginRequest(this.request);
                }

                return false;
            }
        }

        return true;
    }

    /**
     * For example, latencies 300, 200 and 250 leave pingHigh at 200; after the first call pingLow
     * is 120.
     */
    public final void recordLatency(int code, int latency) {
        // the low value is capped at 120, the high value keeps the smallest latency seen
        if (this.pingLow == -1) {
            this.pingLow = 120;
            this.pingHigh = latency;
        } else {
            if (this.pingLow > 120) {
                this.pingLow = 120;
            }

            if (this.pingHigh > latency) {
                this.pingHigh = latency;
            }
        }

    }

    /** True while the session's matched position (buffer) holds a valid fix. */
    public final boolean hasFix() {
        return this.buffer.state == 1;
    }

    /**
     * The area (width, height in pixels) the guidance text of the engine is laid out in; the
     * engine owner sets it from the instruction font at start.
     */
    public final void setTextArea(int width, int height) {
        this.textAreaWidth = width;
        this.textAreaHeight = height;
    }

    int textAreaWidth;
    int textAreaHeight;

    /**
     * Asks the engine for a fix with argument 10000 and the flag true. A fix with quality below 2
     * is rejected, so callers see null.
     */
    public final CellInfo fetchSessionBuffer() {
        CellInfo cell = this.manager.getFixWithin(10000, true);
        if (cell != null && cell.quality < 2) {
            cell = null;
        }

        return cell;
    }

    /**
     * Created by startKeepAlive and cleared by shutdown; closeChannels, onSelect and notifyServer
     * send through it.
     */
    private Notifier notifier;
    public int attempts = 0;
    public int lastErrorCode = -1;
    public int lastErrorSub = -1;
    public int lastWarning = -1;
    /**
     * Non-null only for a multi-route answer, from code 44 until onComplete; subIndex is -1 until
     * the first header fills slot 0.
     */
    private RouteModel[] subChannels;
    private int subIndex;

    public final void onBack() {
        this.link.step();
    }

    /**
     * Replaces the matched position with a new CellInfo, so hasFix reflects the new object's
     * state.
     */
    public final void onHome() {
        this.link.encoder.reset();
        this.buffer = new CellInfo();
    }

    public final void onKey(byte key) {
    }

    /**
     * Keep-alive countdown; it runs only for a non-silent main route that is retryable or offline,
     * in phase 4. With cacheTimeout 60000 and calls every 1000 ms, the count reaches 0 after 60
     * calls and sends if flags exceed 300. At -10000 it sends whatever the flags are, provided the
     * transport is ready. After sending, the countdown starts again from cacheTimeout.
     */
    public final void onSelect(int flags) {
        if (this.mainChannel.routeConfig != null) {
            RequestFlags route = this.mainChannel.routeConfig.options;
            if (!route.silent && (route.retryable || route.offline) && this.phase == 4) {
                // count the idle time down by the time passed since the previous call
                this.millis = System.currentTimeMillis();
                this.idleCountdown = (int)((long)this.idleCountdown - (this.millis - this.timeReminder));
                if ((this.idleCountdown <= 0 && flags > 300 || this.idleCountdown <= -10000) && this.isTransportReady()) {
                    if (route.notifyUser) {
                        this.notifier.send(this.pendingState, (byte)2);
                    }

                    this.resetIdleCountdown();
                }
            }
        }

        // Refreshed on every call, even when no countdown runs, so the next interval is measured
        // from this call.
        this.timeReminder = System.currentTimeMillis();
    }

    public final void onClose() {
    }

    /**
     * Only line-state status 1 or 4 counts as ready.
     */
    final boolean isTransportReady() {
        return this.state.status == 1 || this.state.status == 4;
    }

    /**
     * An inclusive box test against the main route's summary. It needs a header that carried an
     * extent.
     */
    public final boolean containsPoint(int latitude, int longitude) {
        return latitude >= this.mainChannel.routeSummary.bottom && latitude <= this.mainChannel.routeSummary.top && longitude >= this.mainChannel.routeSummary.left && longitude <= this.mainChannel.routeSummary.right;
    }

    /**
     * Creates the notifier on first use, restarts the countdown and starts a new pending line
     * state.
     */
    final void startKeepAlive() {
        if (this.notifier == null) {
            this.notifier = new Notifier(this);
        }

        this.resetIdleCountdown();
        this.pendingState = new LineState();
    }

    private long timeReminder;
    private long millis;
    private int idleCountdown;
    /**
     * Restarts from the main channel's cacheTimeout. For any header parsed in onResponse, that
     * value is at least 60000 ms.
     */
    final void resetIdleCountdown() {
        this.idleCountdown = this.mainChannel.cacheTimeout;
    }

    /**
     * Sends at once, outside the countdown; the notifier must already exist.
     */
    public final void notifyServer() {
        this.notifier.send(this.pendingState, (byte)2);
    }

    /**
     * Returns 0 when there is no clock.
     */
    public final int getHorizonY() {
        int result = 0;
        if (this.link.clock != null) {
            result = this.link.clock.getOffsetY();
        }

        return result;
    }

    CellInfo buffer;
    Context endpoint;
    Session channel;
    /**
     * Created on the first code 5 reply. It receives line data while reconnecting and becomes the
     * main route line's observer in resumeSession.
     */
    private RouteSink reconnectSink;
}

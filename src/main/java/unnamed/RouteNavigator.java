/*
 * Runs route guidance on its own thread. Each pass of run polls the position source for new
 * packets and calls refreshState, which steps a mode state machine (2 sets up a route, 3 handles
 * the first step, 4 guides, 5 marks arrival), moves the map, and hands sound data to the host. All
 * modes share the host's route info object, locking state.record for packets, state.mapStore for
 * the state machine and state.viewState for the published view. stopAndWait, called from another
 * thread, ends the loop and blocks on lock until run signals that it has exited. Two scheduler
 * timers started in run call accepts to save the home location and switch screens.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Passed as listener to the map controller and as callback target to both scheduler timers created
 * in run.
 */
public final class RouteNavigator extends Thread implements Callback, ItemFilter {

    private static boolean initialized = false;
    /**
     * Milliseconds left before the next periodic request in guiding mode; run subtracts the wall
     * time between passes and resets it to AppSettings.sessionTimeout after each send.
     */
    protected int waitTimer;
    /**
     * Cleared by stopAndWait while holding lock; run checks it once per pass and exits the loop
     * when it is false.
     */
    private boolean running;
    /**
     * Shared route info taken from the host; its mode field selects the branch of the state
     * machine in refreshState.
     */
    private RouteInfo state;
    public TrackPursuit pageCache;
    public PathSearcher audioPlayer;
    private ListItemState routeView;
    /**
     * Segment index last taken from a snapshot's score; the constructor sets -1 and setup sets 0,
     * so the first active snapshot always counts as a segment change.
     */
    private int currentIndex;
    /**
     * Plan currently used for guidance; search results land in secondaryRoute and are swapped in,
     * and tempRoute holds a precomputed follow-up plan.
     */
    private RoutePlan primaryRoute;
    private RoutePlan secondaryRoute;
    private RoutePlan tempRoute;
    /**
     * Scratch snapshot describing the end of the primary plan, used only as the start of the
     * follow-up search.
     */
    private Snapshot currentStep;
    /**
     * Deadline of the last sound step examined in updateView, or -1 after recalcRouteTimes; the
     * follow-up search runs only while it exceeds 100.
     */
    private int guideDistance;
    /**
     * Debounce counters used by handleStep to require repeated updates of one type before the view
     * changes.
     */
    private int stepCounter;
    private int missCounter;
    private int waitCounter;
    private int idleCounter;
    /**
     * Consecutive search results of -3 seen on non-first steps; the placeholder view appears on
     * the fourth.
     */
    private int retryCount;
    /**
     * Number of packets already consumed from the locator; a larger count from locator.clear()
     * means a new packet is waiting.
     */
    private int packetCount;
    private MapController display;
    /**
     * Stays 0 until getMapController configures the display once, then 1; the follow logic in
     * refreshState tests for 1.
     */
    private int visibleState;
    private boolean routeNotified;
    private boolean needsRedraw;
    private SlotState resultSet;
    private SearchResult searchState;
    private boolean pendingAlert;
    private byte lastMode;
    private boolean announced;
    private ScreenTimer homeSaveTimer;
    private ScreenTimer screenSwitchTimer;
    private boolean alertActive;
    /**
     * Hysteresis thresholds for the alert flag in updateView, set to 750/1000 or, for limited
     * segments, 2500/3000.
     */
    private int nearDistance;
    private int farDistance;
    /**
     * Smoothed value derived from snapshot.width in refreshState; it scales every speed-dependent
     * time window of the steps.
     */
    public int averageSpeed;
    /** Route preferences sent with every route request (primary, secondary, extra). */
    public int primaryPreference;
    public int secondaryPreference;
    public int extraPreference;
    /**
     * Last value passed to setBackLight, so the midlet is called only when the wanted backlight
     * changes.
     */
    private byte backlightState;
    private boolean routeReady;
    private int waitLoops;
    /**
     * Monitor used only for the stop handshake between stopAndWait and the end of run.
     */
    private Object lock;
    /**
     * Starting time offset for each sound step in recalcRouteTimes; read from the
     * SOUND_TIMING_ZERO_LINE app property, else 1200.
     */
    private final int soundTimingZeroLine;
    private boolean refreshNeeded;
    /**
     * Copied once from StoredSettings in the constructor and passed in this order to
     * pageCache.start during setup.
     */
    public final int networkTimeout;
    public final int connectTimeout;
    public final int retryLimit;
    private ActionTarget host;
    private BaseMidlet midlet;
    private RouteCalculator routeSession;
    private long pollStartTime;
    private long lastStateTime;
    /**
     * Holds the start time, then the duration, of the map move in refreshState; a long move lets
     * the next pass follow.
     */
    private long cycleStartTime;
    /**
     * Set when mode 3 accepts its step; refreshState clears it and calls finishRoute, and while
     * set it stops the map from following.
     */
    private boolean routeEnding;
    /**
     * True while a run of position fixes is being counted in state.repeatCount.
     */
    private boolean stateRepeated;

    /**
     * Forces the shared mode to 0, so nothing is guided until mode 2 is set; the thread itself is
     * started by the caller.
     */
    public RouteNavigator(ActionTarget host, BaseMidlet baseMidlet) {
        super();
        new StringBuffer(80);
        this.visibleState = 0;
        this.pendingAlert = false;
        this.lock = new Object();
        this.routeEnding = false;
        this.midlet = baseMidlet;
        this.host = host;
        this.state = host.routeInfo;
        this.state.mode = 0;
        this.running = true;
        // A value no snapshot score matches, so the first active snapshot updates the segment
        // data.
        this.currentIndex = -1;
        this.stepCounter = 0;
        this.retryCount = 0;
        this.packetCount = 0;
        // Remembered so updateView can detect a change of the default mode and rebuild the primary
        // plan.
        this.lastMode = StoredSettings.defaultMode;
        this.backlightState = 0;
        this.pageCache = new TrackPursuit();
        String property = ((MIDlet) this.midlet).getAppProperty("SOUND_TIMING_ZERO_LINE");
        // A non-numeric property makes Integer.parseInt throw, and the constructor fails with it.
        this.soundTimingZeroLine = property != null ? Integer.parseInt(property) : 1200;
        this.networkTimeout = StoredSettings.corridorRadius;
        this.connectTimeout = StoredSettings.originRadius;
        this.retryLimit = StoredSettings.destinationRadius;
    }

    /**
     * Status 2 is ignored; any other status makes the next guiding pass clear routeNotified and
     * let the map follow.
     */
    public final void markDirty(int status) {
        if (status != 2) {
            this.needsRedraw = true;
        }
    }

    /**
     * Must be called after run has created display and fetched routeSession; the display is
     * configured with the session's start and end only on the first call, while night mode and
     * grid are applied every time.
     */
    public final MapController getMapController() {
        this.display.setNightMode(StoredSettings.nightMode);
        if (1 != this.visibleState) {
            TextFont secondaryIcon = AppSettings.secondaryIcon;
            this.display.configure(this.routeSession.startValue, this.routeSession.endValue, secondaryIcon, "/i/general/destination.png");
            this.visibleState = 1;
        }
        this.display.setShowGrid(StoredSettings.showGrid);
        return this.display;
    }

    /**
     * Builds the path searcher used for on-route checks and route searches; if init throws,
     * audioPlayer stays assigned but state.pathSearcher is not set.
     */
    private void initAudio() {
        try {
            this.audioPlayer = new PathSearcher();
            this.audioPlayer.init(this.state.mapStore, true, this.host.getSettings(true));
            this.audioPlayer.setLimit(StoredSettings.searchEnabled);
            this.state.pathSearcher = this.audioPlayer;
        } catch (Exception ex) {
        }
    }

    /**
     * Timers are cancelled first so no callback fires during shutdown; the caller then blocks
     * without timeout until run leaves its loop and calls notifyAll.
     */
    final void stopAndWait() {
        Scheduler.cancel(this.homeSaveTimer);
        Scheduler.cancel(this.screenSwitchTimer);
        if (this.isAlive()) {
            synchronized (this.lock) {
                this.running = false;
                try {
                    this.lock.wait();
                } catch (InterruptedException ignored) {}
            }
        }
    }

    public final void run() {
        // The map store of the shared state becomes the geometry source for all later lookups and
        // conversions.
        Geometry.setSource(this.state.mapStore);
        this.routeSession = (RouteCalculator) this.host.getRouter(StoredSettings.getRouteId());
        try {
            this.pageCache.bind(this.state.mainRoute);
        } catch (Exception ignored) {
        }
        // Timer 1 fires every 30 seconds and timer 2 every 60 seconds; accepts tells them apart by
        // screenSwitchTimer's id.
        this.homeSaveTimer = Scheduler.scheduleNew(1, this, 30000);
        this.screenSwitchTimer = Scheduler.scheduleNew(2, this, 60000);
        this.display = new MapController(false);
        this.display.setSources(this.state.mainRoute, this.host.getImages());
        this.display.setFollowGps(StoredSettings.followGps);
        this.display.setListener(this);
        this.packetCount = 0;
        long idleDelay = 0L;
        long lastTick = 0L;
        // Longest time without a packet before refreshState runs anyway with an empty record.
        int maxWait = this.midlet.getMaxPacketWaitTime();
        while (this.running) {
            try {
                // On reset the old locator is activated and dropped; the page cache is flushed on
                // every later reset, while the first one only marks the locator as started.
                if (this.state.reset) {
                    if (this.state.locator != null) {
                        this.state.locator.activate();
                        this.state.locator = null;
                        if (this.state.locatorStarted) {
                            this.pageCache.flush();
                        } else {
                            this.state.locatorStarted = true;
                        }
                    }
                    if (StoredSettings.usePageCache) {
                        this.state.locator = new Units(this.state.mapStore);
                    } else {
                        this.state.locator = this.midlet.getGPSReader();
                    }
                    Controller locator;
                    // The new locator is also stored as state.settings, and gets the GPS reader
                    // priority when present.
                    if ((locator = this.state.settings = this.state.locator) != null) {
                        locator.setMode(BaseMidlet.GPS_READER_PRIORITY);
                    }
                    // The new locator counts its packets from scratch, so the consumed count
                    // restarts at zero.
                    this.packetCount = 0;
                    maxWait = this.midlet.getMaxPacketWaitTime();
                    this.state.reset = false;
                }

                this.cycleStartTime = 0L;
                this.lastStateTime = 0L;
                this.pollStartTime = 0L;

                long before = System.currentTimeMillis();
                long delay;
                // Only one refresh runs per pass; the consumed count is taken from indexOf while
                // record is locked, so readers of record do not see a half-copied packet.
                if (this.state.locator != null && this.packetCount < this.state.locator.clear()) {
                    synchronized (this.state.record) {
                        this.packetCount = this.state.locator.indexOf(this.state.record);
                    }
                    this.refreshState();
                    long after = System.currentTimeMillis();
                    // Aims the next poll about 1005 ms after the packet's own timestamp: a packet
                    // stamped 10000 and processed by 10200 gives a sleep of 805 ms.
                    delay = this.state.record.timestamp + 1005L - after;
                    maxWait = this.midlet.getMaxPacketWaitTime();
                    idleDelay = 0L;
                } else {
                    // no new packet: after the wait limit, refresh with an empty record
                    if (before - this.state.record.timestamp >= maxWait) {
                        // The record is cleared and restamped so the next timeout is measured from
                        // now; maxWait then drops to 1000, so empty refreshes repeat every second
                        // until a packet arrives.
                        this.state.record.clear();
                        this.state.record.timestamp = before;
                        this.refreshState();
                        maxWait = 1000;
                    }
                    // Idle back-off grows by 50 ms per empty pass, 50, 100 and so on up to 500,
                    // and resets to 0 when a packet is read.
                    if (idleDelay < 500L) {
                        idleDelay += 50L;
                    }
                    delay = idleDelay;
                }
                // state and host.routeInfo are the same object; garbage collection runs once the
                // counter falls below -99, or below 0 when more than 300 ms are free, and the
                // counter is then reset to 300.
                this.state.countdown--;
                if (this.host.routeInfo.countdown < -99 || (delay > 300L && this.host.routeInfo.countdown < 0)) {
                    delay -= this.midlet.performGC();
                    this.host.routeInfo.countdown = 300;
                }
                // With more than 300 ms to spare, the host may use up to delay minus 50 ms, and
                // the time it reports is taken off the sleep.
                if (delay > 300L) {
                    delay -= (long) this.host.drain((int) delay - 50);
                }
                // In guiding mode a periodic request is sent once the timer runs out and there is
                // time to spare, or regardless once it is 10 seconds overdue.
                if ((StoredSettings.traffic || StoredSettings.skipDebug) && this.state.mode == 4) {
                    long now = System.currentTimeMillis();
                    this.waitTimer = (int) ((long) this.waitTimer - (now - lastTick));
                    if ((this.waitTimer <= 0 && delay > 300L) || this.waitTimer <= -10000) {
                        if (isActiveStep(this.state.request)) {
                            Snapshot snapshot = this.state.request;
                            long sendStart = System.currentTimeMillis();
                            this.routeSession.sender.sendRequest(snapshot, (byte) 2);
                            delay -= System.currentTimeMillis() - sendStart;
                            this.waitTimer = AppSettings.sessionTimeout;
                        }
                    }
                }
                lastTick = System.currentTimeMillis();
                // A floor of 50 ms keeps the loop from spinning when processing overran the
                // planned delay.
                if (delay < 50L) {
                    delay = 50L;
                }
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException ignored) {
                }
            } catch (Throwable ignored) {
            }
        }
        // Runs after the loop ends; the notifyAll releases a caller blocked in stopAndWait.
        Scheduler.cancel(this.homeSaveTimer);
        Scheduler.cancel(this.screenSwitchTimer);
        this.routeSession = null;
        synchronized (this.lock) {
            this.lock.notifyAll();
        }
    }

    private void refreshState() {
        // Flag 1 is a position fix: it becomes the current location and extends the repeat run;
        // from the fourth consecutive flag-2 record the run ends, so the next fix restarts
        // repeatCount at 1.
        if (this.state.record.flags == 1) {
            this.state.idleTicks = 0;
            this.state.location.set(this.state.record);
            if (this.stateRepeated) {
                ++this.state.repeatCount;
            } else {
                this.state.repeatCount = 1;
                this.stateRepeated = true;
            }
        } else if (this.state.record.flags == 2) {
            if (this.state.idleTicks++ >= 3) this.stateRepeated = false;
        }

        // Connected with backlight mode 1 means always on, mode 2 means on only in modes 1 to 4;
        // disconnected or mode 0 means off, and any other mode gives -1.
        int backlight = -1;
        if (!this.host.isDisconnected() && StoredSettings.backlightMode != 0) {
            if (StoredSettings.backlightMode == 1) {
                backlight = 1;
            } else if (StoredSettings.backlightMode == 2) {
                backlight = this.state.mode > 0 && this.state.mode < 5 ? 1 : 0;
            }
        } else {
            backlight = 0;
        }
        if (backlight != this.backlightState) {
            this.midlet.setBackLight((byte) backlight);
            this.backlightState = (byte) backlight;
        }

        // The whole state machine holds the map store's monitor; mode 5 waits on it, which
        // releases it for the wait.
        synchronized (this.state.mapStore) {
            this.pageCache.update(this.state.record, this.state.request);
            Snapshot snapshot = this.state.request;
            if (snapshot.type == 1 || snapshot.type == 4) {
                // Quarter-weight moving average of width/10 with rounding: width 123 and an
                // average of 40 give (12 + 120) / 4 = 33.
                this.averageSpeed = (((snapshot.width + 5) / 10 + this.averageSpeed * 3) * 10 + 5) / 10 / 4;
            }
            // A forced stop cancels the request; mode 1 returns to the session's previousLength
            // when that is at least 4, otherwise guidance ends at mode 0 and the host is
            // deactivated and asked for 300.
            if (this.routeSession != null && this.routeSession.pendingUpdate) {
                this.routeSession.pendingUpdate = false;
                this.routeSession.stopped = true;
                this.routeSession.cancelRequest();
                if (this.state.mode == 1 && this.routeSession.previousLength >= 4) {
                    this.state.mode = this.routeSession.previousLength;
                } else {
                    this.state.mode = 0;
                }
                if (this.state.mode == 0) {
                    this.routeSession.resetRoute(true);
                    this.host.setActive(false);
                    this.host.request(300);
                } else {
                    this.host.setActive(true);
                }
            }
            int rejected = 0;
            switch (this.state.mode) {
                // Setup waits, retrying on later passes, until the map store is loaded and no
                // locator reset is pending; it then rebuilds every per-route object so no step
                // state survives from an earlier route.
                case 2: {
                    if (this.state.mapStore.isLoaded() && !this.state.reset) {
                        this.waitTimer = AppSettings.sessionTimeout;
                        this.state.lastSnapshot = new Snapshot();
                        this.stepCounter = 0;
                        this.missCounter = 0;
                        this.waitCounter = 0;
                        this.idleCounter = 0;
                        this.retryCount = 0;
                        this.resultSet = new SlotState();
                        this.searchState = new SearchResult();
                        this.primaryRoute = new RoutePlan();
                        this.state.routeList = this.primaryRoute;
                        this.secondaryRoute = new RoutePlan();
                        this.tempRoute = new RoutePlan();
                        this.currentStep = new Snapshot();
                        this.guideDistance = -1;
                        this.routeView = new ListItemState();
                        this.initAudio();
                        this.routeReady = false;
                        this.announced = false;
                        this.currentIndex = 0;
                        this.resetRoute(this.primaryRoute);
                        this.resetRoute(this.secondaryRoute);
                        this.resetRoute(this.tempRoute);
                        this.state.soundPending = false;
                        this.state.soundLength = 0;
                        this.routeView.reset();
                        this.alertActive = false;
                        // The display keeps its data when the session has a reset pending.
                        if (!this.routeSession.pendingReset) {
                            this.display.reloadData((String) null);
                        }
                        Geometry.reset();
                        // With the page cache as source, the locator is refreshed and up to ten
                        // 500 ms sleeps give the first packet time to arrive before the start
                        // point is chosen.
                        if (StoredSettings.usePageCache) {
                            ((Units) this.state.locator).refresh();
                            // wait up to five seconds for the first packet
                            for (int i = 0; i < 10; ++i) {
                                if (this.packetCount < this.state.locator.clear()) {
                                    synchronized (this.state.record) {
                                        this.packetCount = this.state.locator.indexOf(this.state.record);
                                        break;
                                    }
                                }
                                try {
                                    Thread.sleep(500L);
                                } catch (InterruptedException ignored) {}
                            }
                        }
                        int startX = 0;
                        int startY = 0;
                        // Target types 11 and 12 carry the start point in tag and value; otherwise
                        // it is looked up from the map store's current entry and converted,
                        // staying 0,0 if the lookup or conversion fails.
                        if (this.state.target.type != 12 && this.state.target.type != 11) {
                            int count = this.state.mapStore.getCount();
                            SlotState slotState = new SlotState();
                            if (1 == this.state.mapStore.lookup(count, slotState)) {
                                int[] position = Geometry.locate(slotState, count > 0, this.state.mapStore.getFlags());
                                int[] converted = new int[2];
                                try {
                                    Geometry.locateInto(position[0], position[1], converted);
                                    startX = converted[0];
                                    startY = converted[1];
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        } else {
                            startX = this.state.target.tag;
                            startY = this.state.target.value;
                        }
                        boolean needsRefresh = false;
                        if (this.state.routeKind == 1 || this.state.routeKind == 2) {
                            needsRefresh = true;
                        }
                        // needsRefresh is true only for route kinds 1 and 2.
                        this.pageCache.start(startX, startY, this.networkTimeout, this.connectTimeout, this.retryLimit, needsRefresh);
                        this.routeEnding = false;
                        this.state.mode = 3;
                    }
                    break;
                }
                // A request of type 5 leaves mode 3 waiting for the next pass.
                case 3: {
                    if (this.state.request.type != 5) {
                        this.routeView.clearFlags();
                        this.lastStateTime = 0L;
                        // Active snapshots redraw the map and run updateView as the first step;
                        // other types go through handleStep, whose false result means the update
                        // is still being debounced and nothing is published.
                        if (RouteNavigator.isActiveStep(this.state.request)) {
                            this.display.redraw();
                            this.updateView(this.routeView, this.state.request, true, true);
                        } else {
                            rejected = !this.handleStep(this.routeView, this.state.request, true) ? 1 : 0;
                        }
                        if (rejected == 0) {
                            this.applyStepInfo(this.state.request, this.routeView);
                            this.pushDisplayState(this.routeView);
                            // Mode 4 is entered only when no forced stop is pending, so a stop
                            // raised during this step is handled next pass; the finish step's arrival (5) stays.
                            if (!this.routeSession.pendingUpdate) {
                                this.routeEnding = true;
                                this.state.mode = this.state.mode == 5 ? 5 : (byte) 4;
                            }
                        }
                    }
                    break;
                }
                case 4: {
                    // An active locator arms the alert; after ten consecutive passes with an idle
                    // locator, message 77 is shown once if armed, then the count restarts.
                    if (this.state.locator != null && this.state.locator.getMode() != 0) {
                        this.pendingAlert = true;
                        this.idleCounter = 0;
                    } else if (this.idleCounter++ > 8) {
                        if (this.pendingAlert) {
                            this.host.consume(14);
                            this.host.showMessage(null, Strings.get(77), 2);
                            this.pendingAlert = false;
                        }
                        this.idleCounter = 0;
                    }
                    // The view's flags are cleared each pass, so handleStep must set selected or
                    // enabled again for them to remain.
                    this.routeView.clearFlags();
                    this.routeView.selected = false;
                    this.routeView.enabled = false;
                    if (RouteNavigator.isActiveStep(this.state.request)) {
                        this.updateView(this.routeView, this.state.request, true, false);
                        // The sender keeps the frame of the latest active snapshot.
                        this.routeSession.sender.pendingMode = this.state.request.frame;
                    } else {
                        rejected = !this.handleStep(this.routeView, this.state.request, false) ? 1 : 0;
                    }
                    if (rejected == 0) {
                        this.applyStepInfo(this.state.request, this.routeView);
                        this.pushDisplayState(this.routeView);
                    }
                    break;
                }
                case 5: {
                    // sameRoute is 1 when the host shows the route screen from StoredSettings, and
                    // only then is sending switched.
                    int sameRoute = this.host.getCurrentRoute() == StoredSettings.getRouteId() ? 1 : 0;
                    // With the page cache, sending stops and the thread waits up to 10 seconds; if
                    // still at arrival afterwards, a pending reset recalculates from origin to
                    // destination, otherwise mode 2 sets the route up again.
                    if (StoredSettings.usePageCache) {
                        if (sameRoute != 0) {
                            this.routeSession.setSending(false);
                        }
                        try {
                            this.state.mapStore.wait(10000L);
                        } catch (InterruptedException ignored) {
                        }
                        if (this.state.mode == 5) {
                            if (this.routeSession.pendingReset) {
                                boolean usePageCache = StoredSettings.usePageCache;
                                this.routeSession.resetRoute(false);
                                this.routeSession.calculate(this.state.origin, this.state.destination, usePageCache);
                                break;
                            }
                            this.state.mode = 2;
                        }
                        break;
                    }
                    // Without the page cache, sending is switched back on and mode 5 stays.
                    if (sameRoute != 0) {
                        this.routeSession.setSending(true);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // guiding and at the arrival (5, also after a route answer there) the map moves with the position
        if (this.state.mode >= 4) {
            // Times the map move below.
            this.cycleStartTime = System.currentTimeMillis();
            if (this.needsRedraw || this.visibleState == 2) {
                this.routeNotified = false;
            }
            boolean follow = false;
            // The map follows unless the current route is 400; there it follows only on a
            // configured display once routeNotified is set.
            if (this.host.getCurrentRoute() != 400) {
                follow = true;
            } else if (this.visibleState == 1) {
                follow = this.routeNotified;
            }
            if (this.routeEnding && this.visibleState == 1) {
                follow = false;
            }
            // Reduces to visibleState being 1; the map is not moved for route type 2.
            if (this.visibleState != 2 && this.visibleState == 1 && this.routeSession.getRouteType() != 2) {
                this.display.moveTo(this.state.request, false, follow);
            }
            this.needsRedraw = follow;
            this.cycleStartTime = System.currentTimeMillis() - this.cycleStartTime;
            // A move that did not follow but took more than 1.5 seconds sets routeNotified, so the
            // next pass on route 400 follows.
            if (!follow && this.cycleStartTime > 1500L) {
                this.routeNotified = true;
            }
        }
        // The route end is handled in the same pass the first step was accepted, instead of the
        // host's tick.
        if (this.routeEnding) {
            this.routeEnding = false;
            this.finishRoute();
        } else {
            this.host.tick();
        }
        // Each sender flag stays set until host.consume accepts its event id, so an event refused
        // now is offered again on the next pass.
        if (this.routeSession != null && this.routeSession.sender != null) {
            if (this.routeSession.sender.needsRefresh) {
                this.routeSession.sender.needsRefresh = !this.host.consume(28);
            }
            if (this.routeSession.sender.needsReroute) {
                this.routeSession.sender.needsReroute = !this.host.consume(29);
            }
            if (this.routeSession.sender.visible) {
                this.routeSession.sender.visible = !this.host.consume(41);
            }
            if (this.routeSession.sender.cancelNeeded) {
                this.routeSession.sender.flushQueue();
            }
            if (this.routeSession.sender.resetNeeded) {
                this.routeSession.sender.clearQueue();
            }
        }
    }

    /**
     * A pending URL takes precedence and skips the rest; otherwise the route screen is requested,
     * with data when pending text exists, and a refused request marks the session for retry and
     * sends the request itself.
     */
    private void finishRoute() {
        this.host.setActive(false);
        String redirect;
        if ((redirect = this.host.getPendingUrl()) != null) {
            this.host.open(redirect, this);
            return;
        }
        boolean requested;
        int routeId = StoredSettings.getRouteId();
        if (this.state.pendingText != null) {
            requested = this.host.requestWithData(routeId);
        } else {
            requested = this.host.request(routeId);
        }
        if (!requested) {
            this.routeSession.requestFailed = true;
            this.routeSession.needsRetry = true;
            this.host.resetConnection();
            if (this.state.pendingText != null) {
                this.host.sendWithData(routeId);
            } else {
                this.host.sendRequest(routeId);
            }
        }
        // Pending text is shown once and then cleared.
        if (this.state.pendingText != null) {
            this.host.showMessage(null, this.state.pendingText, 0);
            this.state.pendingText = null;
        }
        this.routeSession.removePendingRequest();
    }


    /**
     * Snapshot types 1 and 4 are guided by updateView; every other type goes to handleStep.
     */
    private static boolean isActiveStep(Snapshot snapshot) {
        if (snapshot.type != 1 && snapshot.type != 4) {
            return false;
        }
        return true;
    }

    /**
     * Matches the snapshot against the plans, runs the due steps of the primary plan, precomputes
     * the follow-up plan and fills listItemState with distance, type and alert data.
     */
    private void updateView(ListItemState listItemState, Snapshot snapshot, boolean initial, boolean firstStep) {
        this.routeReady = true;
        this.waitLoops = 0;
        this.stepCounter = 0;
        this.stepCounter = 0;
        this.missCounter = 0;
        this.waitCounter = 0;
        // The last active snapshot is kept so later passes can compare against it.
        this.state.lastSnapshot.copyFrom(snapshot);
        // While a plan has forceAlert, a new request is made for any snapshot within 1200 frame
        // units of its start: startTime 5000 and frame 5800 give 800, which qualifies.
        if (!this.routeSession.busy) {
            int elapsed = snapshot.frame - this.primaryRoute.startTime;
            if (this.primaryRoute.forceAlert && elapsed < 1200) {
                this.routeSession.requestAt(snapshot.left, snapshot.top);
            }
        }
        // On a segment change the cursor and sender move to the new index, a request is made when
        // the session reports the index out of range, and subtitle and alert thresholds are
        // rebuilt from the segment's slot.
        if (this.currentIndex != snapshot.score) {
            this.state.segmentCursor.setIndex(snapshot.score);
            this.currentIndex = snapshot.score;
            if (this.routeSession.isOutOfRange(this.currentIndex)) {
                this.routeSession.requestAt(snapshot.left, snapshot.top);
            }
            this.routeSession.sender.indexHolder.setIndex(this.currentIndex);
            String subtitle = null;
            ResourceEntry mapEntry = null;
            if (this.state.mapStore.lookupSlot(this.currentIndex, this.resultSet) == 1) {
                ResourceEntry entry;
                // mapEntry is kept only when the first entry has type 1 and slot 2 has a resource
                // index other than -1; in every other case it is null.
                if ((entry = RouteHelper.findEntry(this.resultSet)) != null && entry.type == 1 && (mapEntry = this.resultSet.getSlot(2)) != null && mapEntry.resourceIndex == -1) {
                    mapEntry = null;
                }
                subtitle = RouteHelper.buildTitle(entry, mapEntry, null);
                if (RouteHelper.isLimited(this.resultSet)) {
                    this.nearDistance = 2500;
                    this.farDistance = 3000;
                } else {
                    this.nearDistance = 750;
                    this.farDistance = 1000;
                }
            }
            listItemState.setSubtitle(subtitle);
        }
        int result = 0;
        // A change of the default mode empties the primary plan, so the check below treats the
        // snapshot as off route and searches again.
        if (this.lastMode != StoredSettings.defaultMode) {
            this.resetRoute(this.primaryRoute);
            this.lastMode = StoredSettings.defaultMode;
        }
        boolean offRoute;
        // A forced redraw searches even while on route; the follow-up plan is used instead only
        // when the snapshot lies on it and no redraw is forced.
        if ((offRoute = !this.audioPlayer.isOnRoute(snapshot, this.primaryRoute)) || this.state.forceRedraw) {
            if (this.audioPlayer.isOnRoute(snapshot, this.tempRoute) && !this.state.forceRedraw) {
                // the precomputed follow-up route matches: switch to it
                RoutePlan swap = this.primaryRoute;
                this.primaryRoute = this.tempRoute;
                this.tempRoute = swap;
                this.recalcRouteTimes();
                result = 1;
            } else {
                if (this.state.forceRedraw) {
                    this.state.forceRedraw = false;
                }
                // A result of 1 means the secondary plan holds the new route; after the swap, the
                // old primary becomes the next search target.
                if ((result = this.audioPlayer.search(snapshot, this.primaryRoute, this.secondaryRoute, this.lastMode == 0, true, 111)) == 1) {
                    // After leaving the route, a recalculation is requested only when the index
                    // named by the plan's last point differs both from currentIndex and from the
                    // index named by currentIndex's own entry.
                    if (offRoute) {
                        int last = this.primaryRoute.pointCount > 0 ? this.primaryRoute.pointCount - 1 : 0;
                        if (this.state.mapStore.lookup(this.primaryRoute.points[last], this.searchState) == 1) {
                            int nextIndex = this.searchState.mode;
                            if (this.currentIndex != nextIndex && this.state.mapStore.lookup(this.currentIndex, this.searchState) == 1 && this.searchState.mode != nextIndex) {
                                this.routeSession.recalculate(true);
                            }
                        }
                    }
                    RoutePlan swap = this.primaryRoute;
                    this.primaryRoute = this.secondaryRoute;
                    this.secondaryRoute = swap;
                    this.recalcRouteTimes();
                }
            }
        }
        // A -3 is tolerated for up to three non-first passes; on the fourth, or at once on a first
        // step, the view shows a type 4 placeholder with no title, icon or point.
        if (result == -3) {
            if (!firstStep && ++this.retryCount < 4) {
                return;
            }
            listItemState.setLineSpacing(-1);
            listItemState.setTitle((String) null);
            listItemState.setIcon((Image) null);
            listItemState.setPoint(0, -1);
            listItemState.setType((byte) 4);
            listItemState.setLeftEdge(snapshot.frame);
            listItemState.setRightEdge(snapshot.delay);
            return;
        }
        // Any result other than -3 ends the run of -3 results; -1, -2 and -4 leave the view
        // unchanged.
        this.retryCount = 0;
        if (result == -4) {
            return;
        }
        if (result == -1 || result == -2) {
            return;
        }
        RoutePlan route = this.primaryRoute;
        ListItemState view = this.routeView;
        boolean pointShown = false;
        // trigger every active step whose time window contains the current frame
        for (int i = 0; i < route.stepCount; ++i) {
            Step step;
            if (!(step = route.steps[i]).active) continue;
            boolean due = false;
            // Stays at MAX_VALUE unless the step's window contains the frame and its deadline is
            // computed.
            int deadline = Integer.MAX_VALUE;
            int latest = step.latest;
            // Sound steps shift their window by timeOffset times averageSpeed over 1000:
            // timeOffset 3000 with averageSpeed 20 adds 60.
            if (step.latest < Integer.MAX_VALUE && step.kind == 2) {
                latest += step.timeOffset * this.averageSpeed / 1000;
            }
            if (snapshot.frame <= latest) {
                int earliest = step.earliest;
                if (step.earliest > Integer.MIN_VALUE && step.kind == 2) {
                    earliest += step.timeOffset * this.averageSpeed / 1000;
                }
                if (snapshot.frame >= earliest && (deadline = this.getStopDeadline(step)) >= snapshot.frame) {
                    due = true;
                }
            }
            // Each sound step overwrites guideDistance, so the last sound step in the list decides
            // it.
            if (step.kind == 2) {
                this.guideDistance = deadline;
            }
            if (due) {
                boolean done = true;
                // Icon step: the image comes from the referenced slot entry when it has an image
                // offset, else null clears the icon; refreshNeeded is cleared so the end of this
                // pass keeps it.
                if (step.kind == 64) {
                    this.refreshNeeded = false;
                    Image image = null;
                    SlotState slotState = new SlotState();
                    int slotId;
                    ResourceEntry mapEntry;
                    if ((slotId = step.slotId) != 0 && this.state.mapStore.lookupSlot(slotId, slotState) == 1 && (mapEntry = slotState.getSlot(step.slotIndex)) != null && mapEntry.imageOffset != -1) {
                        image = mapEntry.getImage();
                    }
                    view.setIcon(image);
                } else if (step.kind == 1) {
                    view.setTitle(step.title);
                } else if (step.kind == 2) {
                    int threshold;
                    if (step.kind == 2) {
                        threshold = snapshot.frame - step.timeOffset * this.averageSpeed / 1000;
                    } else {
                        threshold = snapshot.frame;
                    }
                    for (int j = 0; j < route.stepCount; ++j) {
                        if (!route.steps[j].active || route.steps[j].kind != step.kind || route.steps[j] == step || this.getStopDeadline(route.steps[j]) < threshold) continue;
                        boolean sameGroup = step.group == route.steps[j].group;
                        if (step.priority <= route.steps[j].priority) {
                            if (sameGroup) {
                                step.active = false;
                                break;
                            }
                            step.skipOnce = true;
                            break;
                        }
                        if (!sameGroup) continue;
                        route.steps[j].active = false;
                    }
                    if (step.skipOnce) {
                        done = false;
                        step.skipOnce = false;
                    } else if (step.active) {
                        // Without a connection the sound step stays active and is tried again on
                        // the next pass; when sent, the data is also copied to the shared sound
                        // buffer, which must hold dataLength entries.
                        if (this.host.isConnected()) {
                            this.host.sendBytes(step.data, step.dataLength, step.timeOffset);
                            this.state.soundLength = step.dataLength;
                            System.arraycopy(step.data, 0, this.state.soundBuffer, 0, this.state.soundLength);
                            this.state.soundPending = true;
                        } else {
                            done = false;
                        }
                    }
                } else if (step.kind == 4) {
                    this.display.reloadData(step.path);
                } else if (step.kind == 8) {
                    view.setPoint(step.pointX, step.pointY);
                    pointShown = true;
                } else if (step.kind == 32) {
                    // An arrival step moves guidance to mode 5 and records when it switched.
                    this.state.mode = 5;
                    this.state.switchTime = System.currentTimeMillis();
                }
                // A completed step also deactivates earlier-listed steps of the same kind with a
                // later baseTime, so they are not triggered afterwards.
                if (done) {
                    step.active = false;
                    for (int j = 0; j < route.stepCount && route.steps[j] != step; ++j) {
                        if (route.steps[j].kind != step.kind || route.steps[j].baseTime <= step.baseTime) continue;
                        route.steps[j].active = false;
                    }
                }
                continue;
            }
            // Once a point has been shown in this pass, the first later point step that is not due
            // supplies the state index if none is set.
            if (!pointShown) continue;
            if (step.kind != 8) continue;
            if (view.getStateIndex() != -1) continue;
            view.setStateIndex(step.pointX);
        }
        // Set by recalcRouteTimes and cleared by an icon step, so a new plan without an icon step
        // due in this pass clears the old icon.
        if (this.refreshNeeded) {
            this.refreshNeeded = false;
            view.setIcon((Image) null);
        }
        // near the end of the current route, precompute the route that follows it
        if (this.tempRoute.stepCount <= 0 && this.guideDistance > 100 && snapshot.frame - this.primaryRoute.startTime > 100 && this.primaryRoute.endTime - snapshot.frame > 100) {
            int length = -1;
            int start = -1;
            int status;
            // The end point's entry decides where the follow-up search starts: just after the
            // plan's last point, at that point, or from offset 0 of the next entry when the end
            // entry names one.
            if ((status = this.state.mapStore.lookup(this.primaryRoute.points[this.primaryRoute.pointCount - 1], this.searchState)) == 1) {
                if (this.primaryRoute.lastPoint != -1 && this.primaryRoute.lastPoint != RouteHelper.findIndex(this.state.mapStore, this.searchState)) {
                    start = this.primaryRoute.lastPoint + 1;
                    length = this.searchState.offset - start;
                } else if (this.searchState.mode == 0) {
                    start = this.primaryRoute.lastPoint;
                    length = this.searchState.offset - start;
                } else if ((status = this.state.mapStore.lookup(this.searchState.mode, this.searchState)) == 1) {
                    start = 0;
                    length = this.searchState.offset;
                }
            }
            // If the lookup fails, currentStep keeps its previous values for the search below.
            if (status == 1) {
                this.currentStep.type = 1;
                this.currentStep.score = this.searchState.id;
                this.currentStep.segmentOffset = start;
                this.currentStep.frame = length;
            }
            // A failed follow-up search empties tempRoute, so it is tried again on a later pass.
            if (this.audioPlayer.search(this.currentStep, this.primaryRoute, this.tempRoute, this.lastMode == 0, true, 111) != 1) {
                this.resetRoute(this.tempRoute);
            }
        }
        // With no point from the primary plan, the first point step of the secondary plan, then of
        // the follow-up plan, is used, else -1.
        if (view.getStateIndex() == -1) {
            boolean found = false;
            for (int j = 0; j < this.secondaryRoute.stepCount; ++j) {
                if (this.secondaryRoute.steps[j].kind != 8) continue;
                view.setStateIndex(this.secondaryRoute.steps[j].pointX);
                found = true;
                break;
            }
            if (!found) {
                for (int j = 0; j < this.tempRoute.stepCount; ++j) {
                    if (this.tempRoute.steps[j].kind != 8) continue;
                    view.setStateIndex(this.tempRoute.steps[j].pointX);
                    found = true;
                    break;
                }
            }
            if (!found) {
                view.setStateIndex(-1);
            }
        }
        listItemState.setType((byte) 0);
        // At arrival the view shows title 537 with zero distances.
        if (this.state.mode == 5) {
            listItemState.setTitle(Strings.get(537));
            listItemState.setLeftEdge(0);
            listItemState.setLineSpacing(0);
            listItemState.setRightEdge(0);
            return;
        }
        listItemState.setLeftEdge(snapshot.frame);
        // the distance to the next maneuver (sinceStart, as the arrow screen shows it): to the end of the link that ends at it, the plan's point step ahead
        int sinceStart = -1;
        // The first point step whose latest frame has not yet passed gives the distance; none
        // found gives 0.
        for (int i = 0; i < route.stepCount && sinceStart < 0; ++i) {
            if (route.steps[i].kind == 8 && route.steps[i].latest >= snapshot.frame) {
                sinceStart = route.steps[i].latest - snapshot.frame;
            }
        }
        if (sinceStart < 0) {
            sinceStart = 0;
        }
        listItemState.setLineSpacing(sinceStart);
        listItemState.setRightEdge(snapshot.delay);
        // Hysteresis: with 750/1000, the alert turns on above 1000, stays on while above 750 and
        // turns off at 750 or less, while forceAlert keeps it on.
        if (this.alertActive && sinceStart > this.nearDistance || !this.alertActive && sinceStart > this.farDistance || this.primaryRoute.forceAlert) {
            if (!this.alertActive) {
                this.alertActive = true;
            }
            listItemState.setType((byte) 4);
        }
        if (this.alertActive && sinceStart <= this.nearDistance && !this.primaryRoute.forceAlert) {
            this.alertActive = false;
        }
    }

    /**
     * Shows a plain message as type 3 and blanks the distance, title, subtitle and point fields
     * with -1 or empty strings.
     */
    private static void showMessage(ListItemState listItemState, String string) {
        listItemState.setType((byte) 3);
        listItemState.setDescription(string);
        listItemState.setLeftEdge(-1);
        listItemState.setRightEdge(-1);
        listItemState.setSubtitle("");
        listItemState.setLineSpacing(-1);
        listItemState.setTitle("");
        listItemState.setPoint(-1, -1);
    }


    /**
     * Returns false to leave the view untouched while an update is still being debounced; true
     * means the view was filled for this type and the primary plan was emptied.
     */
    private boolean handleStep(ListItemState view, Snapshot update, boolean alive) {
        this.retryCount = 0;

        // In guiding mode, type 2 must repeat five times in a row; other types except 6 restart
        // the count.
        if (update.type == 2 && !alive) {
            if (++this.stepCounter < 5) return false;
        } else if (update.type != 6) {
            this.stepCounter = 0;
        }
        if (update.type == 3 && !alive) {
            if (++this.missCounter < 1) return false;
        } else if (update.type != 6) {
            this.missCounter = 0;
        }
        // Type 6 must persist for more than 13 passes, counting every type-6 update, before a
        // message appears.
        if (update.type == 6) {
            if (this.waitCounter++ <= 12) return false;
            // With an active locator, guidance over a view that is not type 3 only sets selected;
            // otherwise message 541 is shown, and an idle locator shows 77 only in the first step
            // or after idleCounter has passed 8.
            if (this.state.locator != null && this.state.locator.getMode() != 0) {
                if (!alive && this.state.viewState.getType() != 3) {
                    view.selected = true;
                } else {
                    RouteNavigator.showMessage(view, Strings.get(541));
                }
            } else if (this.idleCounter > 8 || alive) {
                RouteNavigator.showMessage(view, Strings.get(77));
                this.idleCounter = 0;
            }
        } else {
            this.waitCounter = 0;
        }
        switch (update.type) {
            case 3: {
                // With automatic recalculation setting 0, one recalculation is requested per
                // route; until a route is ready the update is held back, up to five times.
                if (StoredSettings.autoRecalc == 0 && !this.announced && (this.routeReady || this.waitLoops < 5)) {
                    this.announced = true;
                    this.routeSession.recalculate(true);
                    if (!this.routeReady) {
                        ++this.waitLoops;
                        return false;
                    }
                    this.waitLoops = 0;
                    break;
                }
                // A lives value of 0 shows message 539 instead of a target.
                if (update.lives == 0) {
                    RouteNavigator.showMessage(view, Strings.get(539));
                    break;
                }
                view.setType((byte) 1);
                view.setLeftEdge(-1);
                view.setRightEdge(-1);
                view.setPoint(-1, -1);
                view.setSubtitle("");
                view.setDescription("");
                view.setLineSpacing(update.jumpHeight);
                // Relative heading wrapped into 0 to 359: speed 30 and bottom 350 give -320,
                // stored as 40.
                int heading = update.speed - update.bottom;
                if (heading < 0) heading += 360;
                view.setProgress(heading);
                ResourceEntry entry;
                String target = null;
                // The target name is used only for limited segments whose slot 1 has a resource
                // index.
                if (this.state.mapStore.lookupSlot(update.lives, this.resultSet) == 1 && RouteHelper.isLimited(this.resultSet) && (entry = this.resultSet.getSlot(1)) != null && entry.resourceIndex != -1) {
                    target = entry.getName();
                }
                String alertText;
                if (target != null && !target.equals("")) {
                    alertText = Strings.get(538, "<target>", target);
                } else {
                    alertText = Strings.get(537);
                }
                view.setTitle(alertText);
                break;
            }
            case 2: {
                view.setType((byte) 2);
                view.setLeftEdge(-1);
                view.setRightEdge(-1);
                view.setPoint(-1, -1);
                view.setSubtitle("");
                view.setDescription("");
                view.setLineSpacing(update.jumpHeight);
                int heading = update.speed - update.bottom;
                if (heading < 0) {
                    heading += 360;
                }
                view.setProgress(heading);
                view.setTitle(Strings.get(536));
                break;
            }
            case 5: {
                // In guiding mode over a view that is not type 3, only enabled is set; otherwise
                // message 540 is shown.
                if (!alive && this.state.viewState.getType() != 3) {
                    view.enabled = true;
                    break;
                }
                RouteNavigator.showMessage(view, Strings.get(540));
                break;
            }
        }
        // Emptying the primary plan makes the next active snapshot search again.
        this.resetRoute(this.primaryRoute);
        return true;
    }

    /**
     * Called whenever a new plan becomes primary; recomputes each sound step's timeOffset from its
     * data entries and drops the other plans.
     */
    private void recalcRouteTimes() {
        this.alertActive = false;
        RoutePlan route = this.primaryRoute;
        // The plan in use is the route whose segments the route data cursor walks.
        this.state.routeList = route;
        MapStore mapStore = ResourceManager.getInstance().getMap();
        for (int i = 0; i < route.stepCount; ++i) {
            if (route.steps[i].kind == 2) {
                int offset = this.soundTimingZeroLine;
                // Each entry with a zero high byte adds its segment time; any other entry adds a
                // clip duration, 2000 by default.
                for (int j = 0; j < route.steps[i].dataLength; ++j) {
                    int entry;
                    if (((entry = route.steps[i].data[j]) & ~0xFFFFFF) == 0) {
                        offset += mapStore.getSegmentTime(entry);
                        continue;
                    }
                    int seconds = 2000;
                    // high byte 1: a stored sound clip, length taken from its resource entry
                    if (entry >> 24 == 1) {
                        int localIndex = entry >> 16 & 255;
                        int storeIndex = entry & 65535;
                        SlotState slotState = new SlotState();
                        ResourceEntry slot;
                        int size;
                        if (this.host.routeInfo.mapStore.lookupSlot(storeIndex, slotState) == 1 && (slot = slotState.getSlot(localIndex)) != null && (size = slot.getDataLength()) != -1) {
                            seconds = (size * AppSettings.connectTimeout + AppSettings.readTimeout) / 1000;
                        }
                    }
                    offset += seconds;
                }
                route.steps[i].timeOffset = offset;
                // An offset time of -1 means unset and stays unset.
                if (route.steps[i].offsetTime != -1) {
                    route.steps[i].offsetTime += offset;
                }
            }
        }
        // Marks the icon for clearing on the next updateView pass and resets guideDistance until a
        // sound step is examined again.
        this.refreshNeeded = true;
        this.guideDistance = -1;
        this.resetRoute(this.secondaryRoute);
        this.resetRoute(this.tempRoute);
    }

    /**
     * Returns the later of baseTime plus the speed-scaled sound offset and, when offsetTime is
     * set, offsetBase plus the speed-scaled offsetTime; for example baseTime 1000, timeOffset 2000
     * and averageSpeed 30 give 1060 when offsetTime is -1.
     */
    private int getStopDeadline(final Step step) {
        final int soundOffset = (step.kind == 2 && step.timeOffset != -1) ? (this.averageSpeed * step.timeOffset / 1000) : 0;
        int soundDeadline = step.baseTime + soundOffset;
        int deadline = 0;
        if (step.offsetTime != -1) {
            deadline = step.offsetTime * this.averageSpeed / 1000 + step.offsetBase;
        }
        if (soundDeadline > deadline) {
            deadline = soundDeadline;
        }
        return deadline;
    }

    private void applyStepInfo(Snapshot snapshot, ListItemState listItemState) {
        listItemState.setProgress(snapshot.bottom);
        listItemState.setPriority(snapshot.width);
        listItemState.setValue(this.state.record.accuracy);
    }

    /**
     * Emptying a plan also drops pending sound, since that sound came from a plan that is now
     * gone.
     */
    private void resetRoute(RoutePlan route) {
        route.clear();
        for (int i = 0; i < route.steps.length; ++i) {
            route.steps[i].reset();
        }
        this.state.soundPending = false;
        this.state.soundLength = 0;
    }

    /**
     * The copy is made while holding viewState's monitor.
     */
    private void pushDisplayState(ListItemState state) {
        synchronized (this.state.viewState) {
            state.copyTo(this.state.viewState);
        }
    }

    /**
     * The screen switch timer moves the host to 3; any other timer stores the current location as
     * home when it differs and flags settings as changed, and true is always returned.
     */
    public final boolean accepts(int timerId) {
        if (timerId == this.screenSwitchTimer.id) {
            this.host.switchTo(3);
        } else if (StoredSettings.homeLocation.lat != this.state.location.lat || StoredSettings.homeLocation.lon != this.state.location.lon) {
            StoredSettings.homeLocation.set(this.state.location);
            StoredSettings.settingsChanged = true;
        }
        return true;
    }

    public final void onStart() {
        this.finishRoute();
    }

    /**
     * Ends the route the same way as the forced-stop path in refreshState.
     */
    public final void onStop() {
        this.routeSession.resetRoute(true);
        this.host.request(300);
    }
}

package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class Cursor extends Route
        implements ResponseListener
{

    /**
     * The current session model.
     */
    public RouteInfo model;

    /**
     * Table of screen widgets.
     */
    private Widget[] slots;

    /**
     * Pending route request.
     */
    private RouteRecord pendingRequest;

    /**
     * Worker for the handler screen.
     */
    private RouteWorker worker;

    /**
     * The route screen.
     */
    private RouteScreen routeScreen;

    /**
     * Pending entry request.
     */
    private RouteRequest request;

    /**
     * Item copied from the session for the entry request.
     */
    private DataItem item;

    /**
     * Entry returned by the route screen for the pending request.
     */
    private ObjectEntry entry;

    /**
     * Handler for data responses.
     */
    public RouteDataHandler dataHandler;

    /**
     * Snapshot value passed on when a route request fails.
     */
    private int top;

    /**
     * Snapshot value passed on when a route request fails.
     */
    private int right;

    /**
     * Widget showing the route screen.
     */
    private Widget widget;

    /**
     * Flag denoting whether or not the position is valid.
     */
    private boolean valid;

    /**
     * The state of the route controller.
     */
    public boolean needsRefresh = false;
    public boolean needsReroute = false;
    public boolean visible = false;
    public boolean unloaded = false;
    public boolean disabled = false;
    private boolean forced = false;

    /**
     * Set by the calculator when a route request of type 7 (detailed) is answered.
     */
    public boolean detailed = false;

    /**
     * Time (snapshot frame) of the last active guidance step, set by the navigator.
     */
    public int pendingMode;

    /**
     * One-shot requests the navigator carries out on its next cycle: drop the pending route
     * request (flushQueue) or the pending entry request (clearQueue).
     */
    public boolean cancelNeeded = false;
    public boolean resetNeeded = false;
    RouteCalculator listener;

    /**
     * The route data flags.
     */
    private byte flags;

    /**
     * The current control mode.
     */
    private byte mode;

    /**
     * Copy of the session snapshot.
     */
    private Snapshot snapshot;

    /**
     * Lookup result.
     */
    private SearchResult result;

    /**
     * Lookup result.
     */
    private SearchResult previousResult;

    /**
     * Lookup result.
     */
    private SlotState slotState;

    /**
     * Events starting past this offset are left out of {@link #getSegments()}.
     */
    public int limit;

    /**
     * Index of the route segment the vehicle is on, set by the navigator.
     */
    public SegmentIndex indexHolder = new SegmentIndex();

    /**
     * Lock for sending route requests.
     */
    private Object lock = new Object();

    /** Whether traffic reporting is on (setActive). */
    private boolean sending = StoredSettings.traffic;

    public Cursor(int id, ActionTarget client)
    {
        super(402, client);

        flags = 0;
    }

    public final void start(RouteCalculator listener)
    {
        super.reset();

        this.listener = listener;
        this.model = listener.getSession();

        valid = true;
        snapshot = new Snapshot();
        result = new SearchResult();
        previousResult = new SearchResult();
        slotState = new SlotState();

        /* The control set up block */
        if (slots == null)
        {
            slots =
                    new Widget[6];

            slots[slotIndex(401)] = owner.createWidget(401, listener);
            slots[slotIndex(400)] = owner.createWidget(400, listener);
            slots[slotIndex(403)] = owner.createWidget(403, this);

            if (StoredSettings.featureEnabled)
            {
                enabled = true;
                slots[slotIndex(800)] = owner.createWidget(800, this);
            }

            worker = new RouteWorker(404, owner);
            worker.attach(this);

            slots[slotIndex(404)] = owner.createWidget(404, worker);
            worker.setListener(slots[slotIndex(404)]);
            ItemForm form = (ItemForm) owner.getComponent(101);
            form.cursor = this;
            slots[slotIndex(101)] = owner.createWidget(101, form);
        }

        /* Create the data handler */
        dataHandler = new RouteDataHandler(405, owner);
    }

    public final void updateSlots()
    {
        if (StoredSettings.featureEnabled && model.mainRoute.isLoaded())
        {
            enabled = true;
            slots[slotIndex(800)] = owner.createWidget(800, this);
        }
        else
            slots[slotIndex(800)] = null;
    }

    public final boolean hasSlot()
    {
        return (slots[slotIndex(800)] != null);
    }

    /**
     * Shows a menu by id.
     *
     * @param screenID the menu/screen index
     */
    public final void sendCommand(int screenID)
    {
        int index = slotIndex(screenID);
        if (index != -1)
        {
            if (slots[index] != null)
            {
                // the factory's screen (a language change makes it again)
                slots[index] = owner.createWidget(screenID, slots[index].handler);
                owner.beginTransition(1);
                owner.show(slots[index]);
            }
        }
    }

    /**
     * Selects and displays the previous enabled widget.
     *
     * @param screenId the current screen id
     */
    public final void selectPrevious(int screenId)
    {
        if (AppSettings.enableSound)
        {
            int index = slotIndex(screenId);
            if (index < 0)
                return;

            for (int i = index - 1; i >= 0; i--)
            {
                if (slots[i] != null)
                {
                    ((ScreenContext) this).owner.beginTransition(1);
                    ((ScreenContext) this).owner.show(slots[i]);
                    return;
                }
            }
        }
    }

    /**
     * Selects and displays the next enabled widget.
     *
     * @param screenId the current screen id
     */
    public final void selectNext(int screenId)
    {
        if (AppSettings.enableSound)
        {
            int index = slotIndex(screenId);
            if (index < 0)
                return;

            for (int i = index + 1; i < 6; i++)
            {
                if (slots[i] != null)
                {
                    ((ScreenContext) this).owner.beginTransition(1);
                    ((ScreenContext) this).owner.show(slots[i]);
                    return;
                }
            }
        }
    }

    /**
     * Determine the index of a screen.
     *
     * @param screenId the screen id
     * @return the associated screen index or -1
     */
    private static int slotIndex(int screenId)
    {
        int index = -1;

        switch (screenId)
        {
            case 401:
                index = 0;
                break;

            case 400:
                index = 1;
                break;

            case 800:
                index = 2;
                break;

            case 404:
                index = 3;
                break;

            case 403:
                index = 4;
                break;

            case 101:
                index = 5;
                break;
        }

        return index;
    }

    /**
     * Resets the route state.
     */
    public final void reset()
    {
        if (request != null)
        {
            owner.getNetwork().cancel(request);
            request = null;
        }

        item = null;
        entry = null;

        if (routeScreen != null)
        {
            routeScreen.setAutoAdvance(false);
        }

        routeScreen = null;
        widget = null;

        if (worker != null)
            worker.stop();

        limit = Integer.MAX_VALUE;
        valid = true;

        /* Reset the IO handler */

        dataHandler.clearData();
    }

    /**
     * Starts a new entry request.
     */
    public final void open()
    {
        reset();
        ensureRouteScreen();

        routeScreen.setAutoAdvance(true);

        ItemForm form = (ItemForm) owner.getComponent(101);
        form.cursor = this;

        /* Issue a new request. */
        request = new RouteRequest();
        item = model.routeDestination.duplicate();

        entry = routeScreen.startRequest(request, item);
        if (entry != null)
            owner.getNetwork().submit(request, this, 10);
        else
            request = null;
    }

    /**
     * Seeks back to the start, requests the route again and restarts the
     * worker when its screen is shown.
     */
    public final void stop()
    {
        model.mainRoute.initRecords(0);
        sendRequest(model.snapshot, (byte) 3);

        if (worker != null)
            worker.stop();

        if (owner.getScreenId() == 404)
            worker.start();
    }


    /**
     * Creates the route screen and its widget if they are missing.
     */
    private void ensureRouteScreen()
    {
        if (routeScreen == null)
        {
            routeScreen = (RouteScreen) owner.createScreen(499);
            widget = owner.createWidget(499, routeScreen);
            routeScreen.setScreen(widget);
        }
    }

    /**
     * Starts current in-progress step.
     */
    public final void pause()
    {
        if (owner.feedback != null)
        {
            owner.feedback.vibrate(5);
        }

        ensureRouteScreen();

        routeScreen.startTracking((byte) -1);
    }

    /**
     * Requests the route unless a request with these flags is pending.
     */
    public final void resume()
    {
        if (StoredSettings.featureEnabled)
        {
            ((ScreenContext) this).owner.isEnabled(27);

            if (pendingRequest == null || pendingRequest.flags != 1)
            {
                sendRequest(model.snapshot, (byte) 1);
            }
        }
    }

    /**
     * Applies the pending entry to the route screen.
     *
     * @param delete whether to drop the entry afterwards
     */
    public final void applyEntry(boolean delete)
    {
        if (routeScreen == null)
            return;

        if (entry != null)
        {
            if (entry.state >= 0)
            {
                routeScreen.applyLayer(entry, item);

                /* Clear entry from runtime state. */
                if (delete)
                    entry = null;
            }
        }
    }

    /**
     * Toggles traffic reporting on and off.
     */
    public final void toggleMute()
    {
        StoredSettings.traffic = !StoredSettings.traffic;
        listener.setSending(StoredSettings.traffic);
        owner.refresh();
    }

    /**
     * Stops locating.
     */
    public final void skipFrame()
    {
        listener.setLocating(false);
    }

    /**
     * Notifies the owner.
     */
    public final void requestRestart()
    {
        owner.notifyUser(100);
    }

    /**
     * Reads a geometry segment from the current model.
     *
     * @param event an empty segment
     * @param id the segment's index
     * @return <code>true</code> if the segment was read;
     *         <code>false</code> otherwise.
     */
    public final boolean readEvent(TrafficEvent event, int id)
    {
        return (model.mainRoute.collectGlyph(event, id));
    }

    /**
     * Copies the session snapshot and looks up its result.
     *
     * @return <code>true</code> if the lookup succeeded
     */
    public final boolean seekNext()
    {
        snapshot.copyFrom(model.snapshot);

        return (model.mainRoute.readOutline(snapshot.score, result) == 1);
    }

    /**
     * Calculates the remaining part of the slot.
     *
     * @return the result offset minus the snapshot offset
     */
    public final int remainingTime()
    {
        return result.offset - snapshot.left;
    }

    /**
     * Calculates interpolated event duration.
     *
     * @return the interpolated length
     */
    public final int interpolatedTime()
    {
        int interval = 0;

        if (model.mainRoute.readOutline(result.segment, previousResult) ==
                1)
        {
            int duration = this.result.length - this.previousResult.length;
            int offset = this.result.offset - this.previousResult.offset;
            interval = this.previousResult.length;
            if (offset > 0)
                interval += (duration * snapshot.left) / offset;
        }

        return interval;
    }

    /**
     * Calculates the distance remaining until the next event.
     *
     * @return the distance, or -1
     */
    public final int eventDistance()
    {
        int dist = -1;
        int id = 0;

        if ((snapshot.type == 1) ||
                (snapshot.type == 4))
            id = snapshot.score;

        if (id == model.mainRoute.getOriginX())
        {
            dist = snapshot.left - model.mainRoute.getOriginY();
            if (dist < 0)
                dist = -dist;
        }

        else
        {
            int count = model.routeList.getCount();
            for (int i = 0; i < count; i++)
            {
                int key = model.routeList.getAt(i);
                if (key == id)
                    dist += snapshot.left;
                else if (model.mainRoute.readOutline(key, this.result) == 1)
                {
                    int dlen = -1;
                    if (this.result.hasEdge)
                    {
                        boolean ranged = false;
                        int[] branches = model.mainRoute.getLevelsA();
                        if (branches != null)
                            if ((branches[0] == this.result.id) ||
                                    ((branches.length > 1) && (branches[1] == this.result.id)))
                                ranged = true;

                        if (!ranged && model.mainRoute.readOutline(this.result.segment, this.previousResult) == 1 && this.previousResult.offset < this.result.offset)
                            dlen = this.result.offset - this.previousResult.offset;
                    }

                    if (dlen < 0)
                        if (model.mainRoute.readGlyph(this.result.edge, this.slotState) == 1)
                            dlen = Geometry.distanceOf(this.slotState);

                    dist += dlen;
                }
            }
        }

        return dist;
    }

    /**
     * Called when route data is received.
     *
     * @param request the original request
     * @param method the message type
     * @param data the data
     */
    public final void onBytesReceived(Record request, byte method, byte[] data)
    {
        int off = 0;

        if (method == 9)
        {
            if (entry == null)
                return;

            DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));

            try
            {
                if (entry.read(is) < 0)
                {
                    item = null;
                    entry = null;
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        else if (method == 7)
        {
            if (entry == null)
                return;

            DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));

            try
            {
                int version = is.readInt();

                /* Read the entry's children from the response. */
                entry.readChildren(is);

                /* Redraw only when the version matches the active layer. */
                if (version == routeScreen.activeLayer.version)
                {
                    if (entry.children.length > 0)
                    {
                        routeScreen.needsRedraw = true;
                        widget.refreshScreen();
                    }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        else if (method == 32)
        {
            flags = data[off];
        }

        else if (method == 34)
        {
            byte incidents = data[off++];
            byte severity = data[off++];

            if (severity == 2)
                severity = 7;
            else
                severity = 4;

            boolean required = true;

            listener.showStatus(incidents, severity, required);
        }

        else if (method == 33)
        {
            dataHandler.mode = RouteDataHandler.STATE_LOADED;

            try
            {
                dataHandler.parseResponse(data);
                updateMute();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        else if (method == 27)
        {
            byte bits = data[off++];
            boolean republish = (bits & 0x01) != 0;

            this.forced = (bits & 0x02) != 0;
            boolean hasPrefix = (bits & 0x04) != 0;

            int grade = 0;
            int dist = 0;

            if (republish)
            {
                grade = ((data[off++] & 0xFF) << 24) + ((data[off++] & 0xff) << 16) + ((data[off++] & 0xff) << 8) + (data[off++] & 0xff);
                this.model.mainRoute.setElapsedSeconds(grade);
                dist = ((data[off++] & 0xFF) << 8) + (data[off++] & 0xff);
                new StringBuffer().
                        append("number of events = ").
                        append(dist).
                        toString();
                this.model.mainRoute.initEntries(dist);
                this.routeScreen.setAutoAdvance(true);
            }

            if (this.forced)
                this.model.mainRoute.initRecords(((data[off++] & 0xFF) << 8) + (data[off++] & 0xff));

            if (hasPrefix)
                this.model.mainRoute.readPageMap(data, off);

            if ((this.flags & 0x02) == 0 && (this.flags & 0x04) == 0)
            {
                if (republish)
                    this.needsRefresh = true;
                else if (((RouteRecord) request).flags == 1)
                    this.needsReroute = true;
            }
        }

        else if (method == 28)
        {
            byte numrefs = data[off++];

            boolean hasLabels = (numrefs & 0x01) != 0;
            boolean coords = (numrefs & 0x02) != 0;
            boolean offsets = (numrefs & 0x04) != 0;

            int grade = 0;
            int dist = 0;
            int level = 0;

            /* Each of the first two length fields follows two unused bytes. */
            if (hasLabels)
            {
                off += 2;
                grade = ((data[off++] & 0xFF) << 8) + (data[off++] & 0xff);
            }

            if (coords)
            {
                off += 2;
                dist = ((data[off++] & 0xFF) << 8) + (data[off++] & 0xff);
            }

            if (offsets)
                level = ((data[off++] & 0xFF) << 8) + (data[off++] & 0xff);

            if (grade > 0)
            {
                this.model.mainRoute.readChunks(data, off, grade);
                off += grade;
            }

            if (dist > 0)
            {
                this.model.mainRoute.readEntries(data, off, dist);
                off += dist;
            }

            if (level > 0)
                this.model.mainRoute.readRecords(data, off, level);
        }
    }

    /**
     * Called when string data is received.
     *
     * @param request the original request
     * @param method the message type
     * @param data the data
     */
    public final void onStringReceived(Record request, byte method, String data)
    {
        if (request.getType() == 6)
        {
            item = null;
            entry = null;
            this.request = null;
        }

        if (request.getType() == 14)
        {
            pendingRequest = null;
            ((RouteRecord) request).hasTraffic = true;

            if (method == -61)
                listener.onRequestFailed(this.top, this.right);
        }
    }

    /**
     * Updates the flags after the request is done.
     *
     * @param request the original request
     */
    public final void onRequestDone(Record request)
    {
        if (request.getType() == 6)
            this.request = null;

        if (request.getType() == 14)
        {
            if (this.forced)
                this.model.dirty = true;

            pendingRequest = null;
            valid = true;
            ((ScreenContext) this).owner.closeWidget(800);

            this.model.mainRoute.finish(true);

            if (!((RouteRecord) request).hasTraffic)
                owner.reload();
        }
    }

    /**
     * Called when this method is finished accessing data.
     */
    public final void onFinished()
    {
    }

    /**
     * Retrieves route data from the server.
     *
     * @param snapshot current position
     * @param flags the new flags
     * @return <code>true</code> on success <code>false</code> otherwise
     */
    public final boolean sendRequest(Snapshot snapshot, byte flags)
    {
        boolean success = false;

        synchronized (lock)
        {
            if (snapshot.score != 0)
            {
                top = snapshot.top;
                right = snapshot.right;
                pendingRequest = new RouteRecord();
                pendingRequest.flags = flags;
                pendingRequest.distance = (short) snapshot.score;
                pendingRequest.duration = (short) snapshot.left;
                int priority = 0;
                if (flags == 1)
                    priority |= 1;

                if (!StoredSettings.secure)
                    priority |= 2;

                pendingRequest.priority = (byte) priority;

                int drivingSpeed = owner.getLevel();
                pendingRequest.trafficLevel = (drivingSpeed > 127) ? 127 : (byte) drivingSpeed;

                owner.getNetwork().submit(pendingRequest, this, 50);

                success = true;
                if (owner.feedback != null)
                    owner.feedback.vibrate(9);
            }
        }

        return success;
    }


    /**
     * Turns traffic reporting on (requests the route data) or off (drops the pending request) when it changes; on only while
     * the reports are on (StoredSettings.traffic): guidance's arrival turns it on at each beat.
     */
    public final void setActive(boolean active)
    {
        if (active == sending || active && !StoredSettings.traffic)
            return;
        sending = active;
        if (active)
            resume();
        else
            closeRequest();
    }

    /**
     * Drops the pending route request (the navigator's answer to cancelNeeded).
     */
    public final void flushQueue()
    {
        cancelNeeded = false;
        closeRequest();
    }

    /**
     * Drops the pending entry request (the navigator's answer to resetNeeded).
     */
    public final void clearQueue()
    {
        resetNeeded = false;
        if (request != null)
        {
            owner.getNetwork().cancel(request);
            request = null;
        }
    }

    /** Requests the route data again (guidance menu). */
    public final void repeatRoute()
    {
        resume();
    }

    /** Switches the guidance colours between day and night (guidance menu: the screens apply StoredSettings.darkTheme on their next beat). */
    public final void resetRoute()
    {
        StoredSettings.darkTheme = !StoredSettings.darkTheme;
        StoredSettings.settingsDirty = true;
    }

    /** Cancels the route as the navigator's stop does (the route cleared, guidance off) and shows the main menu (guidance menu, back). */
    public final void showMain()
    {
        listener.resetRoute(true);
        owner.setActive(false);
        owner.returnTo(100);
    }

    /** Shows the route screen before the given one. */
    public final void setMode(int screenId)
    {
        selectPrevious(screenId);
    }

    /** Shows the route screen after the given one. */
    public final void setDetailMode(int screenId)
    {
        selectNext(screenId);
    }

    /** Key pressed on a traffic row: starts tracking the current step. */
    public final void startDrag(int index)
    {
        pause();
    }

    /** Key released on a traffic row: stops locating. */
    public final void endDrag(int index)
    {
        skipFrame();
    }

    /** Applies the controls of the chosen option (mode); the traffic screen's Close: it leaves for guidance. */
    public final void selectOption(int option)
    {
        setState((byte) option);
        ((ScreenContext) this).owner.closeWidget(800);
    }

    /**
     * Cancels any pending network request.
     */
    public final void closeRequest()
    {
        if (pendingRequest != null)
        {
            owner.getNetwork().cancel(pendingRequest);
            pendingRequest = null;
        }
    }

    public final boolean isValid()
    {
        return valid;
    }

    public final long getDuration()
    {
        return model.mainRoute.getStartTime();
    }

    /**
     * Returns a list of event in the current route structure.
     *
     * @return traffic events
     */
    public final TrafficEvent[] getSegments()
    {
        int capacity = 10;
        TrafficEvent[] buf = new TrafficEvent[capacity];

        int index = 0;

        int id = 0;
        while (true)
        {
            TrafficEvent event = new TrafficEvent();
            if (!model.mainRoute.readEntryAt(event, id))
                break;

            if (event.startOffset <= this.limit)
            {
                if (index >= capacity)
                {
                    capacity += 10;
                    TrafficEvent[] nBuf = new TrafficEvent[capacity];
                    System.arraycopy(buf, 0, nBuf, 0, index);
                    buf = nBuf;
                }

                buf[index++] = event;
            }
            id++;
        }

        TrafficEvent[] result = new TrafficEvent[index];
        System.arraycopy(buf, 0, result, 0, index);

        return result;
    }

    public final int getCount()
    {
        return 181;
    }

    public final String getLabel()
    {
        return Strings.get(292);
    }

    /**
     * Updates the unloaded flag from the data handler.
     */
    public final void updateMute()
    {
        this.unloaded = !this.dataHandler.hasSlot();
    }

    /**
     * Reapplies the current mode.
     */
    public final void retryState()
    {
        setState(this.mode);
    }

    /**
     * Activates/deactivates controls depending on the current mode.
     *
     * @param mode the current mode
     */
    protected final void setState(byte mode)
    {
        this.mode = mode;

        if (mode == 2)
        {
            this.disabled = !((ScreenContext) this).owner.isEnabled(13);
        }

        else
        {
            /* Look up the ids of the controls for this mode. */
            int[] candidates = new int[2];
            int count = 1;
            switch (mode)
            {
                case 0:
                    count = 2;
                    candidates[1] = 24;
                    break;

                case 1:
                    count = 2;
                    candidates[1] = 25;
                    break;

                case 3:
                    count = 2;
                    candidates[1] = 26;
                    break;
            }

            candidates[0] = 13;

            for (int i = 0; i < count; i++)
                candidates[i] = ResourceTable.idOf(candidates[i]);

            this.disabled = !((ScreenContext) this).owner.anyEnabled(candidates, count, 0);
        }
    }
}

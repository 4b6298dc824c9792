/*
 * Builds a SessionInfoMessage from stored settings, device fields and any queued extra codes, and
 * submits it through the app dispatcher. It then decodes the type 11 reply in a fixed field order
 * into AppSettings, ServerParams, menuInfo, contacts and the tile id and version arrays. After a
 * successful decode, a kind of 1 to 3 opens the daily message screen, and a kind of -1 runs
 * handleAction with the fallback action or else the server's requestType. handleAction swaps in a
 * new UpdateListener from ScreenFactory and may start synchronisation through the Sink held in
 * listener, which is this object unless attach names another. startSync sends the UDM list, after
 * which handleUdmMessage uploads address book entries once.
 */
package inca.app.flow;

import app.core.io.Config;
import app.core.io.ServerMessage;
import app.core.io.Sender;
import app.core.io.Sink;
import app.core.io.Writer;
import app.location2.LocationItem;
import app.lookup.ServerParams;
import app.lookup.StringTable;
import app.map.TileCache2;
import app.net.RequestDispatcher;
import app.screen.UiFactory;
import app.ui.layout.DialogScreen;
import app.ui.layout.ScreenStack;
import app.ui.widget.Toolkit;
import inca.app.PolarisApp;
import inca.app.addressbook.AddressBook;
import inca.app.addressbook.AppSettings;
import inca.app.addressbook.TileStorage;
import inca.app.resources.AppConfigProvider;
import inca.app.gui.touch.screens.bluetooth.HiddenGestureScreen;
import inca.app.gui.touch.screens.info.DailyMessageScreen;
import inca.app.message.BatchMessage;
import inca.app.message.EntryTable;
import inca.app.message.ItemRecord;
import inca.app.message.ListMessage;
import inca.app.message.SessionInfoMessage;
import inca.app.handler.UpdateListener;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

// Sends the session request to the server and applies the settings, permissions and menus
// from its response.
public final class ServerSession
implements Sink, Writer, Sender {

    private static boolean traceEnabled = false;

    private PolarisApp app;

    // state
    private byte mode = 1;

    /**
     * Only ever set to true, when a send finds a stored sequence number of -1. While server
     * parameter 14 is present, it lets the reply set the map mode.
     */
    public boolean offline = false;
    /**
     * Sink that receives startSync and showError. The constructor points it at this object.
     */
    private Sink listener;
    /**
     * The request last sent, and whether cancelRequest has cancelled it. When both match,
     * onResponse and onError drop the callback. Each send resets requestSent to false.
     */
    private ServerMessage pendingRequest;
    private boolean requestSent;
    public String locationName;
    public int[] routeIds;

    public byte kind = -1;
    /**
     * requestType is the first byte of the reply: popScreen runs it, and so does the reply when no
     * fallback is set. defaultAction comes later in the reply and is run by onSecondaryAction. A
     * fallbackAction of 5 means none.
     */
    private byte requestType = 5;
    private byte defaultAction = 5;
    private byte fallbackAction = 5;
    private String actionId = null;
    public String subject = null;
    public String subtitle = null;
    public String body = null;
    public String primaryText = null;
    public String secondaryText = null;
    private String tranzId = null;
    public String title;
    public byte protocolVersion;
    public EntryTable[] contacts;

    public SessionInfo menuInfo = new SessionInfo();
    /**
     * Queued extra codes and values. pendingCount is the index of the last filled slot and is -1
     * when empty, so a send copies pendingCount + 1 entries and resets it to -1.
     */
    private short[] pendingCodes = new short[5];
    private String[] pendingValues = new String[5];
    private byte pendingCount = -1;
    private int permissionBits;
    /**
     * Parallel arrays from the reply: tileIds[i] has version tileVersions[i].
     */
    private int[] tileIds = null;
    private int[] tileVersions = null;
    /**
     * Handler for the current action. handleAction dismisses it before choosing the next one.
     */
    private UpdateListener currentState;
    /**
     * Set by startSync and sent as message.enabled. A reply or error for a message sent with it
     * false first waits for the login state.
     */
    private boolean busy;

    public ServerSession(PolarisApp app) {
        this.app = app;
        // Until attach names another Sink, startSync and showError calls go to this object's own
        // methods.
        listener = this;
    }

    public final void begin() {
        // Sends action 1 with no handler and no fallback, so a kind -1 reply runs the server's
        // requestType.
        attach(this);
    }

    public final void attach(Sink listener) {
        this.listener = listener;
        sendActionWithFallback((byte) 1, null, (byte) 5);
    }

    /**
     * The argument is not used: the top screen is popped and the server-chosen requestType is run.
     */
    public final void popScreen(boolean force) {
        ScreenStack.popScreen(false);
        handleAction(requestType);
    }

    public final void onSecondaryAction() {
        handleAction(defaultAction);
    }

    public final void sendAction(byte actionType, UpdateListener listener) {
        sendActionWithFallback(actionType, listener, (byte) 5);
    }

    public final void sendActionWithFallback(byte actionType, UpdateListener listener, byte fallback) {
        // A fallback of 5 marks none, and onResponse then uses requestType instead.
        fallbackAction = fallback;

        // A stored sequence number of -1 marks the session offline for the map mode step of the
        // reply.
        if (AppSettings.sequenceNumber == -1L) {
            offline = true;
        }

        // The handler may be null. It is kept so that handleAction can dismiss it later.
        currentState = listener;
        SessionInfoMessage message = new SessionInfoMessage();
        message.formatVersion = actionType;

        // Only type 3 carries the location name and only type 4 the route ids; other types add no
        // payload.
        switch (actionType) {
            default:
                break;
            case 3:
                message.comment = locationName;
                break;
            case 4:
                message.codes = routeIds;
                break;
        }

        PolarisApp app = this.app;
        boolean autoRefresh = AppSettings.autoRefresh;
        // The autoRefresh flag is consumed by a single type 1 request: it is cleared under the
        // settings lock, so later requests send the map style instead.
        if (autoRefresh && actionType == 1) {
            synchronized (AppSettings.lock) {
                AppSettings.autoRefresh = false;
                AppSettings.settingsLoaded = true;
            }
            message.mode = 4;
        } else {
            message.mode = AppSettings.mapStyle;
        }

        message.timestamp = AppSettings.sequenceNumber;
        message.deviceId = AppSettings.sessionToken;
        message.model = PolarisApp.getCurrentPlace(true);
        message.vendor = PolarisApp.getCurrentPlace(false);
        message.osVersion = AppSettings.platformName;
        message.locale = app.context.getLocaleTag();
        message.region = app.context.getDeviceVersion();
        message.network = app.context.getPlatformId();
        message.extra = app.context.getDeviceName();
        message.clientName = AppSettings.platformName + "." + AppSettings.carrierName + "." + AppSettings.hardwareModel;
        message.retryCount = Toolkit.getInstance().getRetryCount(null);
        message.sequence = Toolkit.getInstance().hasSequence(null);
        // collectFields fills ids and labels up to their length and returns how many slots it
        // used.
        message.labelCount = collectFields(message.ids, message.labels);
        message.pairCount = app.context.getAudioFormats(message.pairKeys, message.pairValues);

        if (pendingCount != -1) {
            message.extraCount = (byte) (pendingCount + 1);
            message.extraIds = new short[message.extraCount];
            message.extraNames = new String[message.extraCount];
            for (int i = 0; i < message.extraCount; i++) {
                message.extraIds[i] = pendingCodes[i];
                message.extraNames[i] = pendingValues[i];
            }
            pendingCount = -1;
        }

        message.enabled = busy;

        // pendingRequest is recorded before submit so that even an early callback is matched
        // against it.
        pendingRequest = message;
        requestSent = false;
        PolarisApp.getDispatcher().submit(message, this);
    }

    // individual actions on the session
    private void handleAction(byte actionType) {
        // The previous handler is dismissed first. It is then replaced by one from ScreenFactory
        // for actionType, unless it is a PackageUpdater, which is kept and attached again.
        UpdateListener state = currentState;
        if (state != null) {
            state.dismiss();
        }

        ScreenFactory factory = ScreenFactory.getInstance();
        boolean shouldCreate = true;
        if (currentState != null && currentState instanceof PackageUpdater) {
            shouldCreate = false;
        }
        if (shouldCreate) {
            UpdateListener newState = factory.createHandler(actionType);
            currentState = newState;
        }

        // Read again because the field may now hold the new handler, which is attached to this
        // session.
        state = currentState;
        if (state != null) {
            state.attach(this);
        }

        // Only codes 1, 4, 6, 12 and 21 take a further step here; other codes rely on the handler
        // alone. For example, a kind -1 reply after begin with requestType 1 ends in
        // listener.startSync.
        switch (actionType) {
            case 1: {
                listener.startSync();
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                break;
            }
            case 4: {
                if (tranzId.length() > 0) {
                    String message = StringTable.getString(253, "<TRANZ_ID>", tranzId);
                    DialogScreen dialog = new DialogScreen(message, false);
                    dialog.show();
                } else {
                    PolarisApp app = this.app;
                    app.shutdown(false);
                }
                break;
            }
            case 6:
            case 21: {
                // Codes 6 and 21 pass the actionId from the reply and a text naming the server
                // address.
                String appNameText = StringTable.getString(289, "<app_name>", ServerParams.serverAddress);
                app.context.requestPlatform(actionId, appNameText);
                break;
            }
            case 7: {
                break;
            }
            case 12: {
                listener.startSync();
                break;
            }
        }
    }

    // private sub-routines
    private void readLocations(DataInputStream stream)
    throws IOException {
        // Fields must be read in exactly this order: version, title, a skipped string, then a
        // table count followed by each table's header and items. A count of zero leaves contacts
        // null.
        protocolVersion = stream.readByte();
        title = stream.readUTF();
        stream.readUTF();

        byte tableCount = stream.readByte();
        EntryTable[] tables = tableCount != 0 ? new EntryTable[tableCount] : null;

        for (int i = 0; i < tableCount; i++) {
            byte type = stream.readByte();
            byte style = stream.readByte();
            String category = stream.readUTF();
            String icon = stream.readUTF();
            byte itemCount = stream.readByte();

            tables[i] = new EntryTable(type, style, category, icon, itemCount);

            for (int j = 0; j < itemCount; j++) {
                ItemRecord item = new ItemRecord();
                item.id = stream.readInt();
                item.label = stream.readUTF();
                item.name = stream.readUTF();
                stream.readUTF();
                item.description = stream.readUTF();
                // Bit 1 sets selected, bit 2 active and bit 8 visible; other bits are not read.
                // Flags of 11 set all three.
                int flags = stream.readInt();
                item.selected = (flags & 1) == 1;
                item.active = (flags & 2) == 2;
                item.visible = (flags & 8) == 8;
                item.updatedAt = stream.readLong();
                tables[i].add(item);
            }
        }

        contacts = tables;
    }

    public final void onAck(ServerMessage message, boolean requeued) {
    }

    public final void onComplete(ServerMessage message) {}

    public final void onError(ServerMessage request, byte errorCode, String errorText) {
        // Errors for a request silenced by cancelRequest are dropped.
        if (pendingRequest == request && requestSent) {
            return;
        }
        // Only session messages with type code 8 are handled; other failures are ignored.
        if (request.getTypeCode() == 8) {
            SessionInfoMessage session = (SessionInfoMessage) request;
            // A message sent before startSync waits for the login state, and returns quietly when
            // that state is STATE_DONE.
            if (!session.enabled) {
                int stateValue = app.waitForState(PolarisApp.STATE_LOGIN);
                if (stateValue == PolarisApp.STATE_DONE) {
                    return;
                }
            }
            // Pending dispatcher requests are cleared, and the error is shown through listener
            // unless its code is -61.
            PolarisApp.getDispatcher().clearPending();
            if (errorCode != -61 && listener != null) {
                listener.showError(errorCode, errorText);
                return;
            }
        }
    }

    public final boolean onResponse(ServerMessage request, byte typeCode, byte[] payload) {
        if (pendingRequest == request && requestSent) {
            return true;
        }

        boolean success = true;
        // Only reply type 11 is decoded. Any other type is accepted and ignored.
        if (typeCode == 11) {
            SessionInfoMessage session = (SessionInfoMessage) request;

            // The same login wait as in onError, with the splash dismissed before the check.
            if (!session.enabled) {
                int stateValue = app.waitForState(PolarisApp.STATE_LOGIN);
                app.context.dismissSplash();
                if (stateValue == PolarisApp.STATE_DONE) {
                    return true;
                }
            }

            DataInputStream stream =
                new DataInputStream(new ByteArrayInputStream(payload));

            // The payload is read strictly in sequence. A short or malformed field throws into the
            // catch below, and any settings read before it stay applied.
            try {
                requestType = stream.readByte();

                String tag = stream.readUTF();
                PolarisApp.getDispatcher().sessionTag = tag;

                long seqId = stream.readLong();
                AppSettings.sequenceNumber = seqId;

                // The sequence number is saved before the rest is parsed, so it survives a later
                // parse failure.
                AppSettings.saveSettings();

                permissionBits = stream.readInt();

                // Permission bits are applied only when requestType is 1, and bit 1 is not read.
                // For example, 0x22 sets hasUpdates and compassEnabled and starts traffic.
                boolean hasUpdates = requestType == 1;

                if (hasUpdates) {
                    AppSettings.hasUpdates = (permissionBits & 2) == 2;
                    AppSettings.syncPending = (permissionBits & 4) == 4;
                    AppSettings.offlineMode = (permissionBits & 8) == 8;
                    AppSettings.verboseLogging = (permissionBits & 16) == 16;
                    AppSettings.compassEnabled = (permissionBits & 32) == 32;
                    AppSettings.trafficWarned = (permissionBits & 64) == 64;
                    AppSettings.firstRun = (permissionBits & 128) == 128;
                    AppSettings.loggedIn = (permissionBits & 256) == 256;
                    AppSettings.locationLocked = (permissionBits & 512) == 512;
                    AppSettings.notificationsEnabled =
                        AppConfigProvider.getInstance().getConfig().getBoolean("SHOW_TRAFFIC_ON_MAP_TOGGLE");

                    if (AppSettings.hasUpdates) {
                        app.startTraffic();
                    }

                    String permissionLog =
                        "Permissions :\n========\n" +
                        "trafficPermit=" + AppSettings.hasUpdates + "\n" +
                        "speedCamPermit=" + AppSettings.syncPending + "\n" +
                        "cellIdPermit=" + AppSettings.verboseLogging + "\n" +
                        "publicTransportPermit=" + AppSettings.compassEnabled + "\n" +
                        "followMePermit=" + AppSettings.trafficWarned + "\n" +
                        "inCarPermit=" + AppSettings.offlineMode + "\n" +
                        "pedestrianPermit=" + AppSettings.loggedIn + "\n" +
                        "simulatePermit=" + AppSettings.locationLocked + "\n" +
                        "showAdvertisementPermit=" + AppSettings.firstRun + "\n" +
                        "trafficOnMapPermit=" + AppSettings.notificationsEnabled + "\n" +
                        "----------";
                }

                tranzId = stream.readUTF();
                kind = stream.readByte();
                subject = stream.readUTF();
                subtitle = stream.readUTF();
                body = stream.readUTF();
                primaryText = stream.readUTF();
                secondaryText = stream.readUTF();
                defaultAction = stream.readByte();
                actionId = stream.readUTF();
                stream.readByte();
                stream.readUTF();
                stream.readUTF();

                // An empty string keeps the previous menu title.
                String infoUrl = stream.readUTF();
                if (infoUrl.length() > 0) {
                    menuInfo.title = infoUrl;
                }

                // The menu is rebuilt: codes gets a new array, and the old texts are cleared
                // before count entries are read.
                menuInfo.count = stream.readByte();
                menuInfo.codes = new byte[menuInfo.count];
                menuInfo.items.removeAllElements();

                for (int i = 0; i < menuInfo.count; i++) {
                    String text = stream.readUTF();
                    byte code = stream.readByte();
                    menuInfo.codes[i] = code;
                    menuInfo.items.addElement(text);
                }

                readLocations(stream);

                // A count of zero or less keeps the previous ServerParams arrays.
                short countryCount = stream.readShort();

                if (countryCount > 0) {
                    ServerParams.paramIds = new short[countryCount];
                    ServerParams.paramValues = new String[countryCount];

                    for (short i = 0; i < countryCount; i++) {
                        ServerParams.paramIds[i] = stream.readShort();
                        ServerParams.paramValues[i] = stream.readUTF();
                    }
                }

                stream.readInt();
                stream.readShort();
                stream.readShort();

                byte tileCount = stream.readByte();
                tileIds = new int[tileCount];
                tileVersions = new int[tileCount];

                for (int i = 0; i < tileCount; i++) {
                    tileIds[i] = stream.readInt();
                    tileVersions[i] = stream.readInt();
                }

                // The value sent is multiplied by 1000 before it becomes the dispatcher's default
                // priority.
                int priority = stream.readInt();
                RequestDispatcher.setDefaultPriority(priority * 1000);

                // Without stored tile arrays, the received ones are stored. Otherwise they replace
                // the stored ones, after applyConfig, only when some id appears in both with
                // different versions. Stored 5 at version 1 and received 5 at version 2 trigger
                // this, while a new id alone does not. After a replacement, later tiles are
                // compared against the new arrays and match.
                if (AppSettings.waypointIds == null || AppSettings.routeIds == null) {
                    synchronized (AppSettings.lock) {
                        AppSettings.waypointIds = tileIds;
                        AppSettings.routeIds = tileVersions;
                        AppSettings.waypointCount = tileCount;
                        AppSettings.settingsLoaded = true;
                    }
                } else {
                    for (int i = 0; i < tileCount; i++) {
                        for (int j = 0; j < AppSettings.waypointCount; j++) {
                            if (AppSettings.waypointIds[j] != tileIds[i]) {
                                continue;
                            }
                            if (AppSettings.routeIds[j] == tileVersions[i]) {
                                continue;
                            }
                            TileStorage.getInstance(app).applyConfig((Config) null);
                            AppSettings.waypointIds = tileIds;
                            AppSettings.routeIds = tileVersions;
                            AppSettings.waypointCount = tileCount;
                            AppSettings.settingsLoaded = true;
                            break;
                        }
                    }
                }

                // Server parameter 14 sets the map mode only for an offline session. Values of 4
                // or more use the configured default, and a non-numeric value throws into the
                // parse error path.
                if (ServerParams.hasParam((short) 14) && offline) {
                    byte dialog = Byte.parseByte(ServerParams.getParam((short) 14));
                    if (dialog >= 4) {
                        byte defaultMapMode = AppConfigProvider.getInstance().getConfig().getByte("DEFAULT_DISTANCE_UNITS");
                        AppSettings.setMapMode(defaultMapMode);
                    } else {
                        AppSettings.setMapMode(dialog);
                    }
                }

                stream.readBoolean();

                int layerCount = stream.readInt();
                // The count is checked against the bytes left, four per id, before allocating.
                // With 12 bytes remaining at most 3 ids are accepted, and anything else fails the
                // parse.
                if (layerCount < 0 || layerCount > stream.available() / 4) {
                    throw new IOException("Invalid layer count: " + layerCount);
                }
                AppSettings.mapLayerIds = new int[layerCount];
                for (int i = 0; i < layerCount; i++) {
                    AppSettings.mapLayerIds[i] = stream.readInt();
                }

                AppSettings.adsDisabled = stream.readBoolean();
                stream.close();

                // searchEnabled is set when any layer id, written as a decimal string, equals an
                // entry in ugcProviders. It is never cleared here.
                for (int i = 0; i < AppSettings.mapLayerIds.length; i++) {
                    String providerId = String.valueOf(AppSettings.mapLayerIds[i]);
                    if (AppSettings.ugcProviders != null) {
                        for (int j = 0; j < AppSettings.ugcProviders.length; j++) {
                            if (providerId.equals(AppSettings.ugcProviders[j])) {
                                AppSettings.searchEnabled = true;
                            }
                        }
                    }
                }

            } catch (Exception ex) {
                // A failed parse reports error -2 through listener and skips the follow-up action
                // below.
                success = false;
                listener.showError((byte) -2, TileCache2.getErrorMessage((byte) -2, "Error parsing response"));
            }

            if (success) {
                // Kinds 1 to 3 drop the current handler and show screen 527. Kind -1 runs the
                // fallback action if one was given, else requestType. Other kinds do nothing more.
                switch (kind) {
                    case 1:
                    case 2:
                    case 3: {
                        currentState = null;
                        DailyMessageScreen screen =
                            (DailyMessageScreen) app.getScreen(527);
                        screen.attach(this);
                        break;
                    }
                    case -1: {
                        if (fallbackAction != 5) {
                            handleAction(fallbackAction);
                            break;
                        }
                        handleAction(requestType);
                        break;
                    }
                }
            }

            return true;
        }
        return true;
    }

    public final void startSync() {
        // busy is set first, so session messages sent from now on carry enabled true and skip the
        // login wait, even if the next check returns early.
        busy = true;

        // While server parameter 16 is present and the compass is not visible, the sync stops
        // here.
        if (ServerParams.hasParam((short) 16) && !AppSettings.compassVisible) {
            return;
        }

        ScreenStack.popScreen(false);

        UiFactory factory = UiFactory.getInstance2();
        int selectedTab = -1;
        factory.setSelectedTab(selectedTab);

        app.openScreen(6);

        boolean uploadAddressBook = AppConfigProvider.getInstance().getConfig().getBoolean("USE_UDM_ADDRESS_BOOK");
        boolean uploadSentLocations = AppConfigProvider.getInstance().getConfig().getBoolean("USE_UDM_SENT_LOCATIONS");

        // Only the address book adds an entry, with kind 1 and the current revision. With only
        // sent locations enabled, the list goes out with no entries.
        if (uploadAddressBook || uploadSentLocations) {
            ListMessage listMessage = new ListMessage();
            if (uploadAddressBook) {
                listMessage.kinds[listMessage.itemCount] = 1;

                listMessage.counts[listMessage.itemCount] = AddressBook.revision;

                listMessage.itemCount++;
            }
            app.getUdmChannel().send(listMessage, this, false);
        }

        app.showMainScreen();
    }

    public final void showError(byte code, String defaultText) {
        // The splash is dismissed before the error dialog from screen 10504 is shown.
        app.context.dismissSplash();
        String text = TileCache2.getErrorMessage(code, defaultText);
        HiddenGestureScreen dialog = (HiddenGestureScreen) app.getScreen(10504);
        dialog.showConfirmDialog(text, app.getDismissCommand(false), null);
    }

    public final void cancelRequest() {
        // Cancels only once. requestSent then makes onResponse and onError ignore that request.
        if (!requestSent) {
            PolarisApp.getDispatcher().cancelRequests(pendingRequest, false);
            requestSent = true;
        }
    }

    public final void handleUdmResult(ServerMessage request, String payload) {
        boolean uploadAddressBook = AppConfigProvider.getInstance().getConfig().getBoolean("USE_UDM_ADDRESS_BOOK");

        // A result for the address book ends mode 1, so handleUdmMessage will no longer start the
        // upload.
        if (uploadAddressBook && mode == 1) {
            mode = 2;
        }

        app.addressBook.handleUdmResult(request, payload);
    }

    public final void handleUdmMessage(ServerMessage request) {
        boolean uploadAddressBook = AppConfigProvider.getInstance().getConfig().getBoolean("USE_UDM_ADDRESS_BOOK");
        boolean uploadSentLocations = AppConfigProvider.getInstance().getConfig().getBoolean("USE_UDM_SENT_LOCATIONS");

        // With both UDM options on and mode 1, the address book receives the message twice: once
        // here and once below.
        if (uploadAddressBook) {
            app.addressBook.handleUdmMessage(request);
        }

        if (mode == 1) {
            if (uploadSentLocations) {
                app.addressBook.handleUdmMessage(request);
            }
            // The upload runs once, because mode moves to 2 before the batch is built. The key
            // count is narrowed to a byte, so the list must hold no more than 127 keys.
            if (uploadAddressBook) {
                mode = 2;
                Vector keys = app.addressBook.getKeyList((byte) 60);
                byte count = (byte) keys.size();
                BatchMessage batchMessage = new BatchMessage();
                batchMessage.reset();
                batchMessage.routes = new LocationItem[count];
                batchMessage.flags = 1;
                batchMessage.idCount = 0;
                batchMessage.stopCount = 0;

                // Only entries with an id of zero or less go into the batch, and nothing is sent
                // when none qualify.
                for (int i = 0; i < count; i++) {
                    LocationItem entry = app.addressBook.getEntry(keys.elementAt(i));
                    if (entry.getId() <= 0L) {
                        batchMessage.routes[batchMessage.routeCount] = entry;
                        batchMessage.routeCount++;
                    }
                }

                if (batchMessage.routeCount > 0) {
                    app.getUdmChannel().send(batchMessage, this, false);
                }
            }
        }
    }

    // private: collect device info fields
    private int collectFields(byte[] ids, String[] labels) {
        // Device values are tried in the order 0, 2, 1, 3, 4 and stored under ids 8, 9, 7, 11 and
        // 4. Each is stored only while a slot is free and the value is non-blank. Value 0 is only
        // checked for being empty, without trimming, and any exception from reading it is ignored.
        // With two slots, value 0 "a", value 2 "12x" and value 1 "b" give ids 8 and 7 and a count
        // of 2.
        int count = 0;

        if (ids.length > 0) {
            try {
                String srcValue = app.context.getDeviceValue(0);
                if (srcValue != null && srcValue.length() > 0) {
                    ids[count] = 8;
                    labels[count] = srcValue;
                    count++;
                }
            } catch (Exception ex) {

            }
        }

        if (ids.length > count) {
            String srcValue = app.context.getDeviceValue(2);
            if (srcValue != null && srcValue.trim().length() > 0) {
                // A non-numeric device value 2 just leaves that field out.
                try {
                    Long.parseLong(srcValue);
                    ids[count] = 9;
                    labels[count] = srcValue;
                    count++;
                } catch (NumberFormatException ex) {

                }
            }
        }

        if (ids.length > count) {
            String srcValue = app.context.getDeviceValue(1);
            if (srcValue != null && srcValue.trim().length() > 0) {
                ids[count] = 7;
                labels[count] = srcValue;
                count++;
            }
        }

        if (ids.length > count) {
            String srcValue = app.context.getDeviceValue(3);
            if (srcValue != null && srcValue.trim().length() > 0) {
                ids[count] = 11;
                labels[count] = srcValue;
                count++;
            }
        }

        if (ids.length > count) {
            String srcValue = app.context.getDeviceValue(4);
            if (srcValue != null && srcValue.trim().length() > 0) {
                ids[count] = 4;
                labels[count] = srcValue;
                ++count;
            }
        }

        return count;
    }

    // cancels the pending session request when its type is 4 or 9
    public final void resend() {
        // Unlike cancelRequest, this leaves requestSent unchanged.
        if (pendingRequest instanceof SessionInfoMessage) {
            SessionInfoMessage message = (SessionInfoMessage) pendingRequest;

            if (message.formatVersion == 4 ||
                message.formatVersion == 9) {
                PolarisApp.getDispatcher().cancelRequests(message, false);
            }
        }
    }
}

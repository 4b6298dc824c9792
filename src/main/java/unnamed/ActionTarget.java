package unnamed;

import java.util.Vector;

/**
 * The application controller of the keypad program: owns the screen, the handlers and screens made by GameSettings, the route state and the server queue.
 */
public class ActionTarget implements ItemFilter {

    /** The MIDlet, kept under the names its callers use. */
    public BaseMidlet connector;
    public BaseMidlet connection;
    public BaseMidlet platform;
    public BaseMidlet handset;

    /** Application-Name from the JAD. */
    public String appName;

    /** Route and GPS state of the session. */
    public RouteInfo routeInfo;

    /** The canvas all screens are shown on. */
    protected GameScreen screen;

    /** Factory and cache of handlers and screens by id. */
    protected GameSettings factory;

    /** Screens shown so far; the last one is on screen. goBack returns to the one below. */
    private final Vector history = new Vector();

    /** True while goBack shows the screen below again: a return, not an opening (BaseScreen.onEnter). */
    boolean returning;

    /** The controller of the running program (BaseScreen rows reach it without a handler). */
    public static ActionTarget current;

    private boolean started;
    private boolean closing;
    private int callState;
    private boolean busy;
    private boolean inputEnabled = true;
    private int sessionState;
    private int mode;
    private ScreenTimer redrawTimer;
    private final ImageFactory imageFactory = new ImageFactory();

    public ActionTarget(BaseMidlet midlet, String appName) {
        this.connector = midlet;
        this.connection = midlet;
        this.platform = midlet;
        this.handset = midlet;
        this.appName = appName;
        AppSettings.appTitle = AppSettings.serverName = appName;
        this.routeInfo = new RouteInfo();
        current = this;
        initState();
        loadResources();
    }

    /**
     * Loads what the screens need before the canvas builds its menus (the MIDlet sets the menu
     * fonts and labels right after making this controller): the string table, settings and
     * images of the current language, the image loaders and the stores.
     */
    private void loadResources() {
        RecordStoreAccess store = connector.getStoreManager();
        RecordStoreAccess resources = connector.getResourceStoreManager();

        // the server's pages (store "cdeck") are brought up to date before the image loader reads them
        ResourceStoreManager.setStore(resources);
        new AppState(this).load(getConnection(), new String[] {"cdeck"}, true, this.appName);
        ResourceManager.init(resources, BaseMidlet.m_tmpCurrentLang);
        StoredSettings.setVoice(BaseMidlet.m_tmpCurrentLang);
        ResourceManager.getInstance().loadAll();

        CachedResourceLoader images = new CachedResourceLoader(resources);
        images.load();
        ImageCache.setLoader(images);

        HistoryStore.setStoreAccess(store);
        SmsListScreen.setStoreAccess(store);
        DetailedAddressItem.setImageFactory(imageFactory);
    }

    // ---- start and end ---------------------------------------------------------------------

    /** Binds the canvas and the screen factory; the factory gets this controller. */
    public void attach(GameScreen screen, GameSettings factory) {
        this.screen = screen;
        this.factory = factory;
        factory.init(this);
    }

    /**
     * Starts the program behind the splash: the timer thread (splash dots), the fixed
     * controllers, then the first screen.
     */
    public void start() {
        if (started) {
            return;
        }
        started = true;

        Scheduler.start(BaseMidlet.TIMER_PRIORITY);
        Config.versionName = StoredSettings.appVersion == null ? "" : StoredSettings.appVersion;
        Config.buildNumber = StoredSettings.buildNumber == null ? "" : StoredSettings.buildNumber;
        screen.setAnimating(true);

        factory.createMainScreen();
        factory.createSecondScreen();
        // the navigator follows the position (its GPS source) and guides along the calculated route
        RouteNavigator navigator = new RouteNavigator(this, this.connector);
        ((RouteCalculator) factory.getHandler(400)).init(navigator, this.routeInfo);
        this.routeInfo.reset = true;
        navigator.start();

        // The main menu (100); location messages are received from the start.
        showScreen(100);
        connector.listenForIncomingSms();
    }

    /** Stops timers and the canvas and saves the settings; exit also ends the MIDlet. */
    public void shutdown(boolean exit) {
        if (closing) {
            return;
        }
        closing = true;
        // the settings, the history and the inbox are kept for the next run
        flush();
        SmsListScreen.saveItems();
        Scheduler.stopTimer();
        if (screen != null) {
            screen.shutdown();
        }
        if (exit) {
            connector.destroyMidlet();
        }
    }

    /** The exit command: shuts down and ends the MIDlet (the flag is the "ask first" choice). */
    public void close(boolean confirm) {
        shutdown(true);
    }

    public void exit(boolean confirm) {
        close(confirm);
    }

    public void setCallState(int state) {
        this.callState = state;
    }

    /** Starts the SMS channel (handler 700) listening for incoming messages. */
    public void startSmsListening() {
        ((SmsChannel) getComponent(700)).startListening();
    }

    // ---- used by the route, map and message handlers (files N-Z) ---------------------------------

    /** The route/GPS state under the names the handlers use. */
    public RouteInfo state;
    public RouteInfo session;
    public RouteInfo gameModel;
    public RouteInfo gameState;
    /** The navigation state under the name the map screen reads (same object as state). */
    public RouteInfo navigator;
    /** The state under the name the item form reads its chosen place from (same object as state). */
    public RouteInfo selection;
    /** Optional hook told of state events (route started, recalculated...); null when unused. */
    public StateListener listener;
    public StateListener notifier;
    /** The MIDlet as the backlight owner. */
    public BaseMidlet display;
    /** This controller under the name the SMS channel uses. */
    public ActionTarget screenManager;
    /** 0 while the network is usable. */
    public int networkState;
    /** Requests to the server (one queue, reached under several names). */
    private NetworkManager network;
    /** Id of the route calculator in use and the URL to open after the route. */
    private int currentRoute = 400;
    private String pendingUrl;
    private boolean active;
    private boolean editing;

    private void initState() {
        this.state = this.session = this.gameModel = this.gameState = this.routeInfo;
        this.navigator = this.routeInfo;
        this.selection = this.routeInfo;
        this.display = this.connector;
        this.screenManager = this;
        this.network = new NetworkManager(this);
        this.feedback = new Feedback(this.connector);
    }

    public NetworkManager getConnection() {
        if (this.network == null) {
            this.initState();
        }
        return this.network;
    }

    public NetworkManager getRequestQueue() {
        return getConnection();
    }

    public NetworkManager getRequestBuffer() {
        return getConnection();
    }

    public NetworkManager getRouteSender() {
        return getConnection();
    }

    public NetworkManager getRouteService() {
        return getConnection();
    }

    public NetworkManager getNetwork() {
        return getConnection();
    }

    public NetworkManager getQueue() {
        return getConnection();
    }

    /** The network state for the request threads (0 = usable). */
    public byte getNetworkState() {
        return (byte) this.networkState;
    }

    /** The SMS channel's connection is in use (the send mode it set, 1) or done with (0); the server link stays as it is. */
    public void setConnected(boolean on) {
        setMode(on ? 1 : 0);
    }

    public boolean isConnected() {
        return this.networkState == 0;
    }

    public boolean isConnected(boolean check) {
        return isConnected() && (!check || this.routeInfo.online);
    }

    public boolean isDisconnected() {
        return !isConnected();
    }

    public void resetConnection() {
        this.networkState = 0;
    }

    public void resetSession() {
        this.routeInfo.connectionState = 0;
        this.routeInfo.online = true;
    }

    /** The handler of an id under the names the handlers use. */
    public ScreenContext getContext(int id) {
        return getComponent(id);
    }

    public ScreenContext getRouter(int id) {
        this.currentRoute = id;
        return getComponent(id);
    }

    public ScreenContext getSlot(int id) {
        return getComponent(id);
    }

    public RouteCalculator getRouteCalculator() {
        return (RouteCalculator) getComponent(this.currentRoute);
    }

    public int getCurrentRoute() {
        return this.currentRoute;
    }

    // ---- GPS ------------------------------------------------------------------------------------

    /** True while a GPS source is running and its last record is a valid fix. */
    public boolean hasFix(boolean wait) {
        Controller gps = this.routeInfo.locator;
        return gps != null && gps.getMode() == 1 && this.routeInfo.record.isValid();
    }

    /** The current position is usable (a GPS fix) for a route from or to it. */
    public boolean confirm(boolean wait) {
        return hasFix(wait);
    }

    /** Same as confirm: the current position (the selection "current location") is usable; it then holds the fix. */
    public boolean isSelectionUsable(boolean wait) {
        boolean usable = confirm(wait);
        if (usable) this.routeInfo.applySelection(this.routeInfo.gpsFix);
        return usable;
    }

    public boolean isGpsActive(boolean check) {
        Controller gps = this.routeInfo.locator;
        return StoredSettings.gpsEnabled && gps != null && (!check || gps.getMode() != 0) && this.routeInfo.record.isValid();
    }

    public boolean isTracking(boolean check) {
        return isGpsActive(check) && this.active;
    }

    /** Navigation (guidance) on or off. */
    public void setActive(boolean on) {
        this.active = on;
        this.routeInfo.active = on;
    }

    // ---- navigation requests ----------------------------------------------------------------------

    /**
     * Shows the navigator's screen of an id: the guidance screen (400 map, 401 arrows) once guidance starts, the planner
     * (300) when it ends. The route calculation's progress (3) and its status text (2) are over then and leave the history.
     */
    public boolean request(int id) {
        hideProgress(false);
        closeScreen(2);
        showScreen(id);
        return true;
    }

    /** As request, when a text (pendingText) goes with the destination. */
    public boolean requestWithData(int id) {
        return request(id);
    }

    public void sendRequest(int id) {
        request(id);
    }

    public void sendWithData(int id) {
        requestWithData(id);
    }

    public String getPendingUrl() {
        String url = this.pendingUrl;
        this.pendingUrl = null;
        return url;
    }

    /** The text that goes with the destination (routeInfo.pendingText), taken once. */
    public String getPendingText() {
        String text = this.routeInfo.pendingText;
        this.routeInfo.pendingText = null;
        return text;
    }

    /** Opens a URL through the MIDlet (platformRequest); the caller continues afterwards. */
    public void open(String url, Object caller) {
        this.connector.makeURLConnection(url, this.appName);
    }

    /** Calls a number through the navigator (callNumber refuses one shorter than 2 with message 94): the inbox's sender, a place's phone. */
    public void openUrl(String url) {
        nav().callNumber(url);
    }

    /** Calls a place's number (the nearby-places list's Call); same as openUrl. */
    public void openLink(String url) {
        openUrl(url);
    }

    /** Shows the screen of an id (the form, list or map the id names). */
    public void openSection(int id) {
        showScreen(id);
    }

    public void openMenu(int id) {
        showScreen(id);
    }

    /**
     * Lets the user choose a place for a selectable: with a named menu the server forms (handler
     * 1000) start at that page, near the item when given (the places nearby without a local page);
     * without, the address menu (handler 601) shows its choice (screen 600).
     */
    public void openMenu(Selectable source, String menu, DataItem item) {
        if (menu != null) {
            CDeckController forms = (CDeckController) getComponent(1000);
            forms.setTarget(menu, item);
            forms.start(source);
            return;
        }
        ((MenuHost) getComponent(601)).open(source);
    }

    /** Same as openMenu(Selectable, String, DataItem) (route screen). */
    public void navigate(Selectable source, String menu, DataItem item) {
        openMenu(source, menu, item);
    }

    /** Begins the change to the screen shown next (the route map's traffic list: kind 1), as beginTransition. */
    public void showMenu(int kind) {
        beginTransition(kind);
    }

    public void showMenu(int id, ScreenContext handler) {
        showScreen(id, handler);
    }

    public void switchScreen(int id) {
        showScreen(id);
    }

    /** The navigator's timer asks for this each minute: the screen of the id is drawn again when it is the one shown. */
    public void switchTo(int id) {
        if (getScreenId() == id) {
            refresh();
        }
    }

    public void navigateTo(int id, int arg) {
        openScreen(id, arg);
    }

    public void runAction(int id) {
        showScreen(id);
    }

    public void runAction(int id, int arg) {
        openScreen(id, arg);
    }

    public void finishScreen() {
        goBack();
    }

    public void exit() {
        exit(false);
    }

    /** A place was chosen for the screen of an id: it shows again (the choice screens above it close). */
    public void refresh(int id) {
        if (!hideWidget(id)) {
            refresh();
        }
    }

    public void invalidate(int id) {
        refresh(id);
    }

    /** The inbox's question is answered: it closes (as a job's answer does) and the list is shown again. */
    public void refreshMenu(int id) {
        setState(id);
        refresh();
    }

    public void refreshUi() {
        refresh();
    }

    public void requestRedraw() {
        refresh();
    }

    /** The shown screen takes its rows anew (the category list one level up), then repaints. */
    public void reload(boolean all) {
        Widget top = getCurrentScreen();
        if (top instanceof BaseScreen) {
            ((BaseScreen) top).onRefresh();
        }
        refresh();
    }

    public void reload() {
        reload(true);
    }

    public void setProgress(boolean on) {
        showProgress(on);
    }

    /** A place picked from a list under the home handler (pendingItem) is shown on the map. */
    public void setEditing(boolean on, boolean repaint) {
        this.editing = on;
        if (on && this.routeInfo.pendingItem != null) {
            openMap(this.routeInfo.pendingItem);
        }
        if (repaint) {
            refresh();
        }
    }

    // ---- links of ServerLink ------------------------------------------------------------------

    /** The inbox (main menu): the SMS list syncs with the server, then shows its screen (702). */
    public void addLink(ServerLink link) {
        ((SmsListScreen) getComponent(702)).setListener(link);
    }

    /** Plan route (main menu): the route planner (screen 300 of handler 300). */
    public void pushLink(ServerLink link) {
        showScreen(300);
    }

    /** Address book (main menu): the saved places (screen 650 of handler 650). */
    public void removeLink(ServerLink link) {
        ((LocationShare) getComponent(650)).setParent(link);
    }

    public ImageFactory getIcons() {
        return getImageFactory();
    }

    public ImageFactory getImages() {
        return getImageFactory();
    }

    /** The voice guidance player; set by whoever creates it (null: guidance stays silent). */
    public StreamingPlayer player;

    /**
     * Hands a guidance prompt (sound entries, see RouteNavigator.recalcRouteTimes) to the voice
     * player; false when there is no player or it is busy. The playback offset is already applied
     * by the caller's timing.
     */
    public boolean sendBytes(int[] sounds, int count, int offset) {
        int[] prompt = new int[count];
        System.arraycopy(sounds, 0, prompt, 0, count);
        return this.player != null && this.player.play(prompt, count);
    }

    /** Turns voice guidance on or off: stores the setting and (de)activates the player. */
    public void setSoundEnabled(boolean on) {
        StoredSettings.soundOn = on;
        StoredSettings.settingsDirty = true;
        if (this.player != null) {
            this.player.setActive(on);
        }
    }

    /** The loaded settings of the resource manager; when load is set they are loaded first. */
    public CountryList getSettings(boolean load) {
        if (load && ResourceManager.getInstance().getSettings() == null) {
            ResourceManager.getInstance().loadAll();
        }
        return ResourceManager.getInstance().getSettings();
    }

    // ---- items, messages and dialogs of the handlers (files N-Z) ---------------------------------

    /** Listeners registered by id (the traffic handler listens for 405). */
    private final java.util.Hashtable registered = new java.util.Hashtable();

    public void registerListener(int id, Object l) {
        this.registered.put(new Integer(id), l);
    }

    /** A description of a location: its own text (an address's street and town), not its label (an address found holds the search's country there, "GB--"). */
    public String describe(DataItem item, boolean full, int lines, int style) {
        if (item == null) {
            return "";
        }
        return item.getDisplayText(lines == 1);
    }

    public String describeItem(DataItem item, boolean full, int lines, int style) {
        return describe(item, full, lines, style);
    }

    public String getDeviceInfo() {
        return this.handset.getHandsetType() + ";" + StoredSettings.softwareVersion + ";" + StoredSettings.buildNumber;
    }

    /** The maps' Send (the place under the cursor and its name): as showDetail. */
    public void announce(String action, Object source, DataItem target) {
        showDetail(action, null, target);
    }

    public void showNotice(Object source, String text, int style) {
        showMessage(source, text, style);
    }

    public void showText(String text, Object source) {
        showMessage(source, text, 1);
    }

    public void showBusy(Object source, String text) {
        showProgress(true);
        showMessage(source, text, 1);
    }

    public void showDialog(Object listener, String text) {
        showMessage(listener, text, 3);
    }

    public void showDialog(Object listener, String text, int style) {
        showMessage(listener, text, style);
    }

    public void showDialog(String title, String text, int style, int timeout) {
        showMessage(null, title == null ? text : title + "\n" + text, style, timeout);
    }

    /** Sends a place by SMS under a name (the place's own when empty): the SMS channel's send screen (701). */
    public void showDetail(String detail, String hint, DataItem item) {
        ((SmsChannel) getComponent(700)).startSend(detail, hint, item);
    }

    public void showDetail(DataItem item, String caption, javax.microedition.lcdui.Image icon, Object a, Object b,
            Object source) {
        showMessage(source, caption != null ? caption : describe(item, true, 3, 0), 1);
    }

    /** Shows a place (inbox "Show on map") on the map screen (499), as showMap. */
    public void showItem(DataItem item, String detail, javax.microedition.lcdui.Image icon, String hint, Object a,
            Object b) {
        openMap(item);
    }

    /** Shows an opened item's text (item forms); same as showDetail. */
    public void showItem(String detail, String hint, DataItem item) {
        showDetail(detail, hint, item);
    }

    /** Shows an item form's message text in the given style. */
    public void showItem(String title, String text, int style) {
        showMessage(null, title == null ? text : title + "\n" + text, style);
    }

    /** Shows a place (nearby-places list) on the map screen (499), as openMap; its text, image, link and icon are not shown. */
    public void showMap(DataItem item, String detail, javax.microedition.lcdui.Image icon, String hint, Object a,
            Object b) {
        openMap(item);
    }

    /** Shows a place's info (address menu); same as showDetail. */
    public void showInfo(String detail, String hint, DataItem item) {
        showDetail(detail, hint, item);
    }

    /** Shows a menu's title and subtitle (address menu). */
    public void showDetails(Selectable source) {
        String sub = source.getSubtitle();
        showMessage(null, sub == null ? source.getTitle() : source.getTitle() + "\n" + sub, 1);
    }

    /** Hands the current item to the selectable (address menu "commit"). */
    public void commit(Selectable source) {
        selectItem(this.routeInfo.currentItem, source);
    }

    /** Shows the next step of the address menu: the address entry screen (601). */
    public void showNextMenu() {
        showScreen(601);
    }

    /** Shows a place's details (nearby-places list); same as showDetail. */
    public void showDetails(String detail, String hint, DataItem item) {
        showDetail(detail, hint, item);
    }

    /** "Save" (planner, places nearby, maps): as callItem, back to screenId. */
    public void openItem(DataItem item, int screenId) {
        callItem(item, screenId);
    }

    public void open(DataItem item) {
        this.routeInfo.target = item;
        openMap(item);
    }

    /** "Navigate" (places nearby): the current place, and the route planner's destination as showItem. */
    public void select(DataItem item) {
        this.routeInfo.currentItem = item;
        showItem(item);
    }

    /** The place of the main menu's My location (the own position) is the current place and is shown on the map (499). */
    public void selectItem(DataItem item) {
        this.routeInfo.currentItem = item;
        openMap(item);
    }

    /** The planner's Send: as showDetail (the SMS send screen). */
    public void openAddress(String info, String extra, DataItem item) {
        showDetail(info, extra, item);
    }

    /** The planner's Show on map option: as open(DataItem). */
    public void openWithListener(DataItem item, ScreenContext listener) {
        open(item);
    }

    // ---- saved places (LocationShare, handler 650) ----------------------------------------------

    /** Opens a saved place in the details screen (101): the entry's name, icon, path and host, with the main menu's link (mode 4 after the address book row, so its share buttons show). */
    public void openEntryWith(DataItem item, String name, javax.microedition.lcdui.Image icon, String path,
            String host, Object source) {
        DetailModel model = (DetailModel) getComponent(101);
        model.link = (ServerLink) getComponent(100);
        model.item = item;
        model.title = name;
        model.icon = icon;
        model.textA = path;
        model.textC = host;
        showScreen(101, model);
    }

    /** "Navigate" (saved places, their details, the inbox): the route planner (300) with the place as its destination. */
    public void showItem(DataItem item) {
        this.routeInfo.destination = item.duplicate();
        showScreen(300);
    }

    /** Shows a place on the map screen (499): the map handler asks the server for its view. */
    public void openMap(DataItem item) {
        ((RouteScreen) getComponent(499)).startRoute(item);
    }

    /** Asks a yes/no question: yes calls answer.onStart(), no answer.onStop() (same as confirm). */
    public void requestText(String text, Callback answer) {
        confirm(text, answer);
    }

    /** Shows the screen of an id for a handler (an entry's edit screen 651). */
    public void attach(int id, ScreenContext handler) {
        showScreen(id, handler);
    }

    /** Shows the progress screen with a text for a handler's job (same as showProgress). */
    public void setScreen(ProgressOwner job, String text) {
        showProgress(job, text);
    }

    /** A position place (types 11/12: tag, value) is asked of the GPS source for the requester. */
    public void openLink(int tag, int value, Object requester) {
        requestLocation(requester, true, 50, false);
    }

    /** The item form opens its chosen place (tag, value); same as openLink(int, int, Object). */
    public void open(int tag, int value, TextCallback requester) {
        openLink(tag, value, requester);
    }

    /** Lets the user pick a place for a selectable: the address menu answers with onSelect. */
    public void submit(Selectable source) {
        openMenu(source, null, null);
    }

    /** Starts the server session over (login again). */
    public void relogin() {
        resetConnection();
        resetSession();
    }

    // ---- server forms (CDeckController, handler 1000) -------------------------------------------

    /** The record store of the program (form history); same as getDataStore. */
    public RecordStoreAccess getRecordStore() {
        return getDataStore();
    }

    /** A handler's request to the server starts: the busy screen with the request's name. */
    public void beginRequest(Object job, String name) {
        showBusy(job, name);
    }

    /** Shows the place screen (300) for a place. */
    public void openAddress(DataItem item) {
        this.routeInfo.destination = item;
        showScreen(300);
    }

    /** Searches the address service (handler 601) for a name. */
    public void searchFor(String name) {
        ((MenuHost) getComponent(601)).submit(name, null, null, null, null);
    }

    /** Shows the address menu (601) with a place as target; returnId is the asking widget. */
    public void showPicker(DataItem item, int returnId) {
        this.routeInfo.target = item;
        showScreen(601);
    }

    /** Shows the screen of a page id, animated or not. */
    public void selectPage(int page, boolean remember, boolean animate) {
        showScreen(page);
    }

    /** True when the session has a current place. */
    public boolean hasCurrentItem(boolean check) {
        return this.routeInfo.currentItem != null;
    }

    /** Same as showProgress(Object, boolean, int, boolean) (a form handler starts). */
    public void requestScreen(Object job, boolean on, int priority, boolean retry) {
        showProgress(job, on, priority, retry);
    }

    /** The screen on top selects a row (list screens). */
    public void selectIndex(int index) {
        Widget top = getCurrentScreen();
        if (top instanceof BaseScreen && index >= 0) {
            ((BaseScreen) top).selectedIndex = index;
            refresh();
        }
    }

    /** The progress (screen) shower: show(id) ends the progress screen of a job. */
    public final ActionTarget progress = this;

    /** The first screen of the program (the main menu). */
    public void openDefault() {
        showScreen(100);
    }

    public void returnToScreen(boolean repaint) {
        Widget top = getCurrentScreen();
        if (top != null) {
            show(top);
        }
    }

    /** Goes back to the screen of an id, which takes up its handler's new state (the map 499 draws the places near its point that came). */
    public void release(int id) {
        if (hideWidget(id)) {
            getCurrentScreen().refreshScreen();
        }
    }

    public void retry(int stage, boolean a, boolean b) {
        refresh();
    }

    /** Sends a location by SMS (same as showDetail with no name). */
    public void sendItem(DataItem item) {
        showDetail(null, null, item);
    }

    /** "Save" (inbox): the place goes to the saved places' edit screen (651); its OK keeps it and returns to returnId. */
    public void callItem(DataItem item, int returnId) {
        ((LocationShare) getComponent(650)).submitEntry(item, returnId, item.getDisplayText(false), "", "");
    }

    /** "Navigate" (inbox): as showItem(DataItem). */
    public void deleteItem(DataItem item) {
        showItem(item);
    }

    /** Shows the screen of an id for a handler (a command of a handler). */
    public void sendCommand(int id, ScreenContext handler) {
        showScreen(id, handler);
    }

    public void handleCommand(int id, ScreenContext handler) {
        showScreen(id, handler);
    }

    public void postTask(int id, ScreenContext handler) {
        showScreen(id, handler);
    }

    public void resetMode(int m) {
        setMode(m);
    }

    /** openScreen(id, arg) under the name the settings' Help (547) calls: the help of screen 100. */
    public void setMode(int m, int arg) {
        openScreen(m, arg);
    }

    /** The server host changed: the session starts over. */
    public void onHostChanged() {
        resetSession();
    }

    /** The own position is usable (isSelectionUsable: a fix, which it then holds): the planner's walk from it asks for a start without one. */
    public boolean ensureConnected(boolean prompt) {
        boolean ok = isSelectionUsable(false);
        if (!ok && prompt) {
            showMessage(null, Strings.get(121), 4);
        }
        return ok;
    }

    /** An item can be opened from the server only while connected (item forms). */
    public boolean canOpen(boolean prompt) {
        return ensureConnected(prompt);
    }

    public boolean ensureLoggedIn(boolean prompt) {
        return AppSettings.loggedIn || !prompt || ensureConnected(prompt);
    }

    /** The handler waiting for the position (requestLocation), called back once the GPS loop has a fix. */
    private Object positionRequester;

    /** Starts the GPS source to get a position for a handler; the position timer (1) calls it back when the fix comes. */
    public void requestLocation(Object requester, boolean wait, int priority, boolean quiet) {
        Controller gps = this.routeInfo.locator;
        if (gps != null && gps.getMode() == 0) {
            gps.activate();
        }
        this.routeInfo.locatorStarted = gps != null;
        this.positionRequester = requester;
        Scheduler.scheduleNew(1, this, 500);
    }

    public void startFetch(Object requester, boolean wait, int priority, boolean quiet) {
        requestLocation(requester, wait, priority, quiet);
    }

    public void cancelSearch() {
        this.routeInfo.locatorStarted = false;
    }

    /** Feeds key codes to the screen shown, as presses and releases. */
    public boolean sendKeys(int[] keys, int count, int from) {
        Widget top = getCurrentScreen();
        if (top == null) {
            return false;
        }
        for (int i = from; i < count && i < keys.length; i++) {
            top.onKeyPress(keys[i]);
            top.onKeyRelease(keys[i]);
        }
        return true;
    }

    /** Tells the state hook of an event; true when somebody listens. */
    public boolean consume(int event) {
        if (this.listener != null) {
            this.listener.post(event);
            return true;
        }
        return false;
    }

    /** One beat of the guidance loop: the shown screen takes its beat and is redrawn. */
    public void tick() {
        Widget top = getCurrentScreen();
        if (top != null) {
            top.onTick();
        }
        if (top instanceof RouteDetailsScreen) ((RouteDetailsScreen) top).onRouteChanged();
        refresh();
    }

    /** Gives the UI thread time (up to ms) and returns the ms used. */
    public int drain(int ms) {
        long start = System.currentTimeMillis();
        Thread.yield();
        return (int) (System.currentTimeMillis() - start);
    }

    /** A JAD property of the MIDlet (null when absent). */
    public String getProperty(String key) {
        return this.connector.getAppProperty(key);
    }

    public void closeProgress(boolean refresh) {
        hideProgress(refresh);
    }

    /** True while the canvas is shown (the program is in the foreground). */
    public boolean isForeground() {
        return this.screen != null && this.screen.isShown();
    }

    public void refreshDisplay() {
        refresh();
    }

    /** A status text of a kind (3 = route status) shown as a message. */
    public void showStatus(int kind, String text) {
        showMessage(null, text, kind);
    }

    /** Tells the state hooks of an event. */
    public void signal(int event) {
        if (this.notifier != null) {
            this.notifier.signal(event);
        }
        if (this.listener != null) {
            this.listener.post(event);
        }
    }

    /** Vibration feedback and the stored voice prompts. */
    public Feedback feedback;
    public final MediaState mediaState = new MediaState();
    /** The device location provider (JSR-179), when one is used. */
    public final LocationState location = new LocationState();

    /** A job (id) that a progress screen stood for has ended (a message sent, a page opened): the progress screen closes, and the SMS send screen (701) a sent message came from. */
    public void show(int id) {
        hideProgress(true);
        closeScreen(701);
    }

    /** Asks a yes/no question for a handler (the inbox's delete); same as confirm. */
    public void openScreen(String text, Callback answer) {
        confirm(text, answer);
    }

    /** The position for a job (ServerLink's "my location"), as startFetch; its wait message stays until the job ends. */
    public void showProgress(Object job, boolean on, int priority, boolean retry) {
        startFetch(job, on, priority, retry);
    }

    // ---- stores -------------------------------------------------------------------------------------

    public RecordStoreAccess getDataStore() {
        return this.connector.getStoreManager();
    }

    public RecordStoreAccess getCacheStore() {
        return this.connector.getResourceStoreManager();
    }

    // ---- handlers and screens ----------------------------------------------------------------

    /** The handler of an id, created and activated on first use. */
    public ScreenContext getComponent(int id) {
        return factory.createHandler(id);
    }

    public ScreenContext getService(int id) {
        return getComponent(id);
    }

    public ScreenContext getChannel(int id) {
        return getComponent(id);
    }

    /** The screen of an id for the given handler (created with its own handler when null). */
    public Widget createWidget(int id, ScreenContext handler) {
        return factory.getScreen(id, handler);
    }

    /** The handler of an id (callers cast it to the handler class). */
    public ScreenContext getScreen(int id) {
        return getComponent(id);
    }

    public Widget getScreen(int id, ScreenContext handler) {
        return factory.getScreen(id, handler);
    }

    /** The handler of an id, created on first use (callers cast it to the handler class). */
    public ScreenContext createScreen(int id) {
        return getComponent(id);
    }

    public Widget createScreen(int id, ScreenContext handler) {
        return factory.getScreen(id, handler);
    }

    /** A server-described (C-Deck) screen by name; remember keeps it for later lookups. */
    public Widget createScreen(String name, ScreenContext handler, boolean remember) {
        if (hasPage(name)) {
            return this.page;
        }
        this.page = factory.getNamedScreen(name, handler, remember);
        this.pageName = name;
        return this.page;
    }

    public boolean hasScreen(String name) {
        return factory.hasNamedScreen(name) || hasPage(name);
    }

    /** The server form page made last, and its name: when it is on top, loading that name again shows it. */
    private Widget page;
    private String pageName;

    private boolean hasPage(String name) {
        return this.page != null && this.page == getCurrentScreen() && name.equals(this.pageName);
    }

    public boolean putScreen(String name, Widget widget) {
        return factory.putNamedScreen(name, widget);
    }

    /** Shows a screen: it goes on top of the history and becomes the canvas document. */
    public void show(Widget widget) {
        if (widget == null) {
            return;
        }
        history.removeElement(widget);
        history.addElement(widget);
        screen.setDocument(widget);
        screen.repaintAll();
    }

    public void showScreen(Widget widget) {
        show(widget);
    }

    public void showScreen(int id) {
        show(createWidget(id, null));
    }

    public void showScreen(int id, ScreenContext handler) {
        show(createWidget(id, handler));
    }

    public void showWidget(Widget widget) {
        show(widget);
    }

    /** The screen on top of the history, or null. */
    public Widget getCurrentScreen() {
        return history.isEmpty() ? null : (Widget) history.lastElement();
    }

    /** The id of the screen on top, or -1. */
    public int getScreenId() {
        Widget top = getCurrentScreen();
        return top == null ? -1 : top.widgetId;
    }

    /** The texts changed language: the soft keys' commands and the screens shown are made again with them. */
    public void reloadTexts() {
        Vector shown = new Vector();
        for (int i = 0; i < history.size(); i++) {
            shown.addElement(history.elementAt(i));
        }
        history.removeAllElements();
        factory.clearScreens();
        screen.setFonts(null, null, null, null);
        for (int i = 0; i < shown.size(); i++) {
            Widget old = (Widget) shown.elementAt(i);
            old.release();
            showScreen(old.widgetId, old.handler);
        }
    }

    /** Leaves the current screen for the one below it; the last screen stays. */
    public void goBack() {
        if (history.size() > 1) {
            // the screen that leaves stops its timers
            Widget leaving = (Widget) history.lastElement();
            leaving.release();
            history.removeElementAt(history.size() - 1);
            Widget previous = (Widget) history.lastElement();
            returning = true;
            screen.setDocument(previous);
            returning = false;
            screen.repaintAll();
            // the user closed the places search's wait for the position: the search is cancelled
            if (leaving.widgetId == 2 && positionRequester instanceof NearbyPoiScreen) {
                NearbyPoiScreen search = (NearbyPoiScreen) positionRequester;
                positionRequester = null;
                search.onConfirm(false);
            }
        }
    }

    /** Goes back this many screens (the screens' own back and the answers of their questions leave one). */
    public void goBack(int count) {
        for (int i = 0; i < count; i++) {
            goBack();
        }
    }

    /**
     * Goes back until the screen with the id is on top; one that was closed on the way (the saved
     * places, which their place choice closes) is shown again over the first screen.
     */
    public void returnTo(int id) {
        while (history.size() > 1 && getScreenId() != id) {
            ((Widget) history.lastElement()).release();
            history.removeElementAt(history.size() - 1);
        }
        if (getScreenId() != id) {
            showScreen(id);
            return;
        }
        Widget top = getCurrentScreen();
        if (top != null) {
            screen.setDocument(top);
            screen.repaintAll();
        }
    }

    /** Removes a screen from the history; when it was on top the one below is shown. */
    public void closeWidget(Widget widget) {
        if (widget == getCurrentScreen()) {
            goBack();
        } else if (history.removeElement(widget)) {
            widget.release();
        }
    }

    public void hideWidget(Widget widget) {
        closeWidget(widget);
    }

    /** Closes the screen of an id (e.g. the traffic screen 800 when its data is gone). */
    public void closeWidget(int id) {
        closeScreen(id);
    }

    /** Goes back to the screen of an id (those above it close); false when it is not in the history. */
    public boolean hideWidget(int id) {
        for (int i = history.size() - 1; i >= 0; i--) {
            Widget w = (Widget) history.elementAt(i);
            if (w.widgetId == id) {
                for (int j = history.size() - 1; j > i; j--) {
                    ((Widget) history.elementAt(j)).release();
                }
                history.setSize(i);
                show(w);
                return true;
            }
        }
        return false;
    }

    /** Closes the screen with the id wherever it is in the history. */
    public void closeScreen(int id) {
        for (int i = history.size() - 1; i >= 0; i--) {
            Widget w = (Widget) history.elementAt(i);
            if (w.widgetId == id) {
                closeWidget(w);
                return;
            }
        }
    }

    /** Drops every screen but the first one and shows it. */
    public void closeScreens() {
        while (history.size() > 1) {
            ((Widget) history.lastElement()).release();
            history.removeElementAt(history.size() - 1);
        }
        Widget top = getCurrentScreen();
        if (top != null) {
            screen.setDocument(top);
            screen.repaintAll();
        }
    }

    public void popScreens() {
        closeScreens();
    }

    /** Drops screens from the top until only keep screens are left, and shows the top one. */
    public void closeScreens(int keep) {
        while (history.size() > keep && history.size() > 1) {
            ((Widget) history.lastElement()).release();
            history.removeElementAt(history.size() - 1);
        }
        Widget top = getCurrentScreen();
        if (top != null) {
            screen.setDocument(top);
            screen.repaintAll();
        }
    }

    public void popScreens(int keep) {
        closeScreens(keep);
    }

    /** Runs a deferred action (ActionInvoker): the id is the screen to go to. */
    public void dispatch(int id) {
        navigate(id);
    }

    // ---- drawing --------------------------------------------------------------------------------

    /** Category icons of places. */
    public ImageFactory getImageFactory() {
        return imageFactory;
    }

    /** The images loaded by id (icons of the route option entries); same factory. */
    public ImageFactory getCache() {
        return imageFactory;
    }

    /** The image registered under an id (flag icons of a route option page). */
    public javax.microedition.lcdui.Image getImage(int id) {
        return imageFactory.getImage(id, true);
    }

    /** Redraws the whole canvas. */
    public void refresh() {
        if (screen != null) {
            screen.repaintAll();
        }
    }

    public void refreshAll() {
        refresh();
    }

    public void repaint() {
        refresh();
    }

    /** Shows the changed values: the screen on top reads them anew (the settings' check boxes). */
    public void refreshScreen() {
        Widget top = getCurrentScreen();
        if (top != null) {
            top.reloadValues();
        }
        refresh();
    }

    public void refreshView() {
        refresh();
    }

    public void beginTransition(int kind) {
        refresh();
    }

    // ---- navigation by id ----------------------------------------------------------------------

    /** Shows the screen of an id with the handler the factory gives it. */
    public void navigate(int id) {
        showScreen(id);
    }

    /**
     * A travel mode of the route planner, once it has its start (it may ask for one first): 0 (drive without a fix)
     * and 1 (walk) ask the route options handler (500) for the route's pages (request 21: options or alternatives,
     * shown on the route map 500 with its trip details 502), the others have the route calculated for guidance.
     */
    public void navigate(int type, boolean switched, boolean check) {
        RouteItem planner = (RouteItem) this.factory.getHandler(300);
        if (planner != null && !planner.tryAdvance(type, switched)) {
            return;
        }
        if (type == 0 || type == 1) {
            ((ItemListScreen) getScreen(500)).open(type, this.routeInfo.origin, this.routeInfo.destination);
        } else {
            getRouteCalculator().calculate(this.routeInfo.origin, this.routeInfo.destination, check);
        }
    }

    public void openScreen(int id) {
        // the main menu (100) is gone back to, the screens over it closing (a walk's route map opens over it, and its
        // Cancel route's Yes shows the planner over the main menu again)
        if (id == 100) {
            returnTo(id);
            return;
        }
        // the message screen (2) shows the queued texts: with none queued it stays closed
        if (id != 2 || nav().getChartMode() == 2) {
            showScreen(id);
        }
    }

    /** The help of a screen (6, the texts of the screen's id and flags, which it reads from the navigator). */
    public void openScreen(int id, int arg) {
        nav().setOffset(id, arg);
        showScreen(6, nav());
        ((MenuScreen) getCurrentScreen()).refresh();
    }

    public Widget getWidget(int id, ScreenContext handler) {
        return createWidget(id, handler);
    }

    /** A handler is done with its screens: the screen of its id leaves the history. */
    public void detach(int id) {
        closeScreen(id);
    }

    public void closeDialog(int id) {
        closeScreen(id);
    }

    /** Same as closeDialog (server forms). */
    public void close(int id) {
        closeDialog(id);
    }

    public void popScreen(int id) {
        closeScreen(id);
    }

    /** A screen made for a handler to be shown later with addCommand. */
    public Widget createCommand(int id, ScreenContext handler) {
        return createWidget(id, handler);
    }

    public void addCommand(Widget widget) {
        show(widget);
    }

    // ---- messages, confirmations and progress (through the NavController screens) --------------

    private NavController nav() {
        return (NavController) factory.getHandler(-1);
    }

    /**
     * Shows texts one after the other on the message screen (2); timeout > 0 moves on by itself
     * after that many ms.
     */
    public void showAlertLines(Widget source, String[] lines, int timeout) {
        NavController nav = nav();
        if (nav == null || lines == null) {
            return;
        }
        nav.setQueue(appName, lines, lines.length, timeout > 0 ? timeout : 0);
        showScreen(2, nav);
    }

    /** Shows one text on the message screen; style picks the look, timeout > 0 closes it. */
    /** Popups (BluetoothScreen): shows a message; same as showMessage. */
    public void safeShow(Object source, String text, int style, int timeout) {
        showMessage(source, text, style, timeout);
    }

    /** Popups: closes the popup screen of an id if it is open. */
    public void safeHide(int id) {
        hideWidget(id);
    }

    /** Popups: same as safeHide. */
    public void cancel(int id) {
        hideWidget(id);
    }

    public void showMessage(Object source, String text, int style, int timeout) {
        showAlertLines(null, new String[] { text }, timeout);
    }

    public void showMessage(Object source, String text, int style) {
        showMessage(source, text, style, -1);
    }

    public void showMessage(Object source, String text) {
        showMessage(source, text, 4, -1);
    }

    /** Shows the string with this id as an alert. */
    public void showAlert(int textId) {
        showAlert(null, Strings.get(textId), 1);
    }

    public void showAlert(Widget source, String text, int style) {
        showMessage(source, text, style, -1);
    }

    public void showAlert(Widget source, String text, int style, int timeout) {
        showMessage(source, text, style, timeout);
    }

    public void showTimedMessage(String title, String text, int style, int timeout) {
        showMessage(null, text, style, timeout);
    }

    /**
     * Asks a yes/no question on the confirmation screen (4): the first button calls
     * answer.onStart(), the second answer.onStop().
     */
    public void showConfirm(String text, Callback answer) {
        NavController nav = nav();
        if (nav == null) {
            return;
        }
        nav.setRecord(answer, text, false, (short) 360, (short) 362, false, null);
        showScreen(4, nav);
    }

    public void confirm(String text, Callback answer) {
        showConfirm(text, answer);
    }

    /** Shows the progress screen (3) with a text for the job of the given owner. */
    public void showProgress(ProgressOwner job, String text) {
        NavController nav = nav();
        if (nav == null) {
            return;
        }
        nav.setTarget(job, text, 0);
        showScreen(3, nav);
    }

    public void showProgress(int level, String text) {
        NavController nav = nav();
        if (nav == null) {
            return;
        }
        nav.setTarget(null, text, level);
        showScreen(3, nav);
    }

    public void showProgress(boolean on) {
        setLoading(on);
    }

    /** Closes the progress screen; refresh redraws what is under it. */
    public void hideProgress(boolean refresh) {
        closeScreen(3);
        if (refresh) {
            refresh();
        }
    }

    /** Busy: the screen on top shows its busy state and ignores keys; off (a job ended) closes the job's wait message (2). */
    public void setBusy(boolean busy) {
        this.busy = busy;
        if (!busy) {
            closeScreen(2);
        }
        Widget top = getCurrentScreen();
        if (top != null) {
            top.setBusy(busy);
        }
        refresh();
    }

    public void setBusy(int level) {
        setBusy(level != 0);
    }

    /** Loading on or off; off also closes the progress screen (3) of a job that ended (the map handler's "No route" wait). */
    public void setLoading(boolean loading) {
        setBusy(loading);
        if (!loading) {
            hideProgress(false);
        }
    }

    public boolean isBusy() {
        return busy;
    }

    // ---- session state ---------------------------------------------------------------------------

    /** Work state of the current job (0 idle, 1 waiting for the user, 2 sending). */
    public void setState(int state) {
        this.sessionState = state;
        // the job's question (4) is answered: it closes, the asking screen is shown again
        if (state != 0 && getScreenId() == 4) {
            goBack();
        }
    }

    public int getLevel() {
        return sessionState;
    }

    /** Mode of the running job (ItemForm sets 1 while its form is open). */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /** Lets the user act on the screens (false while a job must not be interrupted). */
    public void setEnabled(boolean enabled) {
        this.inputEnabled = enabled;
    }

    public boolean isInputEnabled() {
        return inputEnabled;
    }

    /**
     * Whether a server feature is on: the server lists features as parameters; a feature is on
     * when its parameter is present and not "0".
     */
    public boolean isEnabled(int feature) {
        return AppSettings.hasServerParam((short) feature)
                && !"0".equals(AppSettings.getServerParam((short) feature));
    }

    /** True when any of features[from..from+count) is on. */
    public boolean anyEnabled(int[] features, int count, int from) {
        for (int i = from; i < from + count && i < features.length; i++) {
            if (isEnabled(features[i])) {
                return true;
            }
        }
        return false;
    }

    /** "Send" (saved places): the place by SMS under its name, with its address text (as the inbox sends a place, showDetail). */
    public void dial(String name, String text, DataItem item) {
        showDetail(name, text, item);
    }

    /** Writes what is kept between runs: the settings and the history. */
    public void flush() {
        StoredSettings.save(0);
        HistoryStore.save();
    }

    /** Route option headers (RecordHeader) sent with a mode 0 route options request. */
    private final Vector favorites = new Vector();
    /** Service entries (ServiceEntry) sent with a mode 1 route options request. */
    private final Vector recents = new Vector();

    /** The RecordHeader list a mode 0 route options request carries (ItemListScreen). */
    public Vector getFavorites() {
        return this.favorites;
    }

    /** The ServiceEntry list a route options request of another mode carries (ItemListScreen). */
    public Vector getRecents() {
        return this.recents;
    }

    /** A route options page was committed: what is kept between runs is written (same as flush). */
    public void flushRoutes() {
        flush();
    }

    /** Hands a chosen place to the screen that asked for it. */
    public void selectItem(DataItem item, Selectable target) {
        if (target != null) {
            target.onSelect(item);
        }
    }

    /** Removes a place from the history (the same place, compared with isSameAs) and saves it. */
    public void removeItem(DataItem item) {
        DataItem[] entries = HistoryStore.getEntries();
        if (entries == null || item == null) {
            return;
        }
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] == item || entries[i].isSameAs(item)) {
                HistoryStore.removeEntry(i);
                HistoryStore.save();
                return;
            }
        }
    }

    /** Closes the screen on top. */
    public void closeScreen() {
        goBack();
    }

    /** Leaves the current screen (the back command of a screen). */
    public void back(boolean redraw) {
        goBack();
        if (redraw) {
            refresh();
        }
    }

    /** A JAD attribute (e.g. Build-Device), or null. */
    public String getManifestAttribute(String name) {
        return connector.getAppProperty(name);
    }

    /** Calls the user's attention (vibration when allowed); kind is the event code. */
    public void notifyUser(int kind) {
        if (AppSettings.vibrate && connector.m_theDisplay != null) {
            connector.m_theDisplay.vibrate(200);
        }
    }

    // ---- timer -----------------------------------------------------------------------------------

    /** Redraws the screen once after the given delay (ms). */
    public void setTimer(int delay) {
        if (redrawTimer != null) {
            Scheduler.cancel(redrawTimer);
        }
        redrawTimer = Scheduler.schedule(redrawTimer, this, delay);
    }

    /** Fires the timer set by setTimer: one redraw, not repeated; the position timer (1) repeats until the fix comes for its requester (My location: ServerLink.onRetry; openLink's: the place at the fix). */
    public boolean accepts(int timerId) {
        if (timerId == 1) {
            if (this.positionRequester == null || !this.routeInfo.record.isValid()) {
                return this.positionRequester != null;
            }
            Object requester = this.positionRequester;
            this.positionRequester = null;
            if (requester instanceof ServerLink) {
                ((ServerLink) requester).onRetry(true);
            } else if (requester instanceof TextCallback) {
                DataItem here = new AddressItem((byte) 11);
                here.tag = this.routeInfo.record.latitudeE6;
                here.value = this.routeInfo.record.longitudeE6;
                ((TextCallback) requester).setItem(here);
            } else if (requester instanceof NearbyPoiScreen) {
                ((NearbyPoiScreen) requester).updateGps();
                ((NearbyPoiScreen) requester).onConfirm(true);
            }
            return false;
        }
        refresh();
        return false;
    }
}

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

    public ActionTarget(BaseMidlet midlet, String appName) {
        this.connector = midlet;
        this.connection = midlet;
        this.platform = midlet;
        this.handset = midlet;
        this.appName = appName;
        this.routeInfo = new RouteInfo();
        current = this;
    }

    // ---- start and end ---------------------------------------------------------------------

    /** Binds the canvas and the screen factory; the factory gets this controller. */
    public void attach(GameScreen screen, GameSettings factory) {
        this.screen = screen;
        this.factory = factory;
        factory.init(this);
    }

    /**
     * Starts the program behind the splash: the timer thread (splash dots), the resources
     * (string table, settings, images), the stores, the fixed controllers, then the first screen.
     */
    public void start() {
        if (started) {
            return;
        }
        started = true;

        Scheduler.start(BaseMidlet.TIMER_PRIORITY);
        Config.versionName = Settings3.appVersion == null ? "" : Settings3.appVersion;
        Config.buildNumber = Settings3.buildNumber == null ? "" : Settings3.buildNumber;
        screen.setAnimating(true);

        RecordStoreAccess store = connector.getStoreManager();
        RecordStoreAccess resources = connector.getResourceStoreManager();

        ResourceManager.init(resources, BaseMidlet.m_tmpCurrentLang);
        ResourceManager.getInstance().loadAll();

        CachedResourceLoader images = new CachedResourceLoader(resources);
        images.load();
        ImageCache.setLoader(images);

        HistoryStore.setStoreAccess(store);

        factory.createMainScreen();
        factory.createSecondScreen();

        showScreen(Settings3.shownOnce ? 9 : 215);
    }

    /** Stops timers and the canvas and saves the settings; exit also ends the MIDlet. */
    public void shutdown(boolean exit) {
        if (closing) {
            return;
        }
        closing = true;
        Settings3.save(0);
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
        getComponent(700);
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
        return factory.getNamedScreen(name, handler, remember);
    }

    public boolean hasScreen(String name) {
        return factory.hasNamedScreen(name);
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

    /** Leaves the current screen for the one below it; the last screen stays. */
    public void goBack() {
        if (history.size() > 1) {
            history.removeElementAt(history.size() - 1);
            Widget previous = (Widget) history.lastElement();
            screen.setDocument(previous);
            screen.repaintAll();
        }
    }

    /** Goes back until the screen with the id is on top (or only one screen is left). */
    public void goBack(int id) {
        while (history.size() > 1 && getScreenId() != id) {
            history.removeElementAt(history.size() - 1);
        }
        Widget top = getCurrentScreen();
        if (top != null) {
            screen.setDocument(top);
            screen.repaintAll();
        }
    }

    public void returnTo(int id) {
        goBack(id);
    }

    /** Removes a screen from the history; when it was on top the one below is shown. */
    public void closeWidget(Widget widget) {
        if (widget == getCurrentScreen()) {
            goBack();
        } else {
            history.removeElement(widget);
        }
    }

    public void hideWidget(Widget widget) {
        closeWidget(widget);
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

    public void refreshScreen() {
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

    public void navigate(int id, boolean animate, boolean remember) {
        showScreen(id);
    }

    public void openScreen(int id) {
        showScreen(id);
    }

    public void openScreen(int id, int arg) {
        showScreen(id);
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
    public void showMessage(Object source, String text, int style, int timeout) {
        showAlertLines(null, new String[] { text }, timeout);
    }

    public void showMessage(Object source, String text, int style) {
        showMessage(source, text, style, -1);
    }

    public void showMessage(Object source, String text) {
        showMessage(source, text, 4, -1);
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
        nav.setRecord(answer, text, false, (short) 353, (short) 352, false, null);
        showScreen(4, nav);
    }

    public void confirm(String text, Callback answer) {
        showConfirm(text, answer);
    }

    /** Shows the progress screen (3) with a text for the job of the given owner. */
    public void showProgress(Controller2 job, String text) {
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
        setBusy(on);
    }

    /** Closes the progress screen; refresh redraws what is under it. */
    public void hideProgress(boolean refresh) {
        closeScreen(3);
        if (refresh) {
            refresh();
        }
    }

    /** Busy: the screen on top shows its busy state and ignores keys. */
    public void setBusy(boolean busy) {
        this.busy = busy;
        Widget top = getCurrentScreen();
        if (top != null) {
            top.setBusy(busy);
        }
        refresh();
    }

    public void setBusy(int level) {
        setBusy(level != 0);
    }

    public void setLoading(boolean loading) {
        setBusy(loading);
    }

    public boolean isBusy() {
        return busy;
    }

    // ---- session state ---------------------------------------------------------------------------

    /** Work state of the current job (0 idle, 1 waiting for the user, 2 sending). */
    public void setState(int state) {
        this.sessionState = state;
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

    /** Fires the timer set by setTimer: one redraw, not repeated. */
    public boolean accepts(int timerId) {
        refresh();
        return false;
    }
}

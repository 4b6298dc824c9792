/*
 * Application core for a map and navigation client: one thread boots the app and then acts as the
 * hub that screens, timers, server replies and the navigation engine call into. The constructor
 * publishes the object as instance, addToCenter supplies the screen factory that getScreen relies
 * on, and starting the thread runs run. run reads platform properties, opens storage, compares the
 * stored software version and hands off to continueStartup. Startup stages are ordered through
 * initState under initLock: setInitState only raises it and waitForState blocks until it is
 * raised. Once the language is settled, onTimerFired records the version and startAppFlow builds
 * the address book, guidance, session controller, map view and audio, after which showMainScreen
 * can bring up the main map; from then on most methods delegate to those objects or to the
 * platform context, and many public fields are flags the screens read and set on the shared
 * instance.
 */
package inca.app;

import app.core.Worker;
import app.audio.AudioControl;
import app.core.cell.CellInfo;
import app.core.io.Buffer;
import app.core.io.Bundle;
import app.core.io.ContentCallback;
import app.core.io.Context;
import app.core.io.Controller;
import app.core.io.Filter;
import app.core.io.IncaTimer;
import app.core.io.ServerMessage;
import app.core.io.Session;
import app.core.io.StreamSource;
import app.core.io.TimerListener;
import app.core.io.TimerNode;
import app.core.io.Translator;
import app.core.io.Writer;
import app.ui.textarea.TextAreaMessage;
import app.ui.widget.WidgetUtil;
import app.location2.LocationItem;
import app.route.RouteWalker;
import app.route.RouteItem;
import app.route.RouteBlock;
import app.async.CallbackTask;
import app.async.UiEventListener;
import app.lookup.BitmapCache;
import app.lookup.BlockCache;
import app.lookup.DebugLog;
import app.lookup.ImageCache;
import app.lookup.PackedDictionary;
import app.lookup.Margins;
import app.lookup.ServerParams;
import app.lookup.StringTable;
import app.net.RequestDispatcher;

import app.ui.layout.BaseScreen;
import app.ui.layout.BorderedWidget;
import app.ui.layout.CarouselScreen;
import app.ui.layout.DialogScreen;
import app.ui.layout.Notification;
import app.ui.layout.NotificationManager;
import app.ui.layout.ScreenStack;
import app.ui.widget.style.ConfigStore;
import app.text.font.BitmapFontBase;
import app.screen.SkinRenderer;
import app.screen.UiFactory;
import app.ui.ModeTextField;
import app.carousel.Carousel;
import app.ui.widget.Command;
import app.ui.widget.Dispatcher;
import app.ui.widget.ToolkitImage;
import app.ui.widget.InputListener;
import app.ui.widget.Component;
import app.ui.widget.Drawable;
import app.ui.widget.Keyboard;
import app.ui.widget.UiThread;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;

import inca.app.callbacks.AddressListener;
import inca.app.gui.touch.screens.map.MapListener;
import inca.app.search.Searchable;
import inca.app.listeners.MessageHandler;
import inca.app.callbacks.PlaceScreen;
import inca.app.addressbook.AddressBook;
import inca.app.addressbook.AppSettings;
import inca.app.addressbook.CarouselStore;
import inca.app.addressbook.TileStorage;
import inca.app.resources.ItineraryListAdapter;
import inca.app.data.ContentStore;
import inca.app.data.Countries;
import inca.app.resources.Country;
import inca.app.data.Language;
import inca.app.data.Languages;
import inca.app.data.SensorService;
import inca.app.resources.AppConfigProvider;
import inca.app.resources.BundleResources;
import inca.app.resources.SoundResources;
import inca.app.data.UpdateState;
import inca.app.gui.map.MapView;
import inca.app.gui.map.MapPlacement;
import inca.app.gui.builder.PayloadAction;
import inca.app.gui.builder.MenuManager;
import inca.app.gui.messaging.SmsSender;
import inca.app.gui.touch.screens.cameraReport.UpgradePopup;
import inca.app.gui.touch.screens.cameraReport.CommandHandler;
import inca.app.gui.touch.screens.cameraReport.DisclaimerScreen;
import inca.app.gui.touch.screens.location.MyPlacesScreen;
import inca.app.gui.touch.screens.map.MapScreen;
import inca.app.gui.touch.screens.routeplanner.RouteLoaderScreen;
import inca.app.gui.touch.screens.routeplanner.RoutePlannerScreen2;
import inca.app.gui.touch.screens.bluetooth.LayerSettingsScreen;
import inca.app.gui.touch.screens.bluetooth.HiddenGestureScreen;
import inca.app.cache.ActionRunner;
import inca.app.cache.ApiCallbacks;
import inca.app.cache.ManeuverIcons;
import inca.app.cache.NavigationTimer;
import inca.app.cache.UserEntryStore;
import inca.app.notify.SmsNotifier;
import inca.app.message.NestedMessage;
import inca.app.message.PositionMessage;
import inca.app.message.StatusReport;
import inca.app.message.ToggleMessage;
import inca.app.form.model.SharedElement;
import inca.app.flow.LanguageChanger;
import inca.app.flow.PackageUpdater;
import inca.app.flow.UdmChannel;
import inca.app.flow.ServerSession;
import inca.build.BuildInfo;
import inca.navigation.MessageListener;
import inca.navigation.NavigationListener;
import inca.connection.RouteHeader;
import inca.connection.SessionController;
import inca.connection.PositionEngine;
import inca.connection.RequestFlags;
import inca.track.message.RecordHandler;
import inca.track.message.MapRecord;
import inca.navigation.map.TileManager;
import inca.navigation.map.RenderCallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs as its own thread, whose run method is the startup sequence, and implements the timer,
 * content, request, UI-event, command, message and navigation listener interfaces, so all of those
 * callbacks arrive at this one object.
 */
public final class PolarisApp extends Thread
    implements TimerListener, ContentCallback, Filter, Translator, Writer,
    StreamSource, UiEventListener, CommandListener, MessageListener,
    NavigationListener
{

    /**
     * Assigned in the constructor and read by static helpers such as getCountryPrefix and by the
     * dialogs that register instance as their command listener; it stays null until a PolarisApp
     * has been built.
     */
    public static PolarisApp instance;
    /**
     * Built in run just before resolveServerUrl, because RequestDispatcher.init receives it there.
     */
    private MessageRouter app;
    public RecordHandler recordHandler;
    /**
     * The platform file storage (getFileStorage). It holds the "audit_data" and "version" stores
     * and the address book state, and clearStores wipes it.
     */
    private Bundle store;
    /**
     * The platform file system (getFileSystem), used for configuration, images and templates;
     * clearStores wipes it together with store.
     */
    private Bundle backup;
    private AudioControl audioControl;
    private Session session;
    private UdmChannel udmChannel;
    private ManeuverIcons maneuverIcons;
    public Context context;
    /**
     * Set by shutdown. A second shutdown call returns at once, and elapsedSince skips every save
     * once it is set.
     */
    private boolean closing;
    /**
     * Set during continueStartup when no usable language could be chosen; onTimerFired then posts
     * a UI task instead of showing the exit prompt.
     */
    private boolean languageMissing = false;
    /**
     * Created in continueStartup. shutdown fills in language and session time and writes it to
     * record 1 of "audit_data"; recordUsage and openSource bump its counters.
     */
    public StatusReport statusReport;
    /**
     * The report read back from "audit_data" by showMainScreen and submitted to the server.
     */
    private StatusReport pendingReport;
    public boolean active = true;
    public boolean paused = false;
    private boolean roamingPrompted = false;
    public boolean started = false;
    /**
     * Guards the "audit_data" store between showMainScreen (read) and shutdown (write);
     * continueStartup creates it.
     */
    private Object lock;
    private boolean startupDone = false;
    public Worker worker = null;
    private SoundResources soundResources;
    public boolean initialized = false;
    /**
     * Status last pushed to the platform by onBack: 0 with no active session phase, 1 while the
     * phase is 1 to 4, and 2 for the spoken variant described there.
     */
    private byte lastStatus = 0;
    /**
     * Handle of the pending 30-second timer of type 100 that onBack schedules when the status
     * drops to 0, so that a rise before it fires can cancel it.
     */
    private TimerNode timerNode;
    public AddressBook addressBook;
    public PositionEngine positionEngine;
    public SessionController sessionController;
    /** The navigation session as the guidance screens name it; the same object as sessionController. */
    public SessionController navigation;
    private RenderCallback renderCallback = null;
    private MapView mapView = null;
    /** The map view again, as the navigation screens reach it: zoom, scale bar and map layers. */
    public MapView navController;
    public GuidanceController guidance;
    private ScreenFactory screenFactory;
    private NotificationManager notificationManager = NotificationManager.getInstance();
    public MessageHandler currentScreen;
    /**
     * Mode of the last successful startNavigation; when it was 16 or 17 the next start turns the
     * engine's demo mode off first.
     */
    private byte lastNavMode;
    /**
     * Selects the kind of route startNavigation requests. It also picks the pedestrian loading
     * screen, which modes the idle watchdog flags and which ticks move the map in onBack; command
     * 100035 rewrites it to 14 or 15.
     */
    public byte navigationMode;
    /**
     * Whether the session controller had a current cell when startNavigation last ran.
     */
    public boolean hasRoute = true;
    private ServerSession serverSession;
    private SmsSender smsSender;
    private ActionRunner actionRunner;
    /**
     * Arguments that translate received before actionRunner existed; openMainScreen replays them
     * once it has created the runner.
     */
    private String[] pendingParams;
    /**
     * True from the moment startNavigation submits a request until stopNavigation; a new start
     * while it is set stops the running navigation first.
     */
    public boolean routing;
    public boolean busy = false;
    public boolean navigationStarted;
    private PlaceScreen placeScreen;
    public String pendingMessage;
    public LanguageChanger languageChanger;
    private Command privacyAcceptCommand = null;
    private Command privacyDeclineCommand = null;
    private BorderedWidget tollYesCommand = null;
    private BorderedWidget tollNoCommand = null;
    /**
     * Built in continueStartup with kind 12; setAnchor moves it to a packed position and marks it
     * proxied.
     */
    public LocationItem cursorLocation;
    public int guideX;
    public int guideY;
    /**
     * Starts at -1 while guideX and guideY start at 0.
     */
    public int guideIndex;
    public boolean placeOverride = false;
    /**
     * Screens recorded by pushScreen for finishScreens to rebuild the stack from; it is created in
     * startAppFlow, so pushScreen, removeScreen and hasScreens need that step to have run.
     */
    private Vector screenStack;
    /**
     * While true, pushScreen and removeScreen leave the recorded list untouched; resetScreens and
     * finishScreens clear it.
     */
    public boolean locked = false;
    /** One-shot: the next guidance screen switch rebuilds the stack even when the screen exists. */
    public boolean forceReload = false;
    public boolean routeRequested;
    /** Itinerary list mode: the map follows the selected itinerary row instead of the position. */
    public boolean listMode;
    /** Set once a route start was offered or begun; ItineraryController raises its start prompt only before. */
    public boolean routeStarted;
    /** Pedestrian guidance follows the route (not browsing the itinerary). */
    public boolean routeActive;
    /** The planner has both ends set by the user or by the current position. */
    public boolean routeSet;
    /** The route's bounds are known, so the switch screen frames them instead of walking the route. */
    public boolean routeReady;
    /** A route was calculated or requested and its result is awaited. */
    public boolean routePending;
    /** The planner used the current position as origin once; it is not picked again. */
    public boolean pendingPick;
    /** The main map is at the top of the stack (its back button closes rather than goes back). */
    public boolean atTopLevel;
    /** The map follows the position (tracking mode). */
    public boolean tracking;
    /** Search asked for its results to be shown on the map. */
    public boolean mapRequested;
    /** Quit was chosen from a guidance screen's menu. */
    public boolean quitRequested;
    /** The route loader keeps the calculated route when its dialog is confirmed. */
    public boolean keepRoute;
    /** A place the main map is to show once it is attached (first run). */
    private LocationItem pendingLocation;
    public CarouselStore carouselStore;
    public NavigationTimer navigationTimer;
    private AddressListener addressListener;
    public UserEntryStore userEntryStore;
    private Hashtable prefsTable = null;
    /**
     * Running sum of addProgress steps, turned into a percentage against PROGRESS_TOTAL.
     */
    private int progressCounter = 0;
    private static int PROGRESS_TOTAL = 22;
    /**
     * Idle time in milliseconds after which the watchdog (timer type 10) sends a ToggleMessage. It
     * starts at 15000, and a step 35 reply replaces it with minutes times 60000.
     */
    private int navigationTimeout = 15000;
    /**
     * Position lookups in flight. fetchLocation skips an item whose label is already here;
     * onResponse (step 14) and onError (type 10) remove the finished request.
     */
    private Vector pendingRequests;
    private boolean resumed = false;
    private Command dismissCommand = null;
    private Command cancelCommand = null;
    /**
     * Last spans passed to setMapSize, so that an unchanged size does not invalidate the block
     * cache again.
     */
    private int lastLatitude;
    private int lastLongitude;
    /**
     * Toggled on each timer of type 1; it decides whether that notification carries a location or
     * only a message type.
     */
    private boolean flipFlag = true;
    /**
     * Indices into the array splitVersion returns (0 major, 1 minor, 2 patch).
     */
    private byte NO_CHANGE = 0;
    private byte MINOR_INDEX = 1;
    private byte PATCH_INDEX = 2;
    /**
     * Bit flags checkVersionChanges combines: 1 major, 2 minor, 4 patch, so 7 means everything
     * changed or nothing was stored.
     */
    private int CHANGED_MAJOR = 1;
    private int CHANGED_MINOR = 2;
    private int CHANGED_PATCH = 4;
    /**
     * Startup stages in the order setInitState may raise them; waitForState compares against these
     * numbers.
     */
    public static int STATE_BOOT = 1;
    public static int STATE_CONFIG = 2;
    public static int STATE_READY = 3;
    public static int STATE_LOGIN = 4;
    public static int STATE_DONE = 5;
    /**
     * Current startup stage; it only grows, and it is changed under initLock.
     */
    private int initState;
    private Object initLock = new Object();
    public boolean suspended;

    static {
        new Object();
    }

    /**
     * Stores itself in instance before anything else, so getInstance works as soon as construction
     * returns; nothing else starts until the thread is started.
     */
    public PolarisApp(Context context) {
        super("Polaris");
        new TimerNode(1);
        this.context = context;
        instance = this;
        this.navigationTimer = new NavigationTimer(this);
    }

    /**
     * The server address defaults to "Polaris" when no URL is given (run later overwrites it with
     * the configured application name). The screen factory registered here is what getScreen and
     * openScreen use, so this has to be called before any screen is requested.
     */
    public final void addToCenter(String serverUrl, ScreenFactory screenFactory) {
        ServerParams.serverAddress = (serverUrl == null) ? "Polaris" : serverUrl;
        this.screenFactory = screenFactory;
        this.screenFactory.setApp(this);
    }

    public static PolarisApp getInstance() {
        return instance;
    }

    /**
     * Sets started; clearPending sets it back to false.
     */
    public final void markStopRequested() {
        this.started = true;
    }

    /**
     * Builds the dialog commands once configuration is loaded. The privacy and toll commands exist
     * only when their config flags are set, so those fields stay null otherwise. Each call
     * replaces all of them; continueStartup and startAppFlow both call it.
     */
    private void initDialogs() {
        // The base screens' shared commands are set up before the app's own dialog commands.
        BaseScreen.initCommands();
        if (AppConfigProvider.getInstance().getConfig().getBoolean("USE_PRIVACY")) {
            this.privacyAcceptCommand = new Command(StringTable.get(53), 100020);
            this.privacyDeclineCommand = new Command(StringTable.get(54), 100021);
        }
        if (AppConfigProvider.getInstance().getConfig().getBoolean("SHOW_TOLL_WAYS_POP_UP")) {
            this.tollYesCommand = new BorderedWidget(StringTable.get(24), 100039);
            this.tollYesCommand.setStyleHandler(this);
            this.tollNoCommand = new BorderedWidget(StringTable.get(25), 100040);
            this.tollNoCommand.setStyleHandler(this);
        }
        // Cancel and dismiss share text 19 but carry ids 100070 and 100071, which onCommand
        // forwards to CommandHandler.
        this.cancelCommand = new BorderedWidget(StringTable.get(19), 100070, this);
        this.dismissCommand = new BorderedWidget(StringTable.get(19), 100071, this);
    }

    /**
     * The worker is created once from TileStorage and then given a null config on every call.
     */
    private void initWorker() {
        if (this.worker == null) {
            this.worker = TileStorage.getInstance(this);
        }
        this.worker.applyConfig((app.core.io.Config) null);
    }

    /**
     * Second half of startup, reached from onTimerFired or from continueStartup when auto sync is
     * off. With a logged-in user and stored language states it builds the navigation, map, audio
     * and dialog objects and raises STATE_LOGIN; otherwise it ends at STATE_DONE with a
     * confirmation dialog on screen 10504.
     */
    public final void startAppFlow() {
        if (AppSettings.workerEnabled) {
            initWorker();
        }
        AppConfigProvider settingsHolder = AppConfigProvider.getInstance();
        settingsHolder.refresh();
        // AppSettings.lastKnownCity serves as the language code here; it picks the active language
        // entry before the place name is set on it.
        String lang = AppSettings.lastKnownCity;
        AppConfigProvider.getInstance().getLanguages().select(lang);
        setCurrentPlaceName(AppSettings.userAgent);
        ServerSession session = getServerSession();
        // Each addProgress call moves the platform progress bar; startAppFlow adds 5 steps in
        // total on the logged-in path.
        addProgress(1);
        session.begin();

        // A logged-in user without stored language states is treated like a logged-out one,
        // because loggedIn is overwritten with statesReady.
        boolean loggedIn = settingsHolder.isLoggedIn();
        if (loggedIn) {
            AppSettings.loadSettings(true);
            boolean statesReady;
            if (!AppConfigProvider.getInstance().hasLanguageStates()) {
                statesReady = false;
            } else {
                TextAreaMessage primary = AppConfigProvider.getInstance().getLanguageStates().primary;
                TextAreaMessage secondary = AppConfigProvider.getInstance().getLanguageStates().secondary;
                boolean isArabic = AppSettings.lastKnownCity.equals("ar");
                // The theme depends on whether the current language entry is non-standard and
                // whether the language is "ar".
                SkinRenderer.getInstance().applyTheme(isSpecialLocale(), isArabic);
                // When the saved input language differs from the primary state, primary and
                // secondary are swapped both in the provider and in the local variable. For
                // example, primary "en", secondary "ar" and input language "ar" leave "ar" as
                // primary for the mode lists and keyboard below.
                if (AppSettings.inputLanguage != null
                        && !AppSettings.inputLanguage.equalsIgnoreCase(primary.getId())) {
                    AppConfigProvider.getInstance().getLanguageStates().primary = secondary;
                    AppConfigProvider.getInstance().getLanguageStates().secondary = primary;
                    primary = secondary;
                }
                ModeTextField.setModeLists(primary.labels, primary.iconPaths, primary.enabled);
                ModeTextField.setDebugMode(false);
                this.prefsTable = null;
                if (this.prefsTable != null) {
                    Keyboard.loadMappings(WidgetUtil.getModeTable(), this.prefsTable, false);
                }
                Keyboard.setEnabled(false);
                // The keyboard takes the id of the primary state chosen above.
                Keyboard.setLanguage(primary.getId());
                statesReady = true;
            }
            loggedIn = statesReady;
            if (statesReady) {
                addProgress(1);
                SkinRenderer.getInstance().loadButtonImages();
                addProgress(1);
                // The pending lookup list and the recorded screen list are created here, so
                // fetchLocation and the screen-list methods depend on this step.
                this.pendingRequests = new Vector();
                this.screenStack = new Vector();
                // The road-name dictionary uses the same language code and the config's number
                // rule.
                PackedDictionary.language = AppSettings.lastKnownCity;
                PackedDictionary.useLocaleRules =
                    AppConfigProvider.getInstance().getConfig().getBoolean("USE_FULL_NUMBERS_FOR_ROAD_NAMES");
                this.addressBook = new AddressBook(this);
                this.addressBook.loadState(this.store);
                this.smsSender = new SmsSender(this);
                this.smsSender.listener = this;
                inca.app.flow.ScreenFactory.initialize(this);
                this.pendingMessage = null;
                // The guidance controller is built first because the session controller takes it;
                // navigation is just another reference to the same session controller.
                this.guidance = new GuidanceController();
                this.sessionController = new SessionController(this.guidance, this.context, this.session,
                        this.positionEngine);
                this.navigation = this.sessionController;
                this.sessionController.setRate(
                        AppConfigProvider.getInstance().getConfig().getInt("PEDESTRIAN_VIBRATION_ALERT_DURATION"));
                this.guidance.attach(this);
                // The ping and text-area numbers go to the session controller as given; the
                // text-area height is one and a half times the extra-large bold font height.
                this.sessionController.configurePing(20, 15, false);
                this.sessionController.setTextArea(120,
                        (int) (1.5 * BitmapFontBase.getFont("size=exlarge,style=bold").getHeight()));
                // The map view is a MapScreen built with this app; navController is the same
                // object.
                this.mapView = new MapScreen(this);
                this.navController = this.mapView;
                // The position engine reports to this object and is started before the idle
                // watchdog is armed with the current navigationTimeout.
                this.positionEngine.setListener(this);
                this.positionEngine.start();
                IncaTimer.schedule(10, this, this.navigationTimeout);
                addProgress(2);
                // The platform may give no audio control, in which case sound resources stay unset
                // and every play method here falls back to returning true.
                this.audioControl = this.context.getMediaManager(this);
                if (this.audioControl != null) {
                    this.soundResources = settingsHolder.getSoundResources();
                    byte audioMode = AppSettings.audioMode;
                    if (this.audioControl != null) {
                        // A non-zero audio mode starts playback paused.
                        this.audioControl.setPaused(audioMode != 0);
                    }
                }
                initDialogs();
                // STATE_LOGIN is 4, the one stage for which setInitState adds two progress steps.
                setInitState(STATE_LOGIN);
            }
        }

        // Not logged in, or no language states: the pending session request is dropped, startup
        // ends at STATE_DONE, and the user sees text 314 with the dismiss command.
        if (!loggedIn) {
            session.cancelRequest();
            setInitState(STATE_DONE);
            this.context.hideSplash();
            HiddenGestureScreen loginScreen = (HiddenGestureScreen) instance.getScreen(10504);
            loginScreen.setGestureListener(this);
            loginScreen.showConfirmDialog(StringTable.get(314), this.dismissCommand, null);
        }
    }

    public final Command getDismissCommand(boolean cancel) {
        return this.dismissCommand;
    }

    /**
     * Builds a fresh main map (the stack is cleared), applies the external GPS setting, and sends
     * the status report saved by the last shutdown. It also registers the content handler and
     * marks the app initialized, and with the toll config flag set and an offline server session
     * it asks the toll question.
     */
    public final void showMainScreen() {
        System.gc();
        openMainScreen(true, true);
        this.positionEngine.setExternal(AppSettings.externalGps && AppSettings.externalGpsEnabled);
        this.pendingReport = new StatusReport();
        Buffer data = null;
        synchronized (this.lock) {
            try {
                byte[] reportBytes;
                // A report is sent only when the store exists, is non-empty and record 1 has
                // bytes; any failure while reading deletes the whole "audit_data" store.
                if ((data = this.store.openStore("audit_data", false)) != null && data.size() > 0
                        && (reportBytes = data.read(1)) != null && reportBytes.length > 0) {
                    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(reportBytes));
                    this.pendingReport.readFrom(stream);
                    // Record 1 is emptied before the report is submitted, so what is stored next
                    // comes from the following shutdown.
                    data.setRecord(1, null, 0, 0);
                    RequestDispatcher.getInstance().submit(this.pendingReport, this);
                }
            } catch (Exception exc) {
                if (data != null) {
                    data.close();
                    try {
                        this.store.delete("audit_data");
                    } catch (Exception ex) {}
                }
            } finally {
                if (data != null) {
                    data.close();
                }
            }
        }
        this.context.registerContentHandler(this, this);
        // From here isReady reports true.
        this.initialized = true;
        if (AppConfigProvider.getInstance().getConfig().getBoolean("SHOW_TOLL_WAYS_POP_UP") && this.serverSession.offline) {
            if (AppConfigProvider.getInstance().getConfig().getBoolean("SHOW_TOLL_WAYS_POP_UP")) {
                // The yes/no buttons carry ids 100039 and 100040, which onCommand turns into
                // setting or clearing the toll avoidance bit.
                DialogScreen dialog = new DialogScreen(StringTable.get(716), this.tollYesCommand, this.tollNoCommand);
                ScreenStack.hideOverlay();
                dialog.show();
            }
        }
    }

    public final Session getSession() {
        return this.session;
    }

    /**
     * Arguments that arrive before the main screen has built actionRunner are kept in
     * pendingParams; later ones go to the runner and run on the UI thread, waiting for it when
     * called from another thread. It returns null in both cases.
     */
    public final String translate(String[] args) {
        if (args != null) {
            if (this.actionRunner == null) {
                this.pendingParams = args;
            } else {
                this.actionRunner.setParams(args);
                runOnUi(this.actionRunner);
            }
        }
        return null;
    }

    /**
     * Ends the app. A logout stops services and exits at once; otherwise the status report is
     * saved, settings and stores are flushed within 10 seconds, sensor and sound are released, and
     * a ShutdownThread is started alongside a 10-second timer of type -77.
     */
    public final void shutdown(boolean logout) {
        if (this.closing) {
            return;
        }
        // The platform is paused and the current screen loses its default command before anything
        // is saved.
        this.context.pause();
        Dispatcher dispatcher;
        if ((dispatcher = ScreenStack.getCurrent()) != null) {
            dispatcher.setDefaultCommand((Command) null);
        }
        if (!logout) {
            if (this.statusReport != null) {
                AppConfigProvider settingsHolder;
                ItineraryListAdapter config;
                if ((settingsHolder = AppConfigProvider.getInstance()) != null
                        && (config = settingsHolder.getConfig()) != null) {
                    // The language is taken from FIRST_LANGUAGE only when the provider and its
                    // config exist.
                    this.statusReport.language = config.getString("FIRST_LANGUAGE");
                }
                // S_SESSIONTIME gets the current time in whole seconds since the epoch; showMainScreen()
                // sends the saved report on the next start.
                this.statusReport.setSetting(StatusReport.S_SESSIONTIME, (int) (System.currentTimeMillis() / 1000L));
                this.statusReport.setSetting(StatusReport.S_SHOWDETAILS, 0);
                synchronized (this.lock) {
                    if (this.statusReport != null) {
                        try {
                            Buffer data;
                            if ((data = this.store.openStore("audit_data", true)) != null) {
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                DataOutputStream out = new DataOutputStream(stream);
                                // A new store gets two empty records so that record 1 can be
                                // replaced by setRecord.
                                if (data.size() == 0) {
                                    for (int target = 1; target < 3; target++) {
                                        data.addRecord(null, 0, 0);
                                    }
                                }
                                // The loop runs for targets 1 and 2 but writes only for the odd
                                // target, so record 1 receives the report once, with messageType
                                // 1.
                                for (int target = 1; target < 3; target++) {
                                    if ((target & 1) != 0) {
                                        this.statusReport.messageType = 1;
                                        this.statusReport.writeTo(out);
                                        byte[] reportBytes = stream.toByteArray();
                                        data.setRecord(1, reportBytes, 0, reportBytes.length);
                                    }
                                }
                                data.close();
                            }
                        } catch (Exception exc) {}
                    }
                }
            }
            // Gives the settings, carousel, user entries and address book up to 10000 ms to save.
            elapsedSince(10000, true);
            AppConfigProvider settingsHolder;
            if ((settingsHolder = AppConfigProvider.getInstance()) != null) {
                SensorService accelerometer;
                if ((accelerometer = settingsHolder.getSensor()) != null && accelerometer.isRunning()) {
                    accelerometer.stop();
                }
                SoundResources player;
                if ((player = settingsHolder.getSoundResources()) != null && player.isOpen()) {
                    player.unload();
                }
            }
        }
        this.closing = true;
        if (logout) {
            // Each service release is attempted even if an earlier one fails, then the timer and
            // the platform are shut down.
            stopServices();
            IncaTimer.shutdown();
            this.context.exit();
            return;
        }
        // the shutdown thread finishes once this timer has fired
        TimerNode node = IncaTimer.schedule(-77, this, 10000);
        new ShutdownThread(this, node).start();
    }

    /**
     * Releases the map cache, position engine, audio and request dispatcher, each in its own try,
     * so one failure does not skip the rest; the position engine field becomes null.
     */
    private void stopServices() {
        try {
            this.mapView.releaseCache();
        } catch (Exception exc) {}
        try {
            if (this.positionEngine != null) {
                this.positionEngine.shutdown();
                this.positionEngine = null;
            }
        } catch (Exception exc) {}
        try {
            if (this.audioControl != null) {
                this.audioControl.stop();
            }
        } catch (Exception exc) {}
        try {
            RequestDispatcher.shutdown();
        } catch (Exception exc) {}
    }

    /**
     * Timer callback; type is the id the timer was scheduled with. Only type 1 returns true.
     */
    public final boolean isAccepted(int type) {
        boolean result = false;
        switch (type) {
        case -77:
            // Fired by the -77 timer scheduled in shutdown; the app exits only when
            // IncaTimer.shutdown returns true.
            if (IncaTimer.shutdown()) {
                this.context.exit();
            }
            break;
        case 1: {
            // The address book's current entry is preferred, else the map's picked item. When
            // flipFlag is set and an item exists, a copy with a fixed number goes out with message
            // type 1; otherwise only the type is passed (7 when flipFlag is set, 5 when not),
            // which buildNotification takes as its count.
            LocationItem[] targets = new LocationItem[1];
            int msgType = 1;
            LocationItem item;
            if ((item = instance.addressBook.currentEntry) == null) {
                item = this.mapView.pickItem(false);
            }
            if (this.flipFlag && item != null) {
                targets[0] = item.copy();
                targets[0].setPhoneNumber("+15555550100");
            } else {
                msgType = this.flipFlag ? 7 : 5;
            }
            NotificationManager.getInstance().addNotification(buildNotification("+15555550100", targets, msgType));
            this.flipFlag = !this.flipFlag;
            result = true;
            break;
        }
        // Navigation idle watchdog. When the dispatcher has been idle for navigationTimeout ms
        // during active navigation, a ToggleMessage is sent and nothing is rescheduled here; the
        // step 35 reply sets the next timeout. Mode 1 is sent for navigationMode 10 and 16, mode 2 for 11
        // and 17; other modes keep the message's default.
        case 10: {
            long elapsed;
            if ((elapsed = RequestDispatcher.getInstance().getIdleTime()) >= this.navigationTimeout) {
                if (this.sessionController != null && this.sessionController.isActive()) {
                    ToggleMessage message = new ToggleMessage();
                    if (this.navigationMode != 10 && this.navigationMode != 16) {
                        if (this.navigationMode == 11 || this.navigationMode == 17) {
                            message.flag = 2;
                        }
                    } else {
                        message.flag = 1;
                    }
                    RequestDispatcher.getInstance().submit(message, this);
                    break;
                }
                // The idle limit has passed but no session is active: the watchdog is re-armed for
                // a full period.
                IncaTimer.schedule(10, this, this.navigationTimeout);
                break;
            }
            int remaining;
            // Not idle long enough: re-armed for the rest. For example, a 15000 ms limit with 9000
            // ms idle fires again after 6000 ms.
            if ((remaining = this.navigationTimeout - (int) elapsed) > 0) {
                IncaTimer.schedule(10, this, remaining);
            }
            break;
        }
        // Fires 30 s after onBack saw the status drop to 0, so the platform status is
        // cleared only after that delay.
        case 100:
            this.context.setStatus(this.lastStatus);
            break;
        default:
            break;
        }
        return result;
    }

    /**
     * The icons object is created on first use; the image itself comes from the static
     * ManeuverIcons.loadIcon with the code and type.
     */
    public final ToolkitImage createImage(int code, Hashtable fields, byte type) {
        if (this.maneuverIcons == null) {
            this.maneuverIcons = new ManeuverIcons(this);
        }
        return ManeuverIcons.loadIcon(code, null, type);
    }

    /**
     * Platform property lookup; a null key gives null without asking the platform.
     */
    public final String lookupString(String key) {
        String value = null;
        if (key != null) {
            value = this.context.readProperty(key);
        }
        return value;
    }

    /** Property (lookupString) holding the Client API location setting; see getIntSetting. */
    public static final String LOCATION_SETTING_KEY = "LOCATION_SETTING";

    /** Location setting value with which Client API location requests are dropped. */
    public static final int LOCATION_NONE = 0;

    /** The property key (lookupString) as a number; -1 when it is missing or not a number. */
    public final int getIntSetting(String key) {
        String value = lookupString(key);
        if (value == null) {
            return -1;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Hands url to the platform (browser); errorText is shown when that fails. With exit the
     * application shuts down after a successful request.
     */
    public final void openUrl(String url, String errorText, boolean exit) {
        if (exit) {
            this.context.requestPlatformAndExit(url, errorText);
        } else {
            this.context.requestPlatform(url, errorText);
        }
    }

    public final boolean isAudioActive() {
        boolean active = false;
        if (this.audioControl != null) {
            active = this.audioControl.isActive();
        }
        return active;
    }

    /**
     * Plays the sound whose code the dictionary maps to startIndex, at the saved volume. A
     * negative code or missing audio control plays nothing and returns true.
     */
    public final boolean sendCommand(int startIndex) {
        boolean result = true;
        int[] data = new int[1];
        data[0] = PackedDictionary.getCode(startIndex);
        if (this.audioControl != null && data[0] >= 0) {
            this.audioControl.setVolume(AppSettings.volumeLevel);
            result = this.audioControl.play(data, 1);
        }
        return result;
    }

    /**
     * Plays the given codes at AppSettings.volumeLevel; without an audio control it returns true.
     */
    public final boolean sendRequest(int[] data, int length, int volume) {
        boolean result = true;
        if (this.audioControl != null) {
            this.audioControl.setVolume(AppSettings.volumeLevel);
            result = this.audioControl.play(data, length);
        }
        return result;
    }

    /**
     * Changes the saved flag only when the value differs, muting the audio control when sound is
     * turned off.
     */
    public final void setSoundEnabled(boolean root) {
        if (root != AppSettings.reportingEnabled) {
            AppSettings.reportingEnabled = root;
            if (this.audioControl != null) {
                this.audioControl.setMuted(!root);
            }
        }
    }

    /**
     * Rebuilds only when the recorded list is locked.
     */
    public final void resumeScreens() {
        if (this.locked) {
            resetScreens();
        }
    }

    /** The app comes back after a platform request (an SMS send): paused is cleared and the top screen redrawn. */
    public final void resumeApp() {
        this.paused = false;
        ScreenStack.refreshTop();
    }

    /**
     * Unlocks and forgets the recorded screens, empties the shared element pool, and refreshes the
     * main map if it is still on the stack.
     */
    public final void resetScreens() {
        this.locked = false;
        this.screenStack.removeAllElements();
        SharedElement.clearPool();
        BaseScreen screen;
        if ((screen = ScreenStack.findById(501)) != null) {
            ((inca.app.gui.touch.screens.mainmap.MapScreen) screen).refresh();
        }
    }

    public final void pushScreen(BaseScreen screen) {
        if (!this.locked) {
            this.screenStack.addElement(screen);
        }
    }

    public final void removeScreen(BaseScreen screen) {
        if (!this.locked) {
            this.screenStack.removeElement(screen);
        }
    }

    public final boolean hasScreens() {
        if (this.screenStack.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the stack from the recorded screens: all but the last are pushed without being
     * shown, and the last is shown. With [A, B, C], A and B are pushed and C shown; an empty list
     * only unlocks.
     */
    public final void finishScreens() {
        BaseScreen screen;
        for (int i = 0; i < this.screenStack.size() - 1; i++) {
            screen = (BaseScreen) this.screenStack.elementAt(i);
            if (screen != null) {
                ScreenStack.push(screen);
            }
        }
        if (this.screenStack.size() > 0) {
            screen = (BaseScreen) this.screenStack.elementAt(this.screenStack.size() - 1);
            screen.show();
        }
        this.locked = false;
    }

    /**
     * Requests a route from the tentative entry (origin) to the current entry (destination).
     * Returns a text to show the user, or null when a request went out or another screen (route
     * planner or upgrade pop-up) took over.
     */
    public final String startNavigation() {
        // Caches and fonts are dropped and a collection is requested to free memory before the
        // route request.
        BitmapCache.clear();
        AppConfigProvider.getInstance().getCache().clear();
        ImageCache.reset();
        TileManager.instance.flush();
        BitmapFontBase.resetAll();
        System.gc();
        this.currentScreen = null;

        LocationItem origin = this.addressBook.tentativeEntry;
        LocationItem dest;
        if ((dest = this.addressBook.currentEntry) == null) {
            throw new IllegalArgumentException("locationRepository.m_currDestination is null. we can't start navigation when the destination is null!!");
        }
        // The destination is offered to the record handler before any check that can still end the
        // start.
        RecordHandler.getInstance().offer(dest, MapRecord.TYPE_4);
        if (this.lastNavMode == 16 || this.lastNavMode == 17) {
            this.positionEngine.setDemoMode(false);
        }
        this.lastNavMode = 0;

        CellInfo cellInfo = this.sessionController.fetchSessionBuffer();
        this.hasRoute = (cellInfo != null);

        // Without an origin, or with one that has no position yet (my location before the first
        // fix), the current cell is used. With no cell either, modes 10 and 11 go to the route
        // planner (byte 1 for 10, 2 otherwise). Other modes return a message that depends on
        // whether GPS is present.
        if (origin == null || !origin.isValidCoordinate()) {
            if (cellInfo == null) {
                if (this.navigationMode != 10 && this.navigationMode != 11) {
                    if (this.positionEngine.hasGps()) {
                        return StringTable.get(163);
                    }
                    return StringTable.get(164);
                }
                if (this.routing) {
                    stopNavigation(false);
                    ScreenStack.clearStack();
                    openMainScreen(true, false);
                }
                RoutePlannerScreen2 routePlanner = (RoutePlannerScreen2) getScreen(523);
                routePlanner.selectLocation(dest, this.navigationMode == 10 ? (byte) 1 : (byte) 2);
                return null;
            }
            origin = new LocationItem(cellInfo);
            this.addressBook.setTentativeEntry(origin);
        }

        if (!AppSettings.driveAllowed && this.navigationMode == 11
                || !AppSettings.walkAllowed && this.navigationMode == 10
                || !AppSettings.noGpsAllowed && (this.navigationMode == 17 || this.navigationMode == 16)
                || !AppSettings.transitAllowed && (this.navigationMode == 12 || this.navigationMode == 13)) {
            BaseScreen screen = ScreenStack.getCurrent();
            screen.setPopUp(new UpgradePopup((byte) 1, this, screen, null));
            return null;
        }

        // Origin and destination at the same point give text 277 instead of a request.
        if ((origin.latitude == dest.latitude) && (origin.longitude == dest.longitude)) {
            return StringTable.get(277);
        }

        RequestFlags navigationOptions = new RequestFlags();
        navigationOptions.mode = AppSettings.routePreference;
        navigationOptions.style = AppSettings.routeStyle;
        navigationOptions.variant = AppSettings.displayMode;

        Vector trafficOptions = new Vector();
        // Each of the low four avoid bits adds a header with kind 0 to 3 and count 99. For
        // example, flags 5 add kinds 0 and 2. With SHOW_AVOID_PA, bit 16 adds kinds 4 to 6 with
        // count 99 and valid set, and without it they are added with count 1.
        if ((AppSettings.routeAvoidFlags & 1) > 0) {
            addAvoidOption(trafficOptions, (byte) 0, (short) 99, false);
        }
        if ((AppSettings.routeAvoidFlags & 2) > 0) {
            addAvoidOption(trafficOptions, (byte) 1, (short) 99, false);
        }
        if ((AppSettings.routeAvoidFlags & 4) > 0) {
            addAvoidOption(trafficOptions, (byte) 2, (short) 99, false);
        }
        if ((AppSettings.routeAvoidFlags & 8) > 0) {
            addAvoidOption(trafficOptions, (byte) 3, (short) 99, false);
        }
        if (AppConfigProvider.getInstance().getConfig().getBoolean("SHOW_AVOID_PA")) {
            if ((AppSettings.routeAvoidFlags & 16) > 0) {
                addAvoidOption(trafficOptions, (byte) 4, (short) 99, true);
                addAvoidOption(trafficOptions, (byte) 5, (short) 99, true);
                addAvoidOption(trafficOptions, (byte) 6, (short) 99, true);
            } else {
                addAvoidOption(trafficOptions, (byte) 4, (short) 1, false);
                addAvoidOption(trafficOptions, (byte) 5, (short) 1, false);
                addAvoidOption(trafficOptions, (byte) 6, (short) 1, false);
            }
        }

        navigationOptions.headers = trafficOptions;
        navigationOptions.traffic = AppSettings.trafficOnMap;
        // Real-time needs both the user setting and permission; transit is off whenever
        // transitDisabled is set.
        navigationOptions.realtime = AppSettings.realtimeEnabled && AppSettings.realtimeAllowed;
        navigationOptions.transit = AppSettings.transitDisabled ? false : AppSettings.transitAllowed;
        navigationOptions.extras = AppSettings.routeExtras;

        // A running navigation is stopped and the main screen brought back before the new request.
        if (this.routing) {
            stopNavigation(false);
            openMainScreen(true, false);
        }

        this.pendingMessage = null;
        String errorMessage = null;
        this.routing = true;

        // Request id "sequence@milliseconds": sequence 42 gives "42@" followed by the current time
        // in milliseconds.
        String requestId = String.valueOf(AppSettings.sequenceNumber) + '@'
                + String.valueOf(System.currentTimeMillis());

        int navCode;
        // A negative engine code becomes an error text and leaves lastNavMode at 0.
        if ((navCode = this.sessionController.submitRequest(origin, dest, navigationOptions, this.navigationMode,
                requestId)) < 0) {
            errorMessage = "Unexpected Navigation Engine error, code=" + navCode;
        } else {
            resetScreens();
            // Modes 10, 16, 12 and 13 get the pedestrian loading screen and set navigationStarted;
            // every other mode gets the standard one.
            if (this.navigationMode != 10 && this.navigationMode != 16 && this.navigationMode != 12 && this.navigationMode != 13) {
                showNavigationScreen(false);
            } else {
                this.navigationStarted = true;
                showNavigationScreen(true);
            }
            this.lastNavMode = this.navigationMode;
        }
        return errorMessage;
    }

    /**
     * Closes the bubble of a map screen if one is shown, then shows a new route loading screen and
     * records it as currentScreen.
     */
    public final void showNavigationScreen(boolean pedestrian) {
        BaseScreen screen;
        if ((screen = ScreenStack.getCurrent()) instanceof inca.app.gui.touch.screens.MapScreen) {
            ((inca.app.gui.touch.screens.MapScreen) screen).dismissBubble(false, true);
        }
        RouteLoaderScreen loadingScreen = new RouteLoaderScreen(this, pedestrian);
        this.currentScreen = loadingScreen;
        loadingScreen.show();
    }

    /**
     * Yes carries id 100023, which onCommand turns into stopNavigation(true); No has no id. The
     * argument decides whether the dialog can be cancelled.
     */
    public final void confirmStopNavigation(boolean isfirstPlace) {
        Command batteryOptButton = new Command(StringTable.get(25));
        Command defaultButton = new Command(StringTable.get(24), 100023);
        DialogScreen dialog = new DialogScreen(StringTable.get(252), defaultButton, batteryOptButton);
        dialog.setCommandListener(this);
        dialog.setCancelable(isfirstPlace);
        dialog.show();
    }

    /**
     * Always unmutes. With resumeNavigation, the stack is replaced by the main screen and
     * pendingMessage becomes "" if it was null. Otherwise the route overlay is cleared and redrawn.
     */
    public final void stopNavigation(boolean resumeNavigation) {
        this.routing = false;
        this.routeRequested = false;
        BitmapCache.clear();
        AppConfigProvider.getInstance().getCache().clear();
        ImageCache.reset();
        this.guidance.reset();
        // Guidance and the session stop before the screens change.
        this.sessionController.stop();
        if (resumeNavigation) {
            if (this.pendingMessage == null) {
                this.pendingMessage = "";
            }
            ScreenStack.clearStack();
            getScreen(501).show();
        } else {
            clearRouteDisplay();
        }
        setSoundEnabled(true);
    }

    /**
     * Rebuilds the route overlay caches and resets and redraws the renderer, so getRenderer must
     * have created it first.
     */
    public final void clearRouteDisplay() {
        this.sessionController.mainChannel.routeOverlay.createCaches();
        this.renderCallback.reset();
        this.renderCallback.invalidate();
    }

    /**
     * Creates the renderer on first use from the tile worker, which is created here too if startup
     * has not made it yet.
     */
    public final RenderCallback getRenderer() {
        if (this.renderCallback == null) {
            if (this.worker == null) {
                this.worker = TileStorage.getInstance(this);
            }
            this.renderCallback = TileManager.create(this.worker, this.session);
        }
        return this.renderCallback;
    }

    public static RequestDispatcher getDispatcher() {
        return RequestDispatcher.getInstance();
    }

    /**
     * The server URL comes from saved settings when it has at least 3 characters; otherwise from
     * the config's SERVER_URL, then the Param-Server property, optionally refined by country rules
     * and saved back. The dispatcher is then initialised with it in either case.
     */
    public final void resolveServerUrl() {
        String url;
        if ((url = AppSettings.serverUrl) == null || url.length() < 3) {
            if ((url = AppConfigProvider.getInstance().getConfig().getString("SERVER_URL")) == null || url.length() < 3) {
                url = this.context.readProperty("Param-Server");
            }
            String allUrls;
            // SERVER_URL may hold rules of the form prefixes@codes@url separated by ';'
            if (AppConfigProvider.getInstance().getConfig().getBoolean("USE_SELECT_URL")
                    && (allUrls = AppConfigProvider.getInstance().getConfig().getString("SERVER_URL")) != null
                    && allUrls.indexOf("http://") != -1) {
                String chosen = allUrls;
                String countryPrefix;
                if ((countryPrefix = getCountryPrefix()) != null) {
                    Vector rules = splitString(chosen, ';');
                    for (int i = 0; i < rules.size(); i++) {
                        Vector tokens = splitString(rules.elementAt(i).toString(), '@');
                        String first = tokens.elementAt(0).toString();
                        Vector tmp = splitString(first.substring(first.indexOf("=") + 1), ',');
                        String second = tokens.elementAt(1).toString();
                        Vector urlVector = splitString(second.substring(second.indexOf("=") + 1), ',');
                        if (tmp.contains(countryPrefix) || urlVector.contains(countryPrefix)) {
                            String last = tokens.elementAt(2).toString();
                            chosen = last.substring(last.indexOf("=") + 1);
                            break;
                        }
                    }
                }
                url = chosen;
            }
            // Settings writes here take AppSettings.lock and set settingsLoaded, as the other
            // settings writes in this class do.
            synchronized (AppSettings.lock) {
                AppSettings.serverUrl = url;
                AppSettings.settingsLoaded = true;
            }
        }
        ItineraryListAdapter deviceConfig;
        boolean includeCellId = (deviceConfig = AppConfigProvider.getInstance().getConfig()).getBoolean("COLLECT_CELL_ID");
        RequestDispatcher.init(this.app, this.session, url, 2, BuildInfo.platform, true, includeCellId,
                AppConfigProvider.getInstance().getConfig().getBoolean("CHANGE_APN_ON_SETTING"));
    }

    /**
     * Saves settings, carousel, user entries and address book in that order while budget remains;
     * each save that reports success is charged against the budget. For example, 10000 ms with a
     * 300 ms settings flush leaves 9700 ms for the carousel. Returns milliseconds spent, 0 without
     * a display, and the budget unchanged once closing.
     */
    private int elapsedSince(int timeout, boolean waitVideo) {
        if (!ScreenStack.hasDisplay()) {
            return 0;
        }
        long elapsed = timeout;
        if (!this.closing) {
            long now;
            long start = now = System.currentTimeMillis();
            if (timeout > 0 && AppSettings.flushSettings()) {
                long later = System.currentTimeMillis();
                timeout -= (int) (later - now);
                now = later;
            }
            if (timeout > 0 && this.carouselStore != null && this.carouselStore.save()) {
                long later = System.currentTimeMillis();
                timeout -= (int) (later - now);
                now = later;
            }
            if (timeout > 0 && this.userEntryStore != null && this.userEntryStore.save()) {
                long later = System.currentTimeMillis();
                timeout -= (int) (later - now);
                now = later;
            }
            if (timeout > 0 && this.addressBook != null && this.addressBook.saveState(this.store, waitVideo)) {
                now = System.currentTimeMillis();
            }
            elapsed = now - start;
        }
        return (int) elapsed;
    }

    /**
     * One route header: kind is the avoid category, count the value passed, valid the flag passed.
     */
    private static void addAvoidOption(Vector vector, byte type, short index, boolean subItems) {
        RouteHeader entry = new RouteHeader();
        entry.kind = type;
        entry.count = index;
        entry.valid = subItems;
        vector.addElement(entry);
    }

    /**
     * Compares the stored version with AppSettings.softwareVersion and returns the changed parts
     * as bits. No store, a first record other than 0, or any read error gives 7. For example,
     * stored "3.1.2" against "3.2.2" gives CHANGED_MINOR, 2, and equal versions give 0.
     */
    private int checkVersionChanges() {
        int result = CHANGED_MAJOR | CHANGED_MINOR | CHANGED_PATCH;
        String version = AppSettings.softwareVersion;
        Buffer block = null;
        try {
            if ((block = this.store.openStore("version", false)) != null) {
                byte[] root = block.read(1);
                ByteArrayInputStream bufferStream = new ByteArrayInputStream(root);
                DataInputStream input = new DataInputStream(bufferStream);
                int storedValue = input.readInt();
                input.close();
                // Record 1 holds the int 0 that onTimerFired writes; only then is record 2's
                // version string compared.
                if (storedValue == 0) {
                    byte[] data = block.read(2);
                    bufferStream = new ByteArrayInputStream(data);
                    input = new DataInputStream(bufferStream);
                    String storedVersion = input.readUTF();
                    input.close();
                    int changes = 0;
                    String[] storedParts = splitVersion(storedVersion);
                    String[] currentParts = splitVersion(version);
                    if (!storedParts[0].equals(currentParts[0])) {
                        changes |= CHANGED_MAJOR;
                    }
                    if (!storedParts[MINOR_INDEX].equals(currentParts[MINOR_INDEX])) {
                        changes |= CHANGED_MINOR;
                    }
                    if (!storedParts[PATCH_INDEX].equals(currentParts[PATCH_INDEX])) {
                        changes |= CHANGED_PATCH;
                    }
                    result = changes;
                }
                block.close();
            }
        } catch (Exception ex) {
            if (block != null) {
                block.close();
            }
        }
        return result;
    }

    /**
     * Expects a string such as "3.1.2": the text before the first '.', one character after it, and
     * the rest from two characters further on, so "10.4.7" gives "10", "4" and "7". A string
     * without '.' throws.
     */
    private String[] splitVersion(String version) {
        String[] result = new String[3];
        int separatorIndex = version.indexOf(46);
        result[0] = version.substring(0, separatorIndex);
        result[MINOR_INDEX] = version.substring(separatorIndex + 1, separatorIndex + 2);
        result[PATCH_INDEX] = version.substring(separatorIndex + 3);
        return result;
    }

    /**
     * Wipes both bundles; with shuttingDown the sequence number becomes -1 and the app exits
     * through the logout path of shutdown.
     */
    public final void clearStores(boolean shuttingDown) {
        clearBundle(this.backup);
        clearBundle(this.store);
        if (shuttingDown) {
            AppSettings.sequenceNumber = -1L;
            shutdown(true);
        }
    }

    /**
     * Destroys the contents of each store the bundle lists before deleting its key.
     */
    private static void clearBundle(Bundle accountBundle) {
        String[] userKeys;
        if ((userKeys = accountBundle.list()) != null) {
            for (int i = 0; i < userKeys.length; i++) {
                Buffer root;
                if ((root = accountBundle.openStore(userKeys[i], false)) != null) {
                    root.destroy();
                }
                accountBundle.delete(userKeys[i]);
            }
        }
    }

    /**
     * Skips the request when one for an item with the same label is already in flight; otherwise
     * records it and submits it, and the reply comes back through onResponse step 14 or onError.
     */
    public final void fetchLocation(LocationItem item) {
        int size = this.pendingRequests.size();
        boolean important = true;
        for (int i = 0; i < size; i++) {
            PositionMessage request = (PositionMessage) this.pendingRequests.elementAt(i);
            if (request.position.getLabel().equals(item.getLabel())) {
                important = false;
                break;
            }
        }
        if (important) {
            PositionMessage request = new PositionMessage(item, null);
            this.pendingRequests.addElement(request);
            RequestDispatcher.getInstance().submit(request, this);
        }
    }

    /**
     * Only items that report isMinimal may be asked for details; the reply arrives at onResponse
     * step 46.
     */
    public final void fetchMoreInfo(LocationItem item) {
        if (!item.isMinimal()) {
            throw new IllegalArgumentException("No more info for location");
        }
        RequestDispatcher.getInstance().submit(new NestedMessage(item), this);
    }

    public final void setAddressListener(AddressListener observer) {
        this.addressListener = observer;
    }

    public final void onComplete(ServerMessage message) {}

    public final void onAck(ServerMessage message, boolean urgent) {}

    /**
     * Errors of type 23 are ignored. A failed position lookup (type 10) leaves the pending list;
     * statuses -10 and -12 are handled like a success (address book updated, source told the
     * position changed), while any other status reports a failure to both.
     */
    public final void onError(ServerMessage message, byte status, String failReason) {
        if (message.getTypeCode() == 23) {
            return;
        }
        if (message.getTypeCode() != 28 && message.getTypeCode() == 10) {
            PositionMessage request = (PositionMessage) message;
            this.pendingRequests.removeElement(request);
            if (status != -10 && status != -12) {
                this.addressBook.onEntryChanged(request.position, status, failReason);
                if (request.source != null) {
                    request.source.onLocationFailed(request.position);
                }
            } else {
                this.addressBook.onEventUpdate(request);
                if (request.source != null) {
                    request.source.onLocationChanged(request.position);
                    return;
                }
            }
        }
    }

    /**
     * Handles replies by step: 36 is accepted as is, 14 completes a position lookup, 46 fills in
     * place details, and 35 sets the idle watchdog period. All return true.
     */
    public final boolean onResponse(ServerMessage message, byte stepCount, byte[] status) {
        if (stepCount == 36) {
            return true;
        }
        if (stepCount == 14) {
            PositionMessage req = (PositionMessage) message;
            this.pendingRequests.removeElement(req);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(status));
            // The position and bounds known before the lookup are kept aside, because readFrom
            // overwrites them.
            LocationItem resolvedItem = req.position;
            int latitude = resolvedItem.latitude;
            int longitude = resolvedItem.longitude;
            int x1 = resolvedItem.topLat;
            int x2 = resolvedItem.bottomLat;
            int y1 = resolvedItem.leftLon;
            int y2 = resolvedItem.rightLon;
            long position = resolvedItem.packedCoords;
            boolean ok = true;
            try {
                resolvedItem.readFrom(stream);
                // keep the coordinates known before the lookup
                resolvedItem.latitude = latitude;
                resolvedItem.longitude = longitude;
                resolvedItem.topLat = x1;
                resolvedItem.bottomLat = x2;
                resolvedItem.leftLon = y1;
                resolvedItem.rightLon = y2;
                resolvedItem.packedCoords = position;
                resolvedItem.resolved = true;
            } catch (IOException io) {
                // A reply that cannot be read leaves the item as read so far, with no address book
                // update or callback.
                ok = false;
            }
            if (ok) {
                this.addressBook.onEventUpdate(req);
                if (req.source != null) {
                    req.source.onLocationChanged(req.position);
                }
            }
        } else if (stepCount == 46) {
            NestedMessage fetch = (NestedMessage) message;
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(status));
            LocationItem placemark = fetch.source;
            try {
                placemark.readFrom(input);
                // The details are read into the source item, its MINF attribute is dropped, and
                // the address listener gets the filled item.
                placemark.attributes.remove("MINF");
                if (this.addressListener != null) {
                    this.addressListener.onDetails(placemark);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                if (this.addressListener != null) {
                    ex.getClass().getName();
                }
            }
        } else if (stepCount == 35) {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(status));
            try {
                // The reply byte is a number of minutes: 2 gives 120000 ms. An unreadable reply
                // re-arms the watchdog at 15000 ms.
                this.navigationTimeout = stream.readByte() * 1000 * 60;
                IncaTimer.schedule(10, this, this.navigationTimeout);
                stream.close();
            } catch (Exception exc) {
                IncaTimer.schedule(10, this, 15000);
            }
        }
        return true;
    }

    public final void recordUsage() {
        if (this.statusReport != null) {
            this.statusReport.counters[1]++;
        }
    }

    /**
     * Converts the running sum into a percentage and adds a small time-based variation. For
     * example, counter 11 of 22 with amount 1 gives 50 percent; the modulus is (1 + 1) << 1 = 4,
     * so the bar shows 49 to 52.
     */
    public final void addProgress(int amount) {
        this.progressCounter += amount;
        int percent = 100 * this.progressCounter / PROGRESS_TOTAL;
        int jitter = (int) System.currentTimeMillis() % (amount + 1 << 1);
        if (jitter < 0) {
            jitter = -jitter;
        }
        this.context.setProgress(percent - amount + jitter);
    }

    /** Progress amounts of the resource update steps (ResourceUpdater): connecting, updating. */
    public static int STATE_CONNECTING = 1;
    public static int STATE_UPDATING = 2;

    /** The resource update is connecting: its progress step is added. */
    public final void showProgress(int step) {
        addProgress(step);
    }

    /** The resource update is updating entries: its progress step is added. */
    public final void locationListener(int step) {
        addProgress(step);
    }

    /**
     * Thread body and first half of startup. It waits for STATE_BOOT, reads build and tuning
     * properties, opens storage, clears it on a major version change, loads settings and config,
     * builds the session and message router, resolves the server URL and moves on to
     * continueStartup.
     */
    public final void run() {
        waitForState(STATE_BOOT);
        addProgress(1);
        // A property that does not parse as a number ends this block; the properties after it keep
        // their defaults.
        try {
            String boot = lookupString("Application-Version");
            if (boot != null) {
                AppSettings.clientVersion = boot;
            }
            lookupString("Polaris-date");
            String softwareVersion = lookupString("Software-Version");
            if (softwareVersion != null) {
                AppSettings.softwareVersion = softwareVersion;
            }
            String platformVersion = lookupString("Platform-Version");
            if (platformVersion != null) {
                AppSettings.platformVersion = platformVersion;
            }
            String resource = lookupString("Resource-Number");
            if (resource != null) {
                AppSettings.resourceNumber = resource;
            }
            String autoSync = lookupString("Auto-Sync");
            if (autoSync != null && autoSync.equals("false")) {
                AppSettings.autoSync = false;
            }
            String buildNumber = lookupString("Build-Number");
            if (buildNumber != null) {
                AppSettings.apiKey = buildNumber;
            }
            String loggerLevel = lookupString("Param-Logger-Level");
            if (loggerLevel != null) {
                AppSettings.loggerLevel = Integer.valueOf(loggerLevel);
            }
            String corridorRadius = lookupString("Corridor-Radius");
            if (corridorRadius != null) {
                Integer.parseInt(corridorRadius);
            }
            String originRadius = lookupString("Origin-Radius");
            if (originRadius != null) {
                Integer.parseInt(originRadius);
            }
            String destinationRadius = lookupString("Destination-Radiu");
            if (destinationRadius != null) {
                Integer.parseInt(destinationRadius);
            }
            String slowdownPercent = lookupString("SOUND_TIMING_SLOPE");
            String speedupPercent = lookupString("SOUND_TIMING_INTERCEPT");
            // Defaults 160 and 200000 when the properties are missing; getDuration uses both to
            // estimate a phrase's length.
            ServerParams.paramCount = (slowdownPercent != null) ? Integer.parseInt(slowdownPercent) : 160;
            ServerParams.retryCount = (speedupPercent != null) ? Integer.parseInt(speedupPercent) : 200000;
            String gpsPort = lookupString("UDP-GPS-Port");
            if (gpsPort != null) {
                ServerParams.serverPort = Integer.parseInt(gpsPort);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        this.store = this.context.getFileStorage();
        AppSettings.setSettingsStore(this.store);
        this.backup = this.context.getFileSystem();
        AppConfigProvider.create(this.backup, this.context);
        int diffFlags = checkVersionChanges();
        // A major version change clears both stores and the version record and marks the settings
        // as not upgraded.
        if ((diffFlags & CHANGED_MAJOR) != 0) {
            AppSettings.setUpgraded(false);
            clearStores(false);
            AppSettings.setVersionRecord((Buffer) null);
        } else {
            AppSettings.setUpgraded(true);
        }

        addProgress(1);
        this.context.initPlatform();
        this.context.setDisplayMode(AppSettings.displayMode);
        // locationReady follows ServerParams.loggedIn.
        this.locationReady = ServerParams.loggedIn;
        ContentStore.init(this.backup);
        if (AppSettings.userName == null || AppSettings.userName.length() <= 0) {
            // A missing user name falls back to the platform key.
            AppSettings.userName = this.context.getPlatformKey();
        }
        AppSettings.loggerLevel = 0;
        String device = this.context.getDeviceName();
        DebugLog.log("Date: " + new Date().toString());
        DebugLog.log("Device: " + device);
        DebugLog.log("User Name: " + AppSettings.userName);
        DebugLog.log("Application Version: " + AppSettings.clientVersion);

        this.session = new ApiCallbacks(this);
        this.closing = false;
        UiThread.init(this.context);
        AppConfigProvider.getInstance().initialize();
        AppSettings.loadSettings(true);
        this.context.setLocationSupported(ServerParams.loggedIn);
        AppSettings.loadDefaultPreferences();
        this.context.setExtraPath(AppSettings.workAddress);
        ItineraryListAdapter config;
        AppSettings.projectName = (config = AppConfigProvider.getInstance().getConfig()).getString("PROJECT_NAME");
        ServerParams.serverAddress = config.getString("APPLICATION_NAME");
        // The router is created before resolveServerUrl, which passes it to
        // RequestDispatcher.init.
        this.app = new MessageRouter(this);
        resolveServerUrl();
        continueStartup();
    }

    /**
     * Resolves the URL again, syncs resources when the version is unchanged and auto sync is on,
     * builds the engine, stores, fonts, images and skin, and raises STATE_READY. After a version
     * change it then settles the language and continues through onTimerFired; with an unchanged
     * version and auto sync off it goes straight to startAppFlow.
     */
    public final void continueStartup() {
        resolveServerUrl();
        int diffFlags;
        // Unchanged version with auto sync: a resource sync thread is started and this thread
        // waits for STATE_CONFIG. In that case nothing after STATE_READY starts the app flow here.
        if ((diffFlags = checkVersionChanges()) == 0 && AppSettings.autoSync) {
            new ResourceSyncThread(this).start();
            waitForState(STATE_CONFIG);
        }
        this.positionEngine = new PositionEngine(this.context);
        // showMainScreen() and shutdown synchronize on lock, so it has to exist before either runs,
        // including the shutdown below on invalid settings.
        this.lock = new Object();
        this.statusReport = new StatusReport();
        IncaTimer.startTimer(BuildInfo.timerResolution);
        // The cursor location starts with kind 12, and the guide position starts at 0, 0 with
        // index -1.
        this.cursorLocation = new LocationItem((byte) 12);
        this.guideX = 0;
        this.guideY = 0;
        this.guideIndex = -1;
        LocationItem.setIconProvider(this.session);
        this.recordHandler = RecordHandler.getInstance();
        MenuManager.init(this);
        CommandHandler.init(this);
        // Sound phrases are looked up with the "/s/" prefix and the platform's audio suffix.
        PackedDictionary.setPrefix("/s/");
        PackedDictionary.setSuffix(this.context.getAudioSuffix());
        // An invalid configuration ends startup through the non-logout shutdown, before any
        // dialogs or stores are built.
        if (!AppConfigProvider.getInstance().isValid()) {
            shutdown(false);
            return;
        }
        initDialogs();
        if ((AppSettings.lastSearch = AppConfigProvider.getInstance().getConfig().getString("HELP_URL")) == null
                || AppSettings.lastSearch.length() < 3) {
            AppSettings.lastSearch = lookupString("Param-Help-URL");
        }
        this.carouselStore = new CarouselStore(this.store);
        this.carouselStore.load();
        this.userEntryStore = new UserEntryStore(this.store);
        this.userEntryStore.load();
        // The navigation timer starts here, once the stores are loaded.
        this.navigationTimer.restartTimer();

        BitmapFontBase.resourceLoader = AppConfigProvider.getInstance().getFontConfig();
        BitmapCache.init(new BundleResources(this.backup, "images", ""));
        ImageCache.setSource(new BundleResources(this.backup, "ctemplate", "/ctemplate/"));
        AppConfigProvider.getInstance().getSoundResources().load();
        BitmapFontBase.loadParams();
        SkinRenderer skin = UiFactory.getInstance2();
        ConfigStore.getInstance().setSkin(skin);
        AppConfigProvider.getInstance().prepareUi();
        AppConfigProvider.getInstance().finishUi();
        addProgress(5);
        skin.initResources();
        boolean isArabic = AppSettings.lastKnownCity.equals("ar");
        skin.applyTheme(isSpecialLocale(), isArabic);
        ConfigStore.getInstance().getBoolean("OptionsMenu", "hasSubMenu");
        addProgress(1);
        // STATE_READY is raised before the language checks, so a thread waiting on that stage
        // resumes here.
        setInitState(STATE_READY);

        if (diffFlags != 0) {
            initWorker();
            // With auto sync, MULTI_LANGUAGE_MODE 2 takes the phone locale (pickLanguage), 0
            // leaves the language missing, and any other value uses the default; without auto sync
            // the default is used.
            int langMode = AppConfigProvider.getInstance().getConfig().getInt("MULTI_LANGUAGE_MODE");
            if (AppSettings.autoSync) {
                if (langMode == 2) {
                    AppSettings.lastKnownCity = pickLanguage();
                    if (AppSettings.lastKnownCity == null) {
                        this.languageMissing = true;
                    }
                } else if (langMode == 0) {
                    this.languageMissing = true;
                } else {
                    setDefaultLanguage();
                }
            } else {
                setDefaultLanguage();
            }
            if (!this.languageMissing) {
                // Without auto sync no validation runs and the result stays 0, which onTimerFired
                // treats as success.
                int oldVersionCheck = 0;
                if (AppSettings.autoSync) {
                    this.languageChanger = new LanguageChanger(this);
                    oldVersionCheck = this.languageChanger.validateLanguage(AppSettings.lastKnownCity, null);
                }
                AppSettings.settingsLoaded = true;
                if (ScreenStack.hasDisplay()) {
                    ScreenStack.getDisplay().getCanvas().relayout();
                }
                onTimerFired(oldVersionCheck);
                return;
            }
            // No language could be chosen: a UI task with id 0 is run on the UI thread instead of
            // the app flow.
            runOnUi(new CallbackTask(0, this, null));
        } else if (!AppSettings.autoSync) {
            startAppFlow();
        }
    }

    /**
     * Only a higher stage is stored, checked again under initLock. Moving to stage 4 adds two
     * progress steps, and notify wakes one thread blocked in waitForState.
     */
    public final void setInitState(int newState) {
        if (newState > this.initState) {
            synchronized (this.initLock) {
                if (newState > this.initState) {
                    (new StringBuffer()).append("set init state ").append(newState).toString();
                    if (newState == 4) {
                        this.addProgress(2);
                    }
                    this.initState = newState;
                    this.initLock.notify();
                }
            }
        }
    }

    /**
     * Returns at once when the stage is already reached. Otherwise it waits for one notify and
     * returns initState as it stands, which can still be below the stage asked for; interrupts are
     * swallowed.
     */
    public final int waitForState(int newState) {
        if (this.initState >= newState) {
            return this.initState;
        }
        synchronized (this.initLock) {
            if (this.initState < newState) {
                (new StringBuffer()).append("-wait for init state ").append(newState).toString();
                try {
                    this.initLock.wait();
                } catch (InterruptedException ie) {
                }
                (new StringBuffer()).append("+wait for init state ").append(newState).toString();
            }
            return this.initState;
        }
    }

    /**
     * With SET_LANG_ACCORDING_TO_MCO the language is one of two fixed codes chosen by
     * isDomesticCountry, and an empty stored version string is filled from config; otherwise
     * FIRST_LANGUAGE is used.
     */
    private void setDefaultLanguage() {
        ItineraryListAdapter config;
        if ((config = AppConfigProvider.getInstance().getConfig()).getBoolean("SET_LANG_ACCORDING_TO_MCO")) {
            if (this.isDomesticCountry()) {
                AppSettings.lastKnownCity = "enuk";
            } else {
                AppSettings.lastKnownCity = "fr";
            }
            this.languageMissing = false;
            if (AppSettings.orangeVersion.equals("")) {
                AppSettings.orangeVersion = AppConfigProvider.getInstance().getConfig().getString("ORANGE_VERSION_JAVA_TOUCH");
                AppSettings.settingsLoaded = true;
                return;
            }
        } else {
            AppSettings.lastKnownCity = config.getString("FIRST_LANGUAGE");
            (new StringBuffer()).append("Multilang mode, setting default project language = ")
                    .append(AppSettings.lastKnownCity).toString();
        }
    }

    /**
     * Shows text 297 with the dismiss command on a new confirmation screen after closing the
     * overlay and splash.
     */
    public final void onExitRequested(int messageId) {
        ScreenStack.hideOverlay();
        this.context.hideSplash();
        HiddenGestureScreen exitScreen = new HiddenGestureScreen();
        exitScreen.showConfirmDialog(StringTable.get(297), null, this.dismissCommand);
    }

    /**
     * Wraps the value as an Integer for a CallbackTask with id 1, posted to the UI thread or run
     * at once when already on it.
     */
    public final void postTaskWithValue(int value) {
        Integer data = new Integer(value);
        postOnUi(new CallbackTask(1, this, data));
    }

    /**
     * Takes the language validation result. 0 or 3 write the current version to the "version"
     * store and start the app flow. 1 or 2 post UI task 2 when the language is missing, other
     * values post task 3; without a missing language both show the exit prompt.
     */
    public final void onTimerFired(int result) {
        this.languageChanger = null;
        if (result != 3 && result != 0) {
            if (result != 2 && result != 1) {
                if (this.languageMissing) {
                    postOnUi(new CallbackTask(3, this, null));
                    return;
                }
                onExitRequested(297);
                return;
            }
            if (this.languageMissing) {
                postOnUi(new CallbackTask(2, this, null));
                return;
            }
            onExitRequested(297);
            return;
        }
        Buffer block = null;
        try {
            if ((block = this.store.openStore("version", true)) != null) {
                // A new store gets records added; an existing one has records 1 and 2 replaced,
                // matching what checkVersionChanges reads.
                boolean create = (block.size() == 0);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(stream);
                output.writeInt(0);
                byte[] data = stream.toByteArray();
                if (create) {
                    block.addRecord(data, 0, data.length);
                } else {
                    block.setRecord(1, data, 0, data.length);
                }
                output.close();
                stream = new ByteArrayOutputStream();
                output = new DataOutputStream(stream);
                output.writeUTF(AppSettings.softwareVersion);
                data = stream.toByteArray();
                if (create) {
                    block.addRecord(data, 0, data.length);
                } else {
                    block.setRecord(2, data, 0, data.length);
                }
                output.close();
                block.close();
            }
        } catch (Exception ex) {
            if (block != null) {
                block.close();
            }
        }
        startAppFlow();
    }

    public final void onTimerCancelled(int type) {}

    /**
     * Matches the phone locale against the configured languages. "en" returns whichever of "enuk"
     * or "enus" comes first in the list, "es" likewise for "esmx" or "es", and other codes need a
     * case-insensitive match. No match, no language list, or an empty locale give null.
     */
    private String pickLanguage() {
        String result = null;
        Languages languageOptions;
        if ((languageOptions = AppConfigProvider.getInstance().getLanguages()) != null) {
            Language[] languageList = languageOptions.entries;
            String phoneLang;
            if ((phoneLang = this.context.getLocaleCode()).length() > 0) {
                if (phoneLang.equals("en")) {
                    for (int i = 0; i < languageList.length; i++) {
                        String candidateLang = languageList[i].code;
                        if ("enuk".equals(candidateLang)) {
                            return "enuk";
                        }
                        if ("enus".equals(candidateLang)) {
                            return "enus";
                        }
                    }
                    return result;
                }
                if (phoneLang.equals("es")) {
                    for (int i = 0; i < languageList.length; i++) {
                        String candidateLang = languageList[i].code;
                        if ("esmx".equals(candidateLang)) {
                            return "esmx";
                        }
                        if ("es".equals(candidateLang)) {
                            return "es";
                        }
                    }
                    return result;
                }
                for (int i = 0; i < languageList.length; i++) {
                    String candidateLang;
                    if ((candidateLang = languageList[i].code).equalsIgnoreCase(phoneLang)) {
                        return candidateLang;
                    }
                }
                return result;
            }
        }
        return result;
    }

    /**
     * The current language entry's code when there is one, else the config's FIRST_LANGUAGE.
     */
    public static String getFirstLanguage() {
        Languages languageOptions;
        String result;
        if ((languageOptions = AppConfigProvider.getInstance().getLanguages()) != null
                && (result = languageOptions.current != null ? languageOptions.current.code : null) != null) {
            return result;
        }
        return AppConfigProvider.getInstance().getConfig().getString("FIRST_LANGUAGE");
    }

    /**
     * True when the current language entry exists and is not marked standard; it drives applyTheme
     * together with the "ar" check.
     */
    private static boolean isSpecialLocale() {
        Languages languageOptions;
        if ((languageOptions = AppConfigProvider.getInstance().getLanguages()).current != null
                && !languageOptions.current.standard) {
            return true;
        }
        return false;
    }

    /**
     * The current entry's long name with langCode, else its short name; "" when there is no
     * language list. A list without a current entry is not handled here.
     */
    public static String getCurrentPlace(boolean langCode) {
        Languages languageOptions;
        if ((languageOptions = AppConfigProvider.getInstance().getLanguages()) != null) {
            if (langCode) {
                return languageOptions.current.longName;
            }
            return languageOptions.current.shortName;
        }
        return "";
    }

    /**
     * A null name resets the language options instead of being stored.
     */
    public static void setCurrentPlaceName(String name) {
        Languages languageOptions = AppConfigProvider.getInstance().getLanguages();
        if (name == null) {
            languageOptions.reset();
            return;
        }
        languageOptions.current.placeName = name;
    }

    public static String getCurrentPlaceName() {
        Languages languageOptions;
        if ((languageOptions = AppConfigProvider.getInstance().getLanguages()) != null) {
            if (languageOptions.current == null) {
                return "";
            }
            return languageOptions.current.placeName;
        }
        return "";
    }

    public static String getDefaultCountry() {
        Languages languageOptions = AppConfigProvider.getInstance().getLanguages();
        return languageOptions.current.defaultCountry;
    }

    /**
     * When the new language differs from the primary state, it is saved as the input language and
     * primary and secondary swap; the mode lists and the text field then show the new primary's
     * symbols.
     */
    public final void changeLanguage(ModeTextField textField, String newLanguage) {
        if (!newLanguage.equalsIgnoreCase(AppConfigProvider.getInstance().getLanguageStates().primary.getId())) {
            TextAreaMessage refProState = AppConfigProvider.getInstance().getLanguageStates().primary;
            TextAreaMessage refDefState = AppConfigProvider.getInstance().getLanguageStates().secondary;
            synchronized (AppSettings.lock) {
                AppSettings.inputLanguage = newLanguage;
                AppSettings.settingsLoaded = true;
            }
            AppConfigProvider.getInstance().getLanguageStates().primary = refDefState;
            AppConfigProvider.getInstance().getLanguageStates().secondary = refProState;
            ModeTextField.setModeLists(refDefState.labels, refDefState.iconPaths, refDefState.enabled);
            textField.setSymbolsWithValues(refDefState.labels, refDefState.iconPaths);
        }
    }

    /**
     * Delegates to the screen factory registered in addToCenter.
     */
    public final BaseScreen getScreen(int token) {
        return this.screenFactory.createScreen(token);
    }

    /**
     * Creates the screen with this id and shows it; the flows fill it in afterwards. An id the
     * screen factory does not know gives null and shows nothing.
     */
    public final BaseScreen openScreen(int token) {
        BaseScreen screen = getScreen(token);
        if (screen != null) {
            screen.show();
        }
        return screen;
    }

    /** The view last shown through showView, and the mode it was shown with. */
    public BaseScreen currentView;
    public byte viewMode;

    /**
     * Shows the map of a view in a mode: the map's tracking state, 2 follows the position
     * (find-me), 1 stops. The shown screen stays (walking guidance and the map pickers call it).
     */
    public final void showView(BaseScreen view, byte mode) {
        if (view == null) {
            return;
        }
        this.currentView = view;
        this.viewMode = mode;
        this.mapView.setTrackingMode(mode);
    }

    /**
     * The home view is the main map screen (501) on the stack; with create, the shown screen when
     * 501 is not there (guidance clears the stack; a new 501 would take the map from it).
     */
    public final BaseScreen getHomeView(boolean create) {
        BaseScreen screen = ScreenStack.findById(501);
        if (screen == null && create) {
            screen = ScreenStack.getCurrent();
        }
        return screen;
    }

    /** Screens that animate register with the shown screen's animation ticks. */
    public final void register(app.ui.widget.anim.Animated animated) {
        BaseScreen screen = ScreenStack.getCurrent();
        if (screen != null) {
            screen.register(animated);
        }
    }

    public final void unregister(app.ui.widget.anim.Animated animated) {
        BaseScreen screen = ScreenStack.getCurrent();
        if (screen != null) {
            screen.unregister(animated);
        }
    }

    public final void goToMain(boolean vibrateForAlert) {
        openMainScreen(vibrateForAlert, false);
    }

    /** Shows the user's location: the main map comes to the front with the cursor on it. */
    public final void showLocation() {
        openMainScreen(true, false);
        setMapLocation(getCurrentLocation(true));
    }

    /**
     * With force, the stack is cleared and a new main map (501) is built. Otherwise the stack is
     * popped to an existing 501, and one is built only when it is not there. A new screen is shown
     * when vibrate is true and only pushed otherwise. The action runner is created on the first
     * call, replaying arguments translate kept.
     */
    private void openMainScreen(boolean vibrate, boolean force) {
        ScreenStack.hideOverlay();
        BaseScreen nextScreen = null;
        boolean created = false;
        if (force) {
            ScreenStack.clearStack();
            nextScreen = getScreen(501);
            created = true;
        } else if (!ScreenStack.popToId(501, vibrate)) {
            nextScreen = getScreen(501);
            created = true;
        }
        if (created) {
            if (vibrate) {
                nextScreen.show();
            } else {
                ScreenStack.push(nextScreen);
            }
        }
        this.context.hideSplash();
        if (this.actionRunner == null) {
            this.actionRunner = new ActionRunner(this, this.smsSender);
            if (this.pendingParams != null) {
                translate(this.pendingParams);
                this.pendingParams = null;
            }
        }
    }

    public final void showToast(String title, int flags) {
        DialogScreen.createSimple(title, false);
    }

    /**
     * A text sent by the SMS sender (MessageListener) is shown like any other notice.
     */
    public final void showMessage(String message) {
        showToast(message, 0);
    }

    public static void showAlert(String text) {
        // Shows a simple dialog with the text.
        DialogScreen.createSimple(text, false);
    }

    public final UdmChannel getUdmChannel() {
        if (this.udmChannel == null) {
            this.udmChannel = new UdmChannel(this);
        }
        return this.udmChannel;
    }

    public final ServerSession getServerSession() {
        if (this.serverSession == null) {
            this.serverSession = new ServerSession(this);
        }
        return this.serverSession;
    }

    public final SmsSender getSmsSender() {
        return this.smsSender;
    }

    /**
     * Ids below 2^24 are sound resources. Ids with high byte 1 address a route phrase, with bits
     * 16 to 23 as the segment and the low 16 bits as the phrase: 0x01030005 gives segment 3,
     * phrase 5. Other ids give null.
     */
    public final InputStream openSource(int id) {
        InputStream stream;
        if ((id & ~0xffffff) == 0) {
            stream = this.soundResources.openSoundStream(id);
        } else {
            InputStream phraseStream = null;
            // ids with a high byte of 1 address a phrase of the current route
            if (id >> 24 == 1) {
                int segmentIndex = id >> 16 & 0xFF;
                int phraseIndex = id & 0xFFFF;
                RouteBlock phrases = new RouteBlock();
                RouteItem info;
                if (this.sessionController.mainChannel.routeLine.insertItem(phraseIndex, phrases) == 1
                        && (info = phrases.findItem(segmentIndex)) != null) {
                    phraseStream = info.openStream();
                }
            }
            if (phraseStream != null) {
                // Counter 5 of the status report counts the route phrases actually opened.
                if (this.statusReport != null) {
                    this.statusReport.counters[5]++;
                }
            }
            stream = phraseStream;
        }
        return stream;
    }

    /**
     * Sound resources report their own length. A route phrase's length is estimated from its byte
     * count, so with the defaults 160 and 200000 a 5000-byte phrase gives (800000 + 200000) / 1000
     * = 1000 ms; otherwise 2000 ms.
     */
    public final int getDuration(int id) {
        int duration = 2000;
        if ((id & ~0xffffff) == 0) {
            duration = this.soundResources.getDuration(id);
        } else if (id >> 24 == 1) {
            int segmentIndex = id >> 16 & 0xFF;
            int phraseIndex = id & 0xFFFF;
            RouteBlock phrases = new RouteBlock();
            RouteItem info;
            int byteCount;
            if (this.sessionController.mainChannel.routeLine.insertItem(phraseIndex, phrases) == 1
                    && (info = phrases.findItem(segmentIndex)) != null && (byteCount = info.getDataSize()) != -1) {
                duration = (byteCount * ServerParams.paramCount + ServerParams.retryCount) / 1000;
            }
        }
        return duration;
    }

    /**
     * True when getFix(30000) returns a fix.
     */
    public final boolean hasTimerPending() {
        if (this.positionEngine.getFix(30000) != null) {
            return true;
        }
        return false;
    }

    /**
     * True when the session controller has a current cell.
     */
    public final boolean hasCellInfo() {
        if (this.sessionController.fetchSessionBuffer() != null) {
            return true;
        }
        return false;
    }

    /**
     * Called on each navigation engine update: refreshes guidance, the map position, the shown
     * screen and its carousel, moves the map for modes 11 and 17, and keeps the platform status in
     * step with the session phase.
     */
    public final void onBack() {
        this.guidance.update();
        // Each fix moves the map's own position, which my location and a route's origin take.
        setCellInfo(this.positionEngine.getFix(30000));
        BaseScreen activePanel = ScreenStack.getCurrent();
        if (activePanel != null) {
            activePanel.invalidate();
            // The shown screen's update hook runs on every engine tick (guidance, fix, prompts).
            activePanel.onAfterShow();
            Carousel borderedWidget;
            if ((borderedWidget = activePanel.getCarousel()) != null) {
                borderedWidget.refreshWidgets();
                if (!this.routeRequested && this.sessionController.isActive()) {
                    // The carousel receives the route data only while a session is active and no
                    // route request is outstanding.
                    borderedWidget.forwardData(this.guidance.routeCalculator);
                }
            }
        }
        // The map position is only driven here for navigationMode 11 and 17.
        if (this.sessionController.isActive() && (this.navigationMode == 11 || this.navigationMode == 17)) {
            if (this.sessionController.hasFix()) {
                // A fixed session renders the fix as confirmed; otherwise the best fix found
                // within the same window is rendered unconfirmed. renderCallback has to exist,
                // which getRenderer ensures.
                this.renderCallback.render(this.positionEngine.getFix(30000), true);
            } else {
                this.renderCallback.render(this.positionEngine.getFixWithin(30000, false), false);
            }
        }
        int status = 0;
        if (this.sessionController.phase > 0 && this.sessionController.phase < 5) {
            status = 1;
            // Status 2 needs GPS mode 1, unmuted guidance and a route calculator of type 3.
            if (AppSettings.gpsMode == 1 && !this.guidance.isMuted() && this.guidance.routeCalculator.getType() == 3) {
                status = 2;
            }
        }
        // A drop to 0 is delayed through the 30-second timer of type 100, while a rise cancels
        // that timer and is pushed at once. For example, 1 to 0 and back to 1 within 30 s leaves
        // the platform at 1 throughout.
        if (status != this.lastStatus) {
            this.lastStatus = (byte) status;
            if (this.lastStatus == 0) {
                this.timerNode = IncaTimer.schedule(100, this, 30000);
                return;
            }
            IncaTimer.cancel(this.timerNode);
            this.context.setStatus(this.lastStatus);
        }
    }

    /**
     * True when the main map screen (501) is the current screen.
     */
    public final boolean isOnMapScreen() {
        BaseScreen screen = ScreenStack.getCurrent();
        return screen != null && screen.getScreenId() == 501;
    }

    /**
     * True for modes 11, 13, 14, 15 and 17.
     */
    public final boolean isNavigationMode() {
        if (this.navigationMode != 11 && this.navigationMode != 17 && this.navigationMode != 15 && this.navigationMode != 14
                && this.navigationMode != 13) {
            return false;
        }
        return true;
    }

    /**
     * Walking routes: 11 (RT_WALK), 15 (RT_WALK_DIR) and 17 (walk demo), as in ActionRunner's route
     * type table (mode = 10 + index) and command 100035, which turns 11 and 17 into 15.
     */
    public final boolean isPedestrianMode() {
        return this.navigationMode == 11 || this.navigationMode == 15 || this.navigationMode == 17;
    }

    public final void onClose() {}

    /**
     * Gives the saves in elapsedSince the timeout as budget.
     */
    public final void onSelect(int timeout) {
        elapsedSince(timeout, false);
    }

    public final void onHome() {
        showPrivacyPrompt(false);
    }

    /**
     * Outcome 3 shows the privacy prompt even when the GPS indicator setting is off.
     */
    public final void onKey(byte outcome) {
        showPrivacyPrompt(outcome == 3);
    }

    /**
     * Shown only with USE_PRIVACY, server parameter 8, and either the argument set or
     * AppSettings.gpsIndicator. Accept and decline carry 100020 and 100021, handled in onCommand.
     */
    private void showPrivacyPrompt(boolean versionChanged) {
        if (AppConfigProvider.getInstance().getConfig().getBoolean("USE_PRIVACY") && ServerParams.hasParam((short) 8)
                && (versionChanged || AppSettings.gpsIndicator)) {
            ScreenStack.hideOverlay();
            DisclaimerScreen privacyDialog = (DisclaimerScreen) getScreen(571);
            privacyDialog.setCommandListener(instance);
            privacyDialog.show(AppConfigProvider.getInstance().getConfig().getString("APPLICATION_NAME"),
                    ServerParams.getParam((short) 9), this.privacyAcceptCommand, this.privacyDeclineCommand, false);
        }
    }

    /**
     * Stores received places in list 64 and announces them. Each item's zoom is derived from its
     * bounds and stepped out by one when positive, with 3 when negative. The notification count is
     * the new items plus entries of list 64 already flagged, counted before storing. My Places
     * (552) is refreshed when shown.
     */
    public final void showItems(LocationItem[] routePoints) {
        Vector entries;
        int total = (entries = this.addressBook.getKeyList((byte) 64)).size();
        int pendingCount = 0;
        for (int i = 0; i < total; i++) {
            LocationItem entry;
            if ((entry = this.addressBook.getEntry(entries.elementAt(i))).isFlagged()) {
                pendingCount++;
            }
        }
        for (int i = 0; i < routePoints.length; i++) {
            long originCode = RouteWalker.encodeGeo(routePoints[i].topLat, routePoints[i].leftLon);
            long destCode = RouteWalker.encodeGeo(routePoints[i].bottomLat, routePoints[i].rightLon);
            int zoom;
            if ((zoom = zoomForBounds((int) originCode, (int) destCode, RouteWalker.highWord(originCode),
                    RouteWalker.highWord(destCode))) > 0) {
                zoom--;
            }
            if (zoom >= 0) {
                routePoints[i].setZoomLevel(zoom);
            } else {
                routePoints[i].setZoomLevel(3);
            }
            routePoints[i].resolved = true;
            this.addressBook.storeEntry(routePoints[i], (byte) 64);
        }
        Notification layoutParams = buildNotification(routePoints.length > 0 ? routePoints[0].getSecondaryName() : null,
                routePoints, routePoints.length + pendingCount);
        // Sound 21 accompanies the new notification.
        sendCommand(21);
        this.notificationManager.addNotification(layoutParams);
        BaseScreen rootComponent;
        if ((rootComponent = ScreenStack.getCurrent()).getScreenId() == 552) {
            ((MyPlacesScreen) rootComponent).refresh();
        }
    }

    /**
     * Clears started and the pending notice setting after marking flagged favourites.
     */
    public final void clearPending() {
        this.started = false;
        this.addressBook.markFlaggedFavorites();
        synchronized (AppSettings.lock) {
            AppSettings.pendingNotice = false;
            AppSettings.settingsLoaded = true;
        }
    }

    /**
     * markFlaggedFavorites gives an index and a count. With a positive count and a non-negative
     * index, the entry at that index in list 64 names the notification, which carries the count.
     */
    public final void refreshPending() {
        int[] pendingStats = this.addressBook.markFlaggedFavorites();
        Vector entries = this.addressBook.getKeyList((byte) 64);
        String label = null;
        LocationItem[] items = null;
        if (pendingStats[1] > 0 && pendingStats[0] >= 0) {
            items = new LocationItem[1];
            items[0] = this.addressBook.getEntry(entries.elementAt(pendingStats[0]));
            label = items[0].getSecondaryName();
        }
        Notification layoutParams = buildNotification(label, items, pendingStats[1]);
        sendCommand(21);
        this.notificationManager.addNotification(layoutParams);
        synchronized (AppSettings.lock) {
            AppSettings.pendingNotice = false;
            AppSettings.settingsLoaded = true;
        }
    }

    /**
     * More than one pending gives an aggregate notice without item. One given item makes a notice
     * for it, and otherwise the first flagged entry of list 64 is used; null when none is flagged.
     */
    private Notification buildNotification(String label, LocationItem[] items, int pendingCount) {
        if (pendingCount > 1) {
            return new SmsNotifier(null, pendingCount, this, label);
        }
        if (items != null && items.length == 1) {
            return new SmsNotifier(items[0], 1, this, label);
        }
        Vector entries;
        int size = (entries = this.addressBook.getKeyList((byte) 64)).size();
        for (int i = 0; i < size; i++) {
            LocationItem entry;
            if ((entry = this.addressBook.getEntry(entries.elementAt(i))).isFlagged()) {
                return new SmsNotifier(entry, 1, this, label);
            }
        }
        return null;
    }

    public final void showAlertText(String text) {
        ScreenStack.hideOverlay();
        DialogScreen.createSimple(text, false);
    }

    /**
     * Marks the app inactive. With USE_ROAMING and radio type 1 the roaming question (100026
     * allow, 100027 shut down) is shown once per run; otherwise a pending update alert is shown.
     */
    public final void onRoamingCheck() {
        this.active = false;
        boolean shown;
        if (AppConfigProvider.getInstance().getConfig().getBoolean("USE_ROAMING") && !this.roamingPrompted
                && this.context.getRadioTypeDefault() == 1) {
            Command allowCommand = new Command(StringTable.get(2), 100026);
            Command shutdownCommand = new Command(StringTable.get(23), 100027);
            DialogScreen dialog = new DialogScreen(StringTable.get(265), allowCommand, shutdownCommand);
            dialog.setCommandListener(instance);
            dialog.show();
            this.roamingPrompted = true;
            shown = true;
        } else {
            shown = false;
        }
        if (!shown) {
            showUpdateAlert();
        }
    }

    /**
     * Shows text 263 when an update is flagged and clears the flag, returning whether it showed.
     */
    private static boolean showUpdateAlert() {
        if (AppSettings.updateAvailable) {
            DialogScreen.createSimple(StringTable.get(263), false);
            synchronized (AppSettings.lock) {
                AppSettings.updateAvailable = false;
                AppSettings.settingsLoaded = true;
            }
            return true;
        }
        return false;
    }

    /**
     * The map's last cell, copied when copy is set.
     */
    public final LocationItem getCurrentLocation(boolean copy) {
        return this.mapView.getLastCell(copy);
    }

    public final LocationItem getNearbyLocation() {
        return findLocation(false);
    }

    public final LocationItem findLocation(boolean live) {
        return this.mapView.pickItem(false);
    }

    public final LocationItem getLastLocation() {
        return this.mapView.getCursorItem();
    }

    public final long getLastUpdateTime() {
        return this.mapView.getOrigin();
    }

    public final int getNavigationIndex() {
        return this.mapView.zoom;
    }

    public final void clearMap() {
        this.mapView.clear();
    }

    public final Margins getSelectionState(boolean b) {
        return this.mapView.getViewport(true);
    }

    public final MapView getMapComponent() {
        return this.mapView;
    }

    public final MapView getMapView() {
        return this.mapView;
    }

    /** The part of the map shown on the screen (StatusReport takes its centre). */
    public final Margins currentScreen(boolean reproject) {
        return this.mapView.getViewport(reproject);
    }

    public final void applyPlacement(MapPlacement placement) {
        placement.apply(this, false);
    }

    public final void applyPlacement(MapPlacement placement, boolean animated) {
        placement.apply(this, true);
    }

    public final void setMapLocation(LocationItem item) {
        this.mapView.setCursorItem(item);
    }

    public final void selectLocation(LocationItem item, byte zoomTrigger, boolean animate) {
        this.mapView.selectItem(item, zoomTrigger, animate);
    }

    public final LocationItem getSelectedLocation() {
        return this.mapView.getCellItem();
    }

    public final void setMapInput(Component listener) {
        this.mapView.setCursorListener(listener);
    }

    public final void setUiMode(byte mode) {
        this.mapView.setMode((byte) 1);
    }

    public final void setMapInteractive(boolean active) {
        // Car guidance's back and stop: the stop question (confirmStopNavigation under its other name).
        confirmStopNavigation(active);
    }

    /** Height of the map part left above a notification that takes ratio/10000 of the screen. */
    public final int getMapHeight(int ratio) {
        // For example, a 320-pixel display with ratio 2500 gives 320 - 80 = 240.
        int height = ScreenStack.getDisplay().getHeight();
        return height - height * ratio / 10000;
    }

    /** The component that draws the map on a navigation screen; null when that screen pauses. */
    public Component mapPanel;

    public final void setMapView(Component panel) {
        this.mapPanel = panel;
    }

    /** The map screens' header layer: 0 after resetLayout (big header), otherwise set by setLayer. */
    public byte mapLayer;

    public final void resetLayout() {
        this.mapLayer = 0;
    }

    public final void setLayer(byte layer) {
        this.mapLayer = layer;
    }

    /** A resuming map screen starts from the default layer with the map shown. */
    public final void resetMapState() {
        resetLayout();
        this.mapVisible = true;
    }

    /** The screens pass their new size on; the map view takes the same size. */
    public final void resize(int width, int height) {
        if (this.mapView != null) {
            this.mapView.setSize(width, height);
        }
    }

    public final Vector findNearby(LocationItem item, Vector nearby, byte flags) {
        return this.mapView.selectNearby(item, nearby, flags);
    }

    public final Vector filterLocations(Vector locations, boolean includeVersions) {
        return this.mapView.filterVisible(locations, includeVersions);
    }

    public final void addLocationEntry(LocationItem item, byte flags) {
        this.mapView.selectItem(item, flags);
    }

    public final void addLocationEntryFlagged(LocationItem item, byte flags, boolean selectLast) {
        this.mapView.selectItem(item, (byte) 1, true);
    }

    public final void setSearchable(Searchable listener, int sessionId) {
        MapView.configure(listener, sessionId);
    }

    public final void setController(Controller controller) {
        MapView.setController(controller);
    }

    /**
     * Feeds the engine fix to the map; onBack calls this on every update, so the map's own
     * position follows the engine.
     */
    public final void setCellInfo(CellInfo cellInfo) {
        this.mapView.handlePointerEvent(cellInfo);
    }

    public final int zoomForBounds(int latSpan, int lonSpan, int cursorLat, int cursorLon) {
        return this.mapView.zoomForBounds(latSpan, lonSpan, cursorLat, cursorLon);
    }

    public final int zoomForSize(int widthPx, int heightPx, int x, int y, int spanX, int spanY) {
        return this.mapView.zoomForSize(widthPx, heightPx, x, y, spanX, spanY);
    }

    public final int getZoomScale(int zoomLevel) {
        return this.mapView.zoomForScale(zoomLevel);
    }

    /**
     * The code is normalised before it becomes the cursor's packed position.
     */
    public final void setAnchor(long locationCode) {
        this.cursorLocation.packedCoords = RouteWalker.normalizePacked(locationCode);
        this.cursorLocation.setProxied(true);
    }

    /**
     * Only in overlay mode: clears the layers, invalidates tiles unless in light mode, and passes
     * the two zoom values in this order, the second again only outside light mode.
     */
    public static void updateMapFlags() {
        if (AppSettings.overlayMode) {
            TileManager.instance.clearLayers();
            if (!AppSettings.lightMode) {
                TileManager.getInstance().invalidate();
            }
            TileManager.getInstance().setZoom(131072);
            if (!AppSettings.lightMode) {
                TileManager.getInstance().setZoom(2);
            }
        }
    }

    /**
     * Runs inline when already on the UI thread; otherwise through runSync, while postOnUi uses
     * runAsync.
     */
    public static void runOnUi(Runnable code) {
        if (UiThread.getInstance().isCurrent()) {
            code.run();
            return;
        }
        UiThread.getInstance().runSync(code);
    }

    public static void postOnUi(Runnable code) {
        if (UiThread.getInstance().isCurrent()) {
            code.run();
            return;
        }
        UiThread.getInstance().runAsync(code);
    }

    /**
     * A menu item with id 100019 whose context holds the owner and the action name.
     */
    private static Command buildCommand(String label, String actionName, InputListener owner) {
        Object[] context = new Object[2];
        context[0] = owner;
        context[1] = actionName;
        MenuManager builder = MenuManager.getInstance();
        return builder.createItem(100019, label, null, null, context);
    }

    /**
     * The map's country code first, then the configured current country or its fallback, then the
     * default code.
     */
    public final String getCountryCode() {
        String candidate;
        Countries countries;
        if ((candidate = MapView.getCountryCode()) == null
                && (countries = AppConfigProvider.getInstance().getCountries()) != null) {
            if (countries.current != null) {
                candidate = countries.current.code;
            } else {
                candidate = countries.fallback.code;
            }
        }
        if (candidate == null) {
            candidate = Countries.getDefaultCode();
        }
        return candidate;
    }

    public final Country getCurrentCountry() {
        return resolveCountry(false);
    }

    /**
     * A country the user picked (placeOverride) is returned as is. Otherwise the map's country
     * code is selected when there is no current country, the current one is the fallback, or
     * useGps asks for it.
     */
    public final Country resolveCountry(boolean useGps) {
        Countries countries = AppConfigProvider.getInstance().getCountries();
        if (this.placeOverride) {
            return countries.current;
        }
        if (countries.current == null || countries.current == countries.fallback || useGps) {
            countries.select(MapView.getCountryCode());
        }
        return countries.current;
    }

    public final void clearPlaceOverride() {
        this.placeOverride = false;
    }

    /**
     * Makes the country current and pins it with placeOverride, then moves the map to its centre
     * at the zoom its scale maps to, animated.
     */
    public final LocationItem selectCountry(Country entry) {
        AppConfigProvider.getInstance().getCountries().current = entry;
        this.placeOverride = true;
        LocationItem destination = new LocationItem();
        destination.latitude = entry.latitude;
        destination.longitude = entry.longitude;
        destination.updatePacked();
        int zoomLevel = getZoomScale(entry.zoom);
        destination.setZoomLevel(zoomLevel);
        MapPlacement placement = new MapPlacement(destination, zoomLevel, (byte) 1);
        placement.apply(this, true);
        return destination;
    }

    public final PlaceScreen getPlaceScreen() {
        return this.placeScreen;
    }

    public final void setPlaceScreen(PlaceScreen screen) {
        this.placeScreen = screen;
    }

    /** The route planner's pick screen registers as the place screen under this name. */
    public final void setPicker(PlaceScreen screen) {
        setPlaceScreen(screen);
    }

    /** The place screen in use (the one setPlaceScreen registered), or null. */
    public final PlaceScreen getCurrentScreen() {
        return this.placeScreen;
    }

    /** A place screen that comes back to the top of the stack is the one in use again. */
    public final void showPlace(PlaceScreen screen) {
        setPlaceScreen(screen);
    }

    /** The current place is the address book's current entry (the route destination). */
    public final LocationItem getCurrentPlace() {
        return this.addressBook.currentEntry;
    }

    public final void setCurrentPlace(LocationItem item) {
        this.addressBook.setCurrentEntry(item);
    }

    public final LocationItem getPendingLocation() {
        return this.pendingLocation;
    }

    public final void setPendingLocation(LocationItem item) {
        this.pendingLocation = item;
    }

    public final void setKeepRoute(boolean keep) {
        this.keepRoute = keep;
    }

    public final void setBusy(boolean busy) {
        this.busy = busy;
    }

    /** The main map screen marks the app active while it is shown. */
    public final void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Display states the screens set: standby (navigation notification closed), minimized (search
     * screen), menu and map visibility, and whether navigation may start.
     */
    public boolean standby;
    public boolean minimized;
    public boolean menuVisible = true;
    public boolean mapVisible = true;
    public boolean navigationEnabled = true;
    /** Set when places are sent by SMS; received links are then marked as sent. */
    public boolean smsMode;
    /** The maneuver icon set chosen by the navigation panel. */
    public byte iconTheme;

    /** The navigation notice's Close: the notice leaves, the guidance screen under it comes back. */
    public final void setStandby(boolean standby) {
        this.standby = standby;
        if (standby) {
            ScreenStack.popScreen(true);
        }
    }

    public final void setMinimized(boolean minimized) {
        this.minimized = minimized;
    }

    public final void setMenuVisible(boolean visible) {
        this.menuVisible = visible;
    }

    /** The walk itinerary's back button: the map, the guidance screen under the list, comes back. */
    public final void setMapVisible(boolean visible) {
        this.mapVisible = visible;
        if (visible) {
            ScreenStack.popScreen(true);
        }
    }

    public final void setNavigationEnabled(boolean enabled) {
        this.navigationEnabled = enabled;
    }

    public final void selectIconSet(byte theme) {
        this.iconTheme = theme;
    }

    /** The main screen has used the pending search: the pending location is dropped. */
    public final void resetPending() {
        this.pendingLocation = null;
    }

    /**
     * The device's location API is present (set at startup): the main map then places itself from
     * a fix or the last place and starts locating.
     */
    public boolean locationReady;

    /** Ready once the main screen has been shown (initialized). */
    public final boolean isReady() {
        return this.initialized;
    }

    /** The running language change, whose listener gets its result. */
    public final LanguageChanger getTimer() {
        return this.languageChanger;
    }

    /**
     * A null argument clears the place screen in any case; otherwise only the registered one is
     * cleared.
     */
    public final void clearPlaceScreen(PlaceScreen screen) {
        if (screen == null || this.placeScreen == screen) {
            this.placeScreen = null;
        }
    }

    /**
     * Splits on every delimiter and keeps empty parts: "a;;b" gives "a", "" and "b", "a;" gives
     * "a" and "", and "" gives one empty part.
     */
    private static Vector splitString(String source, char delimiter) {
        Vector result = new Vector();
        int previousIndex = -1;
        for (int i = 0; i < source.length(); i++) {
            if (source.charAt(i) == delimiter) {
                result.addElement(source.substring(previousIndex + 1, i));
                previousIndex = i;
            }
        }
        result.addElement(source.substring(previousIndex + 1));
        return result;
    }

    /**
     * From device value 5, two characters after a leading '+' or the first two; otherwise the
     * first three characters of device value 2; null when neither exists.
     */
    private static String getCountryPrefix() {
        String prefix = null;
        if (instance.context.getDeviceValue(5) != null) {
            String msisdn;
            if ((msisdn = instance.context.getDeviceValue(5)).startsWith("+")) {
                prefix = msisdn.substring(1, 3);
            } else {
                prefix = msisdn.substring(0, 2);
            }
        } else if (instance.context.getDeviceValue(2) != null) {
            String imsi = instance.context.getDeviceValue(2);
            prefix = imsi.substring(0, 3);
        }
        return prefix;
    }

    private void showSmsInfo(String text, String fromPush) {
        this.smsSender.sendTo(text, fromPush);
    }

    /**
     * Flips bit 1 of the avoid flags and marks the settings.
     */
    private static void toggleTollWays() {
        AppSettings.routeAvoidFlags ^= 1;
        AppSettings.settingsLoaded = true;
    }

    public final void refreshMap() {
        TileManager.getInstance().flush();
        this.mapView.reactivate();
    }

    /**
     * Outside overlay mode, flips bit 2 of the render flags, copies the result to the applied
     * flags, and invalidates tiles unless in light mode.
     */
    public static void toggleMapOptions() {
        if (!AppSettings.overlayMode) {
            MapView.appliedFlags = MapView.renderFlags ^= 2;
            if (!AppSettings.lightMode) {
                TileManager.getInstance().invalidate();
            }
        }
    }

    /**
     * Handles the app's own dialog commands. Handled ids consume the event at the end, while
     * unknown ids return before that and stay unconsumed.
     */
    public final void onCommand(CommandEvent event) {
        boolean popCurrentScreen = false;
        commands: switch (event.getCommand().getId()) {
        case 100020:
            ScreenStack.popScreen(true);
            // Accept and decline both close the prompt and clear the GPS indicator; each then
            // sends server parameter 8 with its own parameter, 10 or 11.
            if (AppSettings.gpsIndicator) {
                AppSettings.gpsIndicator = false;
                AppSettings.settingsLoaded = true;
            }
            if (ServerParams.hasParam((short) 8) && ServerParams.hasParam((short) 10)) {
                showSmsInfo(ServerParams.getParam((short) 8), ServerParams.getParam((short) 10));
            }
            break;
        case 100021:
            ScreenStack.popScreen(true);
            if (AppSettings.gpsIndicator) {
                AppSettings.gpsIndicator = false;
                AppSettings.settingsLoaded = true;
            }
            if (ServerParams.hasParam((short) 8) && ServerParams.hasParam((short) 11)) {
                showSmsInfo(ServerParams.getParam((short) 8), ServerParams.getParam((short) 11));
            }
            break;
        case 100023:
            ScreenStack.hideOverlay();
            stopNavigation(true);
            break;
        case 100024:
            ScreenStack.hideOverlay();
            // The update flag and the language changer's result are settled before the immediate
            // logout-style shutdown.
            UpdateState.pending = true;
            if (this.languageChanger != null) {
                this.languageChanger.checkResult();
            }
            shutdown(true);
            break;
        case 100025: {
            // Builds a two-button dialog with the current language entry's first and second
            // language, whose commands go to the owner of the widget that sent the event.
            String firstLang = AppConfigProvider.getInstance().getLanguages().current.firstLanguage;
            String secondLang = AppConfigProvider.getInstance().getLanguages().current.secondLanguage;
            BorderedWidget ownerWidget = (BorderedWidget) event.getSource();
            Command firstLangCommand = buildCommand(firstLang, firstLang, (InputListener) ownerWidget.getOwner());
            Command secondLangCommand = buildCommand(secondLang, secondLang, (InputListener) ownerWidget.getOwner());
            DialogScreen dialog = new DialogScreen("", firstLangCommand, secondLangCommand);
            dialog.buttonsStyle = "TMLangDialogButtons";
            dialog.show();
            dialog.getStyle().setAlignment(Drawable.CENTER);
            break;
        }
        case 100026:
            ScreenStack.hideOverlay();
            showUpdateAlert();
            break;
        case 100027:
            ScreenStack.hideOverlay();
            shutdown(false);
            break;
        case 100035:
            ((CarouselScreen) ScreenStack.getCurrent()).clearPopUp();
            // Switches the route to the other family and restarts: 10, 12, 13 and 16 become 14, 11
            // and 17 become 15, and any error text is shown.
            switch (instance.navigationMode) {
            case 10:
            case 12:
            case 13:
            case 16:
                instance.navigationMode = 14;
                break;
            case 11:
            case 17:
                instance.navigationMode = 15;
                break;
            default:
                break;
            }
            String navError = startNavigation();
            if (navError != null) {
                showAlert(navError);
            }
            break;
        case 100036:
        case 100037:
            ((CarouselScreen) ScreenStack.getCurrent()).clearPopUp();
            if (event.getCommand().getId() == 100037) {
                startPackageUpdate();
            }
            break;
        case 100039:
        case 100040: {
            int keyId = event.getCommand().getId();
            // Yes (100039) clears the toll avoid bit and No (100040) sets it, each only when
            // needed. For example, flags 0 with No become 1.
            boolean tollWaysEnabled = (AppSettings.routeAvoidFlags & 1) == 1;
            switch (keyId) {
            case 100039:
                if (tollWaysEnabled) {
                    toggleTollWays();
                }
                break;
            case 100040:
                if (!tollWaysEnabled) {
                    toggleTollWays();
                }
                break;
            default:
                break commands;
            }
            ScreenStack.hideOverlay();
            break;
        }
        case 100041:
        case 100042:
        case 100043: {
            ((CarouselScreen) ScreenStack.getCurrent()).clearPopUp();
            // 100042 and 100043 send the message held in the action's payload (number, then text);
            // 100043 also turns off the confirmation setting and flushes it, and 100041 only
            // closes the pop-up.
            boolean confirmed = event.getCommand().getId() == 100043;
            if (confirmed || event.getCommand().getId() == 100042) {
                String[] coordinates = (String[]) ((PayloadAction) event.getSource()).payload;
                this.context.sendSms(coordinates[0], coordinates[1]);
            }
            if (confirmed) {
                AppSettings.smsConfirm = false;
                AppSettings.settingsLoaded = true;
                AppSettings.flushSettings();
            }
            break;
        }
        case 100053:
            popCurrentScreen = true;
            break;
        case 100057:
        case 100058:
            break;
        case 100070:
        case 100071:
            CommandHandler.getInstance().onCommand(event);
            break;
        default:
            return;
        }
        if (popCurrentScreen) {
            ScreenStack.popScreen(true);
        }
        event.consume();
    }

    /** True once shutdown has begun. */
    public final boolean isClosing() {
        return this.closing;
    }

    public final void pauseNavigation() {
        this.navigationTimer.onCancel();
    }

    public final void resumeNavigation() {
        this.navigationTimer.onTick();
    }

    /** The screens' name for resumeNavigation: restarts the navigation inactivity timer. */
    public final void resetNavigation() {
        resumeNavigation();
    }

    public final boolean isCharSupported(char symbol, char font) {
        return this.context.charsEqual(symbol, font);
    }

    /**
     * With USE_UPDATE_PACKAGES_BEFORE_DISPLAY_SCREEN a long-lived dialog is shown first. The basic
     * flow then sends action 1 with a PackageUpdater and fallback 3; otherwise a handler of type 3
     * is attached to the server session.
     */
    public final void startPackageUpdate() {
        ItineraryListAdapter config;
        if ((config = AppConfigProvider.getInstance().getConfig()).getBoolean("USE_UPDATE_PACKAGES_BEFORE_DISPLAY_SCREEN")) {
            DialogScreen dialog = new DialogScreen(StringTable.get(159), null,
                    new Command(StringTable.get(0), 100073));
            dialog.setCommandListener(this);
            dialog.setTimeout(1000000);
            dialog.show();
        }
        ServerSession session = instance.getServerSession();
        if (config.getBoolean("USE_BASIC_PACKAGES_FLOW")) {
            session.sendActionWithFallback((byte) 1, new PackageUpdater(instance), (byte) 3);
            return;
        }
        inca.app.flow.ScreenFactory.getInstance().createHandler((byte) 3).attach(instance.getServerSession());
    }

    /** A home-screen teaser was confirmed: the package (purchase) flow starts. */
    public final void acceptTeaser() {
        startPackageUpdate();
    }

    /** Engine core state the traffic widgets read (traffic service and source, position). */
    public final inca.app.traffic.EngineCore core = new inca.app.traffic.EngineCore();

    /** Set by the in-car teaser before acceptTeaser: the offer taken was the in-car one. */
    public boolean inCar;

    /** Set by the traffic widget's teaser before the package flow starts. */
    public boolean updatePending;

    public final void setInCar(boolean inCar) {
        this.inCar = inCar;
    }

    public final void setUpdatePending(boolean pending) {
        this.updatePending = pending;
    }

    /** The server granted traffic (permission bits): the traffic service starts. */
    public final void startTraffic() {
        this.core.settings.trafficService.start();
    }

    /**
     * UI event ids: 0 clears the busy state of screen 565, 1 shows the given text id with a button
     * for 100024, 2 shows text 297, and 3 only closes the overlay.
     */
    public final void onEvent(int param, Object value) {
        switch (param) {
        case 0:
            this.context.hideSplash();
            ((LayerSettingsScreen) getScreen(565)).setBusy(false);
            return;
        case 1: {
            this.context.hideSplash();
            ScreenStack.hideOverlay();
            Command yesCommand = new Command(StringTable.get(23), 100024);
            DialogScreen dialog = new DialogScreen(StringTable.get(((Integer) value).intValue()), null, yesCommand);
            dialog.setCommandListener(instance);
            dialog.show();
            return;
        }
        case 2:
            ScreenStack.hideOverlay();
            DialogScreen.createSimple(StringTable.get(297), false);
            return;
        case 3:
            ScreenStack.hideOverlay();
            break;
        default:
            break;
        }
    }

    /**
     * Compares the country prefix with two fixed lists; an unknown or missing prefix gives false.
     */
    public final boolean isDomesticCountry() {
        String countryCode;
        if ((countryCode = getCountryPrefix()) != null) {
            if (countryCode.equals("44") || countryCode.equals("234") || countryCode.equals("235")) {
                return true;
            }
            if (countryCode.equals("33") || countryCode.equals("208")) {
                return false;
            }
        }
        return false;
    }

    public static String getOrangeVersion() {
        return AppSettings.orangeVersion;
    }

    /** The application name, the same value the texts put in for <app_name>. */
    public static String getAppName() {
        return ServerParams.serverAddress;
    }

    /** The version shown after the name, or null when there is none. */
    public static String getSubtitle() {
        String version = getOrangeVersion();
        if (version == null || version.length() == 0) {
            return null;
        }
        return version;
    }

    /**
     * The user's numeric id, stamped on places the user shares (SFID): the user name when it is a
     * number, else -1, the value an item without a sharer reads back.
     */
    public final int getUserId() {
        // A non-numeric or null name gives -1.
        try {
            return Integer.parseInt(AppSettings.userName);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The block cache is invalidated only when either span changed.
     */
    public final void setMapSize(int latSpan, int lonSpan) {
        if (this.lastLatitude != latSpan || this.lastLongitude != lonSpan) {
            this.lastLatitude = latSpan;
            this.lastLongitude = lonSpan;
            BlockCache.invalidate(latSpan, lonSpan);
        }
    }

    /**
     * With confirmation on and no edit screen, a pop-up of type 2 receives the number and text as
     * args; otherwise the platform sends the message directly.
     */
    public final void sendMessageTo(String phoneNumber, String content, boolean showEditScreen) {
        if (AppSettings.smsConfirm && !showEditScreen) {
            BaseScreen screen = ScreenStack.getCurrent();
            String[] args = {phoneNumber, content};
            screen.setPopUp(new UpgradePopup((byte) 2, this, screen, args));
            return;
        }
        this.context.sendSms(phoneNumber, content);
    }

    /**
     * Package-private bridge to the private setDefaultLanguage for other classes in this package.
     */
    static void applyDefaultLanguage(PolarisApp polaris) {
        polaris.setDefaultLanguage();
    }

    /**
     * Package-private bridge to the private stopServices for other classes in this package.
     */
    static void stopAll(PolarisApp polaris) {
        polaris.stopServices();
    }
}

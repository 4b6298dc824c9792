/*
 * Drives the turn-by-turn map: a full-screen maneuver panel, a title bar in portrait, a floating
 * options button in landscape, an optional UGC button and a carousel. Buttons report by command id
 * to onCommand, where 1008 builds the options popup and starts a timer that isAccepted uses to
 * close it again; nearly every other handled command closes it. routeState is a snapshot of the
 * session controller's config, taken on resume with all flags forced on and after each show
 * without them, where its type decides whether navigation resumes, pauses or the map is refreshed.
 * nextIndex positions each center layer whose bit is set in the layout mask.
 */
package inca.app.gui.touch.screens.itinerary;

import app.location2.LocationItem;
import app.lookup.BitmapCache;
import app.lookup.StringTable;
import app.core.io.IncaTimer;
import app.core.io.TimerNode;
import inca.app.PolarisApp;
import inca.app.resources.ItineraryListAdapter;
import inca.app.resources.AppConfigProvider;
import inca.app.gui.itinerary.ManeuverPanel;
import inca.app.gui.touch.screens.TouchScreen;
import inca.app.gui.touch.screens.cameraReport.BackgroundPanel;
import inca.app.gui.touch.screens.cameraReport.CameraReportScreen;
import inca.app.callbacks.PlaceScreen;
import inca.app.addressbook.AppSettings;
import inca.connection.Packet;
import inca.connection.PositionEngine;
import inca.connection.SessionController;
import app.ui.layout.AlternatingCommand;
import app.ui.layout.BaseScreen;
import app.ui.layout.BorderedWidget;
import app.ui.layout.CarouselScreen;
import app.ui.layout.LayersContainer;
import app.ui.layout.Notification;
import app.ui.layout.ScreenStack;
import app.ui.layout.Widget;
import app.ui.layout2.DirectionalItem;
import app.ui.layout2.ListItem;
import app.carousel.Carousel;
import app.screen.UiFactory;
import app.ui.AnimatedLabel;
import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.Dispatcher;
import app.ui.widget.Panel;
import app.ui.widget.Toolkit;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.geom.Dimension;
import app.ui.widget.layout.BorderLayout;
import app.ui.widget.style.ConfigStore;

/**
 * Turn-by-turn navigation screen with an options popup menu.
 */
public class NavScreen extends TouchScreen implements PlaceScreen {
    private ManeuverPanel mapPanel;
    private SessionController mapView;
    private PositionEngine locationSource;
    /**
     * Snapshot of the session controller's config, written only by setRouteMode and read by type
     * in onAfterShow.
     */
    private Packet routeState;

    private Panel titleBar;
    private DirectionalItem optionsBar;
    /**
     * Hidden widget with command id 1008; the map panel and both options buttons are given it, so
     * their taps open the options popup.
     */
    private BorderedWidget menuCommandListener;
    private int sideMargin;
    private BackgroundPanel optionsMenu = null;
    private CameraReportScreen ugcPanel = null;
    private ListItem ugcButton = null;
    private Carousel carNavLayer;
    /**
     * Holds the last value given to setInteractive; it starts true, so a first call with true does
     * nothing.
     */
    private boolean nightMode = true;
    /**
     * Set when the UGC panel opens (1017); while it is set, command 1007 cancels that panel.
     */
    public boolean optionsShown = false;
    /**
     * Delay for the options popup timer scheduled in the 1008 case.
     */
    private final int optionsTimeout = ConfigStore.getInstance().getInt(
            "NavScreenChocolateOptionsMenuTimeout", null);
    private TimerNode optionsTimer;
    /**
     * Screen 524 fetched by the 1013 case; cleared on resume and kept in step with setInteractive.
     */
    private BaseScreen nextScreen;

    /**
     * Each group holds two widgets that share one command id, so the 1015 case tells zoom in from
     * zoom out by which widget sent the command.
     */
    private AlternatingCommand muteGroup = null, overviewGroup = null,
            zoomGroup = null, dayNightGroup = null;
    private BorderedWidget stopCommand = null, callCommand = null;

    // Menu Commands
    private BorderedWidget muteCommand, unmuteCommand, overviewCommand,
            overviewCommand2, dayCommand, nightCommand, zoomInCommand,
            zoomOutCommand;

    public NavScreen() {
        super(PolarisApp.instance, 529);
        sideMargin = ConfigStore.getInstance().getInt("NavScreen",
                "OPTION_CMD_SIDE_MARGIN");
        routeState = new Packet();
        gap = BaseScreen.defaultGap | 8;
        mapView = app.sessionController;
        locationSource = app.positionEngine;
        app.setUiMode((byte) 1);

        mapPanel = new ManeuverPanel(this, app, mapView);
        mapPanel.setSideInset(sideMargin);
        setLayout(new BorderLayout());
        addToCenter("Center", mapPanel);

        // Init Alternative Commands
        muteCommand = new BorderedWidget(StringTable.getString(66), 1011,
                null, this);
        unmuteCommand = new BorderedWidget(StringTable.getString(65), 1011,
                null, this);
        muteGroup = new AlternatingCommand(1011, unmuteCommand,
                muteCommand);
        overviewCommand = new BorderedWidget(StringTable.getString(67), 1013,
                null, this);
        overviewCommand2 = new BorderedWidget(StringTable.getString(617),
                1013, null, this);
        overviewGroup = new AlternatingCommand(1013, overviewCommand2,
                overviewCommand);
        stopCommand = new BorderedWidget(StringTable.getString(58), 1014,
                null, this);
        dayCommand = new BorderedWidget(StringTable.getString(70), 1010,
                null, this);
        nightCommand = new BorderedWidget(StringTable.getString(71), 1010,
                null, this);
        dayNightGroup = new AlternatingCommand(1010, dayCommand, nightCommand);

        zoomInCommand = new BorderedWidget(StringTable.getString(73), 1015,
                null, this);
        zoomOutCommand = new BorderedWidget(StringTable.getString(73), 1015,
                null, this);
        zoomGroup = new AlternatingCommand(1015, zoomInCommand,
                zoomOutCommand);
        zoomGroup.setAlternate(app.navController.getDisplayMode());

        callCommand = new BorderedWidget(StringTable.getString(16), 100072,
                null, this);
        // Must exist before buildButtons runs, since both options buttons are built around this
        // widget.
        menuCommandListener = new BorderedWidget(null, 1008);
        menuCommandListener.setStyleHandler(this);
        mapPanel.setNavListener(menuCommandListener);
        buildButtons();

        // Portrait shows the title bar as header; landscape has no header and shows the options
        // button in its own layer instead.
        int portrait = isPortrait() ? 1 : 0;
        setHeader(isPortrait() ? titleBar : null, (byte) portrait);
        layoutOptions();
        carNavLayer = new Carousel("carNav", AppConfigProvider.getInstance()
                .getConfig().getWidgetSet("carNav"), this, app,
                app.carouselStore);
        setCarousel(carNavLayer);

        // The UGC button exists only with search enabled and the position engine outside demo
        // mode; its command 1017 opens the camera report popup.
        if (AppSettings.searchEnabled && !locationSource.isDemoMode()) {
            ugcButton = new ListItem(new Command("", 1017), this);
            ugcButton.setName("UgcButton");
            ugcButton.addComponent(new AnimatedLabel(BitmapCache
                    .loadBitmap("/i/ugc_btn/ugc_btn.png")));
            addToCenter("UGC", ugcButton);
        }

        setHeaderVisible(false);
        getMargins().setSpacing(0);
    }

    /**
     * Landscape adds the options button to the OPTIONS_IN_LANDSCAPE layer; portrait removes it
     * from the center.
     */
    private void layoutOptions() {
        if (!isPortrait()) {
            addToCenter("OPTIONS_IN_LANDSCAPE", isPortrait() ? null
                    : optionsBar);
        } else {
            removeFromCenter(optionsBar);
        }
    }

    /**
     * Layer names of the center; nextIndex looks several of them up by name and uses each layer
     * index as a bit in its layout mask.
     */
    protected final String[] getKeyLabels() {
        return new String[] { "Center", "Notification", "Tooltip",
                "OPTIONS_IN_LANDSCAPE", "Widget", "Header", "UGC", "Carousel",
                "CarouselOpener", "Banner", "Dialog", "CustLayer", "PopUp" };
    }

    /**
     * Clears the command list, then removes each navigation group and single command in turn.
     */
    public final void restoreNavCommands() {
        clearCommands();
        removeCommand(muteGroup);
        removeCommand(callCommand);
        removeCommand(overviewGroup);
        removeCommand(stopCommand);
        removeCommand(dayNightGroup);
        removeCommand(zoomGroup);
    }

    /**
     * Rebuilds titleBar and optionsBar each time it runs, so callers must reattach the header and
     * options layer afterwards, as the constructor and setInteractive do.
     */
    private void buildButtons() {
        UiFactory.getInstance2();

        // Header Title
        String title = null;
        // With bike lanes on, the header has no title and gets the traffic button instead.
        if (!AppSettings.bikeLanes) {
            ItineraryListAdapter config = AppConfigProvider.getInstance().getConfig();
            title = config.getString("APPLICATION_NAME");
        }
        Command backButton = new Command(null, 1007);
        setFocusComponent(backButton);
        titleBar = createTitleHeader(title, backButton, this, true);
        // createTitleHeader may return null; then neither the header options button nor the
        // traffic button is added.
        if (titleBar != null) {
            // Create Options Button
            DirectionalItem optMenu = UiFactory.createOptionsButton(
                    menuCommandListener, this, interactive);
            optMenu.getMargins().setSpan(3, sideMargin);
            titleBar.addToCenter("East", optMenu);
        }

        if (AppSettings.bikeLanes && titleBar != null) {
            // Update traffic button goes to the title bar
            DirectionalItem trafficBtn;
            Command updateTrafficCmd = new Command(null, 1016);
            trafficBtn = UiFactory.createOptionsButton(updateTrafficCmd, this,
                    interactive);
            trafficBtn.addItem(2, "Update traffic", 1);
            trafficBtn.setName("SettingScreenBtn2");
            // sized as its new name (and its text) says, not as the options button it was built as
            trafficBtn.resetLayout();
            titleBar.addToCenter("CenterToDisplay", trafficBtn);
        }

        optionsBar = UiFactory.createOptionsButton(menuCommandListener, this,
                interactive);
        optionsBar.getMargins().setSpan(3, sideMargin);

        // The map panel's left inset follows the options button's content width.
        mapPanel.setLeftInset(optionsBar.getContentWidth());
    }

    /**
     * Order matters: nextScreen is dropped, the map view registered, a snapshot taken with all
     * flags set and applied to the map, and this screen registered as place screen before the
     * inherited resume runs.
     */
    public final void onResumed() {
        nextScreen = null;
        app.setMapView(mapPanel);
        setRouteMode(true);
        mapPanel.applyState(routeState);
        app.setPlaceScreen(this);
        super.onResumed();
    }

    public final void onPause() {
        // The map view is cleared while paused; onResumed sets it again.
        app.setMapView((Component) null);
        super.onPause();
    }

    /**
     * Hidden under another screen (at arrival the main map: GuidanceController.onProgress ->
     * goToMain, which leaves this screen in the stack) it is no longer the place screen;
     * onResumed registers it again.
     */
    public final void onHide() {
        app.clearPlaceScreen(this);
        super.onHide();
    }

    /**
     * Besides leaving the place-screen role, unloading reactivates the session controller and
     * pauses its transport.
     */
    public final void onUnload() {
        app.clearPlaceScreen(this);
        mapView.setActive(true);
        mapView.pauseTransport(true);
        super.onUnload();
    }

    /**
     * Also run from updateSize, so every resize takes a fresh snapshot and acts on it.
     */
    public final void onAfterShow() {
        super.onAfterShow();
        setRouteMode(false);

        // Type 2 resumes navigation and type 1 pauses it; any other type only reapplies the
        // snapshot to the map and refreshes.
        if (routeState.getType() == 2) {
            app.resumeNavigation();
        } else if (routeState.getType() == 1) {
            app.pauseNavigation();
        } else {
            mapPanel.applyState(routeState);
            refresh();
        }
    }

    private void setRouteMode(boolean routeMode) {
        // The copy holds the config's monitor, so other code synchronized on that config cannot
        // change it mid-copy.
        synchronized (mapView.config) {
            mapView.config.copyTo(routeState);
        }
        // Forcing every flag touches only the snapshot, never the session config itself.
        if (routeMode)
            routeState.setAllFlags(true);
    }

    public final void onPlaceSelected(final LocationItem origLoc) {}

    public final void onBack() {}

    public final void onDetach() {}

    /**
     * Applies the interactive state to the map, its layers and the header
     * controls.
     * 
     * @param value
     *            the new state
     */
    public final void setInteractive(final boolean value) {

        // Acts only on a change: with nightMode true, a call with true returns at once.
        if (value != nightMode) {
            nightMode = value;
            super.setInteractive(value);
            mapView.setActive(value);

            mapPanel.setDayMode(value);

            carNavLayer.setEnabled(value);
            carNavLayer.replaceItems(carNavLayer.getItems());

            // Each map layer is optional and is skipped when the controller has none.
            if (app.navController.getRouteLayer() != null)
                app.navController.getRouteLayer().setVisible(value);
            if (app.navController.getSatelliteLayer() != null)
                app.navController.getSatelliteLayer().setVisible(value);
            if (app.navController.getScaleBar() != null)
                app.navController.getScaleBar().setVisible(value);

            // buildButtons replaces titleBar and optionsBar, so the header and options layer are
            // set again right after.
            buildButtons();
            int portrait = isPortrait() ? 1 : 0;
            setHeader(isPortrait() ? titleBar : null, (byte) portrait);
            layoutOptions();

            updateOpeners();

            // The overview screen, if fetched, gets the same state so both screens match.
            if (nextScreen != null) {
                nextScreen.setInteractive(value);
            }
            refresh();
        }
    }

    /**
     * Returns at once on a consumed event; the inherited handler runs first, and if it consumes
     * the event the switch is skipped but the options popup is still closed.
     */
    public final void onCommand(CommandEvent event) {
        if (event.isConsumed())
            return;
        super.onCommand(event);
        boolean optionsOpened = false;
        if (!event.isConsumed()) {
            Command cmd = event.getCommand();
            switch (cmd.getId()) {
                case 1007: {
                    // With the options popup showing nothing happens here and the popup is closed
                    // at the end; with the UGC panel shown it is cancelled; otherwise the map's
                    // interactive state is reapplied.
                    if (optionsMenu != null && optionsMenu.isShowing())
                        ;
                    else if (optionsShown) {
                        ugcPanel.cancel();
                    }
                    else
                        app.setMapInteractive(interactive);
                } break;
                case 1008: {
                    // Open the options popup; it closes after the timeout
                    NavScreen screen = this;
                    ItineraryListAdapter config = AppConfigProvider.getInstance()
                            .getConfig();
                    DirectionalItem returnButton = new DirectionalItem(
                            new Command(null, 1009), screen,
                            "NavScreenOptionsCloseBtn");
                    returnButton.addItem(2, StringTable.getString(207), 1);
                    optionsMenu = new BackgroundPanel(
                            "NavScreenChocolateOptionsMenu", 2, 3,
                            returnButton);
                    UiFactory factory = UiFactory.getInstance2();
                    if (screen.app.guidance.isMuted()) {
                        optionsMenu.addOption(screen, factory, muteCommand,
                                "/i/navopt/navopt_mute_icon.png");
                    } else {
                        optionsMenu.addOption(screen, factory, unmuteCommand,
                                "/i/navopt/navopt_unmute_icon.png");
                    }

                    optionsMenu.addOption(screen, factory, callCommand,
                            "/i/navopt/navopt_call_icon.png");

                    if (ScreenStack.getCurrent() == screen) {
                        optionsMenu.addOption(screen, factory, overviewCommand,
                                "/i/navopt/navopt_overview_icon.png");
                    } else {
                        optionsMenu
                                .addOption(screen, factory, overviewCommand2,
                                        "/i/navopt/navopt_overview_icon.png");
                    }
                    optionsMenu.addOption(screen, factory, stopCommand,
                            "/i/navopt/navopt_stop_icon.png");
                    if (screen.nightMode) {
                        optionsMenu.addOption(screen, factory, nightCommand,
                                "/i/navopt/navopt_night_icon.png");
                    } else {
                        optionsMenu.addOption(screen, factory, dayCommand,
                                "/i/navopt/navopt_day_icon.png");
                    }
                    optionsMenu.addOption(screen, factory, app.navController
                            .getDisplayMode() ? zoomOutCommand : zoomInCommand, null);

                    config.isEnabled("USE_BACK_LIGHT_ECONOMY");
                    ((CarouselScreen) ScreenStack.getCurrent())
                            .setPopUp(optionsMenu);
                    // The popup goes on whichever screen is on top, which must be a CarouselScreen
                    // or the cast throws; the timer node is kept so isAccepted can match it and
                    // later commands can cancel it.
                    optionsTimer = IncaTimer.schedule(-1, this,
                            optionsTimeout);
                    // Keeps the close step at the end of this method from removing the popup just
                    // opened.
                    optionsOpened = true;
                } break;

                // The popup's close button (1009) only consumes the event; the popup closes at the
                // end of the method.
                case 1009:
                    break;
                case 1010:
                    clearTooltip();
                    // Flips the state setInteractive keeps in nightMode.
                    setInteractive(!nightMode);
                    break;
                case 1011:
                    clearTooltip();
                    app.guidance.toggleMute();
                    break;
                case 1013: {
                    // Switch between turn-by-turn and the overview
                    CarouselScreen current = (CarouselScreen) ScreenStack
                            .getCurrent();
                    // Any popup on the top screen is cleared before switching.
                    current.clearPopUp();
                    // From this screen, screen 524 is fetched, given the current state and handed
                    // the 1008 widget as its switch command; from any other screen the stack is
                    // popped back to id 529, this screen's id.
                    if (current == this) {
                        nextScreen = this.app.getScreen(524);
                        nextScreen.setInteractive(nightMode);
                        ((ItinerarySwitchScreen) nextScreen)
                                .setSwitchCommand(menuCommandListener);
                        break;
                    }
                    ScreenStack.popToId(529, true);
                    break;
                }
                case 1014:
                    app.setMapInteractive(interactive);
                    break;
                case 1015:
                    // Both zoom widgets share id 1015, so true is passed only when the command is
                    // zoomInCommand.
                    app.navController.handleSelect(cmd == zoomInCommand);
                    break;
                case 1016:
                    mapView.notifyServer();
                    break;
                case 1017: {
                    // Opens the camera report panel as the top screen's popup, clearing the
                    // commands and marking optionsShown.
                    ugcPanel = new CameraReportScreen(app, this, nightMode);
                    clearCommands();
                    optionsShown = true;
                    CarouselScreen ugcScreen = (CarouselScreen) ScreenStack.getCurrent();
                    ugcScreen.setPopUp(ugcPanel);
                } break;
                default:
                    // Unknown ids return before consuming, so the options popup and its timer stay
                    // as they are.
                    return;
            }
            event.consume();
        }
        // Every path but opening the options menu cancels the pending timer and closes the popup.
        if (!optionsOpened) {
            if (optionsTimer != null) {
                IncaTimer.cancel(optionsTimer);
                optionsTimer = null;
            }
            closeOptionsMenu();
        }
    }

    /**
     * Closes the options popup only for its own timer id, and always returns false.
     */
    public final boolean isAccepted(int timerId) {
        if (optionsTimer != null && optionsTimer.id == timerId) {
            closeOptionsMenu();
        }
        return false;
    }

    /**
     * Does nothing without a popup; otherwise clears the top screen's popup, sends command 100095
     * to that screen and drops the reference.
     */
    private void closeOptionsMenu() {
        if (optionsMenu != null) {
            ((CarouselScreen) ScreenStack.getCurrent()).clearPopUp();
            ScreenStack.getCurrent().onCommand(
                    new CommandEvent(new Command(null, 100095)));
            optionsMenu = null;
        }
    }

    /**
     * This screen always reports a header height of 0.
     */
    public final int getHeaderHeight(boolean fullSize) {
        return 0;
    }

    /**
     * Reattaches the header and options layer for the new orientation, passes the size to the map
     * and any UGC panel, invalidates the widget's anchor and then reruns onAfterShow.
     */
    public final void updateSize(int width, int height) {
        super.updateSize(width, height);

        int portrait = isPortrait() ? 1 : 0;
        setHeader(isPortrait() ? titleBar : null, (byte) portrait);
        layoutOptions();
        mapPanel.onSizeChanged(width, height);
        if (ugcPanel != null) {
            ugcPanel.updateLayout(width, height);
        }
        Widget panel;
        if ((panel = getWidget()) != null) {
            panel.invalidateAnchor(true);
        }
        onAfterShow();
    }

    /**
     * Each block below positions one layer when its bit is set and clears that bit in the returned
     * mask.
     */
    public final int nextIndex(Panel panel, int minSize, int invalidHint) {
        int newHint = super.nextIndex(panel, minSize, invalidHint);
        LayersContainer centerLayers = getCenter();
        int ugcLayer = centerLayers.getLayerIndex("PopUp");
        int optionsLayer = centerLayers.getLayerIndex("OPTIONS_IN_LANDSCAPE");
        int ugcButtonLayer = centerLayers.getLayerIndex("UGC");
        // The popup bit is tested in the incoming invalidHint, not the parent's result; with PopUp
        // at index 12 the bit is 1 << 12 = 4096, and it counts only while a popup exists.
        boolean overlapsUgc = (optionsMenu != null || ugcPanel != null)
                && ((invalidHint & (1 << ugcLayer)) != 0);
        boolean ugcButtonDone = ugcButton != null
                && (newHint & (1 << ugcButtonLayer)) != 0;

        if (overlapsUgc) {
            // popups cover the whole screen
            Component overlay = null;
            // The options popup takes precedence over the UGC panel when both exist.
            if (optionsMenu != null) {
                overlay = optionsMenu;
            } else if (ugcPanel != null) {
                overlay = ugcPanel;
            }
            if (overlay != null) {
                overlay.setWidth(getWidth());
                overlay.setHeight(getHeight());
                overlay.setX(0);
                overlay.setY(0);
            }
            newHint &= ~(1 << ugcLayer);
        }

        if (optionsBar != null
                && ((newHint & (1 << optionsLayer)) != 0)) {
            newHint &= ~(1 << optionsLayer);
            optionsBar.setSize(optionsBar.getPreferredSize());
            // Right-aligned: width 480, button 60 and right span 10 put x at 410.
            optionsBar.setX(getWidth()
                    - optionsBar.getWidth()
                    - optionsBar.getMargins().getSpan(false, 3));
        }

        // Options button sits below the road sign
        int roadSignY = mapPanel.carOffset + ManeuverPanel.roadSignTopMargin;
        // The options button's y is the car offset plus the road sign's top margin, plus the
        // widget's height when its anchor has bit 0x80; it is set whether or not the options bit
        // was set.
        if (getWidget() != null
                && (getWidget().getAnchor() & 0x80) == 0x80) {
            roadSignY += getWidget().getHeight();
        }
        optionsBar.setY(roadSignY);

        // The UGC button sits at the bottom left, raised by the banner height and by the widget
        // height when its anchor has bit 0x100: 800 high, button 64 and banner 40 give y 696.
        if (ugcButtonDone) {
            int topEmpty = 0;
            NavScreen screen = this;
            Component banner = screen.getBanner();
            Widget modalDialog = screen.getWidget();

            if (banner != null) {
                topEmpty += banner.getHeight();
            }
            if (modalDialog != null
                    && (modalDialog.getAnchor() & 0x100) != 0) {
                topEmpty += modalDialog.getHeight();
            }

            ugcButton.setSize(ugcButton.getPreferredSize());
            ugcButton.setX(0);
            ugcButton.setY(centerLayers.getHeight() - ugcButton.getHeight() - topEmpty);
            newHint &= ~(1 << ugcButtonLayer);
        }

        // The map fills the screen under the other layers.
        int mapLayer = centerLayers.getLayerIndex("Center");
        // The map and content pane both get the full screen size.
        if ((newHint & (1 << mapLayer)) != 0) {
            newHint &= ~(1 << mapLayer);
            mapPanel.setDimension(new Dimension(getWidth(), getHeight()));
            // the map stands in the content pane's layer: widgets are placed in its space
            getContentPane().setDimension(new Dimension(getWidth(), getHeight()));
        }

        return newHint;
    }

    public final int getNotificationHeight(boolean forInit) {
        Notification note = getNotification();
        if (note != null
                && note.isShown()) {
            Component panel = getNotificationWidget();
            if (panel != null) {
                // A shown notification's height is its widget height plus the note's offset plus
                // the bottom span, so 50, 8 and 4 give 62; otherwise 0.
                return panel.getHeight() + note.offset
                        + panel.getMargins().getSpan(false, 2);
            }
        }
        return 0;
    }

    /**
     * The call key sends the call command to its widget first and to the command listener only if
     * unconsumed.
     */
    public final void onTimerCancelled(int ref) {
        if (ref == Toolkit.getInstance().getCallKey()) {
            CommandEvent pressed = new CommandEvent(callCommand);
            callCommand.dispatch(pressed);
            if (!pressed.isConsumed()) {
                getCommandListener().onCommand(pressed);
            }
        } else if (ref == Dispatcher.MENU_KEY) {
            // The menu key opens the options popup as if the 1008 widget had been tapped.
            onCommand(new CommandEvent(menuCommandListener, 1008));
        } else {
            super.onTimerCancelled(ref);
        }
    }

    /**
     * Margin changes and a new widget both shift the car offset that nextIndex uses to place the
     * options button.
     */
    protected final void applyMargins() {
        super.applyMargins();
        mapPanel.updateCarOffset(true);
    }

    public final void setWidget(Widget panel) {
        super.setWidget(panel);
        mapPanel.updateCarOffset(true);
    }
}

/*
 * Builds and runs a scrollable settings screen whose toggles and option buttons are filled from
 * AppSettings, from app config flags and from server parameters. Four OptionGroup pop-ups hold the
 * multi-choice settings, and their buttons reach onCommand through command ids. The OK command
 * 1011 compares every control with AppSettings under AppSettings.lock, writes back only what
 * differs and sets settingsLoaded on each change. The screen also drives a privacy yes/no dialog,
 * a progress overlay that stays up for a minimum time, a reset to defaults and a hidden four-tap
 * corner sequence.
 */
package inca.app.gui.touch.screens.bluetooth;

import app.ui.layout.AnimationConfig;
import app.ui.layout.BaseScreen;
import app.ui.layout.DialogScreen;
import app.ui.layout.LayersContainer;
import app.ui.layout.ScreenStack;
import app.screen.UiFactory;
import app.ui.layout2.DirectionalItem;
import ui.touch.TouchContainer;
import app.ui.list.widget.ToggleItem;
import app.ui.AnimatedLabel;
import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.ToolkitImage;
import app.ui.widget.Panel;
import app.ui.widget.Toolkit;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import app.ui.widget.layout.FlowLayout;
import app.ui.widget.layout.GridLayout;
import app.ui.widget.style.ConfigStore;
import app.async.CallbackTask;
import app.async.UiEventListener;
import app.core.io.Config;
import app.lookup.ServerParams;
import app.lookup.StringTable;
import inca.app.PolarisApp;
import inca.app.addressbook.AppSettings;
import inca.app.addressbook.TileStorage;
import inca.app.resources.AppConfigProvider;
import inca.app.resources.ItineraryListAdapter;
import inca.app.gui.touch.screens.TouchScreen;
import inca.app.gui.touch.screens.cameraReport.OptionGroup;
import inca.app.gui.touch.screens.cameraReport.SelectionListener;
import inca.app.gui.touch.screens.MapScreen;

import java.util.Vector;

/**
 * Acts as its own listener for everything it creates: commands from buttons, dialogs and pop-ups
 * come back through onCommand, OptionGroup selections through onChanged, and queued results
 * through onEvent.
 */
public class SettingScreen
        extends TouchScreen
        implements Config, UiEventListener, CommandListener, SelectionListener {
    // Checkboxes
    private ToggleItem avoidTollwaysCheckBox;
    /**
     * Stays null unless SHOW_AVOID_HIGHWAYS is set; onCommand reads it only behind the same
     * showAvoidHighways flag.
     */
    private ToggleItem avoidHighwaysCheckBox;
    private ToggleItem avoidFerriesCheckBox;
    private ToggleItem avoidPaCheckBox;
    /**
     * Created only when AppSettings.hasUpdates is true; onCommand tests hasUpdates first, so the
     * short-circuit keeps it from reading a null checkbox.
     */
    private ToggleItem alwaysShowTrafficCheckBox;
    private ToggleItem speedCamAlertCheckBox;
    /**
     * Created only when useTts is true, and read in onCommand only under that same flag.
     */
    private ToggleItem streetNamesCheckBox;
    private ToggleItem avoidAnimationsCheckBox;
    private ToggleItem useExternalSpeakersCheckBox;

    // Privacy
    private DirectionalItem privacyButton;

    // Parameters
    private boolean showAvoidFerries;
    /**
     * These flags are read from config in buildLayout. They decide both whether a control is built
     * and whether onCommand reads it, so the two must see the same values.
     */
    private boolean showAvoidPa;
    private boolean showAvoidHighways;
    private boolean useTts;
    private boolean usePrivacy;

    // Dialogs
    private DialogScreen privacyDialog;

    // Layout
    private Panel settingsGroup;
    /**
     * Index 0 is route mode, 1 is display mode, 2 is the single-entry title group passed to the
     * language screen, and 3 is temperature; command ids 1009, 1010, 1007 and 1014 select them.
     */
    private OptionGroup[] popUps;
    /**
     * -1 means no pop-up is open. selectPopUp and command 1007 set it, while onChanged and
     * resetMenu clear it; selectPopUp opens nothing while it is set, so only one pop-up is active
     * at a time.
     */
    private byte activePopUpIndex = -1;

    // Other
    private byte touchState = 0;

    /**
     * Non-null only after command 1007, which also sets activePopUpIndex to 2; updateSize relies
     * on that pairing when it calls restore.
     */
    private LanguageSelectScreen aboutPopUp;
    /**
     * Holds the start time of the progress dialog from command 1008; onEvent then reuses it to
     * hold the remaining milliseconds to wait.
     */
    private long lastActionTime;
    private long minDisplayDelay = 1500; // dont hide overlay before time expired

    /**
     * The pop-ups must exist before buildLayout, because createButton reads popUps and links each
     * group to its button; the back button sends 1011, the same id that commits the settings.
     */
    public SettingScreen() {
        super(PolarisApp.instance, 513);
        setName("SettingScreen");
        addBackButton(StringTable.get(32),
                new Command(null, 1011));
        createPopUps();
        buildLayout();
    }



    /**
     * Includes the "PopUp" layer name that nextIndex looks up on the center container.
     */
    protected final String[] getKeyLabels() {
        return new String[]{"Center",
                "Notification", "Tooltip", "Widget", "Header",
                "Carousel", "CarouselOpener", "Banner",
                "PopUp", "Dialog", "CustLayer"};
    }


    /**
     * Each group gets its option labels and a starting index derived from AppSettings, and
     * onCommand later maps the index back. For example, routePreference 1 starts at index 1, and
     * any other value starts at index 0.
     */
    private void createPopUps() {
        this.popUps = new OptionGroup[4];

        // route mode
        Vector routeModeOptions = new Vector();
        routeModeOptions.addElement(StringTable.get(102));
        routeModeOptions.addElement(StringTable.get(103));
        this.popUps[0] = new OptionGroup(routeModeOptions, AppSettings.routePreference == 1 ? 1 : 0, this);

        // display mode
        Vector displayModeOptions = new Vector();
        ItineraryListAdapter cfg = AppConfigProvider.getInstance().getConfig();
        // Only the text of the first display option depends on IMPERIAL_UNITS; the stored mode for
        // that option is read again from config when OK is pressed.
        if (cfg.getInt("IMPERIAL_UNITS") == 3) {
            displayModeOptions.addElement(StringTable.get(110));
        } else {
            displayModeOptions.addElement(StringTable.get(109));
        }
        displayModeOptions.addElement(StringTable.get(111));
        // displayMode 0 selects the second option (index 1). Any other mode selects index 0, which
        // onCommand turns back into the IMPERIAL_UNITS value.
        this.popUps[1] = new OptionGroup(displayModeOptions, AppSettings.displayMode == 0 ? 1 : 0, this);

        // temperature
        Vector temperatureOptions = new Vector();
        temperatureOptions.addElement(StringTable.get(107));
        temperatureOptions.addElement(StringTable.get(108));
        // Index 0 means Celsius, and onCommand uses the same mapping when it writes useCelsius.
        this.popUps[3] = new OptionGroup(temperatureOptions, AppSettings.useCelsius ? 0 : 1, this);

        Vector titleOptions = new Vector();
        String appTitle;
        String subtitle;
        // The subtitle is assigned inside the condition; when it is null only the app name is
        // shown, otherwise "name - subtitle".
        if ((subtitle = PolarisApp.getSubtitle()) != null) {
            appTitle =
                    PolarisApp.getAppName() + " - " + subtitle;
        } else {
            appTitle = PolarisApp.getAppName();
        }
        titleOptions.addElement(appTitle);
        // Filled into slot 2 after slot 3, so the array is complete only once this method returns.
        this.popUps[2] = new OptionGroup(titleOptions, 0, this);

    }

    /**
     * Adds, in order, the about header, the general group, the map group, the language group, the
     * privacy section when enabled, then the about and reset buttons. The config flags that
     * onCommand depends on are read here.
     */
    private void buildLayout() {
        // A vertical flow that the user can drag and scroll, and that wraps around cyclically.
        this.settingsGroup = new TouchContainer(new FlowLayout(FlowLayout.Y_AXIS), true);
        addContent(this.settingsGroup);
        setName("SettingScreen");
        this.settingsGroup.setDraggable(true);
        this.settingsGroup.setScrollable(true);
        this.settingsGroup.setCyclic(true);
        this.settingsGroup.setRepeatable(false);

        Panel authorInfo = new Panel(new GridLayout(4));
        authorInfo.setName("SettingScreenAbout");

        // get about image
        ToolkitImage aboutImage = (ToolkitImage) ConfigStore.getInstance().
                loadImage("SettingScreenAboutImage", 0, 7);

        // The image is optional; without it the grid holds only the text group.
        if (aboutImage != null) { // check if image specified
            final AnimatedLabel avatarLabel = new AnimatedLabel();
            avatarLabel.setName("SettingScreenAboutImage");
            avatarLabel.setImage(aboutImage);
            authorInfo.addComponent(avatarLabel);
        }

        final Panel readmeLabelGroup = new Panel(new FlowLayout(FlowLayout.Y_AXIS));
        // application name
        AnimatedLabel nameLabel = new AnimatedLabel();
        nameLabel.setName("SettingScreenAboutUpperText");
        nameLabel.setText(AppConfigProvider.getInstance().getConfig().getString("APPLICATION_NAME"));
        readmeLabelGroup.addComponent(nameLabel);
        nameLabel = new AnimatedLabel();
        nameLabel.setName("SettingScreenAboutLowerText");
        // Two passes: string 611 first has "<app_version>" replaced by clientVersion, then
        // "<build_bumber>" in that result is replaced by hardwareModel. Each placeholder must
        // match its text exactly as written here.
        nameLabel.setText(StringTable.format(StringTable.format(611, "<app_version>", AppSettings.clientVersion),
                "<build_bumber>", AppSettings.hardwareModel));
        readmeLabelGroup.addComponent(nameLabel);

        authorInfo.addComponent(readmeLabelGroup);
        authorInfo.validate();
        this.settingsGroup.addComponent(authorInfo);

        // load configuration parameters
        final ItineraryListAdapter cfg = AppConfigProvider.getInstance().getConfig();
        // Re-read on every buildLayout call, including the rebuild after reset to defaults.
        showAvoidFerries = cfg.getBoolean("SHOW_AVOID_FERRIES");
        showAvoidPa = cfg.getBoolean("SHOW_AVOID_PA");
        useTts = cfg.getBoolean("USE_TTS");
        usePrivacy = cfg.getBoolean("USE_PRIVACY");
        this.showAvoidHighways = cfg.getBoolean("SHOW_AVOID_HIGHWAYS");

        //
        // General settings
        //
        settingsGroup.addComponent(createGroupTitle(104));
        // Holds the route and display buttons, whose pop-ups come from createPopUps, followed by
        // the checkboxes of the general section.
        Panel avoidButtonGroup = new Panel(new FlowLayout(FlowLayout.Y_AXIS));

        // ROUTE PREF option
        avoidButtonGroup.addComponent(createButton(650));

        // DISPLAY MODE
        avoidButtonGroup.addComponent(createButton(607));

        // SPEED CAMERA ALERT
        boolean enabled = AppSettings.syncPending && AppSettings.speedCamAlert;
        // Starts checked only when both syncPending and speedCamAlert are true. The box is always
        // created but hidden when syncPending is false, so the field is never null; onCommand
        // compares it only when syncPending is true.
        speedCamAlertCheckBox = createCheckBox(StringTable.get(116),
                "speedCamAlert", enabled);
        speedCamAlertCheckBox.setVisible(AppSettings.syncPending);
        avoidButtonGroup.addComponent(speedCamAlertCheckBox);

        // STREET NAMES
        if (useTts) {
            streetNamesCheckBox = createCheckBox(StringTable.get(117),
                    "streetNames", AppSettings.ttsEnabled);
            avoidButtonGroup.addComponent(streetNamesCheckBox);
        }

        // AVOID TOLLWAYS
        boolean isChecked = hasAvoidFlag(1);
        // Always shown, and backed by bit 1 of routeAvoidFlags.
        avoidTollwaysCheckBox = createCheckBox(
                StringTable.format(533,
                        "<type>", StringTable.get(113)),
                "avoidTollways", isChecked);
        avoidButtonGroup.addComponent(avoidTollwaysCheckBox);

        // AVOID HIGHWAYS
        if (this.showAvoidHighways) {
            // isChecked is reused for each optional avoid option; highways use bit 2.
            isChecked = hasAvoidFlag(2);
            avoidHighwaysCheckBox = createCheckBox(StringTable.format(533,
                    "<type>", StringTable.get(114)),
                    "avoidHighways", isChecked);
            avoidButtonGroup.addComponent(avoidHighwaysCheckBox);
        }

        // AVOID FERRIES
        if (showAvoidFerries) {
            isChecked = hasAvoidFlag(4);
            avoidFerriesCheckBox = createCheckBox(StringTable.format(533,
                    "<type>", StringTable.get(115)),
                    "avoidFerries", isChecked);
            avoidButtonGroup.addComponent(avoidFerriesCheckBox);
        }

        // AVOID PA
        if (showAvoidPa) {
            // Bit 16 is the same bit that onCommand toggles as 0x10.
            isChecked = hasAvoidFlag(16);
            avoidPaCheckBox = createCheckBox(StringTable.format(533,
                    "<type>", StringTable.get(515)),
                    "avoidPA", isChecked);
            avoidButtonGroup.addComponent(avoidPaCheckBox);
        }

        // USE EXTERNAL SPEAKERS (created but not added to the layout)
        useExternalSpeakersCheckBox = createCheckBox(StringTable.get(797),
                "useExternalSpeakers", AppSettings.useExternalSpeakers);

        // Wraps the vertical group in a centered box styled "SettingsButtonGroupBox", as the map
        // and language groups are.
        Panel avoidGroup = UiFactory.getInstance().wrapCentered(avoidButtonGroup, "SettingsButtonGroupBox");
        settingsGroup.addComponent(avoidGroup);

        //
        // Map settings
        //
        settingsGroup.addComponent(createGroupTitle(603));
        Panel mapSettingsButtonGroup = new Panel(new FlowLayout(FlowLayout.Y_AXIS));

        // TRAFFIC LEGEND
        if (AppSettings.hasUpdates) {
            alwaysShowTrafficCheckBox =
                    createCheckBox(StringTable.get(604), "alwaysShowTrafficOnMap",
                            AppSettings.trafficPolylines);
            mapSettingsButtonGroup.addComponent(alwaysShowTrafficCheckBox);
        }

        // ANIMATIONS
        avoidAnimationsCheckBox = createCheckBox(StringTable.get(605), "avoidAnimations",
                !AppSettings.avoidAnimations);
        // The animations box starts checked when avoidAnimations is false, so ticked means
        // animations are on; onCommand applies the same inversion.
        mapSettingsButtonGroup.addComponent(avoidAnimationsCheckBox);
        Panel mapSettingsGroup = UiFactory.getInstance().wrapCentered(mapSettingsButtonGroup, "SettingsButtonGroupBox");
        settingsGroup.addComponent(mapSettingsGroup);

        //
        // Language and temperature
        //

        settingsGroup.addComponent(createGroupTitle(106));
        Panel languageButtonGroup = new Panel(new FlowLayout(FlowLayout.Y_AXIS));
        ItineraryListAdapter cfg2 = AppConfigProvider.getInstance().getConfig();
        // When SET_LANG_ACCORDING_TO_MCO is set, no language button is created and popUps[2] is
        // never given a back button.
        if (!cfg2.getBoolean("SET_LANG_ACCORDING_TO_MCO")) {
            languageButtonGroup.addComponent(createButton(29));
        }

        languageButtonGroup.addComponent(createButton(606));

        Panel languageGroup = UiFactory.getInstance().wrapCentered(languageButtonGroup,
                "SettingsButtonGroupBox");
        this.settingsGroup.addComponent(languageGroup);

        // PRIVACY
        if (usePrivacy && ServerParams.hasParam((short) 27)) {
            // This section appears only when USE_PRIVACY is set and server parameter 27 exists;
            // that parameter also supplies the dialog text in command 1015.
            AnimatedLabel privacyTitle = new AnimatedLabel(StringTable.get(542));
            privacyTitle.setAlignment(AnimatedLabel.LEFT);
            privacyTitle.setName("SettingScreenTitleGroupLabel");
            // Sends 1015, which opens the yes/no dialog.
            this.privacyButton = new DirectionalItem(new Command(null, 1015),
                    this, "SettingScreenBtn2");
            // Shows string 24 when scaleBarVisible is true and 25 otherwise, the same texts that
            // commands 1016 and 1017 write back onto the button.
            String isVisible = AppSettings.scaleBarVisible ? StringTable.get(24) : StringTable.get(25);
            this.privacyButton.addSizedItem(2, isVisible, 1, 4);
            this.settingsGroup.addComponent(privacyTitle);
            settingsGroup.addComponent(privacyButton);
        }


        // ABOUT
        //
        AnimatedLabel aboutTitle = new AnimatedLabel(StringTable.get(609));
        aboutTitle.setAlignment(AnimatedLabel.LEFT);
        aboutTitle.setName("SettingScreenTitleGroupLabel");
        settingsGroup.addComponent(aboutTitle);
        // createLabelButton returns null only for ids other than 404 and 610, so both buttons here
        // are created.
        Component aboutButtonGroup = createLabelButton(404);
        if (aboutButtonGroup != null) {
            settingsGroup.addComponent(aboutButtonGroup);
        }

        // RESET TO DEFAULTS
        aboutButtonGroup = createLabelButton(610);
        if (aboutButtonGroup != null) {
            settingsGroup.addComponent(aboutButtonGroup);
        }

    }


    /**
     * True only when every bit of flag is set. For example, routeAvoidFlags 5 (binary 101) gives
     * true for flag 4 and false for flag 2.
     */
    private static boolean hasAvoidFlag(int flag) {
        return (AppSettings.routeAvoidFlags & flag) == flag;
    }


    /**
     * Builds a checkbox styled "SettingScreenChkBox" with the given key and one title item, then
     * sets its starting state.
     */
    private static ToggleItem createCheckBox(String itemTitle, String itemKey, boolean isChecked) {
        final ToggleItem checkBox = new ToggleItem("SettingScreenChkBox", 3, itemKey);
        checkBox.addSizedItem(2, itemTitle, 1, 1);
        checkBox.setChecked(isChecked);
        return checkBox;
    }


    /**
     * Maps a pop-up index to the command id its button sends: 0→1009, 1→1010, 2→1007, 3→1014, and
     * -1 otherwise. onCommand maps these ids back to the pop-ups.
     */
    private static int getButtonImageId(int optionsId) {
        switch (optionsId) {
            case 0:
                return 1009;
            case 1:
                return 1010;
            case 2:
                return 1007;
            case 3:
                return 1014;
            default:
                return -1;
        }
    }


    /**
     * Only ids 29, 606, 607 and 650 get a button; any other id returns null with no items added.
     * setBackButton links the group to its button so that onChanged can refresh the value text.
     */
    private DirectionalItem createButton(int id) {
        String title = StringTable.get(id);
        String name = "SettingScreenBtn";
        DirectionalItem button = null;

        Command command;
        final OptionGroup popUp;
        switch (id) {
            case 29:
                // setup language button
                popUp = this.popUps[2];
                command = new Command(null, getButtonImageId(2));
                button = new DirectionalItem(command, this, name);

                break;
            case 606:
                // setup temperatures button
                popUp = this.popUps[3];
                command = new Command(null, getButtonImageId(3));
                button = new DirectionalItem(command, this, name);

                break;
            case 607:
                // setup display mode button
                popUp = this.popUps[1];
                command = new Command(null, getButtonImageId(1));
                button = new DirectionalItem(command, this, name);

                break;
            case 650:
                // setup route mode button
                popUp = this.popUps[0];
                command = new Command(null, getButtonImageId(0));
                button = new DirectionalItem(command, this, name);

                break;
            default:
                popUp = null;

        }
        if (popUp != null) {
            popUp.setBackButton(button);
            button.addSizedItem(2, title, 1, 1);
            // The second item shows the group's current choice; onChanged replaces it after each
            // selection.
            button.addSizedItem(1, popUp.getSelectedOption(), 1, 1);
            button.addNamedItem(4);
        }
        return button;
    }

    /**
     * Like createButton but with no pop-up: 404 sends 1008, 610 sends 1013, and any other id
     * returns null.
     */
    private Component createLabelButton(int id) {
        String title = StringTable.get(id);
        String name = "SettingScreenBtn2";
        DirectionalItem button = null;

        Command command;
        switch (id) {
            case 404:
                command = new Command(null, 1008);
                button = new DirectionalItem(command, this, name);
                break;
            case 610:
                command = new Command(null, 1013);
                button = new DirectionalItem(command, this, name);
                break;
        }
        if (button != null) {
            button.addSizedItem(2, title, 1, 4);
        }

        return button;
    }

    /**
     * Cases that return early consume the event themselves; cases that break fall through to the
     * shared consume at the end. The default case returns without consuming, so other listeners
     * can still handle unknown ids.
     */
    public final void onCommand(CommandEvent cmd) {
        // Skipping consumed events stops a command that an open pop-up already handled from being
        // processed again.
        if (cmd.isConsumed()) {
            return;
        }

        int commandId = cmd.getCommand().getId();
        switch (commandId) {
            case 1009: // route mode option
                selectPopUp((byte) 0);
                cmd.consume();
                return;
            case 1010: // display mode option
                selectPopUp((byte) 1);
                cmd.consume();
                return;

            // Shows the language screen with popUps[2] and 1011 as its OK id. Setting index 2 lets
            // updateSize restore this screen and lets the 1011 handler ask popUps[2] whether it is
            // still active.
            case 1007:
                aboutPopUp = new LanguageSelectScreen();
                aboutPopUp.setup(this, true, 1011, this.popUps[2]);
                this.activePopUpIndex = 2;
                break;
            case 1008: {
                // If storage has already finished, the config is applied and the result is queued
                // at once, with no dialog.
                if (TileStorage.getInstance(app).isFinished()) {
                    // return result immediately
                    TileStorage.getInstance(app).applyConfig(this);
                    postResult(true);
                    break;
                }
                // Otherwise a progress dialog with a close command 1012 is built. The start time
                // is recorded so that onEvent can keep the overlay up for at least
                // minDisplayDelay.
                final Command closeCmd = new Command(StringTable.get(23), 1012);
                DialogScreen dialog = new DialogScreen(StringTable.get(405), null, closeCmd);
                dialog.setCommandListener(this);
                dialog.refresh();
                lastActionTime = System.currentTimeMillis();
                TileStorage.getInstance(app).applyConfig(this);
                break;
            }

            // Sent by the back button and by every pop-up. An open, active pop-up gets the event
            // first; only if it does not consume the event are the settings committed and the
            // screen closed.
            case 1011:
                // ok command
                if (this.activePopUpIndex != -1) {
                    // check if an option is active
                    final OptionGroup activePopUp = this.popUps[this.activePopUpIndex];
                    if (activePopUp.isActive()) {
                        // popUp consumes command if state changed
                        activePopUp.onCommand(cmd);
                        if (cmd.isConsumed()) {
                            return;
                        }
                    }
                }

                BaseScreen.setInputEnabled(true);

                // Every change is made under AppSettings.lock, and each value that actually
                // changes sets settingsLoaded to true.
                synchronized (AppSettings.lock) {
                    int routeModeIndex = this.popUps[0].getSelectedIndex();
                    // Index 0 maps to 0 and any other index to 1, the reverse of the starting
                    // index chosen in createPopUps.
                    byte newRouteMode = (byte) (routeModeIndex == 0 ? 0 : 1);
                    if (newRouteMode != AppSettings.routePreference) {
                        AppSettings.routePreference = newRouteMode;
                        AppSettings.settingsLoaded = true;
                    }
                    // mapdisplay mode
                    int mapViewIndex = this.popUps[1].getSelectedIndex();
                    // Starts from newRouteMode but is replaced for indices 0 and 1, the only two
                    // options. For example, index 0 with IMPERIAL_UNITS 3 gives mode 3, and index
                    // 1 gives mode 0.
                    byte newMapviewMode = newRouteMode;
                    if (mapViewIndex == 0) {
                        ItineraryListAdapter cfg = AppConfigProvider.getInstance().getConfig();
                        newMapviewMode = (byte) cfg.getInt("IMPERIAL_UNITS");
                    } else if (mapViewIndex == 1) {
                        newMapviewMode = 0;
                    }

                    // The map mode is set and the map refreshed only when the mode really changed.
                    if (newMapviewMode != AppSettings.displayMode) {
                        AppSettings.setMapMode(newMapviewMode);
                        AppSettings.settingsLoaded = true;
                        app.refreshMap();
                    }

                    // toll ways
                    boolean currentFlagState = hasAvoidFlag(1);
                    // XOR flips the bit only when the box and the stored flag disagree. For
                    // example, flags 0 with tollways ticked become 1, and flags 5 with tollways
                    // unticked become 4.
                    if (avoidTollwaysCheckBox.isSelected() != currentFlagState) {
                        AppSettings.routeAvoidFlags ^= 1;
                        AppSettings.settingsLoaded = true;
                    }

                    // highways
                    if (showAvoidHighways) {
                        currentFlagState = hasAvoidFlag(2);
                        if (avoidHighwaysCheckBox.isSelected() != currentFlagState) {
                            AppSettings.routeAvoidFlags ^= 2;
                            AppSettings.settingsLoaded = true;
                        }
                    }

                    // ferries
                    if (showAvoidFerries) {
                        currentFlagState = hasAvoidFlag(4);
                        if (avoidFerriesCheckBox.isSelected() != currentFlagState) {
                            AppSettings.routeAvoidFlags ^= 4;
                            AppSettings.settingsLoaded = true;
                        }
                    }

                    // park
                    if (showAvoidPa) {
                        currentFlagState = hasAvoidFlag(16);
                        if (avoidPaCheckBox.isSelected() != currentFlagState) {
                            AppSettings.routeAvoidFlags ^= 0x10;
                            AppSettings.settingsLoaded = true;
                        }
                    }


                    // The hasUpdates test comes first, so the possibly null traffic checkbox is
                    // read only when it was built.
                    if (AppSettings.hasUpdates && alwaysShowTrafficCheckBox.isSelected() != AppSettings.trafficPolylines) {
                        AppSettings.trafficPolylines = !AppSettings.trafficPolylines;
                        AppSettings.settingsLoaded = true;

                        // immediately update change to the map
                        PolarisApp.instance.refreshMap();
                    }

                    // The box always exists, but its value is applied only when syncPending is
                    // true.
                    if (AppSettings.syncPending && speedCamAlertCheckBox.isSelected() != AppSettings.speedCamAlert) {
                        AppSettings.speedCamAlert = !AppSettings.speedCamAlert;
                        AppSettings.settingsLoaded = true;
                    }

                    // enable/disable street names
                    if (useTts) {
                        if (streetNamesCheckBox.isSelected() != AppSettings.ttsEnabled) {
                            AppSettings.ttsEnabled = !AppSettings.ttsEnabled;
                            AppSettings.settingsLoaded = true;
                        }
                    }

                    // enable/disable usage of external speakers
                    if (useExternalSpeakersCheckBox.isSelected() != AppSettings.useExternalSpeakers) {
                        // This box is always created, so this check runs unconditionally.
                        AppSettings.useExternalSpeakers = !AppSettings.useExternalSpeakers;
                        AppSettings.settingsLoaded = true;
                    }

                    // temperature settings
                    int tempSettingIndex = this.popUps[3].getSelectedIndex();
                    // Index 0 is Celsius, matching the starting index from createPopUps.
                    boolean useCelsius = tempSettingIndex == 0;
                    if (useCelsius != AppSettings.useCelsius) {
                        AppSettings.useCelsius = useCelsius;
                        AppSettings.settingsLoaded = true;
                    }

                    // enable/disable usage of animations
                    if (avoidAnimationsCheckBox.isSelected() == AppSettings.avoidAnimations) {
                        // Equality here means the inverted box disagrees with the stored setting.
                        // For example, ticked with avoidAnimations true sets both avoidAnimations
                        // and AnimationConfig.disableAnimations to false.
                        AppSettings.avoidAnimations = !avoidAnimationsCheckBox.isSelected();
                        AnimationConfig.disableAnimations = !avoidAnimationsCheckBox.isSelected();
                        AppSettings.settingsLoaded = true;
                    }
                }

                // Closes this screen. If the screen now on top has id 501, it is cast to MapScreen
                // and its where-to view is closed as well.
                ScreenStack.popScreen(true);
                BaseScreen currentUi = ScreenStack.getCurrent();
                if (currentUi != null && currentUi.screenId == 501) {
                    ((MapScreen) currentUi).closeWhereTo(false);
                }
                break;

            // Sent by the close command of the progress dialog from 1008.
            case 1012: //cancel progressDialog
                // hide progress dialog
                ScreenStack.hideOverlay();
                TileStorage.getInstance(app);
                break;

            // Loads the default preferences, then rebuilds the back button, the pop-ups and the
            // layout so that the controls show the new values.
            case 1013: //reset to default
                AppSettings.settingsMigrated = false;
                AppSettings.loadDefaultPreferences();
                SettingScreen uiSet = this;
                validateContent();
                uiSet.addBackButton(StringTable.get(32),
                        new Command(null, 1011));
                uiSet.createPopUps();
                uiSet.buildLayout();
                break;
            // Opens the temperature group the same way 1009 and 1010 open theirs.
            case 1014: // temperature option
                selectPopUp((byte) 3);
                cmd.consume();
                return;
            case 1015: // privacy button
                ScreenStack.hideOverlay();

                // The text comes from server parameter 27; "yes" sends 1016 and "no" sends 1017,
                // which both come back to this listener.
                privacyDialog = new DialogScreen(ServerParams.getParam((short) 27),
                        new Command(StringTable.get(24), 1016),
                        new Command(StringTable.get(25), 1017));
                privacyDialog.setCommandListener(this);
                privacyDialog.show();
                break;
            // Stores the choice at once, without waiting for OK, and updates the button text to
            // match.
            case 1016:
                AppSettings.scaleBarVisible = true;
                AppSettings.settingsLoaded = true;

                privacyButton.addSizedItem(2, StringTable.get(24), 1, 4);
                break;
            case 1017:
                AppSettings.scaleBarVisible = false;
                AppSettings.settingsLoaded = true;
                privacyButton.addSizedItem(2, StringTable.get(25), 1, 4);
                break;
            default:
                return;
        }

        cmd.consume();
    }

    /**
     * Does nothing while another pop-up is open; for example, tapping display mode while route
     * mode is showing has no effect.
     */
    private void selectPopUp(byte index) {
        if (this.activePopUpIndex == -1) {
            final OptionGroup activePopUp = this.popUps[index];
            showPopUp(activePopUp);
            this.activePopUpIndex = index;
        }
    }

    /**
     * Builds the group with this screen as listener and 1011 as its OK command, so its confirm
     * returns through onCommand.
     */
    private void showPopUp(Component popUp) {
        if (popUp instanceof OptionGroup) {
            ((OptionGroup) popUp).build(this, 1011);
        }
    }

    /**
     * Queues a CallbackTask with id 0, this screen and the flag onto the UI thread.
     */
    public final void postResult(boolean deleteRequested) {
        PolarisApp.postOnUi(new CallbackTask(0, this,
                new Boolean(deleteRequested)));
    }


    /**
     * Re-lays out an open popup at the new size. The language screen restores itself, and the
     * other groups are built again in place.
     */
    public final void updateSize(int width, int height) {
        super.updateSize(width, height);

        // activePopUpIndex 2 is only ever set together with aboutPopUp in command 1007, and
        // resetMenu clears both.
        if (this.activePopUpIndex != -1) {
            if (activePopUpIndex == 2) {
                aboutPopUp.restore();
            } else {
                showPopUp(this.popUps[this.activePopUpIndex]);
            }
        }
    }

    /**
     * Clears the pop-up state before the base reset, so the next selectPopUp can open a group.
     */
    public final void resetMenu() {
        this.activePopUpIndex = -1;
        this.aboutPopUp = null;
        super.resetMenu();
    }


    /**
     * Called when a group finishes. It takes the group off the center layer, uses the group's
     * bounds for this screen, frees the pop-up slot, and writes the new choice onto the button
     * linked in createButton.
     */
    public final void onChanged(OptionGroup optionGroup, boolean repaintRequired) {
        removeFromCenter(optionGroup);
        setBounds(optionGroup.getX(), optionGroup.getY(),
                optionGroup.getWidth(), optionGroup.getHeight());
        this.activePopUpIndex = -1;
        DirectionalItem button = optionGroup.getBackButton();
        button.addSizedItem(1, optionGroup.getSelectedOption(), 1, 1);
    }


    /**
     * A four-state tap counter. isInCornerArea checks the top-middle zone in states 0 and 2 and
     * the top-right zone in states 1 and 3. A miss in states 0 to 2 resets to 0, while a miss in
     * state 3 keeps the state. The fourth hit calls setNeedsRestart(false) on screen 10502 and
     * resets the counter.
     */
    public final void onPointerPressed(int x, int y) {
        super.onPointerPressed(x, y);
        // hidden tap sequence: top middle, top right, top middle, top right
        switch (touchState) {
            case 0:
                if (isInCornerArea(x, y)) {
                    touchState = 1;
                } else {
                    touchState = 0;
                }
                break;
            case 1:
                if (isInCornerArea(x, y)) {
                    touchState = 2;
                } else {
                    touchState = 0;
                }
                break;
            case 2:
                if (isInCornerArea(x, y)) {
                    touchState = 3;
                } else {
                    touchState = 0;
                }
                break;
            case 3:
                if (isInCornerArea(x, y)) {
                    SettingsScreen options =
                            (SettingsScreen) app.getScreen(10502);
                    options.setNeedsRestart(false);
                    touchState = 0;
                }
                break;
            default:
                touchState = 0;
                break;
        }
    }

    /**
     * Uses the parity of touchState to choose the zone. For a width of 480, top middle means 165 <
     * x < 315 and top right means x > 405, both with y < 75.
     */
    private boolean isInCornerArea(int x, int y) {
        // go through touch states
        if (touchState % 2 == 0) { // top middle
            return x > Toolkit.getInstance().getWidth(this) /
                    2 - 75 && x < Toolkit.getInstance().
                    getWidth(this) / 2 +
                    75 && y < 75;

        }

        // top right
        return x > Toolkit.getInstance().getWidth(this) - 75
                && y < 75;
    }

    /**
     * For id 0 this computes the wait still needed as minDisplayDelay minus the time elapsed. For
     * example, a start at 10000 ms with now at 10600 ms gives 1500 − 600 = 900 ms of sleep, and no
     * sleep once 1500 ms have passed. It then hides the overlay and shows dialog 539 when the
     * Boolean payload is true.
     */
    public final void onEvent(int banner, Object error) {
        if (banner == 0) { // progressDialog is complete
            lastActionTime = minDisplayDelay - System.currentTimeMillis() + lastActionTime;
            if (lastActionTime > 0) {
                try {
                    Thread.sleep(lastActionTime);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }

            ScreenStack.hideOverlay();

            boolean errorOccured = (Boolean) error;
            // check if error occured
            if (errorOccured) {
                DialogScreen.create(StringTable.get(539),
                        DialogScreen.cancelButton,
                        null);
            }
        }
    }

    /**
     * After the base step, if the "PopUp" layer holds an OptionGroup and that layer's bit is set
     * in layerMask, the group is stretched to fill the screen. For example, layer index 8 is
     * tested with bit 256.
     */
    public final int nextIndex(Panel screenLayer, int layerIndex, int layerMask) {
        int next = super.nextIndex(screenLayer, layerIndex, layerMask);

        // check if layer is popup layer and is active
        boolean active;
        LayersContainer center = getCenter();
        Component popUp = center.getLayer("PopUp");
        if (popUp != null && popUp instanceof OptionGroup) {
            active = (layerMask & (1 << center.getLayerIndex("PopUp"))) != 0;

            if (active) {

                // reset bounds to fullscreen
                popUp.setWidth(getWidth());
                popUp.setHeight(getHeight());
                popUp.setX(0);
                popUp.setY(0);
            }
        }
        return next;
    }


    /**
     * The second setAlignment call wins, so group titles are left-aligned like the privacy and
     * about titles.
     */
    private static AnimatedLabel createGroupTitle(int lblTitleId) {
        AnimatedLabel lblSettingTitle = new AnimatedLabel(StringTable.get(lblTitleId));
        lblSettingTitle.setAlignment(AnimatedLabel.CENTER);
        lblSettingTitle.setName("SettingScreenTitleGroupLabel");
        lblSettingTitle.setAlignment(AnimatedLabel.LEFT);
        return lblSettingTitle;
    }

}

/*
 * Builds a scrollable developer settings screen and writes the user's edits back to shared static
 * configuration. The constructor stacks titled sections of text fields, check boxes, option-group
 * buttons and action buttons into one panel, each seeded from static fields of AppSettings,
 * PedLcConfig, RouteModel, TileManager, ServerParams, ZoomLevel and the class's own showLanLon.
 * Edits stay in the widgets until the back command runs applySettings, which parses every field
 * under AppSettings.lock and keeps the old value when the text is not a number. Each option-group
 * button sends a command id that onCommand maps back to a group in groupLists and opens as a
 * popup; selectedGroup records that popup so updateSize can reopen it, and onChanged relabels the
 * button after a choice. The back command is COMMAND_RESTART or COMMAND_CANCEL depending on
 * needsRestart, so applying ends either in an app shutdown or in popping this screen.
 */
package inca.app.gui.touch.screens.bluetooth;

import app.core.EmptyStrings;
import app.async.CallbackTask;
import app.async.UiEventListener;
import app.core.io.Config;
import app.lookup.ServerParams;
import app.lookup.StringTable;
import app.nav.PedLcConfig;
import app.view.ZoomLevel;

import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.Panel;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import app.ui.widget.layout.FlowLayout;
import app.ui.widget.layout.GridLayout;
import app.ui.layout.DialogScreen;
import app.ui.layout.LayersContainer;
import app.ui.layout.ScreenStack;
import app.text.callback.Repaintable;
import app.screen.UiFactory;
import app.ui.layout2.DirectionalItem;
import ui.touch.TouchContainer;
import app.ui.list.widget.ToggleItem;
import app.ui.AnimatedLabel;
import app.ui.ModeTextField;

import inca.app.PolarisApp;
import inca.app.gui.touch.screens.map.MapScreen;
import inca.app.gui.touch.screens.cameraReport.OptionGroup;
import inca.app.gui.touch.screens.cameraReport.SelectionListener;
import inca.app.addressbook.AppSettings;
import inca.app.addressbook.TileStorage;
import inca.connection.RouteModel;
import inca.navigation.map.TileManager;

import java.util.Vector;

/**
 * The screen registers itself as the listener for its commands, option-group selections and
 * deferred UI events, so every widget and dialog it creates is handed `this`.
 */
public class SettingsScreen extends inca.app.gui.touch.screens.TouchScreen implements Config, UiEventListener, CommandListener, Repaintable, SelectionListener {
	private static final String[] countryOptions = { "ISRAEL", "Country List" };

	/**
	 * Index into groupLists. The same index must also appear in buttonIdForGroupIndex,
	 * createGroupButton and onCommand, or the group's button will not open its popup.
	 */
	private static final int SERVER_ADDRESS_GROUP = 0;

	private static final int COUNTRIES_GROUP = 1;

	private static final int MESSAGE_LOG_LEVEL_GROUP = 2;

	private static final int MESSAGE_LOG_DEST_GROUP = 3;

	private static final int DEMO_MODE_GROUP = 4;

	/**
	 * Sizes groupLists, so every group index must stay below it.
	 */
	private static final int GROUPS_COUNT = 5;

	/**
	 * Command ids handled by onCommand. The group buttons use the literal ids 1010, 1011, 1012 and
	 * 1015, so a new command id must not reuse those.
	 */
	public static final int COMMAND_RESTART = 1007;

	public static final int COMMAND_CANCEL = 1008;

	public static final int COMMAND_CLEAR_RMS = 1009;

	public static final int COMMAND_MAP_SETTINGS = 1013;

	public static final int COMMAND_FONT_DETAILS = 1014;

	public static final int COMMAND_RESTORE_DEFAULT = 1016;

	public static final int COMMAND_STORAGE_STACK = 1017;

	public static final int COMMAND_STORAGE_RESET = 1018;

	public static final int COMMAND_BLUETOOTH = 1019;

	/**
	 * Shared across instances. applySettings updates it from its check box and the constructor reads it
	 * as the initial state.
	 */
	public static boolean showLanLon = false;

	/**
	 * Root scrolling container. Sections are appended in constructor order, which is also their
	 * order on screen.
	 */
	private Panel settingsPanel;

	/**
	 * Typed server address. applySettings uses it only when useServerCheckBox is clear.
	 */
	private ModeTextField serverText = null;

	private ModeTextField pedLcAttachDistanceText = null;
	private ModeTextField pedLcJunctionDistanceText = null;
	private ModeTextField pedLcDetachBufferText = null;

	private ModeTextField storageSizeText = null;
	private ModeTextField minSuperTilesWriteText = null;
	private ModeTextField minTilesWriteText = null;
	private ModeTextField cleanIntervalText = null;
	private ModeTextField maxSuperTilesText = null;
	private ModeTextField autoStartSearchText = null;
	private ModeTextField maxLocsSavedText = null;
	private ModeTextField maxLocsReceivedText = null;
	private ModeTextField routeLineColorText = null;
	private ModeTextField routeLineWidthText = null;
	private ModeTextField routeLineAlphaText = null;
	private ModeTextField maneuverLineColorText = null;
	private ModeTextField maneuverLineWidthText = null;
	private ModeTextField maneuverLineAlphaText = null;
	private ModeTextField loggerBufferSizeText = null;
	private ModeTextField loggerHttpBufferSizeText = null;
	private ModeTextField repositoryMaxSizeText = null;
	private ModeTextField userNameText = null;
	private ModeTextField simulateIntervalText = null;
	private ModeTextField tapRadiusText = null;
	private ModeTextField selectionListRadiusText = null;
	private ModeTextField useSelectionListRadiusText = null;
	private ModeTextField mapObjWithinListRadiusText = null;

	/**
	 * Chooses the source of the server address in applySettings: checked takes the server option
	 * group, clear takes serverText.
	 */
	private ToggleItem useServerCheckBox = null;
	private ToggleItem forceBtGpsCheckBox = null;
	private ToggleItem btSearchComputersCheckBox = null;
	private ToggleItem showLanLonCheckBox = null;
	private ToggleItem storageStatusCheckBox = null;
	private ToggleItem storageStatisticsCheckBox = null;
	private ToggleItem manualRouteUpdateCheckBox = null;
	private ToggleItem automaticRouteUpdateCheckBox = null;
	private ToggleItem trafficWidgetQuickCloseCheckBox = null;
	private ToggleItem logGpsCheckBox = null;
	private ToggleItem disableTrafficCheckBox = null;
	private ToggleItem simulateNotificationsCheckBox = null;

	/**
	 * One OptionGroup per group constant. It is filled before any createGroupButton call, because
	 * that method reads the group to label its button.
	 */
	private OptionGroup[] groupLists;

	/**
	 * Read by onAttach to decide whether the back command restarts the app or only closes the
	 * screen.
	 */
	private boolean needsRestart = false;

	/**
	 * Index of the group whose popup is open, or -1. onCommand sets it after opening a popup;
	 * onChanged and the start of every onCommand call reset it to -1.
	 */
	private int selectedGroup = -1;

	public static final int SETTLINGS_SCREEN = 10502;

	public SettingsScreen() {
		super(PolarisApp.instance, SETTLINGS_SCREEN);

		// The panel scrolls vertically, wraps around at its ends and lays itself out again when
		// components are added; dragging is turned off.
		settingsPanel = new TouchContainer(new FlowLayout(FlowLayout.Y_AXIS), true);
		setContentPanel(this.settingsPanel);

		setName("SettingScreen");
		settingsPanel.setScrollable(true);
		settingsPanel.setCyclic(true);
		settingsPanel.setAutoLayout(true);
		settingsPanel.setDragEnabled(false);

		// Must come before the group-building blocks below, which write into this array by index.
		groupLists = new OptionGroup[GROUPS_COUNT];

		Vector vector;

		// server address
		{
			vector = new Vector();
			// Stays 0 when no entry matches, so the first option is preselected by default.
			int selection = 0;
			for (int i = 0; i < EmptyStrings.EMPTY.length; ++i) {
				String server = EmptyStrings.EMPTY[i];
				// Null entries are skipped and never become options.
				if (server == null) {
					continue;
				}
				// The match is on the entry's last segment and ignores case. The stored
				// favoriteAddress holds only that segment, as applySettings writes it through
				// lastSegment.
				if (UrlSelectionScreen.lastSegment(server).equalsIgnoreCase(AppSettings.favoriteAddress)) {
					selection = i;
				}
				vector.addElement(server);
			}
			// With no configured servers, the current address becomes the only option, so the
			// group is never empty.
			if (EmptyStrings.EMPTY.length == 0) {
				vector.addElement(AppSettings.favoriteAddress);
			}
			groupLists[SERVER_ADDRESS_GROUP] = new OptionGroup(vector, selection, this);
		}

		// countries list
		{
			vector = new Vector();
			vector.addElement(countryOptions[0]);
			vector.addElement(countryOptions[1]);
			// Index 0 of the country options stands for ServerParams.verbose being true. applySettings
			// applies the reverse mapping, so the two lists must keep this order.
			int option = ServerParams.verbose ? 0 : 1;
			groupLists[COUNTRIES_GROUP] = new OptionGroup(vector, option, this);
		}

		// logger level
		{
			String[] options = { "NONE", "FATAL", "ERROR", "WARN", "INFO", "DEBUG" };
			vector = new Vector();
			vector.addElement(options[0]);
			vector.addElement(options[1]);
			vector.addElement(options[2]);
			vector.addElement(options[3]);
			vector.addElement(options[4]);
			vector.addElement(options[5]);
			// AppSettings.recentCount is used directly as the selected index, so 0 selects NONE
			// and 5 selects DEBUG. applySettings stores the chosen index back in the same field.
			groupLists[MESSAGE_LOG_LEVEL_GROUP] = new OptionGroup(vector, AppSettings.recentCount, this);
		}

		// logger destination
		{
			vector = new Vector();
			vector.addElement("NONE");
			vector.addElement("CONSOLE");
			vector.addElement("HTTP");
			// AppSettings.searchRadius serves as the logger destination index here: 0 is NONE, 1
			// is CONSOLE and 2 is HTTP.
			groupLists[MESSAGE_LOG_DEST_GROUP] = new OptionGroup(vector, AppSettings.searchRadius, this);
		}

		// demo mode
		{
			groupLists[DEMO_MODE_GROUP] = createZoomGroup();
		}

		DirectionalItem btn = null;

		//
		// Servers Group
		//

		settingsPanel.addComponent(createSectionTitle("Nav Server"));

		Panel fieldPanel = new Panel(new FlowLayout(FlowLayout.Y_AXIS));

		// Always starts unchecked rather than from a stored flag, so on each new screen the typed
		// address wins unless the user checks the box.
		useServerCheckBox = createCheckBox("Use server combo", false);
		fieldPanel.addComponent(useServerCheckBox);

		// The address field passes 0 columns, while the numeric fields below pass 2.
		this.serverText = createTextField(AppSettings.favoriteAddress, 0);
		fieldPanel.addComponent(createFieldRow(this.serverText));

		btn = createGroupButton(SERVER_ADDRESS_GROUP);
		fieldPanel.addComponent(btn);

		Panel groupBox = UiFactory.getInstance2().wrapCentered(fieldPanel, "SettingsButtonGroupBox");
		settingsPanel.addComponent(groupBox);

		//
		// POWER MAP
		//

		settingsPanel.addComponent(createSectionTitle("Power map"));
		fieldPanel = new Panel(new FlowLayout(FlowLayout.Y_AXIS));
		// tap radius
		fieldPanel.addComponent(createLabel("Tap radius (pixels)"));
		// Shown as the plain radius. applySettings stores its square in MapScreen.
		this.tapRadiusText = createTextField(String.valueOf(AppSettings.lastSyncCount), 2);
		fieldPanel.addComponent(createFieldRow(this.tapRadiusText));
		// selection List radius
		fieldPanel.addComponent(createLabel("Selection List radius (pixels)"));
		this.selectionListRadiusText = createTextField(String.valueOf(AppSettings.retryCount), 2);
		fieldPanel.addComponent(createFieldRow(this.selectionListRadiusText));
		// use selection List radius
		fieldPanel.addComponent(createLabel("Use selection List radius (pixels)"));
		this.useSelectionListRadiusText = createTextField(String.valueOf(AppSettings.pollInterval), 2);
		fieldPanel.addComponent(createFieldRow(this.useSelectionListRadiusText));
		// map obj within List radius
		fieldPanel.addComponent(createLabel("Map obj within List radius (pixels)"));
		this.mapObjWithinListRadiusText = createTextField(String.valueOf(AppSettings.bufferSize), 2);
		fieldPanel.addComponent(createFieldRow(this.mapObjWithinListRadiusText));
		groupBox = UiFactory.getInstance2().wrapCentered(fieldPanel, "SettingsButtonGroupBox");
		settingsPanel.addComponent(groupBox);

		//
		// POWER NOTIFICATIONS
		//

		settingsPanel.addComponent(createSectionTitle("Power notifications"));
		fieldPanel = new Panel(new FlowLayout(FlowLayout.Y_AXIS));

		// The check box reads AppSettings.offlineSearch and the interval field reads
		// AppSettings.searchResultLimit; applySettings writes both fields back.
		simulateNotificationsCheckBox = createCheckBox("Simulate notifications", AppSettings.offlineSearch);
		fieldPanel.addComponent(simulateNotificationsCheckBox);
		fieldPanel.addComponent(createLabel("Interval (sec)"));
		this.simulateIntervalText = createTextField(String.valueOf(AppSettings.searchResultLimit), 2);
		fieldPanel.addComponent(createFieldRow(this.simulateIntervalText));

		groupBox = UiFactory.getInstance2().wrapCentered(fieldPanel, "SettingsButtonGroupBox");
		settingsPanel.addComponent(groupBox);

		//
		// Ped LC
		//

		settingsPanel.addComponent(createSectionTitle("Ped LC"));
		fieldPanel = new Panel(new FlowLayout(FlowLayout.Y_AXIS));

		fieldPanel.addComponent(createLabel("Ped LC attach distance (m)"));
		this.pedLcAttachDistanceText = createTextField(String.valueOf(PedLcConfig.attachDistance), 2);
		fieldPanel.addComponent(createFieldRow(this.pedLcAttachDistanceText));

		fieldPanel.addComponent(createLabel("Ped LC attach distance to junction (m)"));
		this.pedLcJunctionDistanceText = createTextField(String.valueOf(PedLcConfig.junctionAttachDistance), 2);
		fieldPanel.addComponent(createFieldRow(this.pedLcJunctionDistanceText));

		fieldPanel.addComponent(createLabel("Ped LC detach buffer (m)"));
		this.pedLcDetachBufferText = createTextField(String.valueOf(PedLcConfig.detachBuffer), 2);
		fieldPanel.addComponent(createFieldRow(this.pedLcDetachBufferText));

		// These two check boxes are stored in AppSettings.useGpsOnly and AppSettings.darkMode,
		// which applySettings writes back directly.
		forceBtGpsCheckBox = createCheckBox("Force BT GPS", AppSettings.useGpsOnly);
		fieldPanel.addComponent(forceBtGpsCheckBox);

		btSearchComputersCheckBox = createCheckBox("BT search computers", AppSettings.darkMode);
		fieldPanel.addComponent(btSearchComputersCheckBox);

		groupBox = UiFactory.getInstance2().wrapCentered(fieldPanel, "SettingsButtonGroupBox");
		settingsPanel.addComponent(groupBox);

		//
		// POWER TEMPLATES
		//

		settingsPanel.addComponent(createSectionTitle("Power templates"));
		fieldPanel = new Panel(new FlowLayout(FlowLayout.Y_AXIS));

		// Reads the static showLanLon, so a value applied on an earlier instance carries over to
		// the next one.
		showLanLonCheckBox = createCheckBox("Show Lan-Lon", showLanLon);
		fieldPanel.addComponent(showLanLonCheckBox);

		storageStatusCheckBox = createCheckBox("Storage Status", AppSettings.autoZoom);
		fieldPanel.addComponent(storageStatusCheckBox);

		// Storage size
		fieldPanel.addComponent(createLabel("Storage Size (bytes)"));
		this.storageSizeText = createTextField(String.valueOf(AppSettings.cacheLimitBytes), 2);
		fieldPanel.addComponent(createFieldRow(this.storageSizeText));

		// Min SuperTiles Write
		fieldPanel.addComponent(createLabel("Min SuperTiles Write"));
		this.minSuperTilesWriteText = createTextField(String.valueOf(AppSettings.minZoom), 2);
		fieldPanel.addComponent(createFieldRow(this.minSuperTilesWriteText));
		// Min Tiles Write
		fieldPanel.addComponent(createLabel("Min Tiles Write"));
		this.minTilesWriteText = createTextField(String.valueOf(AppSettings.zoomSteps), 2);
		fieldPanel.addComponent(createFieldRow(this.minTilesWriteText));
		// Clean Interval
		fieldPanel.addComponent(createLabel("Clean Interval(sec)"));
		// Entered in seconds. applySettings converts it to milliseconds for TileStorage.
		this.cleanIntervalText = createTextField(String.valueOf(AppSettings.panStep), 2);
		fieldPanel.addComponent(createFieldRow(this.cleanIntervalText));
		// Max SuperTiles Num
		fieldPanel.addComponent(createLabel("Max SuperTiles Num"));
		this.maxSuperTilesText = createTextField(String.valueOf(AppSettings.animationDurationMs), 2);
		fieldPanel.addComponent(createFieldRow(this.maxSuperTilesText));

		storageStatisticsCheckBox = createCheckBox("Storage Statistics", AppSettings.dirtyFlag);
		fieldPanel.addComponent(storageStatisticsCheckBox);

		groupBox = UiFactory.getInstance2().wrapCentered(fieldPanel, "SettingsButtonGroupBox");
		settingsPanel.addComponent(groupBox);

		//
		// Power traffic
		//

		settingsPanel.addComponent(createSectionTitle("Power traffic"));
		fieldPanel = new Panel(new FlowLayout(FlowLayout.Y_AXIS));

		manualRouteUpdateCheckBox = createCheckBox("Manual route update", AppSettings.bikeLanes);
		fieldPanel.addComponent(manualRouteUpdateCheckBox);

		automaticRouteUpdateCheckBox = createCheckBox("Automatic route update", AppSettings.transitLayer);
		fieldPanel.addComponent(automaticRouteUpdateCheckBox);

		disableTrafficCheckBox = createCheckBox("Disable Traffic", AppSettings.hideTolls);
		fieldPanel.addComponent(disableTrafficCheckBox);

		trafficWidgetQuickCloseCheckBox = createCheckBox("Traffic widget quick close", AppSettings.indoorMaps);
		fieldPanel.addComponent(trafficWidgetQuickCloseCheckBox);

		groupBox = UiFactory.getInstance2().wrapCentered(fieldPanel, "SettingsButtonGroupBox");
		settingsPanel.addComponent(groupBox);

		//
		// Power Search
		//
		settingsPanel.addComponent(createSectionTitle("Power Search"));

		fieldPanel = new Panel(new FlowLayout(FlowLayout.Y_AXIS));

		fieldPanel.addComponent(createLabel("Auto start search (M.S.):"));
		this.autoStartSearchText = createTextField(String.valueOf(AppSettings.historyLimit), 2);
		fieldPanel.addComponent(createFieldRow(this.autoStartSearchText));

		// The countries group button sits in the Power Search section, next to the auto start
		// field.
		btn = createGroupButton(COUNTRIES_GROUP);
		fieldPanel.addComponent(btn);

		groupBox = UiFactory.getInstance2().wrapCentered(fieldPanel, "SettingsButtonGroupBox");
		settingsPanel.addComponent(groupBox);

		//
		// Power Locations
		//
		settingsPanel.addComponent(createSectionTitle("Power Locations"));

		fieldPanel = new Panel(new FlowLayout(FlowLayout.Y_AXIS));

		fieldPanel.addComponent(createLabel("max locs in saved/recent:"));
		this.maxLocsSavedText = createTextField(String.valueOf(AppSettings.speedLimitAlert), 2);
		fieldPanel.addComponent(createFieldRow(this.maxLocsSavedText));
		fieldPanel.addComponent(createLabel("max locs in received:"));
		this.maxLocsReceivedText = createTextField(String.valueOf(AppSettings.alertRadius), 2);
		fieldPanel.addComponent(createFieldRow(this.maxLocsReceivedText));

		groupBox = UiFactory.getInstance2().wrapCentered(fieldPanel, "SettingsButtonGroupBox");
		settingsPanel.addComponent(groupBox);

		//
		// Font
		//

		AnimatedLabel title;

		// Built inline with the same name and LEFT alignment that createSectionTitle produces,
		// followed by a single action button.
		title = new AnimatedLabel("Font");
		title.setFocusable(false);
		title.setAlignment(AnimatedLabel.LEFT);
		title.setName("SettingScreenTitleGroupLabel");
		settingsPanel.addComponent(title);
		// createActionButton adds the button to the panel itself, so its return value is not
		// needed here.
		createActionButton(settingsPanel, COMMAND_FONT_DETAILS);

		//
		// Logger
		//

		settingsPanel.addComponent(createSectionTitle("Logger"));
		fieldPanel = new Panel(new FlowLayout(FlowLayout.Y_AXIS));

		fieldPanel.addComponent(createLabel("User Name"));
		this.userNameText = createTextField(AppSettings.homeAddress, 0);
		fieldPanel.addComponent(createFieldRow(this.userNameText));

		// Both logger groups appear as buttons that open popups; their values are written back as
		// indexes in applySettings.
		fieldPanel.addComponent(createGroupButton(MESSAGE_LOG_LEVEL_GROUP));

		fieldPanel.addComponent(createGroupButton(MESSAGE_LOG_DEST_GROUP));

		fieldPanel.addComponent(createLabel("Logger Buffer Size"));
		this.loggerBufferSizeText = createTextField(String.valueOf(AppSettings.maxPayloadSize), 2);
		fieldPanel.addComponent(createFieldRow(this.loggerBufferSizeText));

		fieldPanel.addComponent(createLabel("Logger HTTP Buffer Size"));
		this.loggerHttpBufferSizeText = createTextField(String.valueOf(AppSettings.readChunkSize), 2);
		fieldPanel.addComponent(createFieldRow(this.loggerHttpBufferSizeText));

		this.logGpsCheckBox = createCheckBox("Log GPS", AppSettings.reminderEnabled);
		fieldPanel.addComponent(this.logGpsCheckBox);

		groupBox = UiFactory.getInstance2().wrapCentered(fieldPanel, "SettingsButtonGroupBox");
		settingsPanel.addComponent(groupBox);

		//
		// Repository
		//

		settingsPanel.addComponent(createSectionTitle("Repository MAX Size"));
		fieldPanel = new Panel(new FlowLayout(FlowLayout.Y_AXIS));
		this.repositoryMaxSizeText = createTextField(String.valueOf(AppSettings.maxCacheSize), 2);
		fieldPanel.addComponent(createFieldRow(this.repositoryMaxSizeText));
		groupBox = UiFactory.getInstance2().wrapCentered(fieldPanel, "SettingsButtonGroupBox");
		settingsPanel.addComponent(groupBox);

		//
		// Demo Mode
		//

		settingsPanel.addComponent(createSectionTitle("Demo Mode"));
		fieldPanel = new Panel(new FlowLayout(FlowLayout.Y_AXIS));
		// The demo mode button opens the zoom percentage group from createZoomGroup.
		fieldPanel.addComponent(createGroupButton(DEMO_MODE_GROUP));
		groupBox = UiFactory.getInstance2().wrapCentered(fieldPanel, "SettingsButtonGroupBox");
		settingsPanel.addComponent(groupBox);

		//
		// render style
		//

		settingsPanel.addComponent(createSectionTitle("Render style"));
		fieldPanel = new Panel(new FlowLayout(FlowLayout.Y_AXIS));

		fieldPanel.addComponent(createLabel("Route line color:"));
		// Colors are shown in decimal. applySettings parses them with Integer.parseInt, so
		// "16711680" is accepted but "0xFF0000" fails and the old color stays.
		this.routeLineColorText = createTextField(String.valueOf(RouteModel.routeColor), 2);
		fieldPanel.addComponent(createFieldRow(this.routeLineColorText));

		fieldPanel.addComponent(createLabel("Route line width:"));
		this.routeLineWidthText = createTextField(String.valueOf(RouteModel.routeWidth), 2);
		fieldPanel.addComponent(createFieldRow(this.routeLineWidthText));

		fieldPanel.addComponent(createLabel("Route line alpha:"));
		this.routeLineAlphaText = createTextField(String.valueOf(RouteModel.routeAlpha), 2);
		fieldPanel.addComponent(createFieldRow(this.routeLineAlphaText));

		fieldPanel.addComponent(createLabel("Maneuver line color:"));
		this.maneuverLineColorText = createTextField(String.valueOf(TileManager.maneuverColor), 2);
		fieldPanel.addComponent(createFieldRow(this.maneuverLineColorText));

		fieldPanel.addComponent(createLabel("Maneuver line width"));
		this.maneuverLineWidthText = createTextField(String.valueOf(TileManager.maneuverWidth), 2);
		fieldPanel.addComponent(createFieldRow(this.maneuverLineWidthText));

		fieldPanel.addComponent(createLabel("Maneuver line alpha:"));
		this.maneuverLineAlphaText = createTextField(String.valueOf(TileManager.maneuverAlpha), 2);
		fieldPanel.addComponent(createFieldRow(this.maneuverLineAlphaText));

		groupBox = UiFactory.getInstance2().wrapCentered(fieldPanel, "SettingsButtonGroupBox");
		settingsPanel.addComponent(groupBox);

		//
		// Connect to GPS
		//

		title = new AnimatedLabel("Connect to GPS");
		title.setFocusable(false);
		title.setAlignment(AnimatedLabel.LEFT);
		title.setName("SettingScreenTitleGroupLabel");
		settingsPanel.addComponent(title);
		createActionButton(settingsPanel, COMMAND_BLUETOOTH);

		//
		// Restore To Defaults
		//

		title = new AnimatedLabel("Restore To Defaults");
		title.setFocusable(false);
		title.setAlignment(AnimatedLabel.LEFT);
		title.setName("SettingScreenTitleGroupLabel");
		settingsPanel.addComponent(title);
		// Only these two action buttons are added under Restore To Defaults.
		createActionButton(settingsPanel, COMMAND_CLEAR_RMS);
		createActionButton(settingsPanel, COMMAND_STORAGE_STACK);
	}

	private OptionGroup createZoomGroup() {
		final Vector vector = new Vector();
		for (int zoom = 25; zoom <= 400; zoom += 25) {
			vector.addElement(new StringBuffer().append(Integer.toString(zoom)).append("%").toString());
		}
		// Each option index stands for a step of 25, read as percent / 25 and written back in
		// applySettings as index * 25, so the round trip keeps the value: 100 gives index 4 and saves
		// 100 again. The list holds 16 entries, from 25% to 400%, so a stored percent must lie
		// between 0 and 375 to land on a valid index.
		return new OptionGroup(vector, ZoomLevel.percent / 25, this);
	}

	/**
	 * Calls onAttach again, so the back button is rebuilt with the command that matches the new
	 * flag.
	 */
	public final void setNeedsRestart(boolean needsRestart) {
		this.needsRestart = needsRestart;
		onAttach();
	}

	public final void onAttach() {
		// The command id is fixed when the button is built. Changing needsRestart has no effect
		// until onAttach runs again.
		addBackButton(StringTable.get(4), new Command(null, needsRestart ? COMMAND_RESTART : COMMAND_CANCEL));
		super.onAttach();
	}

	public final void onCommand(CommandEvent e) {
		// An event that another listener has already consumed is ignored entirely, so
		// selectedGroup is left as it was.
		if (e.isConsumed()) {
			return;
		}
		// Reset before dispatch, so any handled command ends tracking of an open popup; the group
		// cases below set it again after opening a popup.
		selectedGroup = -1;
		switch (e.getCommand().getId()) {
			case COMMAND_RESTART :
				// Settings are applied before the shutdown, so the new values are in the static
				// fields when the app restarts.
				applySettings();
				app.shutdown(false);
				break;
			case COMMAND_CANCEL :
				// The cancel path also applies every edit, so leaving the screen by the back
				// button always saves.
				applySettings();
				ScreenStack.popScreen(true);
				break;
			case COMMAND_FONT_DETAILS :
				// The font screen is fetched from the app by its numeric id and attached, which
				// brings it on screen.
				FontScreen p = (FontScreen) app.getScreen(10503);
				p.onAttach();
				break;
			case COMMAND_CLEAR_RMS :
				// After the stores are cleared, a dialog confirms it and closes itself after 2000
				// ms; this screen listens for its events.
				app.clearStores(false);
				DialogScreen dlg = new DialogScreen("RMS cleared", false);
				dlg.addDialogListener(this);
				dlg.setTimeout(2000);
				dlg.refresh();
				break;
			case COMMAND_RESTORE_DEFAULT :
				DialogScreen.createSimple(StringTable.get(85), false);
				break;
			case COMMAND_STORAGE_STACK :
				// When storage has finished, the config is applied and a deferred event with true
				// is posted. Otherwise a confirmation dialog offering COMMAND_STORAGE_RESET is
				// shown and the config is still applied.
				if (TileStorage.getInstance(app).isFinished()) {
					TileStorage.getInstance(app).applyConfig(this);
					sendDeferred(true);
				} else {
					Command cmd = new Command(StringTable.get(23), COMMAND_STORAGE_RESET);
					DialogScreen confirm = new DialogScreen(StringTable.get(405), null, cmd);
					confirm.setCommandListener(this);
					confirm.refresh();
					TileStorage.getInstance(app).applyConfig(this);
				}
				break;
			case COMMAND_STORAGE_RESET :
				// Closes the confirmation dialog opened by the storage stack command.
				ScreenStack.hideOverlay();
				TileStorage.getInstance(app);
				break;
			case COMMAND_MAP_SETTINGS :
				// selectedGroup is set after the popup opens, so updateSize can rebuild the same
				// popup later.
				openGroupPopUp(groupLists[DEMO_MODE_GROUP]);
				selectedGroup = DEMO_MODE_GROUP;
				break;
			case COMMAND_BLUETOOTH :
				BTSearchScreen searchScreen = (BTSearchScreen) app.getScreen(532);
				searchScreen.onAttach();
				break;
			// These literal ids must stay equal to what buttonIdForGroupIndex returns for each
			// group.
			case 1015 :
				openGroupPopUp(groupLists[SERVER_ADDRESS_GROUP]);
				selectedGroup = SERVER_ADDRESS_GROUP;
				break;
			case 1010 :
				openGroupPopUp(groupLists[COUNTRIES_GROUP]);
				selectedGroup = COUNTRIES_GROUP;
				break;
			case 1011 :
				openGroupPopUp(groupLists[MESSAGE_LOG_LEVEL_GROUP]);
				selectedGroup = MESSAGE_LOG_LEVEL_GROUP;
				break;
			case 1012 :
				openGroupPopUp(groupLists[MESSAGE_LOG_DEST_GROUP]);
				selectedGroup = MESSAGE_LOG_DEST_GROUP;
				break;
			default :
				// Unknown ids return without consuming the event, so other listeners still see it.
				return;
		}
		// Reached only for handled commands.
		e.consume();
	}

	public final void sendDeferred(boolean restart) {
		// Wraps the flag in a Boolean because onEvent casts its payload to Boolean for event 0.
		Boolean param = new Boolean(restart);
		PolarisApp.postOnUi(new CallbackTask(0, this, param));
	}

	private void openGroupPopUp(Component component) {
		// Any component that is not an OptionGroup, null included, is ignored.
		if (component instanceof OptionGroup) {
			((OptionGroup) component).build(this);
		}
	}

	private void applySettings() {
		// applies the edited values to the settings
		showLanLon = showLanLonCheckBox.isSelected();

		String text;

		// Every AppSettings write below happens in one block, so any reader that also holds
		// AppSettings.lock never sees a half-applied set of values.
		synchronized (AppSettings.lock) {
			AppSettings.useGpsOnly = forceBtGpsCheckBox.isSelected();
			AppSettings.darkMode = btSearchComputersCheckBox.isSelected();

			//
			// Storage settings
			//

			// storage size (bytes)
			text = storageSizeText.getText();
			// An empty or non-numeric entry leaves the current value. The chained assignment
			// stores the same int in both TileStorage.maxTiles and AppSettings.cacheLimitBytes.
			if (!text.equals("")) {
				try {
					TileStorage.maxTiles = AppSettings.cacheLimitBytes = Integer.parseInt(text);
				} catch (Exception e) {
				}
			}

			//
			// Ped LC Params
			//

			// ped LC attach distance
			String distanceText = pedLcAttachDistanceText.getText();
			if (!distanceText.equals("")) {
				try {
					PedLcConfig.attachDistance = Integer.parseInt(distanceText);
				} catch (Exception e) {
				}
			}

			// ped LC detach buffer
			text = pedLcDetachBufferText.getText();
			if (!text.equals("")) {
				try {
					PedLcConfig.detachBuffer = Integer.parseInt(text);
				} catch (Exception e) {
				}
			}

			// ped LC attach distance to junction
			distanceText = pedLcJunctionDistanceText.getText();
			if (!distanceText.equals("")) {
				try {
					PedLcConfig.junctionAttachDistance = Integer.parseInt(distanceText);
				} catch (Exception e) {
				}
			}

			// min supertiles (tiles) for write
			text = minSuperTilesWriteText.getText();
			if (!text.equals("")) {
				try {
					// As with storage size, one parsed value feeds both the TileStorage field and
					// the AppSettings field.
					TileStorage.loadThreshold = AppSettings.minZoom = Integer.parseInt(text);
				} catch (Exception e) {
				}
			}
			// min tiles (tiles) for write
			text = minTilesWriteText.getText();
			if (!text.equals("")) {
				try {
					TileStorage.cacheThreshold = AppSettings.zoomSteps = Integer.parseInt(text);
				} catch (Exception e) {
				}
			}
			// clean interval (seconds)
			text = cleanIntervalText.getText();
			if (!text.equals("")) {
				try {
					// The seconds are stored in panStep and milliseconds in waitMillis: "30" gives
					// panStep 30 and waitMillis 30000. Int overflow wraps waitMillis for values
					// above 2147483 seconds.
					TileStorage.waitMillis = (AppSettings.panStep = Integer.parseInt(text)) * 1000;
				} catch (Exception e) {
				}
			}

			// max SuperTiles num
			text = maxSuperTilesText.getText();
			if (!text.equals("")) {
				try {
					TileStorage.capacity = AppSettings.animationDurationMs = Integer.parseInt(text);
				} catch (Exception e) {
				}
			}

			// Runs after every storage field has been written, so it sees all the new values
			// together.
			TileStorage.resetConfig();

			AppSettings.dirtyFlag = storageStatisticsCheckBox.isSelected();
			AppSettings.autoZoom = storageStatusCheckBox.isSelected();
			// Pushes the new storage status flag to the status report right away, not only into
			// AppSettings.
			app.statusReport.setAutoZoom(AppSettings.autoZoom);

			//
			// Traffic and search parameters
			//

			// route update
			AppSettings.bikeLanes = manualRouteUpdateCheckBox.isSelected();
			AppSettings.transitLayer = automaticRouteUpdateCheckBox.isSelected();
			// auto start search
			AppSettings.historyLimit = parseOr(autoStartSearchText.getText(), AppSettings.historyLimit);
			if (AppSettings.historyLimit < 0) {
				AppSettings.historyLimit = 0;
			}

			// max locs in saved/recent screen
			AppSettings.speedLimitAlert = parseOr(maxLocsSavedText.getText(), AppSettings.speedLimitAlert);
			// The address book limits mirror the stored values, so they change without a restart.
			app.addressBook.maxEntries = AppSettings.speedLimitAlert;

			// max locs in received screen
			AppSettings.alertRadius = parseOr(maxLocsReceivedText.getText(), AppSettings.alertRadius);
			app.addressBook.maxTempEntries = AppSettings.alertRadius;

			//
			// Render Params
			//

			// Route line color
			RouteModel.routeColor = parseOr(routeLineColorText.getText(), RouteModel.routeColor);
			// Route line width
			RouteModel.routeWidth = parseOr(routeLineWidthText.getText(), RouteModel.routeWidth);
			// Route line alpha
			RouteModel.routeAlpha = parseOr(routeLineAlphaText.getText(), RouteModel.routeAlpha);
			// Maneuver line color
			TileManager.maneuverColor = parseOr(maneuverLineColorText.getText(), TileManager.maneuverColor);
			// Maneuver line width
			TileManager.maneuverWidth = parseOr(maneuverLineWidthText.getText(), TileManager.maneuverWidth);
			// Maneuver line alpha
			TileManager.maneuverAlpha = parseOr(maneuverLineAlphaText.getText(), TileManager.maneuverAlpha);

			//
			// server address
			//
			OptionGroup addressGroup = groupLists[SERVER_ADDRESS_GROUP];
			// When the box is checked, only the last segment of the selected option is kept, the
			// same form the constructor matches against.
			if (useServerCheckBox.isSelected()) {
				text = UrlSelectionScreen.lastSegment(addressGroup.getSelectedOption());
			} else {
				text = serverText.getText();
			}
			// This comparison is case-sensitive, while the constructor's match ignores case. On a
			// change the sequence number is reset to -1 and the server URL is resolved again;
			// unchanged text does nothing.
			if (!text.equals(AppSettings.favoriteAddress)) {
				AppSettings.favoriteAddress = text;
				AppSettings.sequenceNumber = -1;
				app.resolveServerUrl();
			}

			//
			// Power Map (POI section) Params
			//

			// Tap radius
			int tempRadius = parseOr(tapRadiusText.getText(), AppSettings.lastSyncCount);
			// The squared radius is rewritten only when the radius changes. For example, 12 stores
			// 144 in MapScreen.tapRadiusSquared. Radii above 46340 overflow the int square. The
			// three blocks below follow the same pattern.
			if (tempRadius != AppSettings.lastSyncCount) {
				MapScreen.tapRadiusSquared = tempRadius * tempRadius;
				AppSettings.lastSyncCount = tempRadius;
			}
			// Selection List radius
			tempRadius = parseOr(this.selectionListRadiusText.getText(), AppSettings.retryCount);
			if (tempRadius != AppSettings.retryCount) {
				MapScreen.selectionRadiusSquared = tempRadius * tempRadius;
				AppSettings.retryCount = tempRadius;
			}
			// Use selection List radius
			tempRadius = parseOr(this.useSelectionListRadiusText.getText(), AppSettings.pollInterval);
			if (tempRadius != AppSettings.pollInterval) {
				MapScreen.selectionListRadiusSquared = tempRadius * tempRadius;
				AppSettings.pollInterval = tempRadius;
			}
			// Map obj within List radius
			tempRadius = parseOr(this.mapObjWithinListRadiusText.getText(), AppSettings.bufferSize);
			if (tempRadius != AppSettings.bufferSize) {
				MapScreen.objWithinListRadiusSquared = tempRadius * tempRadius;
				AppSettings.bufferSize = tempRadius;
			}

			//
			// Repository Max Size Params
			//

			// Repository Max Size
			AppSettings.maxCacheSize = parseOr(repositoryMaxSizeText.getText(), AppSettings.maxCacheSize);
			// traffic
			AppSettings.hideTolls = disableTrafficCheckBox.isSelected();
			AppSettings.indoorMaps = trafficWidgetQuickCloseCheckBox.isSelected();

			//
			// Logger Params
			//

			// Log GPS
			AppSettings.reminderEnabled = logGpsCheckBox.isSelected();
			// User Name
			AppSettings.homeAddress = userNameText.getText();
			// Logger Buffer size
			AppSettings.maxPayloadSize = parseOr(loggerBufferSizeText.getText(), AppSettings.maxPayloadSize);
			// Logger HTTP Buffer size
			AppSettings.readChunkSize = parseOr(loggerHttpBufferSizeText.getText(), AppSettings.readChunkSize);

			//
			// Option group params
			//

			// search countries
			int index = groupLists[COUNTRIES_GROUP].getSelectedIndex();
			// Only index 0 sets verbose; any other selection clears it.
			ServerParams.verbose = (index == 0);

			// logger level
			AppSettings.recentCount = groupLists[MESSAGE_LOG_LEVEL_GROUP].getSelectedIndex();
			// logger destination
			AppSettings.searchRadius = groupLists[MESSAGE_LOG_DEST_GROUP].getSelectedIndex();
			// demo mode
			ZoomLevel.percent = (index = groupLists[DEMO_MODE_GROUP].getSelectedIndex()) * 25;

			// Set on every apply, whether or not any value changed.
			AppSettings.settingsLoaded = true;

			AppSettings.offlineSearch = simulateNotificationsCheckBox.isSelected();

			// simulated notifications interval (seconds)
			text = simulateIntervalText.getText();
			// Unlike most numeric fields, this one uses an explicit empty check and try block,
			// with the same result: bad text keeps the old interval.
			if (!text.equals("")) {
				try {
					AppSettings.searchResultLimit = Integer.parseInt(text);
				} catch (Exception e) {
				}
			}
		}
	}

	public final void refresh() {
		// Passes true, while the restart command passes false.
		app.shutdown(true);
	}

	/**
	 * Catches any exception, so null, "", "abc" or out-of-range text such as "3000000000" all
	 * return current unchanged.
	 */
	private static int parseOr(String text, int current) {
		try {
			return Integer.parseInt(text);
		} catch (Exception e) {
			return current;
		}
	}

	/**
	 * The second argument goes to setColumns. The field starts unfocused, one line tall and
	 * wrapping.
	 */
	private static ModeTextField createTextField(String text, int inputMode) {
		ModeTextField textField = new ModeTextField(text);
		textField.setFocusState(false);
		textField.resetCursor(true);
		textField.clearPendingReset();
		textField.setMinLines(1);
		textField.setColumns(inputMode);
		textField.setName("DeveloperScreenTextAreaInnerText");
		textField.setWrapping(true);
		return textField;
	}

	private static Panel createFieldRow(ModeTextField field) {
		// A one-cell grid row that gives each text field its own styled box.
		Panel row = new Panel(new GridLayout(1));
		row.setName("DeveloperScreenTextArea");
		row.addComponent(field);
		return row;
	}

	/**
	 * Builds a non-focusable toggle whose label and starting check state come from the arguments.
	 */
	private static ToggleItem createCheckBox(String label, boolean initialState) {
		ToggleItem checkBox = new ToggleItem("SettingScreenChkBox", 3);
		checkBox.setFocusable(false);
		checkBox.addSizedItem(2, label, 1, 1);
		checkBox.setChecked(initialState);
		return checkBox;
	}

	public final void updateSize(int width, int height) {
		// The base resize runs first, so a reopened popup is built against the new size.
		super.updateSize(width, height);
		// reopens the popup that was open before the size change
		if (selectedGroup != -1) {
			// The group is rebuilt for the new size when reopened, so the popup matches the new
			// layout. selectedGroup is -1 when no popup was open.
			openGroupPopUp(groupLists[selectedGroup]);
		}
	}

	private static AnimatedLabel createLabel(String text) {
		AnimatedLabel label = new AnimatedLabel(text);
		label.setFocusable(false);
		label.setName("DeveloperScreenLabelName");
		return label;
	}

	/**
	 * Runs after a choice in a popup. It removes the popup from the center layer, repaints the
	 * area it covered, clears selectedGroup and relabels the group's button. The server group's
	 * label is split the same way as in createGroupButton: the first segment in the prefix slot
	 * and the last segment at width 2.
	 */
	public final void onChanged(OptionGroup group, boolean expanded) {
		removeFromCenter(group);
		repaint(group.getX(), group.getY(), group.getWidth(), group.getHeight());
		selectedGroup = -1;
		DirectionalItem backButton = group.getBackButton();
		String selection = group.getSelectedOption();
		int width = 1;
		if (group == groupLists[SERVER_ADDRESS_GROUP]) {
			width = 2;
			selection = UrlSelectionScreen.lastSegment(group.getSelectedOption());
			backButton.addSizedItem(2, UrlSelectionScreen.firstSegment(group.getSelectedOption()), 1, 1);
		}
		backButton.addSizedItem(1, selection, width, 1);
	}

	/**
	 * Returns -1 for any index outside the five groups.
	 */
	private static int buttonIdForGroupIndex(int i) {
		switch (i) {
			case SERVER_ADDRESS_GROUP :
				return 1015;
			case COUNTRIES_GROUP :
				return 1010;
			case MESSAGE_LOG_LEVEL_GROUP :
				return 1011;
			case MESSAGE_LOG_DEST_GROUP :
				return 1012;
			case DEMO_MODE_GROUP :
				return COMMAND_MAP_SETTINGS;
			default :
				return -1;
		}
	}

	/**
	 * Builds the button that opens a group's popup and links the two through setBackButton, so
	 * onChanged can relabel it later. For an id outside the five groups it returns null with no
	 * setup.
	 */
	private DirectionalItem createGroupButton(int groupId) {
		DirectionalItem btn = null;
		String prefix = null;
		String selectedOption = null;
		int width = 1;
		OptionGroup group = null;
		switch (groupId) {
			case SERVER_ADDRESS_GROUP :
				group = groupLists[SERVER_ADDRESS_GROUP];
				btn = new DirectionalItem(new Command(null, buttonIdForGroupIndex(SERVER_ADDRESS_GROUP)), this, "SettingScreenBtn");
				// Stays empty if no configured server ends with the stored address.
				prefix = "";
				String favoriteAddress = AppSettings.favoriteAddress;
				for (int j = 0; j < EmptyStrings.EMPTY.length; ++j) {
					// Takes the first entry whose text ends with the stored address and shows its
					// first segment as the prefix.
					if (EmptyStrings.EMPTY[j].endsWith(favoriteAddress)) {
						prefix = UrlSelectionScreen.firstSegment(EmptyStrings.EMPTY[j]);
						break;
					}
				}
				selectedOption = UrlSelectionScreen.lastSegment(group.getSelectedOption());
				width = 2;
				break;
			case COUNTRIES_GROUP :
				group = groupLists[COUNTRIES_GROUP];
				btn = new DirectionalItem(new Command(null, buttonIdForGroupIndex(COUNTRIES_GROUP)), this, "SettingScreenBtn");
				prefix = "Search Countries";
				selectedOption = group.getSelectedOption();
				break;
			case MESSAGE_LOG_LEVEL_GROUP :
				group = groupLists[MESSAGE_LOG_LEVEL_GROUP];
				btn = new DirectionalItem(new Command(null, buttonIdForGroupIndex(MESSAGE_LOG_LEVEL_GROUP)), this, "SettingScreenBtn");
				prefix = "Logger Level";
				selectedOption = group.getSelectedOption();
				break;
			case MESSAGE_LOG_DEST_GROUP :
				group = groupLists[MESSAGE_LOG_DEST_GROUP];
				btn = new DirectionalItem(new Command(null, buttonIdForGroupIndex(MESSAGE_LOG_DEST_GROUP)), this, "SettingScreenBtn");
				prefix = "Logger Method";
				selectedOption = group.getSelectedOption();
				break;
			case DEMO_MODE_GROUP :
				group = groupLists[DEMO_MODE_GROUP];
				btn = new DirectionalItem(new Command(null, buttonIdForGroupIndex(DEMO_MODE_GROUP)), this, "SettingScreenBtn");
				prefix = "Demo Mode";
				selectedOption = group.getSelectedOption();
				break;
		}
		// Both widgets are made non-focusable before the prefix and option labels are added. The
		// option label spans 2 for the server group and 1 for the others.
		if (group != null) {
			group.setFocusable(false);
			btn.setFocusable(false);
			group.setBackButton(btn);
			btn.addSizedItem(2, prefix, 1, 1);
			btn.addSizedItem(1, selectedOption, width, 1);
			btn.addNamedItem(4);
		}
		return btn;
	}

	/**
	 * Creates the button and adds it to the given panel. For an unknown command id it returns null
	 * and adds nothing.
	 */
	private DirectionalItem createActionButton(Panel panel, int commandId) {
		DirectionalItem btn = null;
		String text = null;
		switch (commandId) {
			case COMMAND_CLEAR_RMS :
				btn = new DirectionalItem(new Command(null, COMMAND_CLEAR_RMS), this, "SettingScreenBtn2");
				text = "Clear RMS";
				break;
			case COMMAND_RESTORE_DEFAULT :
				btn = new DirectionalItem(new Command(null, COMMAND_RESTORE_DEFAULT), this, "SettingScreenBtn2");
				text = "Restore Default";
				break;
			case COMMAND_STORAGE_STACK :
				btn = new DirectionalItem(new Command(null, COMMAND_STORAGE_STACK), this, "SettingScreenBtn2");
				text = StringTable.get(404);
				break;
			case COMMAND_FONT_DETAILS :
				btn = new DirectionalItem(new Command(null, COMMAND_FONT_DETAILS), this, "SettingScreenBtn2");
				text = "Font Details";
				break;
			case COMMAND_BLUETOOTH :
				btn = new DirectionalItem(new Command(null, COMMAND_BLUETOOTH), this, "SettingScreenBtn2");
				text = "Connect to GPS";
				break;
		}
		if (btn != null) {
			btn.setFocusable(false);
			btn.addSizedItem(2, text, 1, 4);
			panel.addComponent(btn);
		}
		return btn;
	}

	public final void onEvent(int event, Object o) {
		// Only event 0 is handled: it closes the overlay and, when the payload is true, shows a
		// dialog. The payload must be a non-null Boolean, because the cast unboxes it.
		if (event == 0) {
			ScreenStack.hideOverlay();
			if ((Boolean) o) {
				DialogScreen.create(StringTable.get(539), DialogScreen.cancelButton, null);
			}
		}
	}

	/**
	 * The second setAlignment call runs last, so the title ends up left-aligned.
	 */
	private static AnimatedLabel createSectionTitle(String text) {
		AnimatedLabel label = new AnimatedLabel(text);
		label.setFocusable(false);
		label.setAlignment(AnimatedLabel.CENTER);
		label.setName("SettingScreenTitleGroupLabel");
		label.setAlignment(AnimatedLabel.LEFT);
		return label;
	}

	public final int nextIndex(Panel panel, int dir, int branch) {
		// The base class picks the next index first; only the popup's placement is adjusted here,
		// and its result is returned unchanged.
		int result = super.nextIndex(panel, dir, branch);

		LayersContainer layers = getCenter();
		Component popup = layers.getLayer("PopUp");
		// The popup is placed again only when the branch mask has the bit of the PopUp layer set.
		// For example, with the layer at index 2 the mask is 1 << 2 = 4, so a branch of 5 matches
		// and a branch of 3 does not.
		if (popup != null && popup instanceof OptionGroup && (branch & 1 << layers.getLayerIndex("PopUp")) != 0) {
			popup.setX(getPopupX());
			popup.setY(getPopupY());
			// Minimum sizes are cleared so the popup can shrink to fit at its new position.
			popup.setMinWidth(0);
			popup.setMinHeight(0);
		}
		return result;
	}

}

/*
 * Lists the route's itinerary segments and shows the remaining time and distance. Time is shown as
 * an arrival clock, or as a duration in transit mode or when the time is -1. setSelectCommand must
 * run first: it installs the cell adapter, builds the header around selectCommand and attaches the
 * screen. onBeforeShow binds the list to the channel's segment stack and onUnload swaps in an
 * empty model. onResumed registers this screen as a stack listener for onItemsChanged, and onPause
 * removes it. onAfterShow either raises a one-time GPS dialog or refreshes the labels from the
 * route calculator packet. What commands 1007 and 1008 do depends on listOnly.
 */
package inca.app.gui.touch.screens.itinerary;

import app.core.cell.CellInfo;
import app.lookup.DistanceFormat;
import app.lookup.StringTable;
import app.map.TileCache;
import inca.app.PolarisApp;
import inca.app.resources.AppConfigProvider;
import inca.app.gui.touch.screens.TouchScreen;
import inca.app.gui.touch.screens.cameraReport.BackgroundPanel;
import inca.app.addressbook.AppSettings;
import inca.connection.Packet;
import app.ui.layout.BaseScreen;
import app.ui.layout.BorderedWidget;
import app.ui.layout.CenterLayout;
import app.ui.layout.DialogScreen;
import app.ui.layout.LayersContainer;
import app.ui.layout.ScreenStack;
import app.screen.UiFactory;
import app.ui.layout2.DirectionalItem;
import app.ui.list.widget.VirtualListPanel;
import ui.touch.TouchContainer;
import app.ui.AnimatedLabel;
import app.ui.TextArea;
import app.text.font.RichFont;
import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.Dispatcher;
import app.ui.widget.Panel;
import app.ui.widget.event.ActionHandler;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.layout.BorderLayout;
import app.ui.widget.layout.GridLayout;
import app.ui.widget.model.ItemModel;

public class RouteItineraryScreen extends TouchScreen implements ActionHandler {

	/**
	 * Read once from AppSettings.isDisplayModeDay() and passed as the unit flag to formatDistance.
	 */
	private boolean metric;

	/**
	 * Hold the values last written to the labels; updateTime and updateDistance compare against
	 * them to skip unchanged updates.
	 */
	private int distance;
	private int time;
	private String timeText;
	private String distanceText;
	private String timeTemplate;
	private String distanceTemplate;

	private int savedPosition = -1;
	private boolean listOnly;
	private boolean amPm;
	private boolean transitMode;

	private Command selectCommand;

	private VirtualListPanel listView;
	private TrafficAltListAdapter listAdapter;

	private Panel bottomBar;
	private AnimatedLabel timeLabel;
	private AnimatedLabel distanceLabel;
	
	/**
	 * Reset on every resume, so each resume shows at most one GPS dialog and one list
	 * confirmation.
	 */
	private boolean gpsPopupShown;
	private boolean listPopupShown;

	public RouteItineraryScreen() {
		super(PolarisApp.instance, 536);
		setName("RouteItineraryScreen");
		metric = AppSettings.isDisplayModeDay();
		amPm = AppConfigProvider.getInstance().getConfig().getBoolean("TIME_FORMAT_AM_PM");

		// Read once at construction; a later change of app.navigationMode does not update these
		// flags.
		transitMode = app.navigationMode == 14 || app.navigationMode == 15;
		listOnly = app.navigationMode == 10 || app.navigationMode == 16;
		distanceTemplate = RichFont.normalizeName(StringTable.get(652));
		if (transitMode) {
			timeTemplate = RichFont.normalizeName(StringTable.get(546));
		} else {
			timeTemplate = RichFont.normalizeName(StringTable.get(653));
		}

		// Initial values only; updateSize and onResumed push them to the labels with force set.
		distance = app.navigation.mainChannel.getDistanceRemaining();
		time = app.navigation.mainChannel.getProgress();

		listView = new VirtualListPanel();
		listView.resetOnResize = true;
		listView.setName("ItScreenList");
		Panel contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.setTransparent(false);
		contentPane.setStretched(true);
		contentPane.setName("ItScreenContentPane");
		TouchContainer tc = new TouchContainer(listView, true);
		contentPane.add("Center", tc);

		distanceLabel = new AnimatedLabel();
		timeLabel = new AnimatedLabel();

	}

	public final void updateSize(int w, int h) {
		super.updateSize(w, h);
		buildHeader();
		// Forced so that the freshly built header shows text even when the values have not
		// changed.
		updateTime(time, true);
		updateDistance(distance, true);
		getCenter().getLayer("PopUp");
	}

	/** Rebuilds the header bar and, in portrait, the info bar below it. */
	private void buildHeader() {
		// The two labels are reused across rebuilds, so they are detached from the previous header
		// or bar before being added again. The old bottomBar is dropped, and a new one is created
		// only in portrait.
		removeFromParent(timeLabel);
		removeFromParent(distanceLabel);
		removeFromParent(bottomBar);
		Command rightCommand = selectCommand;

		Panel headerPanel = new Panel(new CenterLayout()) ;
		UiFactory.getInstance().updateHeader(headerPanel , interactive) ;
		if (isPortrait()) {
			Panel switchPanel = UiFactory.getInstance().createSwitchBar(
					new Command(null, 1008),
					null, "MapSwitchBtn",
					"ListSwitchBtn", this, true);
			headerPanel.add("West", UiFactory.getInstance().createBackButton(1007,
							this, interactive));
			headerPanel.add("CenterNoStretch", switchPanel);
			headerPanel
					.add("East", UiFactory.getInstance().createOptionsButton(
							rightCommand, null , interactive));
		} else {

			DirectionalItem panel = new DirectionalItem(
					new Command(null, 1008),
					this, "ItineraryVerticalSwitchBtn");

			TextArea switchButtonTxt = new TextArea(StringTable.get(61));
			switchButtonTxt.setRows(6);
			switchButtonTxt.setWidth(panel.getSize().getWidth() / 2);

			TextArea itineraryButtonTxt = new TextArea(
					StringTable.get(651));
			itineraryButtonTxt.setRows(6);
			itineraryButtonTxt.setWidth(panel.getSize().getWidth() / 2);

			panel.addComponent(0, switchButtonTxt);
			panel.addComponent(1, itineraryButtonTxt);

			timeLabel.setRows(1);
			timeLabel.setName("ItScreenInfoLabel_L");
			distanceLabel.setRows(1);
			distanceLabel.setName("ItScreenInfoLabel_L");

			// A two-row, one-column grid stacks the time label above the distance label inside the
			// landscape header.
			Panel infoPanel = new Panel(new GridLayout(2, 1));
			infoPanel.addComponent(timeLabel);
			infoPanel.addComponent(distanceLabel);

			headerPanel.add("West", panel);
			headerPanel.add("Center",
					infoPanel);
			headerPanel.add("East", UiFactory.getInstance().createOptionsButton(rightCommand , null, interactive));
		}

		setHeaderComponent(headerPanel);
		// In portrait the labels sit in a bar north of the list instead of in the header.
		if (isPortrait()) {
			timeLabel.setRows(1);
			timeLabel.setName("ItScreenInfoLabel_P");
			distanceLabel.setRows(3);
			distanceLabel.setName("ItScreenInfoLabel_P");

			bottomBar = new Panel(new BorderLayout());
			bottomBar.setName("ItScreenInfoContainer_P");
			bottomBar.setWidth(bottomBar.getLayout().preferredLayoutSize(bottomBar)
					.getHeight());
			bottomBar.add("West", timeLabel);
			bottomBar.add("East", distanceLabel);
			getContentPane().add("North", bottomBar);
		}
	}

	private static void removeFromParent(Component buttonComponent) {
		if (buttonComponent != null && buttonComponent.getParent() != null) {
			buttonComponent.getParent().removeComponent(buttonComponent);
		}
	}

	public final void onUnload() {
		// Replaces the segment-stack model with an empty one; onBeforeShow binds the stack again
		// before the next show.
		listView.setModel(new ItemModel());
		super.onUnload();
	}

	public final void onBeforeShow() {
		listView.setModel(app.navigation.mainChannel.segmentStack);
		super.onBeforeShow();
	}

	/**
	 * Unless forced, updates only when the whole-minute value changes. The cache is not written on
	 * a skipped update, so later calls compare against the last shown value. For example, a cache
	 * of 125 and an input of 170 give 2 and 2 and are skipped, while 180 gives 3 and is applied.
	 * Outside transit mode, the time of day is added to turn the remaining seconds into a clock
	 * value.
	 */
	private void updateTime(int time, boolean force) {
		boolean changed = force
				|| (this.time / 60) != (time / 60);
		if (changed) {
			this.time = time;

			if (transitMode || this.time == -1) {
				timeText = DistanceFormat.formatTime(time, false,
						(byte) 2);
			} else {
				timeText = DistanceFormat.formatTime(time
						+ app.context.getTimeOfDay(), true,
						amPm ? (byte) 3 : (byte) 0);
			}
			timeLabel.setText(StringTable.replaceTag(timeTemplate,
					"<time>", timeText));

		}
	}

	/**
	 * Unlike time, any change of even one unit reformats the distance.
	 */
	private void updateDistance(int distance, boolean force) {
		boolean changed = force || this.distance != distance;
		if (changed) {
			this.distance = distance;
			distanceText = DistanceFormat.formatDistance(
					metric, distance, (byte) 1, ' ',
					false);

			distanceLabel.setText(StringTable.replaceTag(distanceTemplate,
					"<distance>", distanceText));

		}
	}

	public final void setSelectCommand(Command c) {
		selectCommand = c;
		// Creates a new adapter on every call, and rebuilds the header so the options button
		// carries c.
		listAdapter = new TrafficAltListAdapter(app, this, listView);
		listView.setCellFactory(listAdapter);
		listView.setScrollable(false);
		buildHeader();
		super.onAttach();
	}

	public final void onResumed() {
		gpsPopupShown = false;
		listPopupShown = false;
		savedPosition = listView.getSelectedIndex();
		listView.setSelectedIndex(savedPosition);
		// Paired with removeListener in onPause, so onItemsChanged fires only while the screen is
		// resumed.
		app.navigation.mainChannel.segmentStack.addListener(this);
		super.onResumed();
		if (app.navigation.config.getType() == 3) {
			app.navigation.mainChannel.advanceTo(app.navigation.config.getCount());
		}
		updateDistance(distance, true);
		updateTime(time, true);
	}

	public final void onPause() {
		app.navigation.mainChannel.segmentStack.removeListener(this);
		super.onPause();
	}

	public final void onAfterShow() {
		super.onAfterShow();
		// Once the GPS dialog has been shown in this resume, every later onAfterShow does nothing,
		// including the label refresh.
		if (gpsPopupShown) {
			return;
		}
		// In modes 13, 14 and 15 with no route pending, this branch always returns, so the time
		// and distance labels are not refreshed from the packet.
		if (!app.routePending && (app.navigationMode == 15
				|| app.navigationMode == 14 || app.navigationMode == 13)) {
			CellInfo ci = app.navigation.fetchSessionBuffer();
			if (ci != null && ((app.navigationMode == 15
					&& AppSettings.loggedIn) || (app.navigationMode == 14
							&& AppSettings.offlineMode) || (app.navigationMode == 13
									&& AppSettings.hasUpdates))) {
				if (app.navigation.containsPoint(ci.latitude, ci.longitude)) {
					// Setting routePending keeps later calls out of this branch; the dialog's
					// button sends 1011, which onCommand handles.
					app.routePending = true;
					clearTooltip();
					gpsPopupShown = true;
					BorderedWidget buttonComponent = new BorderedWidget(
							StringTable.get(24),
							1011);
					TextArea msgComponent = new TextArea(
							StringTable.get(132), 2);
					msgComponent.setName("GPSNtfyPopup");
					msgComponent.setAutoGrow(true);
					msgComponent.setFocusEnabled(false);
					DialogScreen dialog = new DialogScreen(msgComponent,
							buttonComponent, DialogScreen.upButton);
					dialog.addDialogListener(this);
					dialog.show();
				}
			}
			return;
		}
		Packet pk = app.guidance.routeCalculator;
		if (!pk.urgent && app.navigationMode != 14
				&& app.navigationMode != 15
				&& app.navigationMode != 13) {
			app.navigation.mainChannel.isOffRoute();
		}
		if (!transitMode) {
			if (pk.urgent) {
				// Not forced, so -1/60 is 0 in Java, and a cached time below 60 leaves the time
				// label unchanged.
				updateTime(-1, false);
				updateDistance(-1, false);
			} else {
				updateDistance(pk.getCount(), false);
				int remainingTime = pk.getLength();
				// In list-only mode the time to the next segment is added to the packet's
				// remaining time.
				if (listOnly) {
					remainingTime += app.navigation.mainChannel.getTimeToNext(pk
							.getCount());
				}
				updateTime(remainingTime, false);
			}
			resetGap();
		}
	}

	public final void onItemsChanged(int status, int substatus) {
		// The confirmation appears only in mode 11, once per resume, after a change with both
		// status codes 0 and a non-empty list.
		if (status == 0 && substatus == 0
				&& listView.getModel().size() > 0) {
			if (app.navigationMode == 11 && !listPopupShown) {
				listPopupShown = true;
				DialogScreen confirmation = new DialogScreen(
						StringTable.get(133), new Command(
								StringTable.get(24), 1009),
						new Command(StringTable.get(25), 1010));
				confirmation.show();
			}
		}
	}

	public final void onCommand(CommandEvent evt) {
		super.onCommand(evt);
		if (evt.isConsumed()) {
			return;
		}
		Command command = evt.getCommand();

		switch (command.getId()) {
		case 1007:
			if (listOnly) {
				ScreenStack.popScreen(true);
			} else {
				app.setMapVisible(true);
			}
			evt.consume();
			break;
		// In list-only mode this pops to screen 524 and gives it selectCommand, mirroring that
		// screen's 1011 handler; otherwise it simply pops.
		case 1008:
			if (listOnly) {
				ScreenStack.popScreen(false);
				ItinerarySwitchScreen mss = (ItinerarySwitchScreen) app
						.getScreen(524);
				mss.setSwitchCommand(selectCommand);
			} else {
				ScreenStack.popScreen(true);
			}
			evt.consume();
			break;
		// Sent by the GPS dialog's button: hides the overlay and, if the soft key is handled,
		// re-registers the route listener on screen 530.
		case 1011:
			ScreenStack.hideOverlay();
			if (TileCache.handleSoftKey(app)) {
				BaseScreen baseScreen = ScreenStack
						.findById(530);
				if (baseScreen != null) {
					((PedNavScreen) baseScreen).routeController.registerListener();
				}
			}
			evt.consume();
			break;
		// Ignored in list-only mode, and the event is not consumed in any case.
		case 1012:
			if (!listOnly) {
				BaseScreen bs = ScreenStack
						.findById(530);
				if (bs != null) {
					((PedNavScreen) bs).routeController.finish();
					ScreenStack.popScreen(true);
				}
			}
			break;
		}

	}

	/**
	 * Same popup handling as in ItinerarySwitchScreen: the set bit of a BackgroundPanel PopUp
	 * layer is pinned to the origin and cleared from the mask.
	 */
	public final int nextIndex(Panel panel, int currentIndex
			, int direction) {
		int index = super.nextIndex(panel, currentIndex
				, direction);

		LayersContainer center = getCenter();
		Component bkgComponent = center.getLayer("PopUp");
		if (bkgComponent != null
				&& bkgComponent instanceof BackgroundPanel) {
			int pos = center.getLayerIndex("PopUp");
			boolean added = (direction & (1 << pos)) != 0;
			// keep the popup centered and leave it out of the returned mask
			if (added) {
				bkgComponent.setX(center.getX());
				bkgComponent.setY(center.getY());
				bkgComponent.setMarginLeft(0);
				bkgComponent.setMarginTop(0);
				index &= ~(1 << pos);
			}
		}

		return index;
	}

	/**
	 * With an empty list no key is taken, so it falls through to other handlers. Presses in the
	 * five directions are forwarded to the list; key releases accept only top, bottom and centre.
	 */
	public final boolean consumesKey(int orientation) {
		if (listView.getModel().size() <= 0) {
			return false;
		}
		if (orientation == BaseScreen.ORIENT_TOP
				|| orientation == BaseScreen.ORIENT_BOTTOM
				|| orientation == BaseScreen.ORIENT_CENTER
				|| orientation == BaseScreen.ORIENT_RIGHT
				|| orientation == BaseScreen.ORIENT_LEFT) {

			listView.setActive(true);
			listView.handleKey(orientation);
			return true;
		}
		return false;
	}

	public final boolean consumesKeyRelease(int orientation) {
		if (listView.getModel().size() <= 0) {
			return false;
		}
		if (orientation == BaseScreen.ORIENT_TOP
				|| orientation == BaseScreen.ORIENT_BOTTOM
				|| orientation == BaseScreen.ORIENT_CENTER) {

			listView.setActive(true);
			listView.handlePress(orientation);
			return true;
		}
		return false;
	}

	public final void onTimerCancelled(int id) {
		// selectCommand is set only by setSelectCommand, so that must have run before a back-key
		// timer cancel arrives.
		if (id == Dispatcher.BACK_KEY) {

			RouteItineraryScreen screen = this;
			Command command = screen.selectCommand;
			CommandEvent event = new CommandEvent(command);
			command.dispatch(event);
		} else {
			super.onTimerCancelled(id);
			return;
		}
	}

}

/*
 * Lets the user compare route alternatives from a StatusReport on a map and pick one to drive,
 * with a list, a tip, a map panel and a drive button laid out by orientation. onRouteResponse must
 * run first: it fills the alternatives vector, builds the header (which sets the tip text the
 * layouts read) and then the portrait or landscape layout, and updateSize rebuilds the same pieces
 * on resize. onResumed fits the map to the routes' bounding box and highlights the first route,
 * while list and button commands re-highlight or hand the selection to guidance. A repeating timer
 * refreshes the map through isAccepted.
 */
package inca.app.gui.touch.screens.itinerary;

import app.core.io.Filter;
import app.core.io.IncaTimer;
import app.core.io.TimerNode;
import app.location2.LocationItem;
import app.lookup.StringTable;
import app.route.RouteWalker;

import inca.app.PolarisApp;
import inca.app.gui.map.MapPlacement;
import inca.app.gui.touch.screens.TouchScreen;
import inca.app.gui.touch.screens.map.MapListener;

import inca.connection.RouteLink;
import inca.connection.RouteModel;
import inca.connection.StatusReport;

import java.util.Vector;

import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.ToolkitImage;
import app.ui.widget.Panel;
import app.ui.widget.style.ConfigStore;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.geom.Dimension;
import app.ui.widget.layout.BorderLayout;
import app.ui.widget.model.ItemModel;
import app.ui.layout.ScreenStack;
import app.ui.layout2.DirectionalItem;
import ui.touch.TouchContainer;
import app.ui.list.widget.VirtualListPanel;
import app.screen.UiFactory;
import app.ui.AnimatedLabel;

/**
 * Represents screen allowing to monitor/select route alternatives.
 */
public class TrafficAlternativeScreen extends TouchScreen implements Filter {
	/*= Static data =*/

	/**
	 * Message id for redraw timer.
	 */
	private static int timerMessageId = 1;

	/**
	 * Map redraw timer interval.
	 */
	private static int repaintMapTimeout;

	/**
	 * Route color.
	 */
	private static int alternativeRenderingColor;

	/**
	 * List item height.
	 */
	private static int listItemHeight;

	/*= Members =*/

	/**
	 * Flag which indicates a special route response.
	 */
	private boolean isSpecialRoute;

	/**
	 * Last response given to onRouteResponse; its routes feed the list and its bounding box the
	 * map fit, so onResumed needs it set.
	 */
	private StatusReport routeResponse;
	private VirtualListPanel alternativesList;
	/**
	 * Filled in place by refreshAlternatives, keeping the same Vector instance the list models are
	 * built on.
	 */
	private Vector alternatives;
	/**
	 * Acts as both cell factory and listener of the list; it is created with command id 1008, the
	 * id onCommand handles as a selection.
	 */
	private PedNavOptionsAdapter listSelectionHandler;

	/**
	 * Carries timerMessageId, which isAccepted matches to recognise the repaint tick.
	 */
	private TimerNode repaintTimer;
	private TrafficMapPanel mapPanel;
	private DirectionalItem driveButton;

	private PolarisApp polarisApp;

	private Panel headerContainer;
	private AnimatedLabel headerTitleLabel;
	private DirectionalItem headerBackButton;
	private AnimatedLabel headerTipLabel;

	/**
	 * Both texts are set by buildHeader; the layouts read headerTipText, so the header must be
	 * built before them.
	 */
	private String headerTitleText;
	private String headerTipText;

	/*= Service methods =*/

	public TrafficAlternativeScreen() {
		// The static initializer has run before this constructor, so repaintMapTimeout already
		// holds the configured interval when the timer is scheduled below.
		super(PolarisApp.instance, 564);
		setStyleName("SearchScreen");
		
		polarisApp = PolarisApp.instance;
		isSpecialRoute = false;
		routeResponse = null;
		alternatives = new Vector();
		repaintTimer = new TimerNode(timerMessageId);
		IncaTimer.schedule(repaintTimer, this, repaintMapTimeout);
	}

	/*= Layout =*/

	private void buildPortraitLayout() {
		// Portrait: tip and list on top, map in the middle, drive button at the bottom.
		alternativesList = new VirtualListPanel();
		alternativesList.setModel(new ItemModel(alternatives));
		alternativesList.setStyleName("MyPlacesList");
		listSelectionHandler = new PedNavOptionsAdapter(this, alternativesList, 1008, -1);
		alternativesList.setCellFactory(listSelectionHandler);
		alternativesList.addListener(listSelectionHandler);

		driveButton = new DirectionalItem(new Command(StringTable.get(598), 1009), this, "TrafficAlternativeDriveButton");
		driveButton.addItem(2, StringTable.get(598), 1);

		mapPanel = new TrafficAlternativeMapPanel(this, polarisApp, this);

		headerTipLabel = new AnimatedLabel(headerTipText);
		headerTipLabel.setStyleName("TrafficAltHeaderTip");

		Panel northContainer = new Panel(new BorderLayout());

		//top panel with tip
		Panel panel = new Panel(new BorderLayout());
		panel.add("North", headerTipLabel);
		panel.setStyleName("TrafficAltListCont");

		TouchContainer container = new TouchContainer(new BorderLayout(), true);
		// The list is sized to show every alternative without scrolling, e.g. 3 routes at an item
		// height of 60 give 180; with no routes it reserves two rows.
		int listHeight = 2 * listItemHeight;

		if (routeResponse != null && routeResponse.routes != null) {
			listHeight = routeResponse.routes.length * listItemHeight;
		}

		container.add("Center", alternativesList);
		container.setPreferredHeight(listHeight);
		panel.add("Center", container);

		{//center bottom container and button
			Panel contentPanel = new Panel(new BorderLayout());
			// The content area is the screen size minus the header extent.
			int insetsValue = getHeader(true).getBounds().getExtent();

			contentPanel.setInsets(new Dimension(getWidth(), getHeight() - insetsValue));
			contentPanel.setStyleName("TrafficAlternativeScreenContent");

			Panel southContainer = new Panel(new BorderLayout());
			{//center map panel
				northContainer.setStyleName("TrafficAlternativeScreenMap");
				northContainer.add("Center", mapPanel);
				southContainer.add("Center", northContainer);
			}

			getContentPane().setLayout(new BorderLayout());

			contentPanel.add("North", panel);
			contentPanel.add("Center", southContainer);
			contentPanel.add("South", driveButton);
			contentPanel.setStyleName("TrafficAltListCont");

			getContentPane().setStyleName("TrafficAltListCont");
			setContentPane(contentPanel);
		}
	}

	private void buildMapLayout() {
		// Landscape: clears the old content first so a rebuild on resize replaces rather than adds
		// to it.
		getContentPane().removeAll();
		alternativesList = new VirtualListPanel();
		alternativesList.setModel(new ItemModel(alternatives));
		alternativesList.setStyleName("MyPlacesList");
		listSelectionHandler = new PedNavOptionsAdapter(this, alternativesList, 1008, -1);
		alternativesList.setCellFactory(listSelectionHandler);
		alternativesList.addListener(listSelectionHandler);
		alternativesList.setRowGap(0);

		headerTipLabel = new AnimatedLabel(headerTipText);
		headerTipLabel.setStyleName("TrafficAltHeaderTip");

		driveButton = new DirectionalItem(new Command(StringTable.get(598), 1009), this, "TrafficAlternativeDriveButton");
		driveButton.addItem(2, StringTable.get(598), 1);

		mapPanel = new TrafficMapPanel(polarisApp);

		//setup left panel
		Panel leftPanel = new Panel(new BorderLayout());
		leftPanel.setStyleName("TrafficAltListCont");
		// The list column takes half the screen width; the map and drive button fill the rest.
		leftPanel.setPreferredWidth(getWidth() / 2);

		//setup right panel
		Panel mapContainer = new Panel(new BorderLayout());
		mapContainer.setStyleName("TrafficAlternativeScreenMap");
		// The map here is display only and takes no input.
		mapPanel.setEnabled(false);
		mapPanel.getCanvas().setBackground(0);
		mapContainer.add("Center", mapPanel);

		Panel rightPanel = new Panel(new BorderLayout());
		rightPanel.setStyleName("TrafficAltListCont");
		rightPanel.add("Center", mapContainer);
		rightPanel.add("South", driveButton);
		getContentPane().setLayout(new BorderLayout());

		//set components and panels
		leftPanel.add("Center", alternativesList);
		leftPanel.add("North", headerTipLabel);

		Panel contentPl = new Panel(new BorderLayout());
		contentPl.add("West", leftPanel);
		contentPl.add("Center", rightPanel);

		contentPl.setStyleName("TrafficAlternativeScreenContent");
		getContentPane().setStyleName("TrafficAltListCont");
		getContentPane().add("Center", contentPl);
	}

	/**
	 * Rebuilds the list contents from the response's routes; with no response or no routes the
	 * list ends up empty.
	 */
	private void refreshAlternatives() {
		if (alternatives == null) {
			alternatives = new Vector();
		}
		alternatives.removeAllElements();

		if (routeResponse != null && routeResponse.routes != null) {
			for (int i = 0; i < routeResponse.routes.length; i++) {
				alternatives.addElement(routeResponse.routes[i]);
			}
		}
	}

	/**
	 * Sets route alternatives screen parameters.
	 * @param response new {@link StatusReport} object.
	 */
	public final void onRouteResponse(StatusReport response) {
		routeResponse = response;

		// The vector is filled before the layouts wrap it in list models, and buildHeader runs
		// before them because it sets headerTipText.
		refreshAlternatives();
		buildHeader();

		if (!isPortrait()) {
			buildMapLayout();
		} else {
			buildPortraitLayout();
		}

		// For a MY_VEHICLE response the first route is switched to immediately through the session
		// controller, with its direction set to 19 first.
		isSpecialRoute = (routeResponse.type == StatusReport.MY_VEHICLE);
		
		if (isSpecialRoute) {
			RouteLink link = routeResponse.routes[0];
			link.config.direction = 19;
			
			polarisApp.sessionController.switchRequest(link.type, link.config, true, false);
		}

		refreshAlternatives();
		onAttach();
	}

	private void buildHeader() {
		headerTitleText = StringTable.get(194);
		headerTipText = StringTable.get(595);

		//create header panel
		headerContainer = new Panel(new BorderLayout());
		headerContainer.setStyleName("HeaderContainer");

		//create title label
		headerTitleLabel = new AnimatedLabel(headerTitleText);
		headerTitleLabel.setStyleName("TrafficAltHeaderTitle");

		//back button
		headerBackButton = UiFactory.getInstance2().createBackButton(100053, this, interactive);

		headerContainer.add("West", headerBackButton);
		headerContainer.add("Center", headerTitleLabel);
		setHeaderComponent(headerContainer);
	}

	/**
	 * Command ids are 1008 for a list selection, 1009 for the drive button and 100053 for the
	 * header back button; every command that reaches the switch is consumed, known or not.
	 */
	public final void onCommand(CommandEvent ev) {
		super.onCommand(ev);

		if (!ev.isConsumed()) {
			Command cmd = ev.getCommand();

			if (cmd == null) {
				ev.consume();// mark event as handled
				return;
			}

			switch (cmd.getId()) {
			case 1008: {
				int selected = alternativesList.getSelectedIndex();
				// Draws the selected alternative in the configured alternative colour, then
				// repaints.
				polarisApp.guidance.highlightRoute(routeResponse, selected, alternativeRenderingColor);
				refresh();
			}
			break;

			case 1009: {
				int selected = alternativesList.getSelectedIndex();
				// Hands the chosen alternative and the special-route flag to guidance.
				polarisApp.guidance.onPointSelected(routeResponse, selected, isSpecialRoute);
			}
			break;

			case 100053: {
				ScreenStack.popScreen(true);
			}
			break;

			}
			ev.consume();// mark event as handled
		}
	}

	/**
	 * Updates route model of the first alternative.
	 * @param model {@link RouteModel} object.
	 */
	public final void setSelectedLocation(RouteModel model) {
		// Replaces the route model of the first alternative and re-highlights whatever row is
		// selected.
		routeResponse.routes[0].route = model;
		polarisApp.guidance.highlightRoute(routeResponse, alternativesList.getSelectedIndex(), alternativeRenderingColor);
		refresh();
	}

	/** {@inheritDoc} */
	public final void onResumed() {
		getContentPane().doLayout();
		getContentPane().requestRepaint();
		refreshAlternatives();

		if (routeResponse.routes == null) {
			return;
		}

		// Without a box from the response, one is built from each route model's linkIds, read as
		// [0] max Y, [1] min Y, [2] max X, [3] min X. E.g. {10,2,8,1} and {12,4,6,3} give the box
		// {12,2,8,1}.
		if (routeResponse.boundingBox == null) {
			int minX = Integer.MAX_VALUE;
			int minY = Integer.MAX_VALUE;
			int maxX = Integer.MIN_VALUE;
			int maxY = Integer.MIN_VALUE;

			RouteLink links[] = routeResponse.routes;
			if (links != null) {
				for (int routeId = 0; routeId < links.length; ++routeId) {
					RouteModel model = links[routeId].route;
					if (model != null) {
						maxY = Math.max(maxY, model.linkIds[0]);
						minY = Math.min(minY, model.linkIds[1]);
						minX = Math.min(minX, model.linkIds[3]);
						maxX = Math.max(maxX, model.linkIds[2]);
					}
				}

				routeResponse.boundingBox = new int[4];
				routeResponse.boundingBox[0] = maxY;
				routeResponse.boundingBox[1] = minY;
				routeResponse.boundingBox[3] = minX;
				routeResponse.boundingBox[2] = maxX;
			}
		}

		int routeBox[] = routeResponse.boundingBox;
		//compute center of the route bounding box
		LocationItem loc = new LocationItem((byte) 11);
		// Centre of the box: with the box above, x = (1+8)>>1 = 4 and y = (2+12)>>1 = 7.
		loc.packedCoords = RouteWalker.packPair((routeBox[3] + routeBox[2]) >> 1, (routeBox[1] + routeBox[0])
				>> 1);
		loc.updateLatLon();
		//shift the map by half of the icon width
		int xSize = 0;

		{ // the maneuver icon set in use (PolarisApp.iconTheme)
			ToolkitImage icon = polarisApp.createImage(3, null, polarisApp.iconTheme);

			if (icon != null) {
				// The map is offset by half the icon width, e.g. 20 for a 40-pixel icon.
				xSize = icon.getImageWidth() >> 1;
			}
		}

		polarisApp.getMapView().setOffsets(xSize, 0, 0, 0);

		// The zoom is chosen so the box fits the map panel's height and width.
		polarisApp.applyPlacement(new MapPlacement(loc, polarisApp.zoomForSize(routeBox[0], routeBox[1], routeBox[3],
				routeBox[2], mapPanel.getHeight(), mapPanel.getWidth()), (byte) 1),
				true);

		mapPanel.attachMapLayer();
		mapPanel.setActive(true);
		mapPanel.validate();
		// On resume the first alternative is highlighted, whatever the list selection.
		polarisApp.guidance.highlightRoute(routeResponse, 0, alternativeRenderingColor);
		super.onResumed();
	}

	/** {@inheritDoc}*/
	public final void onUnload() {
		// Restores the highlight of the current route when leaving.
		polarisApp.guidance.highlightCurrent();
		super.onUnload();
	}

	public final void onPointerPressed(int x, int y) {
		// Components that implement MapListener get no press or release. The list gets a press as
		// a drag and a release as a drag finish.
		Component cmp = getComponentAt(x, y);
		final boolean sendEvent = !(cmp instanceof MapListener);

		if (cmp instanceof VirtualListPanel) {
			cmp.onPointerDragged(x, y);
		} else if (sendEvent) {
			cmp.onPointerPressed(x, y);
		}
	}

	public final void onPointerReleased(int x, int y) {
		Component cmp = getComponentAt(x, y);
		final boolean sendEvent = !(cmp instanceof MapListener);

		if (cmp instanceof VirtualListPanel) {
			cmp.onPointerDragFinished(x, y);
		} else if (sendEvent) {
			cmp.onPointerReleased(x, y);
		}
	}

	public final void updateSize(int width, int height) {
		super.updateSize(width, height);
		// Rebuilds the header and the layout that fits the new orientation.
		buildHeader();
		
		if (!isPortrait()) {
			buildMapLayout();
		} else {
			buildPortraitLayout();
		}
	}

	static {
		// The list item height and the repaint interval come from the RouteAlternative section,
		// the route colour from RouteAlternativeRenderingColor.
		ConfigStore config = ConfigStore.getInstance();
		alternativeRenderingColor = config.getColor("RouteAlternativeRenderingColor", null);
		config.getInt("RouteAlternative", "SELECT_ROUTE_TIP_TIMEOUT");
		listItemHeight = config.getInt("RouteAlternative", "LIST_ITEM_H");
		repaintMapTimeout = config.getInt("RouteAlternative", "TIMEOUT_REPAINT_MAP");
	}

	public final boolean isAccepted(int messageId) {

		// While this screen is current, a repaint tick refreshes the map and is consumed here
		// without rescheduling.
		if (messageId == timerMessageId) {
			if (isCurrent()) {
				mapPanel.refresh();
				return true;
			}
		}

		// On any message while the screen is not current, the repaint timer is scheduled again.
		if (!isCurrent()) {
			IncaTimer.schedule(repaintTimer, this, repaintMapTimeout);
		}

		return super.isAccepted(messageId);// process other input
	}
}

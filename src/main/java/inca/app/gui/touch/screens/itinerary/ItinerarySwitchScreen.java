/*
 * Map screen that shows the whole route fitted to the view, with a header holding a back button, a
 * map/list switch bar and an options button. setSwitchCommand must run first: it builds the header
 * around switchCommand and attaches the screen. On each resume the map centres on the route's
 * bounding box. Those bounds come from the navigation channel's stored route bounds once a route
 * is ready; otherwise they are computed by walking the route line. Command 1011 leaves for screen
 * 536 and passes switchCommand on, and that screen's 1008 handler returns here the same way.
 */
package inca.app.gui.touch.screens.itinerary;

import app.location2.LocationItem;
import app.route.RouteSink;
import app.route.RouteWalker;
import app.tiles.path.BoundingBox;
import inca.app.PolarisApp;
import inca.app.gui.map.MapPlacement;
import inca.app.gui.touch.screens.MapScreen;
import inca.app.gui.touch.screens.cameraReport.BackgroundPanel;
import inca.app.gui.touch.screens.map.MapListener;
import app.ui.layout.BaseScreen;
import app.ui.layout.CenterLayout;
import app.ui.layout.LayersContainer;
import app.ui.layout.ScreenStack;
import app.screen.UiFactory;
import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.Dispatcher;
import app.ui.widget.Panel;
import app.ui.widget.event.CommandEvent;

public class ItinerarySwitchScreen extends MapScreen {

	private boolean pending;

	private Panel topBar;
	private Command switchCommand;
	/**
	 * Set when command 1011 opens the list screen, and cleared on the next onResumed.
	 */
	private BaseScreen routeScreen;

	public ItinerarySwitchScreen() {
		super(PolarisApp.instance, 524);
		gap = BaseScreen.defaultGap | 8;
		pending = false;
		mapComponent.setMode((byte) 2, false);
		mapComponent.displayMode = 1;

		setHeaderVisible(false);
		setBackground(0xb2000000);
		// Initial value; onResumed sets this to 31 or 32 depending on app.routeReady.
		previousState = 31;
	}

	private void buildTopBar() {

		 // Builds a new panel on every call, so the header always reflects the current interactive
		 // flag and switchCommand; before setSwitchCommand, the options button gets a null
		 // command.
		 topBar = new Panel(new CenterLayout()) ;
		 UiFactory.getInstance().updateHeader(topBar ,interactive) ;
		Panel switchPanel = UiFactory.getInstance().createSwitchBar(null,
				new Command(null, 1011),
				"MapSwitchBtn", "ListSwitchBtn", this, false);
		Command backCommand = new Command(null, 1008);
		setBackCommand(backCommand) ;
		topBar.add("West", UiFactory.getInstance().createBackButtonFor(
				backCommand, this , interactive)) ;
		topBar.add("CenterNoStretch", switchPanel);
		topBar.add("East", UiFactory.getInstance().createOptionsButton(switchCommand, null, interactive));
	}

	public final void setSwitchCommand(Command command) {
		switchCommand = command;
		// The header must be set before onAttach, so the attached screen already has its top bar.
		buildTopBar();
		setHeaderComponent(topBar);
		super.onAttach();

	}

	public void onCommand(CommandEvent evt) {
		super.onCommand(evt);
		if (evt.isConsumed()) {
			return;
		}
		Command command = evt.getCommand();
		switch (command.getId()) {
		case 1008:
			BaseScreen.setInputEnabled(true);
			ScreenStack.popScreen(true);
			evt.consume();
			break;
		case 1011:
			// Hands switchCommand to the list screen so that its options button and back-key timer
			// use the same command this screen uses.
			ScreenStack.popScreen(false);
			routeScreen = app.getScreen(536);
			((RouteItineraryScreen) routeScreen)
					.setSelectCommand(switchCommand);
			evt.consume();
			break;
		}

	}


	public final void onResumed() {
		BoundingBox bounds;
		if (app.routeReady) {
			bounds = new BoundingBox(app.navigation.mainChannel.routeBounds);
		} else {
			bounds = computeBounds();
		}
		// Normalises each axis so the code does not depend on the bounds being ordered; for
		// example, minY 500 and maxY 200 give minY 200 and maxY 500.
		int minY = Math.min(bounds.maxY, bounds.minY);
		int maxY = Math.max(bounds.maxY, bounds.minY);
		int minX = Math.min(bounds.minX, bounds.maxX);
		int maxX = Math.max(bounds.minX, bounds.maxX);
		// center the map on the middle of the route bounds
		LocationItem locationItem = new LocationItem((byte) 11);
		// + binds tighter than >>, so this is (minX + maxX) / 2; minX 100 and maxX 300 give x 200.
		locationItem.packedCoords = RouteWalker.packPair(minX + maxX >> 1,
				maxY + minY >> 1);
		locationItem.updateLatLon();
		app.applyPlacement(new MapPlacement(locationItem,
				app.zoomForBounds(minY, maxY, minX, maxX), (byte) 1));
		previousState = app.routeReady ? 31 : 32;

		super.onResumed();
		setFocus(mapComponent);			
		routeScreen = null;
	}

	/**
	 * Adds two points per route index, (readHalf, readLong) and (readInt, readShort), for each
	 * index from the route line's offset to its limit. It then converts the max and min corners
	 * separately through the route tracker, whose long result holds x in the high word and y in
	 * the low 32 bits.
	 */
	private BoundingBox computeBounds() {
		BoundingBox bounds = new BoundingBox();
		RouteSink rs = app.navigation.mainChannel.routeLine;
		RouteWalker walker = new RouteWalker(rs,
				rs.getOffset(), rs.getLimit(), 0, -1);
		while (walker.hasNext()) {
			int idx = walker.getCurrent();
			bounds.include(rs.readHalf(idx), rs.readLong(idx));
			bounds.include(rs.readInt(idx), rs.readShort(idx));
			walker.advance();
		}
		long p;
		p = app.navigation.mainChannel.routeTracker.resolvePacked(
				bounds.maxX, bounds.maxY, new int[2]);
		bounds.maxX = RouteWalker.highWord(p);
		bounds.maxY = (int) p;
		p = app.navigation.mainChannel.routeTracker.resolvePacked(
				bounds.minX, bounds.minY, new int[2]);
		bounds.minX = RouteWalker.highWord(p);
		bounds.minY = (int) p;

		return bounds;
	}

	public final void onUnload() {
		super.onUnload();
	}

	public final void onPause() {
		// Navigation is turned off whenever this screen pauses, and pending is reset.
		app.setNavigationEnabled(false);
		pending = false;
		super.onPause();
	}

	/**
	 * Rebuilds the header because its buttons are created with the interactive flag.
	 */
	public final void setInteractive(boolean interactive) {
		super.setInteractive(interactive);
		buildTopBar();
		setHeaderComponent(topBar);
		resetGap();
	}

	public final void updateSize(int w, int h) {
		super.updateSize(w, h);
		getCenter().getLayer("PopUp");
	}

	/**
	 * Treats direction as a bitmask of layers. If the PopUp layer is a BackgroundPanel whose bit
	 * is set, it is pinned to the centre container's origin with zero margins and its bit is
	 * cleared. For example, pos 2 gives mask 4, so a result of 7 becomes 3.
	 */
	public int nextIndex(Panel panel, int currentIndex
			, int direction) {
		int index = super.nextIndex(panel ,currentIndex 
				,direction);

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
	
	public final void onTimerCancelled(int id) {
		// Fires switchCommand directly once setSwitchCommand has run; otherwise uses the default handling.
		if (id == Dispatcher.BACK_KEY && switchCommand != null) {

			ItinerarySwitchScreen screen = this;
			Command command = screen.switchCommand;
			CommandEvent event = new CommandEvent(command);
			command.dispatch(event);
		} else {
			super.onTimerCancelled(id);
			return;
		}
	}

}

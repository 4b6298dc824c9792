/*
 * The main map screen, id 501. The constructor sets map mode 2, adds the back-to-results button
 * and the title bar, and fills the AppSettings provider arrays once if either is missing. onAttach
 * chooses a start place and zoom. onDisable schedules timer 10 to start locating and timer 20 to
 * check tracking. isAccepted handles timers 10, 20, 30 and 6577 through the shared fields
 * searchTimer, mapTimeout and the two tooltip dialogs. While tracking, timer 6577 shuts the app
 * down after 60 seconds. A pointer press or a size change cancels it first and restarts the
 * navigation timer.
 */
package inca.app.gui.touch.screens.mainmap;

import app.core.io.IncaTimer;
import app.core.io.TimerNode;
import app.lookup.SegmentMath;
import app.lookup.StringTable;

import app.ui.widget.Surface;
import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.Panel;
import app.ui.widget.event.CommandEvent;

import app.ui.layout.BaseScreen;
import app.ui.layout.DialogScreen;
import app.ui.layout.LayersContainer;
import app.ui.layout.ScreenStack;
import app.ui.layout.Tooltip;
import app.ui.layout.Widget;
import app.ui.layout2.DirectionalItem;
import app.screen.UiFactory;
import app.carousel.Carousel;

import app.location2.LocationItem;
import app.core.cell.CellInfo;

import inca.app.PolarisApp;
import inca.app.addressbook.AppSettings;
import inca.app.resources.ItineraryListAdapter;
import inca.app.resources.AppConfigProvider;
import inca.app.gui.map.MapPlacement;
import inca.app.gui.touch.screens.map.MapListener;

import java.util.Vector;

public class MapScreen extends inca.app.gui.touch.screens.MapScreen {
	
	private DirectionalItem showResultButton;
	private Tooltip connectingDialog, waitingDialog;
	private boolean hasSearchQuery;
	private TimerNode searchTimer;

	public MapScreen() {
		super(PolarisApp.instance, 501);
		
		setFocusComponent(new Command(StringTable.get(19), 100070));
		setRightCommand(new Command(StringTable.get(558), 100065));

		mapComponent.setMode((byte) 2, false);
		mapComponent.mode = 2;
		previousState = 22;
		
		showResultButton = new DirectionalItem(new Command(StringTable.get(580), 100084), this, "ShowResultButton");
		showResultButton.addItem(2, StringTable.get(580), 1);
		if (app.atTopLevel)
			addToCenter("BackToList", showResultButton);
		
		// Create the new title bar.
		ItineraryListAdapter cfg = AppConfigProvider.getInstance().getConfig();
		boolean useToolsText = cfg.getBoolean("USE_TOOLS_BUTTON_TEXT");
		UiFactory fact = UiFactory.getInstance2();
		fact.createTitleBar(this, false, useToolsText, 100064, 100065, 100066, 100067);

		// Add the carousel.
		setCarousel(new Carousel("map", AppConfigProvider.getInstance().getConfig().getWidgetSet("map"), this, app, app.carouselStore));

		// Rebuilt only when either array is null. Each enabled provider gets a key and a zero
		// byte. If none is enabled, the constructor returns early and both arrays stay as they
		// were.
		if (AppSettings.cachedTileKeys ==null || AppSettings.rawBlob==null) {
			ItineraryListAdapter config = AppConfigProvider.getInstance().getConfig();
			Vector proxiedProviders = new Vector();
			if (config.getBoolean("TWITTER_ENABLED")) proxiedProviders.addElement("twitter");
			if (proxiedProviders.size() == 0)
				return;

			AppSettings.cachedTileKeys = new String[proxiedProviders.size()];
			AppSettings.rawBlob = new byte[proxiedProviders.size()];
			for (int i = 0; i < proxiedProviders.size(); i++) {
				AppSettings.cachedTileKeys[i] = (String)proxiedProviders.elementAt(i);
				AppSettings.rawBlob[i] = 0;
			}
		}
		
	}

	public final boolean closeWhereTo(boolean playSound) {
		if (super.closeWhereTo(playSound)) {
			// After the panel closes, the tab selection is cleared only when this screen is on
			// top.
			if (ScreenStack.getCurrent()==this)
				UiFactory.getInstance2().setSelectedTab(-1);
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * The superclass returns a bit per busy layer. When the BackToList layer's bit is set, this
	 * method clears it and positions the button itself. The starting y is below the header. A
	 * tooltip anchored with bit 1, and then a widget anchored with bit 2, overrides it, so the
	 * later match wins. The larger of this y and the centred find-me position becomes the button's
	 * top.
	 */
	public final int nextIndex(Panel panel, int tickNum, int direction) {
		int busyMask = super.nextIndex(panel, tickNum, direction);
		
		LayersContainer lc = getCenter();
		int idx = lc.getLayerIndex("BackToList");
		boolean showBLDialog;
		showBLDialog = showResultButton != null && (busyMask & (1<<idx)) != 0;
		if (showBLDialog) {
			busyMask &= ~(1<<idx);
			
			showResultButton.setX(showResultButton.getStyle().getSpacing(false, 1));
			showResultButton.setY(showResultButton.getPreferredHeight());
			int y = 0, findMeY = 0;
			Component headerBar;
			if ((headerBar = getHeader(false)) != null) {
				y = y + headerBar.getY() + headerBar.getHeight() + headerBar.getStyle().getSpacing(false, 2);
			}
			Tooltip tt;
			if ((tt = getTooltip()) != null && ((tt.computeAnchor() & 1) != 0)) {
				y = tt.getY()+tt.getHeight();
			}
			Widget screenWidget;
			if ((screenWidget = getWidget())!=null && ((screenWidget.getAnchor() & 2)!=0)) {
				y = screenWidget.getY() + screenWidget.getHeight();
			}
			
			if (findMeButton != null) {
				// Centres the button on the find-me button. For example, find-me at y=100 with
				// height 40 and a result button of height 30 gives findMeY = 120 - 15 = 105.
				findMeY = findMeButton.getY() + findMeButton.getHeight()/2;
				findMeY -= showResultButton.getHeight()/2;
			} else {
				// Without a find-me button, findMeY stays 0, so the spacing-adjusted y is always
				// used.
				y = y + showResultButton.getStyle().getSpacing(false, 0);						
			}
			y = findMeY > y ?  findMeY : y;
			showResultButton.setTop(y);
			
			repaint(showResultButton.getX(), showResultButton.getY(), showResultButton.getWidth(), showResultButton.getHeight());
		}

		return busyMask;
	}

	public final void onCommand(CommandEvent ce) {
		
		int i = ce.getCommand().getId();
		
		// These commands first close a fully visible where-to panel with sound, and then pass to
		// the superclass as usual.
		if (i == 1004 || i == 100049 || i == 100050) {
			if (whereToPanel != null && whereToPanel.isFullyVisible())
				closeWhereTo(true);
		}
		
		super.onCommand(ce);					
		if (ce.isConsumed())
			return;
		
		switch (i) {
		
		case 100006:
		case 100007:
			// Clears any pending search but leaves the event unconsumed.
			positionWhereTo();
			return;
		
		case 100044:
			ce.consume();
			return;
		
		// The back-to-results button finishes the stacked screens.
		case 100084:
			app.finishScreens();
			ce.consume();
			return;
		}	
	}

	public final void onAttach() {
		
		if (app.pendingMessage != null) {
			hasSearchQuery = true;
			pendingPlace = app.addressBook.currentEntry;
		}else
			hasSearchQuery = false;
		// A start place is chosen only when location is ready and nothing is pending. The order
		// tried is a network fix when there is no GPS, then the saved self entry, then the
		// configured coordinates. If those fail to parse, fixed fallbacks are used.
		if(app.locationReady) {
			if(pendingPlace == null) {
				LocationItem usePlace = null;
				if (!app.positionEngine.hasGps()) {
					CellInfo location = app.positionEngine.getNavigationFix(false);
					if (location != null) {
						usePlace = new LocationItem(location);
						usePlace.updatePacked();
					}
				}
				if (usePlace == null)
					usePlace = app.addressBook.getSelfEntry();				
				
				// My location saved by a run that had no fix has no position yet: the configured place is used.
				if (usePlace == null || !usePlace.isValidCoordinate()) {
					usePlace = new LocationItem((byte) 11);
					ItineraryListAdapter cfg = AppConfigProvider.getInstance().getConfig();
					try {
						usePlace.latitude = Integer.valueOf(cfg.getString("INITIAL_MAP_LATITUDE"));
						usePlace.longitude = Integer.valueOf(cfg.getString("INITIAL_MAP_LONGITUDE"));
					} catch (Exception e) {
						usePlace.latitude = 32164819;
						usePlace.longitude = 34812170;
					}
					usePlace.updatePacked();
				}
				
				int zoom = usePlace.getZoomLevel();
				if (app.locationReady) {
					// Starting at zoom 0, pixelSize is doubled once per level until it reaches
					// minRadius, up to zoom 17. For example, with minRadius 1000 and pixelSize
					// 300, the sizes go 600 and then 1200, giving zoom 2. If minRadius is not
					// positive, the place's own zoom is kept.
					int minRadius = 2 * AppConfigProvider.getInstance().getConfig().getInt("MAP_STARTUP_MINIMUM_RADIUS");
					if (minRadius > 0) {
						int dim = Math.min(getWidth(), getHeight()-getHeaderHeight(false));
						long pixelSize = SegmentMath.pixelScale(usePlace.latitude, 0) * dim;
						for (zoom = 0; minRadius > pixelSize && zoom < 17; ++zoom)
							pixelSize = pixelSize << 1;
					}
				}

				// The map takes a copy: my location, as the tentative entry, takes the current position (none
				// before a fix) while the map may still be moving to the place.
				app.applyPlacement(new MapPlacement(usePlace.copy(), zoom, (byte) 2));
				app.addressBook.setTentativeEntry(usePlace);
			}
		}
		super.onAttach();
	}

	private TimerNode mapTimeout = null;

	public final void onDisable() {
		
		app.atTopLevel = true;
		
		// A non-empty pending message is shown as a tooltip for 15000 ms.
		if (app.pendingMessage != null && app.pendingMessage.length() > 0) {
			Tooltip wnd = new Tooltip(this, app.pendingMessage, null,
					false, 1, 15000);

			setNotificationOwner(wnd);
			revalidate();
			
		}
		if((pendingPlace != null) && (findMeButton != null)) {
			setHeaderState(false);
			findMeButton.setMode((byte) 1);
		}
		
		if(app.locationReady) {
			LocationItem place = app.getPendingLocation();
			if (AppSettings.firstRun && place != null) {
				app.setPendingLocation(place);
			}
			
			/* Start locating process after brief delay */
			IncaTimer.schedule(10, this, 2000);

			IncaTimer.schedule(20, this, 5000);			
		}
		
		super.onDisable();
	}

	public final void onResumed() {
		
		// The header is chosen by orientation. Portrait uses header mode 2 with overlap 1, and
		// landscape uses mode 4 with overlap 2. updateSize uses the same mapping.
		if (isPortrait()) {
			setHeader(UiFactory.getInstance2().updateTitleBar(false, BaseScreen.isInputEnabled(), false), (byte) 1);
			getHeader(false).setHeaderMode(2);
		}
		else {
			setHeader(UiFactory.getInstance2().updateTitleBar(true, BaseScreen.isInputEnabled(), false), (byte) 2);
			getHeader(false).setHeaderMode(4);
		}
		
		super.onResumed();
		
		app.setActive(true);
		
		updateBackToListButton();
	}
	
	/**
	 * Show or hide the "back to results list" button depending on the position in the map stack.
	 */
	public final void updateBackToListButton() {
		// The button is removed from any parent before it is added again, so it never appears
		// twice. It is shown only at top level.
		if (app.atTopLevel){
			if (showResultButton.getParent() != null)
				showResultButton.getParent().removeComponent(showResultButton);
			addToCenter("BackToList", showResultButton);
		} else {
			if (showResultButton.getParent() != null)
				showResultButton.getParent().removeComponent(showResultButton);
		}
	}

	public final void updateSize(int newWidth, int newHeight) {
		super.updateSize(newWidth, newHeight);
		
		boolean portr;
		int gravity = (portr = isPortrait())?2:4;
		int ovrlp = portr?1:2;
		
		setHeader(UiFactory.getInstance2().updateTitleBar(!portr, false, false), (byte) ovrlp);
		getHeader(false).setHeaderMode(gravity);
	}

	public final void onHide() {
		
		// The search timeout is cancelled, and only this screen's own dialogs are cleared from the
		// tooltip. Any other tooltip is left in place.
		if (searchTimer != null) {
			IncaTimer.cancel(searchTimer);
			searchTimer = null;
		}
		
		Tooltip ttp = getTooltip();
		
		if ((connectingDialog != null && connectingDialog == ttp)||
			(waitingDialog != null && waitingDialog == ttp)) {
			clearTooltip();
		}
		
		positionWhereTo();

		super.onHide();
		
		app.setActive(false);

	}

	private void positionWhereTo() {
		// The flag makes the reset run once per pending search.
		if (hasSearchQuery) {
			hasSearchQuery = false;
			app.pendingMessage = null;
			app.resetPending();
		}
	}
	
	protected final void onMapReady() {
		/* Schedules the search timeout check once */
		if (searchTimer == null) {
			searchTimer = new TimerNode(30);
			IncaTimer.schedule(searchTimer, this, 30000);			
		}
	}

	public final boolean isAccepted(int timerId) {
		
		switch (timerId) {
		
		// Location updates resume. If there is no cell info yet, a GPS device gets a simple
		// dialog. Otherwise a 10-second connecting tooltip is shown and the search timeout starts.
		case 10:		
			
			app.positionEngine.resumeUpdates();
			if (!app.hasCellInfo()) {
				if (app.positionEngine.hasGps()) {
					DialogScreen.createSimple(StringTable.get(624), false);
				}
				else {
					connectingDialog = new Tooltip(this, StringTable.get(137), null,
							false, 1, 10000);
					setNotificationOwner(connectingDialog);
					onMapReady();
				}
			}
			break;

		case 20:
			// Any earlier shutdown timer is cancelled before a new 60-second one is scheduled, so
			// only one is ever pending.
			if (app.tracking) {
				if (mapTimeout != null)
					IncaTimer.cancel(mapTimeout);
				mapTimeout = new TimerNode(6577);
				IncaTimer.schedule(mapTimeout, this, 60000);
			}
			if (!app.tracking && AppSettings.terrainView)
				app.refreshMap();
			break;

		case 30:
			searchTimer = null;
			// If find-me is still searching after 30 seconds with no cell info, a waiting tooltip
			// is shown.
			if (findMeButton != null && findMeButton.isSearching()) {
				if (!app.hasCellInfo()) {
					waitingDialog = new Tooltip(this, StringTable.get(164), null, false,
							1, 10000);
					setNotificationOwner(waitingDialog);
				}
			}
			break;

		case 6577:
			// Both flags are set under the settings lock, and the app shuts down after that.
			synchronized (AppSettings.lock) {
				AppSettings.terrainView = true;
				AppSettings.settingsLoaded = true;
			}
			app.shutdown(false);
			break;

		default:
			super.isAccepted(timerId);
			break;
		}

		// The method returns false in every case, including after the superclass handles an
		// unknown timer.
		return false;
	}

	protected final void onSizeChanged(int w, int h) {
		super.onSizeChanged(w, h);

		enableMapControls();
	}

	public final void onPointerPressed(int x, int y) {
		super.onPointerPressed(x, y);

		enableMapControls();
	}

	private void enableMapControls() {
		// This acts only when a shutdown timer is pending. It cancels that timer and restarts the
		// navigation timer.
		if (mapTimeout != null) {
			IncaTimer.cancel(mapTimeout);
			mapTimeout = null;
			
			app.navigationTimer.restartTimer();
		}		
	}

	public final void onAfterShow() {
		super.onAfterShow();
		
		Tooltip ttp = getTooltip();
		
		if (((connectingDialog != null) && (connectingDialog == ttp)) || ((waitingDialog != null) && (waitingDialog == ttp))) {
			
			// A connecting or waiting tooltip is dropped once cell info has arrived.
			if (app.hasCellInfo()) {
				clearTooltip();
			}
		}
	}
	
	public final void paint(Surface g) {
		super.paint(g);
	}



}

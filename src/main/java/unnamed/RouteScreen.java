package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Route display screen. Handles route calculation requests and map layer
 * management.
 */
public class RouteScreen extends Route implements ResponseListener, ProgressOwner, Callback, Selectable,
		ErrorListener, ItemFilter {

	public boolean changed = false;
	public int mode;
	public int status;
	public int pointCount;
	public DataItem[] points;
	public boolean needsRedraw = false;

	public int distance;

	private static final int[] zoomLevels = { 200, 400, 800, 1600, 3200, 6400, 12800, 25600, 51200,
											  102400, 204800, 409600, 819200 };
	private ObjectEntry[] layers;
	protected ObjectEntry gpsLayer = null;
	protected ObjectEntry pathLayer = null;
	protected ObjectEntry pendingLayer;
	private ObjectEntry currentLayer;
	protected ObjectEntry activeLayer;
	private DataItem lastTarget = null;
	protected RouteRequest pendingRequest = null;
	protected String errorMessage = null;
	private MapViewport viewport;
	private RouteRequest requestTemplate = null;
	private DataItem destination = null;
	protected Widget screen;
	protected int screenWidth;
	protected int screenHeight;
	private int pendingCode = 0;
	private byte sourceFlag;
	private byte flags;
	protected int navState = 0;
	private boolean autoAdvance = false;
	private byte travelMode = -1;
	private SavedState locationInfo;
	private Widget nextScreen;
	private long timestamp;

	protected int stage = 2;
	private int pendingStage = -1;
	private boolean waiting = false;

	public RouteScreen(int id, ActionTarget target) {
		super(id, target);
		// The template carries a timeout of 100 and 3 retries, and these are copied into requests
		// passed to fillRequest.
		this.requestTemplate = new RouteRequest();
		this.requestTemplate.timeout = 100;
		this.requestTemplate.maxRetries = 3;
		this.flags = 0;
		this.sourceFlag = 0;
	}

	public void onActivate() {
		ObjectEntry[] entries = new ObjectEntry[2];
		this.layers = entries;
		entries[0] = new ObjectEntry(this, 1, true);
		this.layers[1] = new ObjectEntry(this, 2, true);
		this.pathLayer = new ObjectEntry(this, 0, true);
		this.gpsLayer = new ObjectEntry(this, -1, true);
		this.activeLayer = this.layers[0];
		this.viewport = new MapViewport(this);
		this.mode = 0;
		// Screen 500 has no follow-up screen, so nextScreen stays null and resumeNavigation does
		// nothing in non-auto mode.
		if (this.screenId != 500) {
			this.nextScreen = this.owner.createScreen(801, this);
		}
	}

	/**
	 * Sets the active display widget for this route screen.
	 *
	 * @param screen the Widget to use for rendering
	 */
	public final void setScreen(Widget screen) {
		this.screen = screen;
	}

	/**
	 * Resets the GPS layer and sets the auto-advance flag.
	 *
	 * @param enable the new auto-advance flag
	 */
	public final void setAutoAdvance(boolean enable) {
		this.gpsLayer.reset();
		this.autoAdvance = enable;
	}

	/**
	 * Fills the given request for the target and creates a layer entry for it.
	 *
	 * @param request the request to fill, or null to use the template
	 * @param target  the target item, or null to use the destination
	 * @return the new ObjectEntry, or null if there is no target
	 */
	public final ObjectEntry startRequest(RouteRequest request, DataItem target) {
		byte requestFlags = 1;
		if (StoredSettings.fastMode) {
			requestFlags = 3;
		}
		if (StoredSettings.useTraffic) {
			requestFlags |= 0x10;
		}
		if (StoredSettings.avoidTolls) {
			requestFlags |= 4;
		}
		if (this.screen == null) {
			this.screen = this.owner.createScreen(499, this);
		}
		ObjectEntry entry = null;
		if (request == null) {
			request = this.requestTemplate;
		}
		if (this.fillRequest(request, target)) {
			// The new entry uses the kind just below the GPS layer's kind (-1), giving -2.
			entry = new ObjectEntry(this, this.gpsLayer.kind - 1, true);
			entry.slot = 2;
			this.navState = 2;
			entry.resolveLabel(target, null);
			request.flags = requestFlags;
			request.requestFlags = 1;
			request.attempts = 0;
			request.version = AppSettings.protocolVersion;
		}
		return entry;
	}

	/**
	 * Runs the pending update when its scheduled code arrives.
	 *
	 * @param requestId the scheduled code
	 * @return always false
	 */
	public final boolean accepts(int requestId) {
		// Only the code last scheduled by startRoute or startTracking triggers an update; stale or
		// foreign codes are ignored. Clearing it afterwards makes each schedule run once.
		if (this.pendingCode == requestId) {
			int state = this.updateState(this.pendingCode);
			this.pendingCode = 0;
			// Status 1 means a request is in flight and its response will close the progress
			// screen, so only the immediate outcomes are handled here.
			if (state == -1 || state == 0) {
				this.owner.setLoading(false);
				if (state == -1) {
					this.showError(null, 0);
				} else {
					this.screen = this.owner.createScreen(this.screen.widgetId, this);
					this.owner.showScreen(this.screen);
				}
			}
		}
		return false;
	}

	/**
	 * Starts route calculation to the given destination.
	 *
	 * @param destination the destination DataItem
	 */
	public final void startRoute(DataItem destination) {
		this.sourceFlag = 0;
		this.flags = this.autoAdvance ? (byte) 1 : (byte) 0;
		if (StoredSettings.fastMode) {
			this.flags = (byte) (this.flags | 2);
		}
		if (StoredSettings.useTraffic) {
			this.flags = (byte) (this.flags | 16);
		}
		if (StoredSettings.avoidTolls) {
			this.flags = (byte) (this.flags | 4);
		}
		this.owner.showProgress(this, Strings.get(131));
		this.destination = destination;
		this.mode = 1;
		if (destination.type == 12) {
			this.mode = 4;
		}
		this.pendingCode = 2;
		Scheduler.scheduleNew(this.pendingCode, this, 100);
	}

	/**
	 * Starts location tracking without a destination.
	 *
	 * @param travelMode the travel mode for route calculation
	 */
	public final void startTracking(byte travelMode) {
		this.travelMode = travelMode;
		this.flags = 1;
		this.sourceFlag = 1;
		if (StoredSettings.fastMode) {
			this.flags = (byte) (this.flags | 2);
		}
		if (StoredSettings.useTraffic) {
			this.flags = (byte) (this.flags | 16);
		}
		if (StoredSettings.avoidTolls) {
			this.flags = (byte) (this.flags | 4);
		}
		this.owner.showProgress(this, Strings.get(131));
		this.destination = null;
		this.lastTarget = null;
		this.mode = 1;
		this.pendingCode = 1;
		Scheduler.scheduleNew(this.pendingCode, this, 100);
	}

	/**
	 * Shows the given layer and opens the screen.
	 *
	 * @param layer  the layer to show
	 * @param target the destination, kept only for slot 2 layers
	 */
	public final void applyLayer(ObjectEntry layer, DataItem target) {
		if (this.screen == null) {
			this.screen = this.owner.createScreen(499, this);
		}
		this.destination = layer.slot == 2 ? target : null;
		this.showLayer(layer);
		this.navState = 0;
		this.mode = 1;
		this.screen = this.owner.createScreen(this.screen.widgetId, this);
		this.owner.showScreen(this.screen);
	}

	/**
	 * Fills a route request for the target.
	 *
	 * @param request the request, or null to use the template
	 * @param target  the target, or null to use the destination
	 * @return false if there is no target
	 */
	private boolean fillRequest(RouteRequest request, DataItem target) {

		// With no request given, the shared template is filled in place; a caller's request
		// instead takes the template's version, timeout and retry count.
		if (request == null) {
			request = this.requestTemplate;
		} else {
			request.version = this.requestTemplate.version;
			request.timeout = this.requestTemplate.timeout;
			request.maxRetries = this.requestTemplate.maxRetries;
		}
		if (target == null) {
			target = this.destination;
		}
		if (target == null) {
			return false;
		}
		request.setup(this.screenWidth, this.screenHeight, StoredSettings.profile, target.tag, target.value, this.travelMode);
		request.options.label = target.label;
		// A target with a valid bounding box (x < y and width < height) sizes the request from its
		// projected extent, scaled by 10. Anything else falls back to a fixed 5000 by 5000.
		if (target.x < target.y && target.width < target.height) {
			MapViewport.place(this.viewport, target.x, target.width, target.value);
			this.viewport.project(target.y, target.height);
			request.maxWidth = this.viewport.x * 10;
			request.maxHeight = this.viewport.y * 10;
			MapViewport.release(this.viewport);
		} else {
			request.maxWidth = 5000;
			request.maxHeight = 5000;
		}
		return true;
	}

	/**
	 * Makes the given layer active and sets the viewport to it.
	 *
	 * @param layer the layer to show
	 */
	protected final void showLayer(ObjectEntry layer) {
		if (layer.state < 0) {
			return;
		}
		ImageHolder image = layer.header;
		// Extents of 10,000,000 or more mark a layer whose viewport wraps, which picks the other
		// centering path below.
		if (image.extentY >= 10000000 || image.extentX >= 10000000) {
			this.viewport.wrapped = true;
		} else {
			this.viewport.wrapped = false;
		}
		// State 0 means the layer was just loaded: its origin is computed once from its center and
		// half-extent, and state 1 records that it is done. Extents are kept at ten times the
		// viewport units, hence the division by 10.
		if (layer.state == 0) {
			int halfWidth = image.extentX / 2 / 10;
			int halfHeight = image.extentY / 2 / 10;
			if (this.viewport.wrapped) {
				this.viewport.setCenter(image.centerX, image.centerY);
				this.viewport.setCenter((long) (this.viewport.x - halfWidth), (long) (this.viewport.y - halfHeight));
			} else {
				this.viewport.setCenter(image.centerX, image.centerY, image.centerY);
				this.viewport.project((long) -halfWidth, (long) -halfHeight);
			}
			image.originY = this.viewport.y;
			image.originX = this.viewport.x;
			layer.state = 1;
		}
		this.viewport.setView(image.originY, image.originX, image.centerY,
				image.extentX, image.extentY, image.zoom, image.centerX, image.centerY);
		this.activeLayer = layer;
		// Assigns the field to itself, because activeLayer is the layer set on the line above.
		this.activeLayer.state = layer.state;
	}

	/**
	 * Sets the screen size.
	 */
	public final void setSize(int width, int height) {
		// The cast to short keeps only the low 16 bits, so sizes above 32767 wrap around.
		this.screenWidth = (short) width;
		this.screenHeight = (short) height;
	}

	/**
	 * Returns the map image.
	 *
	 * @return Image or null if no data
	 */
	public final Image getMapImage() {
		if (this.activeLayer.state > 0) {
			return this.activeLayer.header.getImage();
		}
		return null;
	}

	/**
	 * Returns the items of the active layer.
	 */
	public final DetailedAddressItem[] getOverlays() {
		return this.activeLayer.children;
	}

	/**
	 * Opens the next screen, or in auto-advance mode hands over to the route
	 * calculator.
	 */
	public final void resumeNavigation() {
		boolean running = this.getTravelMode() != 0;
		boolean ready = this.owner.state.online;
		// Navigation continues when online or when no route type is active. With auto-advance on,
		// control goes to the calculator in slot 400 instead of the next screen.
		if (ready || !running) {
			if (this.autoAdvance) {
				RouteCalculator calculator = (RouteCalculator) this.owner.getSlot(400);
				if (calculator != null && calculator.sender != null) {
					this.owner.showMenu(1);
					calculator.sender.sendCommand(800);
				}
			} else {
				if (null != this.nextScreen) {
					this.nextScreen = this.owner.createScreen(801, this);
					this.owner.showScreen(this.nextScreen);
				}
			}
		}
	}

	/**
	 * Requests a new route update when a route is active and online.
	 */
	public final void pauseNavigation() {
		boolean routeActive = this.getTravelMode() != 0;
		boolean online = this.owner.state.online;
		if (routeActive && online) {
			if (this.autoAdvance) {
				RouteCalculator calculator = (RouteCalculator) this.owner.getSlot(400);
				if (calculator != null && calculator.sender != null) {
					calculator.sender.resume();
				}
			}
			this.updateState(9);
		}
	}

	/**
	 * Returns the map viewport.
	 *
	 * @return MapViewport instance
	 */
	public final MapViewport getViewport() {
		return this.viewport;
	}

	/**
	 * Returns the label of the active layer, or null if it has no data.
	 */
	public final String getStatusText() {
		if (this.activeLayer.state >= 0) {
			return this.activeLayer.label;
		}
		return null;
	}

	/**
	 * Returns title.
	 *
	 * @return null
	 */
	public final String getTitle() {
		return null;
	}

	/**
	 * Returns the destination.
	 *
	 * @return the destination DataItem or null
	 */
	public final DataItem getDestination() {
		return this.destination;
	}

	/**
	 * Returns message.
	 *
	 * @return String or null
	 */
	public final String getErrorMessage() {
		return this.errorMessage;
	}

	/**
	 * Checks whether the current or last known location lies in the viewport.
	 *
	 * @return 1 for a current fix, 0 for the last known location, -2 or -1 when
	 *         that location is outside, -1 without map data
	 */
	public final int checkRoute(MapViewport viewport) {
		int result = -1;
		if (this.activeLayer.state > 0) {
			ActionTarget target = this.owner;
			this.locationInfo = target.state.gpsFix;
			int col = 0;
			int row = 0;
			int lat = this.locationInfo.latitudeE6;
			int lon = this.locationInfo.longitudeE6;
			if (this.locationInfo.flags == 1) {
				result = 1;
			}
			// Falls back to the last known location when there is no current fix (flags is not 1).
			if (result < 0) {
				this.locationInfo = target.state.record;
				lat = this.locationInfo.latitudeE6;
				lon = this.locationInfo.longitudeE6;
				result = 0;
			}
			if (!viewport.contains(lat, lon, 0)) {
				if (result == 0) {
					result = -1;
				} else {
					result = -2;
				}
			}
		}
		return result;
	}

	/**
	 * Resets the layers and makes the first one active.
	 *
	 * @param full also sets the map's request state to 11
	 */
	public void reset(boolean full) {
		this.layers[0].reset();
		this.layers[1].reset();
		this.pathLayer.reset();
		this.activeLayer = this.layers[0];
		if (full) {
			this.owner.state.mapMode = 11;
		}
	}

	/**
	 * Shows an error alert.
	 *
	 * @param message the message, or null for the last error or a default text
	 * @param color   unused
	 */
	public final void showError(String message, int color) {
		if (message == null && (message = this.errorMessage) == null) {
			message = Strings.get(81, "<app_name>", AppSettings.serverName);
		}
		this.owner.showAlert(null, message, 4, 7000);
	}

	/**
	 * Cancels any pending route request and resets state.
	 *
	 * @return true if a pending request was cancelled, false otherwise
	 */
	public boolean cancelPending() {
		if (this.pendingRequest != null) {
			RouteRequest request = this.pendingRequest;
			this.pendingRequest = null;
			this.owner.getRouteService().submit(request);
			this.navState = 0;
			return true;
		}
		return false;
	}

	/**
	 * Applies the pending layer as the active layer.
	 *
	 * @return true if the layer was applied, false otherwise
	 */
	public final boolean applyPendingLayer() {
		if (this.pendingLayer != null && this.pendingLayer.state >= 0) {
			this.showLayer(this.pendingLayer);
			return true;
		}
		return false;
	}

	/**
	 * Passes a copy of the item with the given action to the owner.
	 *
	 * @param item   the item
	 * @param action the action text
	 */
	public final void announce(DataItem item, String action) {
		DataItem target = item.duplicate();
		this.owner.announce(action, null, target);
	}

	/**
	 * Opens a copy of the item.
	 *
	 * @param item the item to open
	 */
	public final void routeTo(DataItem item) {
		DataItem target = item.duplicate();
		this.owner.openItem(target, this.screenId);
	}

	/**
	 * Shows the details of an item.
	 *
	 * @param item    the item
	 * @param icon    the icon
	 * @param caption the caption
	 */
	public final void showPoint(DataItem item, Image icon, String caption) {
		this.owner.showDetail(item, caption, icon, null, null, this);
	}

	/**
	 * Handles a tap on the map to display information for a nearby point.
	 *
	 * @param x the X coordinate on screen
	 * @param y the Y coordinate on screen
	 * @return true if the tap was on the map
	 */
	public final boolean handleTap(int x, int y) {
		if (this.viewport.hitTest(x, y)) {
			int ty = this.viewport.pixelY;
			int tx = this.viewport.pixelX;
			DataItem target = null;
			if (this.lastTarget != null
					&& this.viewport.contains(this.lastTarget.tag, this.lastTarget.value, 30)) {
				target = this.lastTarget.duplicate();
			}
			if (target == null) {
				target = new AddressItem((byte) 11);
				target.tag = ty;
				target.value = tx;
			}
			ActionTarget nav = this.owner;
			RouteScreen self = this;
			DataItem targetItem = target;
			ActionTarget controller = nav;
			controller.navigate(self, "main", targetItem);
			return true;
		}
		return false;
	}

	/**
	 * Makes the item the destination and opens menu 300 (the planner).
	 *
	 * @param item the DataItem to make current
	 */
	public final void setCurrent(DataItem item) {
		this.owner.state.destination = item;
		this.owner.openMenu(300);
	}

	/**
	 * Finds the appropriate zoom level index for displaying the map.
	 *
	 * @return the zoom level index (0-12)
	 */
	public final int zoomIndex() {
		int width = this.activeLayer.header.extentX / 10;
		if (this.activeLayer.header.extentY < this.activeLayer.header.extentX) {
			width = this.activeLayer.header.extentY / 10;
		}
		// Clamping to the largest level makes sure the loop stops at index 12 at the latest. The
		// shorter extent is used: an extentX of 30000 (3000 after dividing by 10) gives index 4,
		// since 3200 is the first level of at least 3000.
		if (width > zoomLevels[12]) {
			width = zoomLevels[12];
		}
		int i = 0;
		while (zoomLevels[i] < width) {
			++i;
		}
		return i;
	}

	/**
	 * Requests a route calculation for the given navigation state.
	 *
	 * @param state the navigation state, or -1 to keep the current one
	 * @return 1 if a request was sent, 0 if nothing was needed, -1 on error
	 */
	public final int updateState(int state) {
		int mode = 0;
		if (this.screen == null) {
			this.screen = this.owner.createScreen(499, this);
		}
		this.status = 0;
		// -1 keeps the current navigation state; state 0 returns at once with status 0 and sends
		// nothing.
		if (state != -1) {
			this.navState = state;
		}
		if (this.navState == 0) {
			return this.status;
		}
		this.status = -1;
		this.errorMessage = null;
		ActionTarget target = this.owner;
		switch (this.navState) {
			case 1: {
				// A cached GPS layer is reused only when it has data and was built for the same
				// profile and travel mode; otherwise a fresh request is made.
				if (this.gpsLayer.state >= 0 && this.requestTemplate != null
						&& this.requestTemplate.profile == StoredSettings.profile
						&& this.gpsLayer.mode == this.travelMode) {
					this.showLayer(this.gpsLayer);
					this.changed = true;
					this.status = 0;
					break;
				}
				this.gpsLayer.reset();
				this.requestTemplate.setup(this.screenWidth, this.screenHeight, StoredSettings.profile, this.travelMode);
				this.status = 1;
				break;
			}
			case 2:
			case 3:
			case 10: {
				if (this.fillRequest(null, null)) {
					this.status = 1;
				}
				break;
			}
			case 5: {
				DataItem from;
				mode = 4;
				if ((from = target.state.from) == null) {
					this.errorMessage = Strings.get(83);
					break;
				}
				if (this.fillRequest(null, from)) {
					this.status = 1;
				}
				break;
			}
			case 6: {
				DataItem to;
				mode = 8;
				if ((to = target.state.to) == null) {
					this.errorMessage = Strings.get(83);
					break;
				}
				if (this.fillRequest(null, to)) {
					this.status = 1;
				}
				break;
			}
			case 9: {
				mode = 2;
				if (this.prepareRequest(-1, true)) {
					this.status = 1;
				}
				break;
			}
		}
		if (this.status == 1) {
			// 0x17 keeps bits 1, 2, 4 and 16 of the stored flags; bit 8 is set only in the block
			// below and bit 1 follows autoAdvance.
			this.requestTemplate.flags = (byte) (this.flags & 0x17);
			this.requestTemplate.flags = (byte) (this.requestTemplate.flags | (this.autoAdvance ? 1 : 0));
			// The low bit tells whether the request started from tracking (sourceFlag 1). The mode
			// bits (2, 4 or 8) say which end of the route the point fixes.
			this.requestTemplate.requestFlags = (byte) (this.sourceFlag & 1);
			this.requestTemplate.requestFlags = (byte) (this.requestTemplate.requestFlags | mode);
			if ((target.state.routeType == 5 || target.state.routeType == 0)
					&& target.state.extraFlags == 0) {
				this.requestTemplate.flags = (byte) (this.requestTemplate.flags | 8);
			}
			this.beginRequest(this.navState);
		} else if (this.status == -1) {
			if (this.errorMessage == null) {
				this.errorMessage = Strings.get(82, "<app_name>", AppSettings.serverName);
			}
			// Any failure clears the navigation state, so the next call with -1 does nothing until
			// a new state is set.
			this.navState = 0;
		}
		return this.status;
	}

	/**
	 * Requests a route from the map point at the given screen offset.
	 *
	 * @param level unused
	 * @param x     the X offset on screen
	 * @param y     the Y offset on screen
	 * @return 1 if a request was sent, -1 if no map is loaded
	 */
	public final int routeFromPoint(int level, int x, int y) {
		ImageHolder image = this.activeLayer.state > 0 ? this.activeLayer.header : null;
		this.status = -1;
		if (image == null) {
			this.errorMessage = Strings.get(84, "<app_name>", AppSettings.serverName);
			return this.status;
		}
		int cx = (this.screenWidth >> 1) - x;
		int cy = (this.screenHeight >> 1) - y;
		this.viewport.hitTest(cx, cy);
		this.requestTemplate.setup(this.screenWidth, this.screenHeight, StoredSettings.profile, this.viewport.y, this.viewport.x, this.travelMode);
		this.requestTemplate.maxWidth = image.extentX;
		this.requestTemplate.maxHeight = image.extentY;
		this.requestTemplate.limit = image.zoom;
		this.status = 1;
		ActionTarget target = this.owner;
		if (this.status == 1) {
			this.requestTemplate.flags = (byte) (this.flags & 0x17);
			this.requestTemplate.flags = (byte) (this.requestTemplate.flags | (this.autoAdvance ? 1 : 0));
			this.requestTemplate.requestFlags = (byte) (this.sourceFlag & 1);
			this.requestTemplate.requestFlags = (byte) (this.requestTemplate.requestFlags | 2);
			if ((target.state.routeType == 5 || target.state.routeType == 0)
					&& target.state.extraFlags == 0) {
				this.requestTemplate.flags = (byte) (this.requestTemplate.flags | 8);
			}
			this.navState = 7;
			this.beginRequest(this.navState);
		} else {
			this.navState = 0;
		}
		return this.status;
	}

	/**
	 * Routes from current location.
	 */
	public final int routeFromCurrent() {
		ImageHolder image = this.activeLayer.state > 0 ? this.activeLayer.header : null;
		this.status = -1;
		if (image == null) {
			this.errorMessage = Strings.get(84, "<app_name>", AppSettings.serverName);
			return this.status;
		}
		SavedState locationData = new SavedState();
		ActionTarget targetRef;
		(targetRef = this.owner).state.fillLocation(locationData);
		// Flags 1 means a GPS fix is available. Without one, and with remote location allowed, the
		// locator is used; if the locator is not ready, a location request is made and setLocating
		// resumes this method.
		if (locationData.flags == 1) {
			this.status = 1;
			DataItem containsResult;
			(containsResult = new AddressItem((byte) 11)).value = locationData.longitudeE6;
			containsResult.tag = locationData.latitudeE6;
			this.applyRoute(image, containsResult);
		} else if (StoredSettings.allowRemote) {
			this.status = 1;
			if (targetRef.state.location.isValid()) {
				DataItem containsResult = new AddressItem((byte) 16);
				GeoPoint point;
				(point = new GeoPoint()).set(targetRef.state.location);
				containsResult.value = point.longitude;
				containsResult.tag = point.latitude;
				this.applyRoute(image, containsResult);
			} else {
				targetRef.requestLocation(this, false, 50, false);
			}
		} else {
			targetRef.cancelSearch();
			this.status = 0;
		}
		return this.status;
	}

	/**
	 * Requests a route from the given start item across the given map image.
	 *
	 * @param image          the map image of the active layer
	 * @param containsResult the start item
	 */
	private void applyRoute(ImageHolder image, DataItem containsResult) {
		ActionTarget target = this.owner;
		this.requestTemplate.setup(this.screenWidth, this.screenHeight, StoredSettings.profile, containsResult.tag, containsResult.value, this.travelMode);
		this.requestTemplate.maxWidth = image.extentX;
		this.requestTemplate.maxHeight = image.extentY;
		this.requestTemplate.limit = image.zoom;
		if (this.status == 1) {
			this.requestTemplate.flags = (byte) (this.flags & 0x17);
			this.requestTemplate.flags = (byte) (this.requestTemplate.flags | (this.autoAdvance ? 1 : 0));
			this.requestTemplate.requestFlags = (byte) (this.sourceFlag & 1);
			this.requestTemplate.requestFlags = (byte) (this.requestTemplate.requestFlags | 2);
			if ((target.state.routeType == 5 || target.state.routeType == 0)
					&& target.state.extraFlags == 0) {
				this.requestTemplate.flags = (byte) (this.requestTemplate.flags | 8);
			}
			this.mode = 0;
			// Type 16 marks a start found by the locator, which maps to state 10 instead of 3.
			// Both states load into the path layer.
			if (containsResult.type == 16) {
				this.navState = 10;
			} else {
				this.navState = 3;
			}
			this.beginRequest(this.navState);
		} else {
			this.navState = 0;
		}
	}

	/**
	 * Requests a route to the map point at the given screen offset.
	 *
	 * @param alt the zoom level index, or -1 to use the layer extent
	 * @param x   the X offset on screen
	 * @param y   the Y offset on screen
	 * @return 1 if a request was sent, -1 if no map is loaded
	 */
	public final int routeToPoint(int alt, int x, int y) {
		ImageHolder image = this.activeLayer.state > 0 ? this.activeLayer.header : null;
		this.status = -1;
		if (image == null) {
			this.errorMessage = Strings.get(84, "<app_name>", AppSettings.serverName);
			return this.status;
		}
		int cx = (this.screenWidth >> 1) - x;
		int cy = (this.screenHeight >> 1) - y;
		this.viewport.hitTest(cx, cy);
		this.requestTemplate.setup(this.screenWidth, this.screenHeight, StoredSettings.profile, this.viewport.y, this.viewport.x, this.travelMode);
		if (this.prepareRequest(alt, false)) {
			this.status = 1;
		}
		ActionTarget target = this.owner;
		if (this.status == 1) {
			this.requestTemplate.flags = (byte) (this.flags & 0x17);
			this.requestTemplate.flags = (byte) (this.requestTemplate.flags | (this.autoAdvance ? 1 : 0));
			this.requestTemplate.requestFlags = (byte) (this.sourceFlag & 1);
			this.requestTemplate.requestFlags = (byte) (this.requestTemplate.requestFlags | 2);
			if ((target.state.routeType == 5 || target.state.routeType == 0)
					&& target.state.extraFlags == 0) {
				this.requestTemplate.flags = (byte) (this.requestTemplate.flags | 8);
			}
			this.navState = 4;
			this.beginRequest(this.navState);
		} else {
			this.navState = 0;
		}
		return this.status;
	}

	/**
	 * Gets travel mode.
	 *
	 * @return mode value
	 */
	public final byte getTravelMode() {
		return this.owner.state.routeType;
	}

	/**
	 * Prepares the route request extent from the active layer.
	 *
	 * @param zoomIndex   index into the zoom levels, or -1 to use the layer extent
	 * @param useViewport whether to set the request origin to the layer center
	 * @return true if request was prepared successfully, false otherwise
	 */
	private boolean prepareRequest(int zoomIndex, boolean useViewport) {
		ImageHolder markResult = null;
		if (this.activeLayer.state > 0) {
			markResult = this.activeLayer.header;
		}
		if (markResult == null) {
			this.errorMessage = Strings.get(84, "<app_name>", AppSettings.serverName);
			return false;
		}
		if (useViewport) {
			this.requestTemplate.setup(this.screenWidth, this.screenHeight, StoredSettings.profile, markResult.centerX, markResult.centerY, this.travelMode);
		}
		if (zoomIndex != -1) {
			// Zoom levels are scaled by 10 to match layer extents; level 5 gives 64000.
			this.requestTemplate.maxWidth = zoomLevels[zoomIndex] * 10;
			this.requestTemplate.maxHeight = zoomLevels[zoomIndex] * 10;
		} else {
			this.requestTemplate.maxWidth = markResult.extentX;
			this.requestTemplate.maxHeight = markResult.extentY;
		}
		this.requestTemplate.limit = markResult.zoom;
		return true;
	}

	/**
	 * Begins route request submission.
	 *
	 * @param state the navigation state
	 */
	private void beginRequest(int state) {
		// Any earlier request is handed back to the route service first, so at most one request is
		// pending at a time.
		this.cancelPending();
		switch (state) {
			case 1: {
				this.currentLayer = this.gpsLayer;
				break;
			}
			case 2:
			case 3:
			case 10: {
				this.currentLayer = this.pathLayer;
				break;
			}
			// Point-based requests alternate between the two layers, so the new result loads into
			// the one not currently shown and the old map stays visible until showLayer swaps.
			default: {
				if (this.activeLayer.kind == this.layers[0].kind) {
					this.currentLayer = this.layers[1];
					break;
				}
				this.currentLayer = this.layers[0];
				break;
			}
		}
		this.currentLayer.slot = state;
		this.requestTemplate.attempts = 0;
		this.requestTemplate.version = AppSettings.protocolVersion;
		// pendingRequest shares the template object, so a later setup call on the template also
		// changes the request in flight.
		this.pendingRequest = this.requestTemplate;
		ActionTarget target;
		(target = this.owner).getRouteService().submit(this.requestTemplate, this, 50);
		target.state.mapMode = 1;
	}

	/**
	 * Handles a binary response: type 7 carries layer items, type 9 a layer.
	 *
	 * @param payload the response data
	 */
	public void onBytesReceived(Record record, byte type, byte[] payload) {
		DataInputStream stream;
		// The request counts as answered as soon as any binary response arrives, even one that
		// later fails to parse.
		this.pendingRequest = null;

		stream = new DataInputStream(new ByteArrayInputStream(payload));
		try {
			switch (type) {
				case 7:
					int routeVersion = stream.readInt();
					ObjectEntry hit = null;
					// The version number in the payload decides which layer the items belong to.
					// The GPS layer is checked first, then the path layer, then the active layer,
					// so a version shared by two layers goes to the first match.
					if (routeVersion == this.gpsLayer.version) {
						hit = this.gpsLayer;
					} else if (routeVersion == this.pathLayer.version) {
						hit = this.pathLayer;
					} else if (routeVersion == this.activeLayer.version) {
						hit = this.activeLayer;
					}
					if (hit != null) {
						hit.readChildren(stream);
						// Only items for the layer on screen trigger a redraw, and an empty item
						// list does not.
						if (routeVersion == this.activeLayer.version && hit.children.length > 0) {
							this.needsRedraw = true;
							this.screen.refreshScreen();
						}
					}
					break;
				case 9:
					// A negative read result marks the whole update as failed. currentLayer must
					// have been set by beginRequest before a type 9 response arrives.
					if (this.currentLayer.read(stream) >= 0) {
						this.currentLayer.resolveLabel(this.destination, this.pathLayer);
						if (this.destination != null) {
							this.lastTarget = this.destination.duplicate();
						}
						this.showLayer(this.currentLayer);
						// Slot 1 (GPS) marks the route as changed. Slots 4, 7 and 8 keep the
						// current flag, and every other slot clears it.
						switch (this.currentLayer.slot) {
							case 1: {
								this.changed = true;
								break;
							}
							case 4:
							case 7:
							case 8: {
								break;
							}
							default: {
								this.changed = false;
								break;
							}
						}
						this.status = 0;
					} else {
						this.status = -1;
					}
					this.navState = 0;
					// Modes 1 and 4 came from startRoute or startTracking, which showed a progress
					// screen; that screen is dismissed here. Other modes just refresh.
					if (this.mode == 1 || this.mode == 4) {
						this.owner.setLoading(false);
						this.screen = this.owner.createScreen(this.screen.widgetId, this);
						this.owner.showScreen(this.screen);
					} else {
						this.owner.refresh();
					}
					this.screen.refreshScreen();
					break;
			}
		} catch (Exception e) {
			// malformed layer data ends the update with an error
			if (type == 9) {
				this.status = -1;
				this.navState = 0;
				this.errorMessage = Strings.get(82, "<app_name>", AppSettings.serverName);
				if (this.mode == 1 || this.mode == 4) {
					this.owner.setLoading(false);
					this.owner.showNotice(null, this.errorMessage, 4);
				} else {
					this.owner.refresh();
				}
			}
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				// Ignore close error
			}
		}
	}

	/**
	 * Handles an error response; type -61 is retried once.
	 *
	 * @param type    the error type
	 * @param payload the error text
	 */
	public void onStringReceived(Record record, byte type, String payload) {
		RouteScreen owner = this;
		boolean didAccept = false;

		// A -61 error is retried at most once per request: attempts is read and then incremented,
		// so only the first -61 goes to recovery and the second one falls through to the error
		// text.
		if (type == -61) {
			if (owner.pendingRequest != null
					&& owner.pendingRequest.attempts++ < 1) {
				ErrorMapper.tryRecover(-61, owner.pendingRequest, owner);
				if (owner.mode == 1
						|| owner.mode == 4) {
					owner.owner.showMessage(3, Strings.get(132));
				}
				didAccept = true;
			}
			if (didAccept)
				return;
			owner.errorMessage = Strings.get(82, "<app_name>", AppSettings.serverName);
		} else if (type == -4) {
			// A -4 error stops here only when the mapper says it has recovered; otherwise it is
			// reported like any other type.
			if (ErrorMapper.tryRecover(type, owner.pendingRequest, owner))
				return;
			owner.errorMessage = ErrorMapper.describe(type, payload);
		} else {
			owner.errorMessage = ErrorMapper.describe(type, payload);
		}
		this.status = -1;
		this.pendingRequest = null;
		this.navState = 0;

		if (this.mode == 1 || this.mode == 4) {
			this.owner.setLoading(false);
			this.owner.showNotice(null, this.errorMessage, 4);
		} else {
			this.owner.refresh();
		}
	}

	public final void onFinished() {
	};

	/**
	 * Resets the request state and refreshes the owner if the status changed.
	 */
	public void onRequestDone(Record record) {
		// A refresh happens only when the status was not already 0.
		int copy = this.status;
		this.status = 0;
		this.navState = 0;
		if (copy != this.status) {
			this.owner.refresh();
		}
	}

	/**
	 * Cancels pending work, resets the session and shows loading.
	 *
	 * @param foreground unused
	 */
	public void onResume(boolean foreground) {
		this.status = 0;
		this.pendingCode = 0;
		this.owner.resetSession();
		this.cancelPending();
		this.owner.setLoading(true);
	}

	/**
	 * Returns default zoom index.
	 *
	 * @return 5
	 */
	public final int getType() {
		return 5;
	}

	/**
	 * Returns route index.
	 *
	 * @return 5
	 */
	public final int getMode() {
		return 5;
	}

	/**
	 * Returns map state.
	 *
	 * @return 2
	 */
	public final int getDepth() {
		return 2;
	}

	public final void onSelect(DataItem item) {
	}

	public void onItemsChanged(DataItem[] values, int count) {
		this.pointCount = count;
		this.points = values;
		this.mode = 2;
		this.owner.release(499);
		this.updateDistance();
	}

	/**
	 * Shows the distance to the first point when no point lies in view.
	 */
	protected final void updateDistance() {
		this.distance = 0;
		if (this.pointCount == 0) {
			this.owner.showDialog(Strings.get(308), Strings.get(109), 0, Integer.MAX_VALUE);
			return;
		}
		ImageHolder image = this.activeLayer.header;
		int originX = image.originY;
		int originY = image.originX;
		// Doubles the distance from the stored origin to the center, giving the full span of the
		// layer. Note that originY/originX are deliberately crossed with the local names, matching
		// how showLayer stores them.
		int sy = image.centerX - originX << 1;
		int sx = image.centerY - originY << 1;
		int maxX = originX + sy;
		int maxY = originY + sx;

		// A single point inside the open bounds is enough to keep the distance at 0 and skip the
		// message.
		for (int i = 0; i < this.pointCount; ++i) {
			if (this.points[i].tag <= originX || this.points[i].value <= originY
					|| this.points[i].tag >= maxX || this.points[i].value >= maxY) {
				continue;
			}
			// in view — distance remains 0
			return;
		}
		int imgW = image.extentX / 10;
		int imgH = image.extentY / 10;
		if (imgW < zoomLevels[0] || imgH < zoomLevels[0]) {
			// Integer division: a layer 50 units on its shorter side gives 200 / 50 = 4, so the
			// half-spans grow fourfold. A shorter side of zero here throws an ArithmeticException.
			int ratio = zoomLevels[0] / ((imgW < imgH) ? imgW : imgH);
			sy *= ratio;
			sx *= ratio;
		}
		int distSteps = 0;
		distSteps = countSteps((sy) >> 1, image.centerX, this.points[0].tag);
		int lonSteps = 0;
		lonSteps = countSteps((sx) >> 1, image.centerY, this.points[0].value);
		int stepsInt = 0;
		stepsInt = distSteps > lonSteps ? distSteps : lonSteps;
		this.distance = stepsInt;
		this.viewport.project(image.centerX, image.centerY);
		int cx = this.viewport.x;
		int cy = this.viewport.y;
		this.viewport.project(this.points[0].tag, this.points[0].value);
		int px = this.viewport.x;
		int py = this.viewport.y;
		// The squared sum is computed in int and can overflow when the projected points lie far
		// apart.
		int meters = FixedMath.sqrtInt((cx - px) * (cx - px) + (cy - py) * (cy - py));
		boolean isMetric = StoredSettings.isMetric();
		String formatted = new String(TextUtil.formatDistance(isMetric, meters, (byte) 1, '\u001a', false));
		String message = Strings.get(67, "<DISTANCE>", formatted);
		// Stage 1 makes onStart close this screen and set mode 3 once the text dialog is
		// confirmed.
		stage = 1;
		this.owner.showText(message, this);
	}

	/** Counts how often the distance between the values halves until it is below the step. */
	private static int countSteps(int step, int v1, int v2) {
		int steps = 0, d = v1 - v2;
		if (d < 0)
			d = -d;
		// Each pass halves the distance, so the result grows with the base-2 logarithm of |v1 -
		// v2| / step; a difference of 1000 with step 100 gives 4 steps (1000, 500, 250, 125 are
		// all at least 100, then 62 stops). A step of zero or less never ends the loop.
		while (d >= step) {
			++steps;
			d >>= 1;
		}
		return steps;
	}

	public final void onShow() {
	};

	public final void onHide() {
	};

	public final void onRefresh() {
	};

	/**
	 * Returns whether this screen is valid.
	 *
	 * @return always true
	 */
	public final boolean isValid() {
		return true;
	}

	public final long getDuration() {
		return this.timestamp;
	}

	public final TrafficEvent[] getSegments() {
		this.timestamp = this.activeLayer.header.timestamp;
		return this.activeLayer.header.segments;
	}

	public final int getCount() {
		return 173;
	}

	public final String getLabel() {
		return Strings.get(293);
	}

	public final String getSubtitle() {
		return null;
	}

	public void onStart() {
		switch (this.stage) {
			case 3: {
				this.owner.retry(this.pendingStage, false, false);
				break;
			}
			case 1: {
				this.mode = 3;
				this.owner.popScreen(1);
				break;
			}
		}
	}

	/**
	 * Clears the pending stage when waiting and closes the screen.
	 */
	public void onStop() {
		if (this.stage == 3) {
			this.pendingStage = -1;
			this.waiting = false;
		}
		this.owner.popScreen(1);
	}

	/**
	 * Continues routing from the current location once a location is found, or
	 * cancels the search.
	 *
	 * @param locating true if a location is available
	 */
	public final int getStatus() {
		return this.status;
	}

	public final void setLocating(boolean locating) {
		if (locating) {
			if (this.status == 1) {
				this.routeFromCurrent();
			}
		} else {
			this.owner.cancelSearch();
			this.status = 0;
		}
	}
}

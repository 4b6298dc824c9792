/*
 * Keeps a grid of 128-pixel map tiles around a cursor location and paints them with object layers,
 * overlays, pins, a position marker with its accuracy circle, and the zoom bar. Positions are
 * packed longs: the high word holds the horizontal coordinate and the low int the vertical one, in
 * units that shift by the zoom level. computeOrigin turns cursorItem into the view's top-left
 * origin, updateTileInfos maps that to tile positions, and paintTiles asks the renderer from the
 * app to build or reuse each tile. A worker thread started by the constructor waits on a lock and
 * runs a tile pass whenever update() signals it. Timer events reach isAccepted: event 2 refreshes
 * tiles, 5 advances the pin marker queue, and 6 hides the accuracy label. Many fields are static,
 * so cursor, tile order, accuracy and busy state are shared by every instance, and subclasses
 * supply the drawing filters, the overlay item and the key and scroll reactions.
 */
package inca.app.gui.map;

import app.core.ArrowImages;
import app.core.io.Controller;
import app.core.io.Filter;
import app.core.io.IncaTimer;
import app.core.io.TimerNode;
import app.core.io.Updater;
import app.location2.LocationItem;
import app.lookup.BitmapCache;
import app.lookup.DistanceFormat;
import app.lookup.FixedMath;
import app.lookup.Margins;
import app.lookup.StringTable;
import app.map.MapObject;
import app.map.RouteSegment;
import app.map.Tile;
import app.core.cell.CellInfo;
import app.route.RouteWalker;
import app.ui.widget.KeyCodes;
import app.text.font.BitmapFontBase;
import app.ui.widget.Surface;
import app.ui.widget.Component;
import app.ui.widget.FontBase;
import app.ui.widget.ToolkitImage;
import gfx.ui.widget.KeyListener;
import app.ui.widget.Toolkit;
import app.ui.widget.style.ConfigStore;
import app.ui.widget.geom.Bounds;
import app.ui.widget.text.ArrayGuard;
import inca.app.PolarisApp;
import inca.app.addressbook.AppSettings;
import inca.app.addressbook.AddressBook;
import inca.app.addressbook.TileStorage;
import inca.app.handlers.MapHandler;
import inca.app.listener.PinListener;
import inca.app.search.Searchable;
import inca.navigation.BreadcrumbTrail;
import inca.navigation.TrailPointIterator;
import inca.navigation.map.RenderCallback;

import java.util.Vector;

public abstract class MapView implements Filter, Updater, KeyListener, MapHandler, PinListener, Runnable, app.ui.widget.Painter {
	/**
	 * Renderer taken from the app; it builds, caches, drops and looks up tiles, and receives the
	 * render flag changes.
	 */
	private RenderCallback mapCache = null;
	protected PolarisApp app;
	/**
	 * Packed top-left corner of the view; Long.MIN_VALUE until computeOrigin first runs.
	 */
	public long origin = Long.MIN_VALUE;
	/**
	 * Columns of the tile grid, one more than needed to cover the width so a partly scrolled tile
	 * still fits; set by resize and shared by all instances.
	 */
	protected static int tileColumns = -1;
	private static int tileRows = -1;
	/**
	 * Row-major tile grid: the tile at row r and column c sits at r * tileColumns + c.
	 */
	protected Tile[] tiles = null;
	/**
	 * Positions of the current grid; updateTileInfos fills nextTileInfos and then swaps the two
	 * arrays, so neither is reallocated per pass.
	 */
	private RouteSegment[] tileInfos = null;
	private RouteSegment[] nextTileInfos = null;
	/**
	 * 1 means the user scrolls freely, 2 means the view follows the position readings;
	 * setTrackingMode is the only way to change it after construction.
	 */
	private byte keyState = (byte) -1;
	protected byte displayMode = 1;
	/**
	 * Mode 1 draws objects with draw mode 3, other modes with 2; mode 3 also draws the visible and
	 * overlay items per tile.
	 */
	private byte mode = (byte) 2;
	protected int mapWidth = -1, mapHeight = -1;
	protected int offsetX = 0, offsetY = 0;
	protected int paddingX = 0, paddingY = 0;
	/**
	 * Point the view centres on; computeOrigin derives origin from it, and scrollBy moves it.
	 */
	protected static LocationItem cursorItem = null;
	/**
	 * cursorPos holds the latest position reading; lastCursorPos is the copy the marker is drawn
	 * at when AppSettings.trafficWarned is off.
	 */
	private LocationItem cursorPos = null, lastCursorPos = null;
	private static LocationItem selectedItem = null;
	protected Component mapListener = null;
	/**
	 * Screen key last passed to activate; it is also passed to the renderer on every tile build.
	 */
	private static int lastKey = -1;
	private boolean tilesReady = false;
	public int zoom = 3;
	/**
	 * Holds the last horizontal accuracy passed to updateCellAccuracy; it sizes the accuracy
	 * circle and the label.
	 */
	private static int currentZoom = -1;
	private static int previousZoom = -1;
	private static TimerNode sharedTimer = null;
	/**
	 * renderFlags is the wanted flag set and appliedFlags what the renderer last received;
	 * applyRenderFlags sends only the bits that differ.
	 */
	public static int renderFlags = 0x00010001;
	public static int appliedFlags = 0x00010001;
	private boolean layoutValid = false;
	private static Thread workerThread = null;
	private Object lock = null;
	private boolean repaintRequested = false;
	private static ToolkitImage cursorImage = null;
	private static ToolkitImage locationImage = null;
	private static ToolkitImage cellIdImage = null;
	/**
	 * One row of cellColor pixels, at least mapWidth long, reused by drawSpan for every circle
	 * row.
	 */
	private static int[] rowBuffer = null;
	private int cellColor;
	private int cellStrokeColor;
	/**
	 * True while the last reading had state 1; the marker then uses the cell image.
	 */
	private static boolean cellMode = false;
	protected MapObject currentOverlayItem = null;
	protected MapObject pendingObject = null;
	protected MapObject pinnedItem = null;
	/**
	 * 0 before any reading, 1 while readings arrive, 2 after a null reading followed a valid one;
	 * in state 2 the marker is hidden.
	 */
	private byte lastFixState = 0;
	private boolean pendingRedraw = false;
	private boolean tileDirty = false;
	/**
	 * Counts readings since the last movement; updateZoomState compares it with frameThreshold to
	 * show the searchable tip.
	 */
	private static int frameCounter = 0;
	private static boolean tipShown = false;
	private static Searchable searchable = null;
	public static Controller controller = null;
	private static boolean hintShown = false;
	private static int frameThreshold = -1;
	public ZoomBar zoomBar = null;
	/**
	 * pendingItems and visibleItems belong to tag 119, pendingItemsList and overlayItems to tag
	 * 118; applyOverlays sets each pair together.
	 */
	private Vector pendingItems = null;
	protected MapObject[] visibleItems = null;
	private Vector pendingItemsList = null;
	protected MapObject[] overlayItems = null;
	/**
	 * Pin markers waiting to start and those already started; both are null when no drop is in
	 * progress.
	 */
	private Vector queuedWorkers = null;
	private Vector activeWorkers = null;
	private byte overlayMode = 1;
	private boolean layoutStale = false;
	/**
	 * 1 while the map is being scrolled by keys, reset to 0 when an arrow event arrives with the
	 * zoom bar closed or a selection ends.
	 */
	protected static byte keyActionState = 0;
	private boolean cursorMoved = false;
	/**
	 * Busy counter of setBusyState; a negative value makes paint show the scaled snapshot in
	 * fadeBuffer instead of the tiles.
	 */
	private static int holdCount = 0;
	/**
	 * Scaled-down snapshot of the inner tiles, mapWidth * mapHeight pixels, built by setBusyState.
	 */
	private static int[] fadeBuffer = null;
	/**
	 * tipPending asks the next reading to show the accuracy label; labelVisible keeps it on screen
	 * until timer event 6 or setTipPending(false).
	 */
	private boolean tipPending;
	private boolean labelVisible;
	private String accuracyText;
	private BitmapFontBase accuracyFont;
	private int accuracyColor;
	private int lastAccuracy;
	private int lastUnitsType;
	private TimerNode timeoutTimer = null;
	private TimerNode pendingTimer = null;
	/**
	 * Corner images drawn around the current overlay item by drawCursor.
	 */
	private static ToolkitImage cursorLeftTop = BitmapCache.loadBitmap("/i/map/cursor_left_top.png");
	private static ToolkitImage cursorLeftBottom = BitmapCache.loadBitmap("/i/map/cursor_left_bottom.png");
	private static ToolkitImage cursorRightTop = BitmapCache.loadBitmap("/i/map/cursor_right_top.png");
	private static ToolkitImage cursorRightBottom = BitmapCache.loadBitmap("/i/map/cursor_right_bottom.png");
	/**
	 * Set while a held arrow key scrolls; it makes the next key event count as handled and stops
	 * refreshOverlay from creating an overlay item.
	 */
	private boolean swallowKey = false;
	private static boolean cellIdVisible = false;
	public static boolean debugFlag = false;
	private static boolean paused = false;
	protected boolean loadingWorkers = false;
	private int cellThreshold;
	/**
	 * Index and rotation of the cached headingIcon, so the arrow image is loaded and rotated only
	 * when either changes.
	 */
	private int arrowIndex, arrowRotation;
	private ToolkitImage headingIcon = null;
	/**
	 * Counts hold repeats while the zoom bar is active; every eighth one is passed to
	 * handleKeyEvent.
	 */
	private static int repeatCounter = 0;
	/**
	 * Label of the tile under the cursor, copied after each tile pass and returned by
	 * getCountryCode.
	 */
	private static char[] cellIdChars = null;
	/**
	 * Tile coordinates of origin at the current zoom; update(Tile) uses them to decide whether a
	 * finished tile lies in the grid.
	 */
	private static int originTileX = -1;
	private static int originTileY = -1;
	/**
	 * Order in which paintTiles visits grid cells, centre first; built by resize.
	 */
	private static int[] tileOrder = null;
	/**
	 * Selection box of a running MapCursor scroll animation; activate restarts the animation from
	 * these values.
	 */
	private boolean selectionActive = false;
	private int selLeft = -1;
	private int selTop = -1;
	private int selRight = -1;
	private int selBottom = -1;
	/**
	 * Item being scrolled to by selectItem; pickItem and getCursorItem report it until applyItem
	 * clears it.
	 */
	private LocationItem pendingItem = null;
	/**
	 * Key release and hold handling does nothing while this is false.
	 */
	protected boolean enabled;

	/**
	 * Worker loop: the whole pass runs while holding lock, so update() blocks until a running pass
	 * ends, and an exception is printed and the loop goes on waiting.
	 */
	public void run() {
		while (true) {
			synchronized (this.lock) {
				try {
					if (this.repaintRequested == false) {
						// The flag test keeps a request made while this thread was outside the
						// lock from being lost, because that notify found no waiter.
						this.lock.wait();
					}
					this.repaintRequested = false;
					if (this.mapListener != null) {
						paintTiles(true);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Centres the view on src: cursorItem becomes a new type 11 item with src's coordinates while
	 * selectedItem keeps src itself; clearing layoutValid makes the next updateTileInfos rebuild
	 * the grid positions. A null src changes nothing.
	 */
	private void setSelectedItem(LocationItem src) {
		if (src != null) {
			src.updatePacked();
			cursorItem = new LocationItem((byte) 11);
			cursorItem.setCoordinates(src);
			selectedItem = src;
			layoutValid = false;
			onChanged();
		}
	}

	/** Sets only the top inset (offsetX), as the map cursor's top margin. */
	public final void setOffsetX(int x) {
		this.offsetX = x;
	}

	/**
	 * x and y are the top and bottom insets and p and r the left and right padding; findNearby and
	 * zoomForSize subtract them from the usable area, and computeOrigin centres vertically above
	 * the bottom inset.
	 */
	public final void setOffsets(int x, int y, int p, int r) {
		this.offsetX = x;
		this.offsetY = y;
		this.paddingX = p;
		this.paddingY = r;
	}

	/**
	 * Picks, in order, the current overlay item's location, pendingItem, selectedItem, or a
	 * lat/lon-refreshed copy of cursorItem. The local zoom value is only a marker: when
	 * selectedItem is chosen it becomes 0 so that item keeps its own zoom level, while any other
	 * choice gets the view's zoom. The overlay is refreshed first so a stale or missing one is
	 * replaced.
	 */
	public final LocationItem pickItem(boolean keepOriginal) {
		int zoom = 1;
		LocationItem result = null;
		if (currentOverlayItem == null) {
			refreshOverlay(false);
		}
		if (currentOverlayItem != null) {
			result = currentOverlayItem.getLocation();
		}
		if (result == null) {
			if (pendingItem != null) {
				result = pendingItem;
			} else if (selectedItem != null) {
				result = selectedItem;
				result.updatePacked();
				zoom = 0;
			} else if (cursorItem != null) {
				result = cursorItem.copy();
				result.updateLatLon();
			}
		}
		if (zoom != 0 && result != null) {
			result.setZoomLevel(this.zoom);
		}
		// Unless keepOriginal is set, a type 20 result comes back as a new LocationItem with recomputed
		// lat/lon.
		if (!keepOriginal && result.type == 20) {
			LocationItem copy = new LocationItem();
			copy.setCoordinates(result);
			copy.updateLatLon();
			return copy;
		}
		return result;
	}

	/**
	 * Returns pendingItem itself, or a copy of cursorItem with lat/lon recomputed from its packed
	 * coordinates, or null when neither exists.
	 */
	public final LocationItem getCursorItem() {
		LocationItem result = null;
		if (pendingItem != null) {
			result = pendingItem;
		} else if (cursorItem != null) {
			result = cursorItem.copy();
			result.updateLatLon();
		}
		return result;
	}

	public final long getOrigin() {
		return this.origin;
	}

	/**
	 * Pins item with tag 113 on the tile holding it at the current zoom: the packed coordinates
	 * are scaled to tile coordinates and the renderer builds that tile. A null item removes the
	 * pin, and the view is notified either way.
	 */
	public final void setCursorItem(LocationItem item) {
		if (item != null) {
			selectedItem = item;
			RouteSegment probe = new RouteSegment(RouteWalker.scaleShift((long) RouteWalker.highWord(item.packedCoords), this.zoom),
					RouteWalker.scaleShift((long) (int) item.packedCoords, this.zoom), (short) this.zoom);
			Tile cached = this.mapCache.buildTile(probe, appliedFlags, false, lastKey);
			this.pinnedItem = new MapObject((byte) 113, item, cached);
		} else {
			this.pinnedItem = null;
		}
		onChanged();
	}

	public final LocationItem getCellItem() {
		if (this.pinnedItem == null) {
			return null;
		}
		return this.pinnedItem.getLocation();
	}

	/**
	 * Clearing layoutValid forces the next updateTileInfos to rebuild positions even at an
	 * unchanged zoom; the controller hears only of a real change.
	 */
	final void setZoom(int newZoom) {
		boolean update = this.zoom != newZoom;
		this.zoom = newZoom;
		this.layoutValid = false;
		if (update && controller != null) {
			controller.onZoomLevel(newZoom);
		}
	}

	/**
	 * Raising the address book count makes paintTiles rebuild every tile whose level no longer
	 * equals the count, so the new mode shows on all tiles.
	 */
	public final void setMode(byte newMode) {
		this.mode = newMode;
		AddressBook.incrementModCount();
	}

	public final void setDisplayMode(byte newDisplayMode) {
		this.displayMode = newDisplayMode;
	}

	/** True in display mode 2 (the cursor view MapCursor sets), false in the plain mode 1. */
	public final boolean getDisplayMode() {
		return this.displayMode == (byte) 2;
	}

	/** The zoom bar, which also draws the map scale; null until the first zoom step made it. */
	public final ZoomBar getScaleBar() {
		return this.zoomBar;
	}

	/**
	 * The route and satellite imagery are tile layers drawn in paint, not components of their own,
	 * so there is no separate layer to show or hide: null, which the navigation screen skips.
	 */
	public final Component getRouteLayer() {
		return null;
	}

	public final Component getSatelliteLayer() {
		return null;
	}

	/**
	 * mapListener is the component this view repaints and invalidates; removing it also cancels
	 * the timer that would hide the accuracy label.
	 */
	public final void setCursorListener(Component listener) {
		this.mapListener = listener;
		if (listener == null && this.timeoutTimer != null) {
			IncaTimer.cancel(this.timeoutTimer);
		}
	}

	/**
	 * Traffic on the map sets bits 0x20000 and 2, traffic polylines alone set bit 2; no bit is
	 * cleared here, and only changed bits reach the renderer.
	 */
	public final void setBusy() {
		if (AppSettings.trafficOnMap) {
			renderFlags |= 0x20000;
			renderFlags |= 2;
		} else if (AppSettings.trafficPolylines) {
			renderFlags |= 2;
		}
		applyRenderFlags();
	}

	/**
	 * mapCache must be set before resize, which starts the renderer and fills the tile positions;
	 * resize passes false so no onChanged call reaches the subclass during construction.
	 */
	public MapView(PolarisApp polarisApp) {
		this.app = polarisApp;
		this.mapCache = this.app.getRenderer();
		this.accuracyText = "";
		ConfigStore config = ConfigStore.getInstance();
		this.cellThreshold = config.getInt("distanceToShowGpsAsCell", null);
		this.accuracyFont = (BitmapFontBase) config.getObject("MapAccuracy", null);
		this.accuracyColor = config.getIntValue("MapAccuracy", null);
		this.cellColor = config.getIntValue("MapAccuracy", "cellId");
		// Each colour gets its configured alpha in the top byte, for example alpha 0x80 turns
		// 0x3366CC into 0x803366CC.
		int alpha = config.getInt("MapAccuracy.cellId", "alpha");
		this.cellColor |= alpha << 24;
		this.cellStrokeColor = config.getIntValue("MapAccuracy", "cellIdStroke");
		alpha = config.getInt("MapAccuracy.cellIdStroke", "alpha");
		this.cellStrokeColor |= (alpha << 24);
		Toolkit toolkit = Toolkit.getInstance();
		resize(toolkit.getWidth(null), toolkit.getHeight(null), false);
		// The lock must exist before the thread starts, because run synchronizes on it at once;
		// each construction starts another worker thread.
		this.lock = new Object();
		workerThread = new Thread(this, "MainMapWorker");
		workerThread.start();
		Tile.paintTiles(BitmapCache.loadBitmap("/i/map/tile_bkgrnd.png"));
		if (cursorImage == null) {
			cursorImage = BitmapCache.loadBitmap("/i/map/cursor.png");
		}
		if (locationImage == null) {
			locationImage = BitmapCache.loadBitmap("/i/location_pin/current_location.png");
		}
		if (cellIdImage == null) {
			cellIdImage = BitmapCache.loadBitmap("/i/cellid_center/cellid_center.png");
		}
		// Both positions start as type 12 items; handlePointerEvent fills them from readings.
		this.cursorPos = new LocationItem((byte) 12);
		this.lastCursorPos = new LocationItem((byte) 12);
		// Runs after resize so the tile array already exists and its length can be given to the
		// renderer.
		resetCache();
	}

	public final void initZoomScale() {
		if (this.zoomBar != null) {
			this.zoomBar.initScale();
		}
	}

	/**
	 * A key of -1 keeps the previous screen key. With updates on, keys 41, 42, 43 and 45 return
	 * the renderer to flags 0x10001: the XOR finds flipped bits, bit 0x20000 resumes the renderer
	 * and bit 2 invalidates it; for example appliedFlags 0x30003 gives 0x20002 and both happen.
	 * Other keys send renderFlags instead. Then the view is recentred, overlays and pin drops
	 * restart, the renderer cache is reset and input is enabled.
	 */
	public final void activate(int key) {
		if (key != -1) {
			lastKey = key;
			if (AppSettings.hasUpdates) {
				if (lastKey == 41 || lastKey == 43 || lastKey == 42 || lastKey == 45) {
					// these screens go back to the default render flags
					int changed = 0x10001 ^ appliedFlags;
					if (changed != 0) {
						if ((changed & 0x20000) == 0x20000) {
							this.mapCache.resume();
						}
						if ((changed & 2) == 2) {
							this.mapCache.invalidate();
						}
						appliedFlags = 0x10001;
					}
				} else {
					applyRenderFlags();
				}
			}
		}
		this.mapCache.start();
		computeOrigin();
		refreshOverlay(true);
		loadPendingItems();
		this.layoutStale = false;
		resetCache();
		if (this.selectionActive && this.mapListener != null && this.mapListener instanceof MapCursor && this.selectionActive) {
			// The box is stored as corners but setSelectionBox takes an origin and size, so the
			// widths are recomputed from them.
			this.setSelectionBox(this.selLeft, this.selRight - this.selLeft, this.selTop, this.selBottom - this.selTop);
		}
		onChanged();
		this.enabled = true;
	}

	/**
	 * Only the differing bits are passed on, for example renderFlags 0x10003 against appliedFlags
	 * 0x10001 sends 2; nothing is sent when both match.
	 */
	private void applyRenderFlags() {
		int flags = renderFlags;
		flags ^= appliedFlags;
		if (flags != 0) {
			this.mapCache.setZoom(flags);
			appliedFlags = renderFlags;
		}
	}

	/**
	 * Drops overlays and renderer state, then runs activate again with the stored screen key.
	 */
	public final void reactivate() {
		clear();
		activate(lastKey);
	}

	/**
	 * Advances the pin marker queue, one marker at a time: called by timer event 5 and by
	 * notifyChanged when a marker finishes. An empty queue is nulled and the same call ends the
	 * drop, showing the pending bubble if loading was still on and detaching the first started
	 * marker's layer.
	 */
	private void processPending() {
		boolean hasWork = false;
		if (this.queuedWorkers != null && !this.queuedWorkers.isEmpty()) {
			hasWork = true;
			PinMarker marker = (PinMarker) this.queuedWorkers.elementAt(0);
			// The marker leaves the queue before it starts: without a layer it ends at once and
			// calls back here for the next one.
			this.queuedWorkers.removeElementAt(0);
			this.activeWorkers.addElement(marker);
			marker.start(this, this.mapListener);
		} else {
			this.queuedWorkers = null;
		}
		if (!hasWork) {
			if (this.loadingWorkers && controller != null) {
				controller.showPendingBubble();
			}
			this.loadingWorkers = false;
			if (this.activeWorkers != null && this.activeWorkers.elementAt(0) != null) {
				PinMarker marker = (PinMarker) this.activeWorkers.elementAt(0);
				marker.mapLayer = null;
			}
			this.activeWorkers = null;
		}
	}

	/**
	 * Takes the address book's pending entries, wraps each in a PinMarker and queues them; timer
	 * event 5, which isAccepted routes to processPending, starts the first. With no entries the
	 * bubble is shown at once and loading ends.
	 */
	protected final void loadPendingItems() {
		this.loadingWorkers = true;
		Vector items = this.app.addressBook.takePendingEntries();
		if (items == null || items.size() == 0) {
			this.queuedWorkers = null;
			this.activeWorkers = null;
			if (controller != null) {
				controller.showPendingBubble();
			}
			this.loadingWorkers = false;
		} else {
			int count = items.size();
			this.queuedWorkers = new Vector(count);
			this.activeWorkers = new Vector(count);
			for (int i = 0; i < count; i++) {
				PinMarker marker = new PinMarker((LocationItem) items.elementAt(i), this);
				this.queuedWorkers.addElement(marker);
			}
			if (count > 0) {
				IncaTimer.schedule(5, this, 500);
			}
		}
	}

	/**
	 * Drops every overlay, pinned and pending object and resets the renderer, leaving the tile
	 * grid in place.
	 */
	public final void clear() {
		this.currentOverlayItem = null;
		this.pendingObject = null;
		this.pinnedItem = null;
		this.pendingItemsList = null;
		this.overlayItems = null;
		this.pendingItems = null;
		this.visibleItems = null;
		keyActionState = 0;
		if (this.pendingTimer != null) {
			this.pendingTimer = null;
		}
		resetFlags();
	}

	/**
	 * Called after every change of view position, zoom, selection or overlays; subclasses react,
	 * for example by scheduling a repaint.
	 */
	public abstract void onChanged();

	/** A pin marker finished its drop: the next queued marker starts, or loading ends. */
	public final void notifyChanged() {
		flushPending();
	}

	/**
	 * State 1 always switches to free scrolling; state 2 switches to following only while
	 * AppSettings.trafficWarned is set; other values change nothing.
	 */
	public final void setTrackingMode(byte state) {
		switch (state) {
		case 1:
			this.keyState = 1;
			break;
		case 2:
			if (this.keyState != 2 && AppSettings.trafficWarned) {
				this.keyState = 2;
			}
		}
	}

	/**
	 * Action opens back handling or, with the zoom bar active, commits the zoom; '*' and '#',
	 * directly or as the app maps them, call handleSelect with false and true. Arrow keys end key
	 * scrolling when the zoom bar is closed, and left and right step the zoom when it is open.
	 */
	public boolean handleKeyEvent(int keyCode) {
		boolean handled = false;
		if (keyCode != KeyCodes.KEY_UP && keyCode != KeyCodes.KEY_DOWN && keyCode != KeyCodes.KEY_LEFT && keyCode != KeyCodes.KEY_RIGHT) {
			if (keyCode == KeyCodes.KEY_ACTION) {
				if (this.zoomBar == null || !this.zoomBar.isActive()) {
					handleBack();
				} else {
					this.zoomBar.commitZoom();
				}
				handled = true;
			} else if (42 == keyCode || this.app.isCharSupported('*', (char) keyCode) || 42 == keyCode || this.app.isCharSupported((char) keyCode, '*')) {
				handleSelect(false);
				handled = true;
			} else if (35 == keyCode || this.app.isCharSupported('#', (char) keyCode) || 35 == keyCode || this.app.isCharSupported((char) keyCode, '#')) {
				handleSelect(true);
				handled = true;
			}
		} else if (this.zoomBar == null || !this.zoomBar.isActive()) {
			if (keyActionState == 1) {
				keyActionState = 0;
			}
		} else if (keyCode == KeyCodes.KEY_LEFT || keyCode == KeyCodes.KEY_RIGHT) {
			this.zoomBar.stepZoom(keyCode == KeyCodes.KEY_RIGHT);
		}
		// A hold that just scrolled the map makes this event count as handled.
		if (this.swallowKey) {
			this.swallowKey = false;
			handled = true;
		}
		return handled;
	}

	public abstract void handleSelect(boolean zoomIn);

	public abstract void handleBack();

	/**
	 * Each released arrow moves the map 24 pixels; held arrows move 12 per repeat. Returns false
	 * when disabled, when the open zoom bar takes the keys, or for non-arrow keys, leaving those
	 * to other listeners; otherwise mapListener must be set.
	 */
	public boolean handleKeyRelease(int keyCode) {
		this.swallowKey = false;
		if (!this.enabled) {
			return false;
		}
		if (this.zoomBar != null && this.zoomBar.isVisible() && this.zoomBar.isActive()) {
			return false;
		}
		if (keyCode == KeyCodes.KEY_UP) {
			scrollBy(0, -24);
		} else if (keyCode == KeyCodes.KEY_DOWN) {
			scrollBy(0, 24);
		} else if (keyCode == KeyCodes.KEY_LEFT) {
			scrollBy(-24, 0);
		} else if (keyCode == KeyCodes.KEY_RIGHT) {
			scrollBy(24, 0);
		} else {
			return false;
		}
		this.mapListener.repaint();
		return true;
	}

	/**
	 * With the zoom bar active every hold repeat is consumed, but the counter lets every eighth
	 * through to handleKeyEvent: calls one to seven raise it to 7, and the eighth resets it and
	 * passes on.
	 */
	public final boolean handleKeyHold(int keyCode) {
		if (!this.enabled) {
			return false;
		}
		if (this.zoomBar != null && this.zoomBar.isActive()) {
			if (repeatCounter == 7) {
				repeatCounter = 0;
				return handleKeyEvent(keyCode);
			}
			++repeatCounter;
			return true;
		}
		boolean handled = true;
		int dx = 0;
		int dy = 0;
		if (keyCode == KeyCodes.KEY_UP) {
			dy = -12;
		} else if (keyCode == KeyCodes.KEY_DOWN) {
			dy = 12;
		} else if (keyCode == KeyCodes.KEY_LEFT) {
			dx = -12;
		} else if (keyCode == KeyCodes.KEY_RIGHT) {
			dx = 12;
		} else {
			handled = false;
		}
		if (handled) {
			this.swallowKey = true;
			scrollBy(dx, dy);
		} else {
			this.swallowKey = false;
		}
		return handled;
	}

	/**
	 * Moves cursorItem by a pixel delta turned into packed units by the zoom shift, for example dx
	 * 24 at zoom 3 moves 192 units; packClamped keeps the result in range. Scrolling switches to
	 * free mode, drops the selected item, recentres, resets the tip counter and stops controller
	 * following.
	 */
	public final void scrollBy(int dx, int dy) {
		if (keyActionState != 1) {
			keyActionState = 1;
		}
		this.setTrackingMode((byte) 1);
		int packedOffsetX = dx << this.zoom;
		int packedOffsetY = dy << this.zoom;
		cursorItem.packedCoords = RouteWalker.packClamped(
				RouteWalker.highWord(cursorItem.packedCoords) + packedOffsetX,
				(int) cursorItem.packedCoords + packedOffsetY);
		LocationItem item = cursorItem;
		item.setProxied(false);
		selectedItem = null;
		computeOrigin();
		onChanged();
		if (this.zoomBar != null && this.zoomBar.isActive() && dy != 0) {
			this.zoomBar.updateLabel();
		}
		updateZoomState(false);
		if (controller != null) {
			controller.stopFollowing();
		}
	}

	/**
	 * Draws breadcrumbs from the renderer's trail iterator, choosing the image set by break point
	 * and the image by the iterator's count, and centres each on its point using the size of the
	 * first breadcrumb image.
	 */
	private void drawPins(Surface canvas) {
		int halfWidth = BreadcrumbTrail.breadcrumbImages[0].getWidth() >> 1;
		int halfHeight = BreadcrumbTrail.breadcrumbImages[0].getHeight() >> 1;
		TrailPointIterator iter = this.mapCache.getRerouter(this.zoom, 15);
		while (!iter.isFinished()) {
			int x = iter.getX();
			int y = iter.getY();
			ToolkitImage img = iter.isBreakPoint() ? BreadcrumbTrail.breadcrumbImages[iter.getCount()]
					: BreadcrumbTrail.breadcrumbImagesAlt[iter.getCount()];
			long deltaPacked = RouteWalker.deltaPacked(x, y, this.zoom, this.origin);
			int iterX = RouteWalker.highWord(deltaPacked) - halfWidth;
			int iterY = (int) deltaPacked - halfHeight;
			canvas.drawImage(img, iterX, iterY);
			iter.advance();
		}
	}

	/**
	 * Draws the object layers of each tile with the canvas moved to the tile's screen corner, so
	 * objects use tile-local coordinates. Rows are culled by their first tile, each 128 pixels
	 * tall: a row starting at y -200 ends at -72, above a clip starting at 0, and is skipped.
	 * Layer 1 is drawn only with traffic on the map.
	 */
	private void drawTiles(Surface canvas) {
		// A negative busy count with the zoom bar open means paint shows the fade snapshot
		// instead.
		if (this.zoomBar != null && this.zoomBar.isActive() && holdCount != 0 && holdCount < 0) {
			return;
		}
		int visibleTop = canvas.getClipY();
		int visibleHeight = canvas.getClipHeight();
		int drawMode = this.mode == (byte) 1 ? 3 : 2;
		for (int row = 0; row < tileRows; ++row) {
			Tile firstTile = this.tiles[row * tileColumns];
			if (firstTile != null) {
				long heightForRow = RouteWalker.deltaPacked(RouteWalker.highWord(firstTile.position),
						(int) firstTile.position, firstTile.zoom, this.origin);
				if ((int) heightForRow + 128 < visibleTop || (int) heightForRow > visibleTop + visibleHeight) {
					continue;
				}
			}
			for (int col = 0; col < tileColumns; ++col) {
				int index = row * tileColumns + col;
				Tile tile = this.tiles[index];
				if (tile != null && tile.layerItems != null && tile.layerImages[0] != null && tile.layerItems != null) {
					long tilePos = RouteWalker.deltaPacked(
							RouteWalker.highWord(tile.position), (int) tile.position,
							tile.zoom, this.origin);
					int tileLeft = RouteWalker.highWord(tilePos);
					int tileTop = (int) tilePos;
					canvas.translate(tileLeft, tileTop);
					for (int layerIdx = 0; layerIdx < tile.layerItems.length; ++layerIdx) {
						// In mode 3, the visible and overlay items belonging to this tile follow;
						// overlayItems is walked backwards, so with sortByPosition's descending
						// order the items lower on screen are drawn last.
						if (layerIdx != 1 || AppSettings.trafficOnMap) {
							MapObject[] items = (MapObject[]) tile.layerItems[layerIdx];
							if (items != null && items.length > 0) {
								for (int objIdx = 0; objIdx < items.length; ++objIdx) {
									if (this.shouldDrawItem(debugFlag && (items[objIdx].zoomLevel == 116 || items[objIdx].zoomLevel == 115),
											items[objIdx])) {
										items[objIdx].draw(canvas, (byte) drawMode);
									}
								}
							}
						}
					}
					if (this.mode == (byte) 3) {
						if (this.visibleItems != null) {
							for (int visibleIdx = 0; visibleIdx < this.visibleItems.length; ++visibleIdx) {
								if (this.visibleItems[visibleIdx].context.equals(tile)
										&& this.acceptsVisible(this.visibleItems[visibleIdx])) {
									this.visibleItems[visibleIdx].draw(canvas, (byte) drawMode);
								}
							}
						}
						if (this.overlayItems != null) {
							for (int overlayIdx = this.overlayItems.length - 1; overlayIdx >= 0; --overlayIdx) {
								if (this.overlayItems[overlayIdx].context.equals(tile)
										&& this.acceptsOverlay(this.overlayItems[overlayIdx])) {
									this.overlayItems[overlayIdx].draw(canvas, (byte) drawMode);
								}
							}
						}
					}
					// Undoing the translation returns the canvas to screen coordinates for the
					// next tile.
					canvas.translate(-tileLeft, -tileTop);
				}
			}
		}
		// Overlay, current item and pin are left out while pin markers are still dropping.
		if (!this.loadingWorkers) {
			drawOverlay(canvas, (byte) drawMode, null);
			// The current overlay item is drawn unless it has zoomLevel 111 while traffic is off;
			// with traffic on, drawOverlay itself skips a null item.
			if (this.currentOverlayItem != null && this.currentOverlayItem.zoomLevel != 111 || AppSettings.trafficOnMap) {
				drawOverlay(canvas, (byte) drawMode, this.currentOverlayItem);
			}
			drawOverlay(canvas, (byte) 2, this.pinnedItem);
		}
	}

	protected abstract boolean shouldDrawItem(boolean highlight, MapObject item);

	protected abstract boolean acceptsOverlay(MapObject item);

	protected abstract boolean acceptsVisible(MapObject item);

	/**
	 * Draws a single object in the local coordinates of the tile its context names; nothing is
	 * drawn for a null item or when the renderer holds no tile for it.
	 */
	private void drawOverlay(Surface canvas, byte drawMode, MapObject item) {
		if (item != null) {
			RouteSegment pos = item.context;
			Tile tile = this.mapCache.getTile(pos);
			if (tile != null) {
				long tilePos = RouteWalker.deltaPacked(
						RouteWalker.highWord(tile.position), (int) tile.position,
						tile.zoom, this.origin);
				int tileLeft = RouteWalker.highWord(tilePos);
				int tileTop = (int) tilePos;
				canvas.translate(tileLeft, tileTop);
				item.draw(canvas, drawMode);
				canvas.translate(-tileLeft, -tileTop);
			}
		}
	}

	/**
	 * Draws the accuracy circle and the position marker; returns true only when the marker was
	 * inside the view. The radius is the accuracy doubled, shifted by zoom and halved, at least 9
	 * pixels: accuracy 100 at zoom 3 gives 200 >> 3 = 25, then 12. The circle is drawn only when
	 * its bounding square meets the view.
	 */
	private boolean drawLocationPin(Surface canvas) {
		if (!this.layoutValid) {
			return false;
		}
		long coords;
		if (AppSettings.trafficWarned) {
			coords = this.cursorPos.packedCoords;
		} else {
			coords = this.lastCursorPos.packedCoords;
		}
		// View size in packed units, used to test whether the marker position lies inside the
		// visible area.
		int mapW = this.mapWidth << this.zoom;
		int mapH = this.mapHeight << this.zoom;
		int posX = RouteWalker.highWord(coords);
		int posY = (int) coords;
		long pinPos = RouteWalker.deltaPacked(posX, posY, this.zoom, this.origin);
		int px = RouteWalker.highWord(pinPos);
		int py = (int) pinPos;
		if (currentZoom > 0 && rowBuffer != null) {
			int radius = (currentZoom << 1 >> this.zoom) / 2;
			if (radius < 9) {
				radius = 9;
			}
			if (py + radius >= 0 && py - radius < this.mapHeight && px + radius >= 0
					&& px - radius < this.mapWidth) {
				// filled accuracy circle, midpoint algorithm
				int d = 1 - radius;
				int de = 1;
				int dse = radius * -2;
				int dx = 0;
				int dy = radius;
				// Each midpoint step draws two horizontal spans mirrored about the centre row, one
				// for each octant pair, so the rows fill the disc.
				drawSpan(canvas, px - radius, py, py, radius * 2);
				while (dx < dy) {
					if (d >= 0) {
						drawSpan(canvas, px - dx, py + dy, py - dy, dx * 2);
						dy--;
						dse += 2;
						d += dse;
					}
					dx++;
					de += 2;
					d += de;
					// Leaves out the span for the step where dx has moved past dy.
					if (dx != dy + 1) {
						drawSpan(canvas, px - dy, py + dx, py - dx, dy * 2);
					}
				}
			}
		}
		if (posX >= RouteWalker.highWord(this.origin) && posY >= (int) this.origin
				&& posX <= RouteWalker.highWord(this.origin) + mapW
				&& posY <= (int) this.origin + mapH) {
			// The plain marker is used only outside cell mode and while the accuracy does not
			// exceed cellThreshold; otherwise the cell image.
			ToolkitImage pinImage = !cellMode && currentZoom <= this.cellThreshold ? locationImage : cellIdImage;
			if (this.labelVisible && this.keyState == 2) {
				canvas.setFont(this.accuracyFont);
				canvas.setColor(this.accuracyColor);
				canvas.drawString(this.accuracyText, px - this.accuracyFont.stringWidth(this.accuracyText) / 2,
						py - this.accuracyFont.getLineHeight() / 2 + cellIdImage.getHeight());
			}
			int pinX = RouteWalker.highWord(pinPos) - (pinImage.getWidth() >> 1);
			int pinYOffset = (int) pinPos - (pinImage.getHeight() >> 1);
			canvas.drawImage(pinImage, pinX, pinYOffset);
			return true;
		}
		return false;
	}

	/**
	 * Draws one horizontal run at rows y0 and y1 from rowBuffer, clipped to the map width. An end
	 * pixel gets the stroke colour only where the run really ends inside the view; a clipped end
	 * keeps the fill colour, so the outline never shows at the screen edge. Both ends are reset
	 * afterwards so rowBuffer stays all fill colour.
	 */
	private final void drawSpan(Surface canvas, int x, int y0, int y1, int length) {
		int bx, ex;
		if (x + length > 0 && x < this.mapWidth) {
			if (y0 >= 0 && y0 < this.mapHeight || y1 >= 0 && y1 < this.mapHeight) {
				bx = x;
				if (x < 0) {
					bx = 0;
					rowBuffer[0] = this.cellColor;
				} else {
					rowBuffer[0] = this.cellStrokeColor;
				}
				if ((ex = x + length - 1) >= this.mapWidth) {
					ex = this.mapWidth - 1;
					rowBuffer[ex - bx] = this.cellColor;
				} else {
					rowBuffer[ex - bx] = this.cellStrokeColor;
				}
				canvas.drawRGB(rowBuffer, 0, bx, y0, ex - bx + 1, 1, true);
				if (y1 != y0) {
					canvas.drawRGB(rowBuffer, 0, bx, y1, ex - bx + 1, 1, true);
				}
				rowBuffer[0] = this.cellColor;
				rowBuffer[ex - bx] = this.cellColor;
			}
		}
	}

	/**
	 * Draws the centre crosshair when no overlay item is current, or the item has zoomLevel 111
	 * while traffic is off; otherwise four corner images 4 pixels away from the item's tileKey
	 * position. Nothing is drawn while the zoom bar is open with a non-zero busy count.
	 */
	protected void drawCursor(Surface canvas) {
		if (this.zoomBar != null && this.zoomBar.isActive() && holdCount != 0) {
			return;
		}
		MapObject item = null;
		if (cursorImage != null && (this.currentOverlayItem == null
				|| this.currentOverlayItem.zoomLevel == 111 && !AppSettings.trafficOnMap)) {
			// Subtraction binds before the shift, so this centres the image: width 240 and image
			// 20 give 110.
			int cursorX = this.mapWidth - cursorImage.getWidth() >> 1;
			int cursorY = this.mapHeight - cursorImage.getHeight() >> 1;
			int clipY = canvas.getClipY();
			int clipHeight = canvas.getClipHeight();
			if (cursorY + cursorImage.getHeight() > clipY && cursorY < clipY + clipHeight) {
				canvas.drawImage(cursorImage, cursorX, cursorY);
			}
		} else if (this.currentOverlayItem != null) {
			if (this.currentOverlayItem.zoomLevel == 111 && !AppSettings.trafficOnMap) {
				return;
			}
			item = this.currentOverlayItem;
		}
		if (item != null) {
			long aPos = RouteWalker.deltaPacked(
					RouteWalker.highWord(item.tileKey), (int) item.tileKey,
					this.zoom, this.origin);
			int aPosVal = RouteWalker.highWord(aPos);
			int tileY = (int) aPos;
			canvas.drawImage(cursorLeftTop, aPosVal - 4 - cursorLeftBottom.getWidth(),
					tileY - 4 - cursorRightTop.getHeight());
			canvas.drawImage(cursorRightTop, aPosVal + 4, tileY - 4 - cursorRightTop.getHeight());
			canvas.drawImage(cursorLeftBottom, aPosVal - 4 - cursorLeftBottom.getWidth(), tileY + 4);
			canvas.drawImage(cursorRightBottom, aPosVal + 4, tileY + 4);
		}
	}

	/**
	 * Rebuilds the grid for a new size; an unchanged size does nothing. Each dimension gets one
	 * tile more than it needs: 240 by 320 pixels gives 3 columns and 4 rows. tileOrder is then
	 * filled centre first; for 3 by 4 it becomes 4, 1, 3, 7, 5, 0, 6, 8, 2, followed by the bottom
	 * row 9, 10, 11 from the edge pass.
	 */
	private void resize(int newWidth, int newHeight, boolean invalidate) {
		if (this.mapWidth != newWidth || this.mapHeight != newHeight) {
			int nw = newWidth;
			int nh = newHeight;
			this.mapWidth = nw;
			this.mapHeight = nh;
			tileColumns = (this.mapWidth + 128 - 1) / 128 + 1;
			tileRows = (this.mapHeight + 128 - 1) / 128 + 1;
			// tile load order: a spiral starting at the center tile
			tileOrder = new int[tileColumns * tileRows];
			int[] visitOrder = new int[tileColumns * tileRows];
			int tileCount = 0;
			for (int i = 0; i < tileOrder.length; ++i) {
				tileOrder[i] = -1;
				visitOrder[i] = -1;
			}
			int maxDim = tileRows < tileColumns ? tileRows : tileColumns;
			int centerIdx = maxDim * maxDim >> 1;
			int diff = tileColumns - tileRows;
			if (diff > 0) {
				centerIdx = tileColumns * tileRows >> 1;
			}
			// On a square grid with an even side the centre moves one cell right.
			if (diff == 0 && maxDim >> 1 << 1 == maxDim) {
				++centerIdx;
			}
			// With 10 or fewer columns this is true only when centerIdx is in column 0; for
			// example 3 columns and index 6 give 60 / 3 = 20, equal to 2 * 10, so the centre moves
			// to 7.
			if (centerIdx * 10 / tileColumns == centerIdx / tileColumns * 10) {
				centerIdx += tileColumns >> 1;
			}
			int rings = (maxDim + 1) / 2;
			int[] offsetsCol = new int[] { -tileColumns, -1, tileColumns, 1 };
			int[] offsetsRow = new int[] { -1, tileColumns, 1, -tileColumns };
			for (int ring = 0; ring < rings; ++ring) {
				if (ring == 0) {
					tileOrder[tileCount] = centerIdx;
					visitOrder[centerIdx] = tileCount++;
				} else {
					int rot = 0;
					int seg = 1;
					int sign = 1;
					// Ring r takes 2r steps; each step adds four cells, one along each direction,
					// offset sideways by rot, which alternates sign and grows: 0, 1, -1, 2 and so
					// on.
					for (int step = 0; step < ring * 2; ++step) {
						int dist = ring;
						for (int j = 0; j < offsetsCol.length; ++j) {
							int idx = centerIdx + dist * offsetsCol[j] + rot * offsetsRow[j];
							if (idx < tileOrder.length) {
								tileOrder[tileCount] = idx;
								visitOrder[idx] = tileCount++;
							}
						}
						rot += sign * seg++;
						sign = -sign;
					}
				}
			}
			// Spiral rings only cover the smaller dimension, so the leftover first column (wider
			// grids) or last row (taller grids) is appended next.
			if (diff > 0) {
				for (int rowIdx = 0; rowIdx < tileRows; ++rowIdx) {
					int idx = rowIdx * tileColumns;
					tileOrder[tileCount] = idx;
					visitOrder[idx] = tileCount++;
				}
			} else if (diff < 0) {
				for (int colIdx = 0; colIdx < tileColumns; ++colIdx) {
					int idx = tileRows * (tileColumns - 1) + colIdx + 1;
					tileOrder[tileCount] = idx;
					visitOrder[idx] = tileCount++;
				}
			}
			// When more than one cell is still unvisited, all remaining cells are appended in
			// index order.
			if (tileCount < visitOrder.length - 1) {
				for (int idx = 0; idx < visitOrder.length; ++idx) {
					if (visitOrder[idx] == -1) {
						tileOrder[tileCount] = idx;
						visitOrder[idx] = tileCount++;
					}
				}
			}
			if (tileCount >= visitOrder.length - 1) {
				for (int idx = 0; idx < visitOrder.length && (tileOrder[idx] >= 0 && visitOrder[idx] >= 0); ++idx) {
				}
			}
			// The tile array is reallocated empty, so every cell is built again on the next
			// paintTiles pass.
			this.tiles = new Tile[tileColumns * tileRows];
			this.tileInfos = new RouteSegment[tileColumns * tileRows];
			this.nextTileInfos = new RouteSegment[tileColumns * tileRows];
			for (int i = 0; i < this.tileInfos.length; ++i) {
				this.tileInfos[i] = new RouteSegment();
				this.nextTileInfos[i] = new RouteSegment();
			}
			this.updateTileInfos();
			this.mapCache.start();
			// Forced, so rowBuffer is regrown when the new width exceeds it.
			this.updateCellAccuracy(currentZoom, true);
			if (invalidate) {
				onChanged();
			}
		}
	}

	public final void setSize(int newWidth, int newHeight) {
		this.resize(newWidth, newHeight, true);
	}

	public final void setWidth(int newWidth) {
		this.resize(newWidth, this.mapHeight, true);
	}

	public final void setHeight(int newHeight) {
		this.resize(this.mapWidth, newHeight, true);
	}

	/**
	 * Wakes the worker thread for one tile pass; this blocks while a pass is running, since the
	 * worker holds the lock.
	 */
	public final void update() {
		synchronized (this.lock) {
			this.repaintRequested = true;
			this.lock.notify();
		}
	}

	/**
	 * Hands this view and the grid size to the renderer; tiles must already be allocated.
	 */
	private void resetCache() {
		int length = this.tiles.length;
		this.mapCache.renderTileAt(this, length);
	}

	private void resetFlags() {
		this.mapCache.reset();
	}

	/**
	 * Dispatches timer events: 2 refreshes tiles, 5 advances the pin queue, 6 hides the accuracy
	 * label; always returns false.
	 */
	public boolean isAccepted(int event) {
		boolean result = false;
		switch (event) {
		case 2:
			this.updateTiles();
			break;
		case 5:
			this.processPending();
			break;
		case 6:
			this.resetUpdate();
		}
		return result;
	}

	/**
	 * Hides the accuracy label and repaints.
	 */
	private void resetUpdate() {
		this.tipPending = false;
		this.labelVisible = false;
		if (this.mapListener != null) {
			this.mapListener.repaint();
		}
	}

	/**
	 * Timer event 2: reruns a tile pass when the grid moved or the renderer is busy, invalidating
	 * tile areas only on the first pass after a layout reset and repainting fully afterwards; the
	 * overlay is refreshed every time.
	 */
	protected final void updateTiles() {
		this.computeOrigin();
		if (this.updateTileInfos() || this.mapCache.isBusy()) {
			this.mapCache.flush();
			this.paintTiles(!this.tilesReady);
			if (this.mapListener != null) {
				this.mapListener.repaint();
			}
		}
		this.refreshOverlay(false);
	}

	/**
	 * Works out the grid's tile positions from origin. While the layout is valid it counts as
	 * changed only when the top-left tile or the zoom differs; an invalid layout always counts as
	 * changed and becomes valid here. For example scrolling so originTileX goes from 10 to 11 with
	 * 3 columns keeps tiles 11 and 12, drops 10 from the renderer and adds 13.
	 */
	private boolean updateTileInfos() {
		boolean changed = true;
		originTileX = RouteWalker.scaleShift(
				(long) RouteWalker.highWord(this.origin), this.zoom);
		originTileY = RouteWalker.scaleShift((long) (int) this.origin, this.zoom);
		if (this.layoutValid) {
			if (originTileX != this.tileInfos[0].tileX || originTileY != this.tileInfos[0].tileY
					|| this.zoom != this.tileInfos[0].zoom) {
				changed = true;
			} else {
				changed = false;
			}
		}
		if (changed) {
			this.tileDirty = false;
			for (int r = 0; r < tileRows; ++r) {
				for (int ccol = 0; ccol < tileColumns; ++ccol) {
					int idx = r * tileColumns + ccol;
					this.nextTileInfos[idx].setPosition(originTileX + ccol, originTileY + r,
							(short) (this.zoom));
				}
			}
			// Old positions are compared at the zoom they were built with, so after a zoom change
			// none match and all are dropped.
			short zm = this.tileInfos[0].zoom;
			for (int prev = 0; prev < this.tileInfos.length; ++prev) {
				boolean found = false;
				int tx = this.tileInfos[prev].tileX;
				int ty = this.tileInfos[prev].tileY;
				for (int chk = 0; chk < this.nextTileInfos.length; ++chk) {
					if (this.nextTileInfos[chk].matches(tx, ty, zm)) {
						found = true;
						break;
					}
				}
				if (!found) {
					this.mapCache.dropTile(this.tileInfos[prev]);
				}
			}
			RouteSegment[] infoSwap = this.tileInfos;
			this.tileInfos = this.nextTileInfos;
			this.nextTileInfos = infoSwap;
		}
		if (!this.layoutValid) {
			this.layoutValid = true;
		}
		return changed;
	}

	/**
	 * Centres cursorItem horizontally and vertically within the height above the bottom inset.
	 * Example at zoom 3: width 240 gives x = cursor x - (120 << 3), that is 960 units left; height
	 * 320 with offsetY 40 gives 140 << 3 = 1120 units up.
	 */
	protected void computeOrigin() {
		int x = RouteWalker.highWord(cursorItem.packedCoords) - (this.mapWidth >> 1 << this.zoom);
		int y = this.mapHeight - this.offsetY;
		long topLeft = RouteWalker.packClamped(x,
				(int) cursorItem.packedCoords - (y >> 1 << this.zoom));
		this.origin = topLeft;
	}

	/**
	 * Visits cells in tileOrder, centre first, reusing a tile only when it already sits at that
	 * position, the grid was ready, its mask flag is clear, its mask is not empty and its level
	 * equals the address book count; any other cell gets a newly built tile. Because of
	 * short-circuiting, consumeMaskFlag is called only when the earlier checks pass. With
	 * invalidate set, every tile reporting a change gets its 128-pixel square invalidated.
	 */
	private synchronized void paintTiles(boolean invalidate) {
		for (int i = 0; i < tileOrder.length; ++i) {
			Tile tile;
			int idx = tileOrder[i];
			boolean reuse = (tile = this.tiles[idx]) != null && this.tilesReady
					&& tile.equals(this.tileInfos[idx]) && !tile.consumeMaskFlag()
					&& !tile.mask.isEmpty() && tile.level == AddressBook.getModCount();

			if (reuse) {
				this.mapCache.addTile(tile);
			} else {
				tile = this.mapCache.buildTile(this.tileInfos[idx], appliedFlags,
						false, lastKey);
				this.tiles[idx] = tile;
			}
			if (invalidate && this.mapListener != null && tile.consumeChanged()) {
				long dp = RouteWalker.deltaPacked(
						RouteWalker.highWord(tile.position), (int) tile.position,
						this.zoom, this.origin);
				int tileLeft = RouteWalker.highWord(dp);
				int tileTop = (int) dp;
				// Only the left and top edges are clamped to zero; the size stays 128.
				int bx = tileLeft < 0 ? 0 : tileLeft;
				int by = tileTop < 0 ? 0 : tileTop;
				this.mapListener.invalidateRect(bx, by, 128, 128);
			}
		}
		if (!this.tilesReady) {
			this.tilesReady = true;
		}
		// After each pass, the tile under the cursor supplies cellIdChars for getCountryCode.
		if (this.layoutValid && this.tilesReady) {
			int found = -1;
			// Tile coordinates under the cursor; when no matching tile has a label, the previous
			// cellIdChars are kept.
			int bx = RouteWalker.scaleShift(
					(long) RouteWalker.highWord(cursorItem.packedCoords), this.zoom);
			int by = RouteWalker.scaleShift((long) (int) cursorItem.packedCoords,
					this.zoom);
			for (int i = 0; i < this.tiles.length; ++i) {
				RouteSegment pos;
				if ((pos = this.tiles[i]) != null && pos.tileX == bx
						&& pos.tileY == by) {
					found = i;
					break;
				}
			}
			Tile t;
			if (found >= 0 && (t = this.tiles[found]).label != null) {
				cellIdChars = t.label;
			}
		}
	}

	/**
	 * A new zoom drops every current position from the renderer, resets the busy count and
	 * invalidates layout and tiles so the next pass rebuilds the whole grid. Both nearby lists are
	 * searched again so their overlay objects get tile positions at the new zoom.
	 */
	public void setZoomLevel(int zoomLevel) {
		if (zoomLevel == this.zoom) {
			return;
		}
		holdCount = 0;
		this.pendingRedraw = true;
		for (int i = 0; i < this.tileInfos.length; ++i) {
			this.mapCache.dropTile(this.tileInfos[i]);
		}
		this.layoutValid = false;
		this.tilesReady = false;
		this.setZoom(zoomLevel);
		if (this.pendingItems != null) {
			this.findNearby(cursorItem, this.pendingItems, (byte) 0, (byte) 119);
		}
		if (this.pendingItemsList != null) {
			this.selectNearby(cursorItem, this.pendingItemsList, (byte) 0);
		}
		this.onChanged();
	}

	/**
	 * Rebuilds the current overlay item and forgets the zoom bar.
	 */
	public final void resetOverlay() {
		this.refreshOverlay(false);
		this.zoomBar = null;
	}

	/**
	 * Counts busy requests; when they drop, builds a scaled-down snapshot of the
	 * visible tiles in the fade buffer.
	 */
	public final void setBusyState(boolean busy) {
		if (busy) {
			++holdCount;
			return;
		}
		// shift is the drop below zero: after one more release than busy request holdCount is -1
		// and the snapshot uses shift 1, halving distances to the centre.
		--holdCount;
		int shift = -holdCount;
		if (this.mapListener != null && shift <= 5 && !busy) {
			if (fadeBuffer == null || fadeBuffer.length < this.mapWidth * this.mapHeight) {
				// The buffer is static and sized to mapWidth * mapHeight; it is reallocated when
				// the map grows.
				fadeBuffer = new int[this.mapWidth * this.mapHeight];
			}
			int[] buf = fadeBuffer;
			int sx = this.mapListener.getX() + (this.mapWidth >> 1);
			int sy = this.mapListener.getY() + (this.mapHeight >> 1);
			int minX = sx;
			int maxX = sx;
			int minY = sy;
			int maxY = sy;
			// Source pixels are sampled every 2^shift pixels; shift 2 reads every fourth pixel of
			// each row and column.
			int step = FixedMath.power(2, shift);
			// Only inner tiles are copied, skipping the border row and column on each side; those
			// tiles must exist.
			for (int i = 1; i < tileRows - 1; ++i) {
				for (int j = 1; j < tileColumns - 1; ++j) {
					int count = i * tileColumns + j;
					long pos = RouteWalker.deltaPacked(RouteWalker.highWord(this.tiles[count].position),
							(int) this.tiles[count].position, this.zoom, this.origin);
					int px = RouteWalker.highWord(pos);
					int py = (int) pos;
					int dtx = px - sx;
					int dty = py - sy;
					if (this.tiles[count].layerImages[0] != null) {
						int[] arr;
						try {
							arr = this.tiles[count].layerImages[0].getPixels();
						} catch (Exception ex) {
							// A tile whose pixels cannot be read ends the snapshot with the buffer
							// only partly filled.
							return;
						}
						int txEnd = this.mapWidth - px;
						if (128 < txEnd) {
							txEnd = 128;
						}
						int txStart = -px;
						if (txStart < 0) {
							txStart = 0;
						}
						int tyEnd = this.mapHeight - py;
						if (128 < tyEnd) {
							tyEnd = 128;
						}
						int tyStart = -py;
						if (tyStart < 0) {
							tyStart = 0;
						}
						// Destination coordinates are pulled toward the screen centre by the
						// shift: at shift 1 a pixel 200 left of centre lands 100 left of it; minX
						// to maxY track the box the copy covers.
						int sum = (txStart + dtx >> shift) + sx;
						if (minX > sum) {
							minX = sum;
						}
						sum = (txEnd + dtx >> shift) + sx;
						if (maxX < sum) {
							maxX = sum;
						}
						sum = (tyStart + dty >> shift) + sy;
						if (minY > sum) {
							minY = sum;
						}
						sum = (tyEnd + dty >> shift) + sy;
						if (maxY < sum) {
							maxY = sum;
						}
						for (int ty = tyStart; ty < tyEnd; ty += step) {
							// Index into the 128-pixel-wide tile array; it starts one step early
							// because it is advanced before each read.
							int level = txStart + (ty << 7) - step;
							for (int tx = txStart; tx < txEnd; tx += step) {
								level += step;
								int dstIdx = (tx + dtx >> shift) + sx;
								int dstY = (ty + dty >> shift) + sy;
								int dstRow = dstY * this.mapWidth;
								for (int dy2 = 0; dy2 < step; ++dy2) {
									for (int dx2 = 0; dx2 < step; ++dx2) {
										buf[dstIdx + dstRow] = arr[level];
									}
								}
							}
						}
					}
				}
			}
			// Everything outside the copied box is cleared to 0 so old content does not show
			// around the shrunken map.
			for (int i = 0; i < minY; ++i) {
				int level = i * this.mapWidth;
				for (int j = 0; j < this.mapWidth; ++j) {
					buf[j + level] = 0;
				}
			}
			for (int i = minY; i < maxY; ++i) {
				int level = i * this.mapWidth;
				for (int j = 0; j < minX; ++j) {
					buf[j + level] = 0;
				}
				for (int j = maxX; j < this.mapWidth; ++j) {
					buf[j + level] = 0;
				}
			}
			for (int i = maxY; i < this.mapHeight; ++i) {
				int level = i * this.mapWidth;
				for (int j = 0; j < this.mapWidth; ++j) {
					buf[j + level] = 0;
				}
			}
		}
	}

	/**
	 * Despite its name, returns the zoom index at which the item's bounding box fits the view; its
	 * low words become top and bottom, its high words left and right.
	 */
	public final int distanceToCenter(LocationItem item) {
		long topLeft = RouteWalker.encodeGeo(item.topLat, item.leftLon);
		long bottomRight = RouteWalker.encodeGeo(item.bottomLat, item.rightLon);
		return this.zoomForBounds((int) topLeft, (int) bottomRight, RouteWalker.highWord(topLeft),
				RouteWalker.highWord(bottomRight));
	}

	/**
	 * Divides a span by the smaller view dimension and turns the result into a zoom index: 2000
	 * over 240 gives 8, which is below 16, so index 4.
	 */
	public final int zoomForScale(int scale) {
		return zoomIndex(scale / (this.mapWidth < this.mapHeight ? this.mapWidth
				: this.mapHeight));
	}

	public final int zoomForBounds(int top, int bottom, int left, int right) {
		return this.zoomForSize(top, bottom, left, right, this.mapHeight, this.mapWidth);
	}

	/**
	 * Scale is the span per usable pixel, rounded to nearest, taking the larger of the two axes
	 * and at least 1. Example with no insets: 5000 wide over 240 gives (5000 + 120) / 240 = 21,
	 * 3000 high over 320 gives 9; 21 is below 32, so index 5.
	 */
	public final int zoomForSize(int top, int bottom, int left, int right, int height, int width) {
		int usableWidth = width - (this.paddingX + this.paddingY);
		int usableHeight = height - (this.offsetX + this.offsetY);
		int scale = (right - left + (usableWidth >> 1)) / usableWidth;
		int verticalScale = (bottom - top + (usableHeight >> 1)) / usableHeight;
		if ((scale = scale > verticalScale ? scale : verticalScale) <= 0) {
			scale = 1;
		}
		return zoomIndex(scale);
	}

	/**
	 * Returns the smallest b with scale below 2^b, capped at the last zoom bar level; a
	 * non-positive scale gives 3.
	 */
	private static int zoomIndex(int scale) {
		int z;
		if (scale > 0) {
			int limit = 1;
			for (int b = 0; b < ZoomBar.levelCount; b++) {
				if (scale < limit) {
					return b;
				}
				limit <<= 1;
			}
			z = ZoomBar.levelCount - 1;
		} else {
			z = 3;
		}
		return z;
	}

	/**
	 * Takes one position reading; null marks the reading lost only if one was seen before. A
	 * reading moves cursorPos when it is the first after none or a loss, when no position is set
	 * yet, when either coordinate changes by more than 2000, or when the distance scaled by the
	 * zoom exceeds 45: a distance of 100 at zoom 3 gives 100 * 116508 / 1000000 = 11, so it stays.
	 * In following mode the cursor is recentred on it.
	 */
	public final void handlePointerEvent(CellInfo cell) {
		boolean needUpdate = false;
		boolean needRepaint = false;
		boolean recenter = false;
		byte prev = this.lastFixState;
		++frameCounter;
		if (cell == null) {
			if (this.lastFixState == 1) {
				this.lastFixState = 2;
				needRepaint = true;
			}
		} else {
			this.lastFixState = 1;
			boolean prevCellMode = cellMode;
			cellMode = cell.state == 1;
			if (!prevCellMode && cellMode) {
				this.setTipPending(true);
			}
			needUpdate = prev != 1;
			int newA = cell.latitude;
			int newB = cell.longitude;
			needUpdate |= (this.cursorPos.longitude == Integer.MIN_VALUE || this.cursorPos.latitude == Integer.MIN_VALUE);
			if (!needUpdate) {
				int deltaA = Math.abs(newA - this.cursorPos.latitude);
				int deltaB = Math.abs(newB - this.cursorPos.longitude);
				needUpdate = deltaA > 2000 || deltaB > 2000;
			}
			if (!needUpdate) {
				needUpdate = (long) FixedMath.sqrt(FixedMath.power(newA - this.cursorPos.latitude, 2)
						+ FixedMath.power(newB - this.cursorPos.longitude, 2)) * (932068 >> this.zoom) / 1000000L > 45L;
			}
			if (needUpdate) {
				this.cursorPos.latitude = newA;
				this.cursorPos.longitude = newB;
				this.cursorPos.updatePacked(true);
				recenter = this.keyState == 2;
				// Before any earlier reading, lastCursorPos is filled too, so the marker has a
				// position even when not following.
				if (prev != 0) {
					if (controller != null && !hintShown) {
						hintShown = true;
					}
				} else {
					this.lastCursorPos.setCoordinates(this.cursorPos);
				}
				needRepaint = true;
			}
			needRepaint = this.updateCellAccuracy(cell.horizontalAccuracy, false) || needRepaint;
			// The label is shown now and timer event 6 hides it again.
			if (this.tipPending) {
				this.timeoutTimer = IncaTimer.schedule(6, this, 10000);
				this.tipPending = false;
				this.labelVisible = true;
				needRepaint = true;
			}
			if (this.labelVisible) {
				int scale = currentZoom;
				if (AppSettings.displayMode != 0) {
					scale = DistanceFormat.convertUnits(scale);
				}
				// The accuracy is rounded for display: 1234 becomes 1000, 157 becomes 200, 47
				// becomes 50; below 5 the label is hidden. The text is rebuilt only when the value
				// or units change.
				if (scale >= 5) {
					if (scale > 1000) {
						scale = (scale + 500) / 1000 * 1000;
					} else if (scale > 100) {
						scale = (scale + 50) / 100 * 100;
					} else if (scale > 10) {
						scale = (scale + 5) / 10 * 10;
					}
					if (this.lastAccuracy != scale
							|| this.lastUnitsType != AppSettings.displayMode) {
						this.lastAccuracy = scale;
						this.lastUnitsType = AppSettings.displayMode;
						this.accuracyText = ArrayGuard.format(StringTable.get(397, "<val>",
								DistanceFormat.formatDistance(AppSettings.isDisplayModeDay(), scale, (byte) 1, '\0', false)));
						needRepaint = true;
					}
				} else {
					this.labelVisible = false;
				}
			}
			if (this.keyState == 2) {
				int dw = Math.abs(RouteWalker.highWord(cursorItem.packedCoords)
						- RouteWalker.highWord(this.cursorPos.packedCoords)) >> this.zoom;
				int dh = Math.abs((int) cursorItem.packedCoords
						- (int) this.cursorPos.packedCoords) >> this.zoom;
				// Following also recentres when the cursor is more than 128 pixels from the
				// reading on either axis.
				recenter |= (dw > 128) || (dh > 128);
				if (needUpdate || recenter) {
					cursorItem.setCoordinates(this.cursorPos);
					cursorItem.updatePacked();
				}
				if (needUpdate) {
					selectedItem = null;
				}
			}
			if (recenter) {
				this.onChanged();
			}
			if (needUpdate && this.keyState == 1) {
				needRepaint = true;
			}
		}
		// A moving reading in following mode resets the tip counter; any other reading counts
		// toward showing it.
		if (needUpdate && this.keyState == 2) {
			updateZoomState(false);
		} else {
			updateZoomState(true);
		}
		if (needRepaint && this.mapListener != null) {
			this.mapListener.repaint();
		}
	}

	/**
	 * Clearing the request hides the label at once; in either case a running label timer is
	 * cancelled.
	 */
	public final void setTipPending(boolean pending) {
		this.tipPending = pending;
		if (!pending) {
			resetUpdate();
		}
		if (this.timeoutTimer != null) {
			IncaTimer.cancel(this.timeoutTimer);
		}
	}

	/**
	 * Does nothing until configure has set a searchable. Idle calls show the tip once the counter
	 * equals frameThreshold, and a counter already past it restarts at 0; a non-idle call restarts
	 * the count and hides a shown tip. With threshold 5 the tip appears at the fifth reading
	 * without movement.
	 */
	private static void updateZoomState(boolean idle) {
		if (searchable == null) {
			return;
		}
		if (idle) {
			if (!tipShown) {
				if (frameCounter > frameThreshold) {
					frameCounter = 0;
					return;
				}
				if (frameThreshold > 0 && frameCounter == frameThreshold) {
					searchable.setActive(true);
					tipShown = true;
					return;
				}
			}
		} else {
			frameCounter = 0;
			if (tipShown) {
				searchable.setActive(false);
				tipShown = false;
			}
		}
	}

	/**
	 * Records the accuracy and zoom when either differs or force is set, and returns whether it
	 * did; both values are static and shared. rowBuffer is regrown to mapWidth and filled with
	 * this instance's cellColor only when it is missing or too short.
	 */
	private boolean updateCellAccuracy(int level, boolean force) {
		boolean changed = false;
		if (force || level != currentZoom || this.zoom != previousZoom) {
			currentZoom = level;
			previousZoom = this.zoom;
			changed = true;

			if (rowBuffer == null || rowBuffer.length < this.mapWidth) {
				rowBuffer = new int[this.mapWidth];
				int totalSize = this.mapWidth;
				for (int i = 0; i < totalSize; ++i) {
					rowBuffer[i] = this.cellColor;
				}
			}
		}
		return changed;
	}

	public final void releaseCache() {
		this.resetFlags();
	}

	/**
	 * Size from bounds only updates the width, height and origin; the tile grid is not rebuilt.
	 * Drawing order matters: tile bases with layers 1 to 3, the pedestrian marker, breadcrumbs,
	 * object layers and overlays, the position marker, the heading arrow, pin markers, the cursor,
	 * debug statistics and finally the zoom bar preview.
	 */
	public final void paint(Surface canvas, Bounds dim) {
		if (dim != null) {
			this.mapWidth = dim.getWidth();
			this.mapHeight = dim.getHeight();
			this.computeOrigin();
		}
		if (this.zoomBar == null || !this.zoomBar.isActive() || holdCount >= 0) {
			boolean isValid = true;
			int tileStartY = canvas.getClipY();
			int tileEndY = canvas.getClipHeight();
			boolean isDrawn = true;
			for (int ty = 0; ty < tileRows; ++ty) {
				Tile firstTile = this.tiles[ty * tileColumns];
				if (firstTile != null) {
					long yPos = RouteWalker.deltaPacked(
							RouteWalker.highWord(firstTile.position), (int) firstTile.position,
							firstTile.zoom, this.origin);
					int yPosInt = (int) yPos;
					if (yPosInt + 128 < tileStartY || yPosInt > tileStartY + tileEndY) {
						continue;
					}
				}
				for (int tx = 0; tx < tileColumns; ++tx) {
					int idx = ty * tileColumns + tx;
					Tile thisTile = this.tiles[idx];
					if (thisTile == null || thisTile.layerData == null) {
						continue;
					}
					boolean drawn = thisTile.drawLayer(0, canvas, this.origin);
					if (!drawn) {
						isDrawn = false;
					}
					// pendingRedraw is cleared below only if it was set and every tile drew its
					// base layer while the zoom bar is open.
					isValid &= this.pendingRedraw && drawn;
					if (AppSettings.dirtyFlag) {
						long tilePos = RouteWalker.deltaPacked(
								RouteWalker.highWord(thisTile.position),
								(int) thisTile.position,
								this.zoom, this.origin);
						int x = RouteWalker.highWord(tilePos);
						int y = (int) tilePos;
						canvas.setColor(0x000);
						canvas.drawRect(x, y, 128, 128);
						if (thisTile.hasLayer) {
							canvas.setColor(0x000CC00);
							canvas.fillAlpha(x, y, 128, 128, (byte) 127);
						}
						FontBase curFont = canvas.getFont();
						canvas.setFont(BitmapFontBase.getFont("size=exsmall,style=plain"));
						canvas.drawString(new StringBuffer().append("x").append(thisTile.tileX).toString(), x, y);
						canvas.drawString(new StringBuffer().append("y").append(thisTile.tileY).toString(), x, y + 13);
						canvas.drawString(new StringBuffer().append("z").append(thisTile.zoom).toString(), x, y + 26);
						canvas.setFont(curFont);
					}
					for (int layer = 1; layer < 4; layer++) {
						if (thisTile.layerImages[layer] != null && !thisTile.drawLayer(layer, canvas, this.origin)) {
							isDrawn = false;
						}
					}
				}
			}
			if (this.zoomBar != null && this.zoomBar.isActive() && isValid) {
				this.pendingRedraw = false;
			}
		}
		if (this.app.navigation.isActive() && this.app.isPedestrianMode()) {
			ToolkitImage pedImage = BitmapCache.loadBitmap("/i/map/ped_maneuver.png");
			int halfW = pedImage.getWidth() >> 1;
			int halfH = pedImage.getHeight() >> 1;
			long pedPos = RouteWalker.deltaPacked(
					RouteWalker.highWord(this.app.cursorLocation.packedCoords),
					(int) this.app.cursorLocation.packedCoords,
					this.zoom, this.origin);
			canvas.drawImage(pedImage,
					RouteWalker.highWord(pedPos) - halfW,
					(int) pedPos - halfH);
		}
		if (this.mapCache.isRendering()) {
			this.drawPins(canvas);
		}
		this.drawTiles(canvas);
		if (this.lastFixState != 2) {
			this.drawLocationPin(canvas);
		}
		if (this.app.navigation.isActive() && this.app.isPedestrianMode() && this.app.guideIndex >= 0) {
			long guidePos = RouteWalker.deltaPacked(this.app.guideX, this.app.guideY, this.zoom, this.origin);
			int heading = this.app.guideIndex;
			// The heading is wrapped to 0 to 359 and rounded to 6 degrees, then split into one of
			// the 15 images per quarter and a quarter-turn rotation: 95 becomes 96, image 1
			// rotated 90; -10 becomes 348, image 13 rotated 270.
			int wrapped = (heading + 360) % 360;
			int quantized = (wrapped + 3) / 6 * 6;
			int idx = (quantized % 90) / 6;
			int rot = quantized - (quantized % 90);
			ToolkitImage tmp;
			if (this.headingIcon != null && idx == this.arrowIndex && rot == this.arrowRotation) {
				tmp = this.headingIcon;
			} else {
				this.headingIcon = BitmapCache.loadBitmap(ArrowImages.arrowPaths[idx]).rotate(rot);
				this.arrowIndex = idx;
				this.arrowRotation = rot;
				tmp = this.headingIcon;
			}
			ToolkitImage arrowIcon = tmp;
			int iconW = tmp.getWidth() >> 1;
			canvas.drawImage(arrowIcon,
					RouteWalker.highWord(guidePos) - iconW,
					(int) guidePos - iconW);
		}
		this.drawItems(canvas);
		// The cursor shows only while free scrolling, in display mode 2 or mode 3.
		if ((this.displayMode == (byte) 2 || this.mode == (byte) 3) && this.keyState == 1) {
			this.drawCursor(canvas);
		}
		if (AppSettings.dirtyFlag) {
			canvas.setColor(0xFFFF);
			canvas.fillRect(30, 150, 150, 120);
			canvas.setColor(0x000);
			FontBase dbgFont = canvas.getFont();
			canvas.setFont(BitmapFontBase.getFont("size=exsmall,style=plain"));
			canvas.drawString("storage stats", 30, 150);
			canvas.drawString(new StringBuffer().append("status=").append(this.mapCache.isBusy() ? "on" : "off").toString(), 30, 170);
			canvas.drawString(new StringBuffer().append("max=").append(TileStorage.maxTiles).toString(), 30, 190);
			canvas.drawString(new StringBuffer().append("used=").append(TileStorage.getInstance(PolarisApp.instance).getElapsedTime()).toString(), 30, 210);
			canvas.drawString(new StringBuffer().append("Tcount=").append(TileStorage.getInstance((PolarisApp) null).getRetryCount()).toString(), 30, 230);
			canvas.drawString(new StringBuffer().append("STcount=").append(TileStorage.getInstance((PolarisApp) null).getPriority()).toString(), 30, 250);
			canvas.setFont(dbgFont);
		}
		if (this.zoomBar != null && this.zoomBar.isActive()) {
			// A negative busy count shows the grey-backed snapshot; otherwise a frame shows the
			// view scaled by 2^|holdCount|, so holdCount 1 on 240 by 320 outlines 120 by 160 at
			// 60, 80.
			if (this.mapListener != null && holdCount != 0) {
				int dp = holdCount;
				int hh = dp > 0 ? dp : -dp;
				int sw = this.mapWidth >> hh;
				int sh = this.mapHeight >> hh;
				int dx = this.mapWidth - sw >> 1;
				int dy = this.mapHeight - sh >> 1;
				if (fadeBuffer != null && holdCount < 0) {
					canvas.setColor(12303308);
					canvas.fillRect(this.mapListener.getX(), this.mapListener.getY(), this.mapWidth, this.mapHeight);
					canvas.drawRGB(fadeBuffer, 0, this.mapListener.getX(), this.mapListener.getY(), this.mapWidth, this.mapHeight, true);
				} else {
					canvas.setColor(0x000);
					canvas.drawRect(dx, dy, sw, sh);
				}
			}
			this.zoomBar.paint(canvas);
		}
	}

	/**
	 * Paints the started pin markers in start order while a drop is running.
	 */
	private void drawItems(Surface canvas) {
		if (this.activeWorkers != null && !this.activeWorkers.isEmpty() && this.loadingWorkers) {
			int size = this.activeWorkers.size();
			for (int i = 0; i < size; ++i) {
				((PinMarker) this.activeWorkers.elementAt(i)).paint(canvas);
			}
		}
	}

	/**
	 * Finds the items visible around center and shows them as tag 118 overlays; selection 0
	 * returns null when none fit, 1 zooms to include the closest, 2 first zooms to fit them all.
	 */
	public final Vector selectNearby(LocationItem center, Vector items, byte selection) {
		this.pendingObject = null;
		return this.findNearby(center, items, selection, (byte) 118);
	}

	/**
	 * center becomes the selected, centred item; it joins the caller's vector only to compute the
	 * bounds and is removed right after. An item counts as visible when its screen position lies
	 * strictly inside the insets and padding. A null center returns null, and a null or empty
	 * vector comes back unchanged with no overlays set.
	 */
	private Vector findNearby(LocationItem center, Vector items, byte selection, byte overlayType) {
		if (center == null) {
			return null;
		}
		if (items != null && items.size() != 0) {
			this.setSelectedItem(center);
			items.addElement(center);
			Margins m = expandMargins(RouteWalker.computeBounds(items), center);
			items.removeElement(center);
			if (selection == 2) {
				this.setZoom(this.zoomForBounds(m.top, m.bottom, m.left, m.right));
			}
			this.computeOrigin();
			int cnt = items.size();
			Vector result = new Vector();
			for (int idx = 0; idx < cnt; ++idx) {
				LocationItem item = (LocationItem) items.elementAt(idx);
				long dltPx = RouteWalker.deltaPacked(
						RouteWalker.highWord(item.packedCoords), (int) item.packedCoords,
						this.zoom, this.origin);
				if (this.paddingX < RouteWalker.highWord(dltPx)
						&& RouteWalker.highWord(dltPx) < this.mapWidth - this.paddingY
						&& this.offsetX < (int) dltPx
						&& (int) dltPx < this.mapHeight - this.offsetY) {
					result.addElement(item);
				}
			}
			// With selection 0 and nothing visible the earlier overlays are kept.
			if (result.isEmpty()) {
				if (selection == 0) {
					return null;
				}
				if (selection == 1) {
					LocationItem item = findClosest(items, RouteWalker.highWord(center.packedCoords),
							(int) center.packedCoords);
					Vector extended = new Vector(2);
					extended.addElement(center);
					extended.addElement(item);
					Margins closeMargins = expandMargins(RouteWalker.computeBounds(extended), center);
					int curZoom = this.zoom;
					this.setZoom(this.zoomForBounds(closeMargins.top, closeMargins.bottom, closeMargins.left, closeMargins.right));
					this.computeOrigin();
					// Items are collected again only when fitting the closest one changed the
					// zoom.
					if (curZoom != this.zoom) {
						result = new Vector();
						for (int i2 = 0; i2 < items.size(); ++i2) {
							LocationItem candidate = (LocationItem) items.elementAt(i2);
							long candidatePx = RouteWalker.deltaPacked(
									RouteWalker.highWord(candidate.packedCoords), (int) candidate.packedCoords,
									this.zoom, this.origin);
							if (this.paddingX < RouteWalker.highWord(candidatePx)
									&& RouteWalker.highWord(candidatePx) < this.mapWidth - this.paddingY
									&& this.offsetX < (int) candidatePx
									&& (int) candidatePx < this.mapHeight - this.offsetY) {
								result.addElement(candidate);
							}
						}
					}
				}
			}
			Vector finalList = result;
			this.applyOverlays(sortByPosition(result), overlayType);
			this.onChanged();
			return finalList;
		}
		return items;
	}

	public abstract Vector filterVisible(Vector items, boolean restrictToWindow);

	/**
	 * Wraps each item in a MapObject tied to its tile at the current zoom; tag 118 replaces the
	 * overlay pair, 119 the visible pair, and other tags only build an array that is dropped. A
	 * null list gives an empty array.
	 */
	protected final void applyOverlays(Vector items, byte tag) {
		int total = items == null ? 0 : items.size();
		MapObject[] segs = new MapObject[total];
		for (int i = 0; i < total; ++i) {
			LocationItem item = (LocationItem) items.elementAt(i);
			int tx = RouteWalker.scaleShift(
					(long) RouteWalker.highWord(item.packedCoords), this.zoom);
			int ty = RouteWalker.scaleShift((long) (int) item.packedCoords, this.zoom);
			RouteSegment p = new RouteSegment(tx, ty, (short) (this.zoom));
			segs[i] = new MapObject(tag, item, p);
		}
		switch (tag) {
		case 118:
			this.overlayItems = segs;
			this.pendingItemsList = items;
			break;
		case 119:
			this.visibleItems = segs;
			this.pendingItems = items;
			break;
		}
	}

	/**
	 * Selection sort by the low, vertical coordinate, largest first, so items lower on screen come
	 * first; it takes quadratic time and leaves input unchanged.
	 */
	protected static Vector sortByPosition(Vector input) {
		if (input == null) {
			return null;
		}
		int size = input.size();
		Vector queue = new Vector(size);
		Vector output = new Vector(size);
		for (int i = 0; i < size; ++i) {
			queue.addElement(input.elementAt(i));
		}
		for (int i = 0; i < size; ++i) {
			int highest = 0;
			LocationItem best = null;
			int qSize = queue.size();
			for (int j = 0; j < qSize; ++j) {
				LocationItem candidate = (LocationItem) queue.elementAt(j);
				int score = (int) candidate.packedCoords;
				if (score > highest) {
					highest = score;
					best = candidate;
				}
			}
			output.addElement(best);
			queue.removeElement(best);
		}
		return output;
	}

	// grows the bounds so that the anchor ends up in their middle
	private static Margins expandMargins(Margins newMargins, LocationItem anchor) {
		// Example: top 0, bottom 100, anchor 30 gives distances 30 and 70, so top moves to -40 and
		// 30 is centred in -40 to 100.
		int top = newMargins.top;
		int left = newMargins.left;
		int bottom = newMargins.bottom;
		int right = newMargins.right;
		int anchorX = RouteWalker.highWord(anchor.packedCoords);
		int anchorY = (int) anchor.packedCoords;
		int deltaTop = anchorY - top;
		deltaTop = deltaTop < 0 ? -deltaTop : deltaTop;
		int deltaBottom = bottom - anchorY;
		deltaBottom = deltaBottom < 0 ? -deltaBottom : deltaBottom;
		if (deltaTop > deltaBottom) {
			bottom = anchorY + deltaTop;
		} else {
			top = anchorY - deltaBottom;
		}
		int deltaLeft = Math.abs(anchorX - left);
		int deltaRight = Math.abs(right - anchorX);
		if (deltaLeft > deltaRight) {
			right = anchorX + deltaLeft;
		} else {
			left = anchorX - deltaRight;
		}
		Margins result = new Margins(top, bottom, left, right);
		return result;
	}

	/**
	 * Linear search by RouteWalker.distance; on equal distances the later item wins, and an empty
	 * vector gives null.
	 */
	private static LocationItem findClosest(Vector vector, int aLatitude, int aLongitude) {
		LocationItem closest = null;
		int bestDistance = Integer.MAX_VALUE;
		int count = vector.size();
		for (int i = 0; i < count; ++i) {
			LocationItem candidate = (LocationItem) vector.elementAt(i);
			int thisLat = RouteWalker.highWord(candidate.packedCoords);
			int thisLon = (int) candidate.packedCoords;
			int newDistance = RouteWalker.distance(aLatitude, aLongitude, thisLat, thisLon);
			if (newDistance <= bestDistance) {
				closest = candidate;
				bestDistance = newDistance;
			}
		}
		return closest;
	}

	/**
	 * Sets the tip target and the number of still readings before it shows, restarting the count
	 * with the tip hidden; shared by all instances.
	 */
	public static void configure(Searchable entity, int threshold) {
		searchable = entity;
		frameThreshold = threshold;
		frameCounter = 0;
		tipShown = false;
	}

	public static void setController(Controller c) {
		controller = c;
	}

	public abstract void scrollToPlace(LocationItem item, int x, int y);

	public abstract void scrollBy(int x, int y, boolean zoomScroll);

	/**
	 * Replaces the current overlay item only when tiles are ready, the layout is valid and a
	 * controller is set; during a held scroll it stays null.
	 */
	private void refreshOverlay(boolean force) {
		if (this.tilesReady && this.layoutValid && controller != null) {
			MapObject oldOverlay = this.currentOverlayItem;
			this.currentOverlayItem = null;
			if (!this.swallowKey) {
				this.currentOverlayItem = createOverlayItem();
			}
			if ((this.currentOverlayItem != oldOverlay || force) && oldOverlay != null) {
				oldOverlay.equals(this.currentOverlayItem);
			}
		}
	}

	protected abstract MapObject createOverlayItem();

	/**
	 * With update set, the marker position drawn outside following mode catches up with the latest
	 * reading; the caller gets a copy.
	 */
	public final LocationItem getLastCell(boolean update) {
		if (update) {
			this.lastCursorPos.setCoordinates(this.cursorPos);
		}
		return this.cursorPos.copy();
	}

	/**
	 * Corners of the visible area in packed units, optionally reprojected; Margins takes the low
	 * words as top and bottom and the high words as left and right.
	 */
	public final Margins getViewport(boolean reproject) {
		Margins result;
		long bottomRight = RouteWalker.offsetPacked(this.mapWidth, this.mapHeight, this.zoom, this.origin);
		if (reproject) {
			long projectedTopLeft = RouteWalker.reprojectPacked(this.origin);
			long projectedBottomRight = RouteWalker.reprojectPacked(bottomRight);
			result = new Margins((int) projectedTopLeft, (int) projectedBottomRight, RouteWalker.highWord(projectedTopLeft),
					RouteWalker.highWord(projectedBottomRight));
		} else {
			result = new Margins((int) this.origin, (int) bottomRight, RouteWalker.highWord(this.origin),
					RouteWalker.highWord(bottomRight));
		}
		return result;
	}

	public final void selectItem(LocationItem cell, byte zoomTrigger) {
		this.selectItem(cell, zoomTrigger, false);
	}

	/**
	 * Moves straight to cell when there is no cursor, animate is true, no MapCursor listens, the
	 * target is already centred, or it is more than twice the cursor's maxSize away on either
	 * axis; otherwise a MapCursor scroll animation runs and resetSelection applies the item when
	 * it ends. With maxSize 50 an offset of 80 animates and 150 jumps.
	 */
	public final void selectItem(LocationItem cell, byte zoomTrigger, boolean animate) {
		this.pendingItem = cell;
		this.setTrackingMode((byte) 1);
		this.overlayMode = zoomTrigger;
		long targetPos = RouteWalker.deltaPacked(RouteWalker.highWord(cell.packedCoords), (int) cell.packedCoords,
				this.zoom, this.origin);
		if (cursorItem == null) {
			this.applyItem(cell, zoomTrigger);
		} else if (animate || this.mapListener == null || !(this.mapListener instanceof MapCursor)) {
			this.applyItem(cell, zoomTrigger);
		} else {
			long currentPos = RouteWalker.deltaPacked(RouteWalker.highWord(cursorItem.packedCoords),
					(int) cursorItem.packedCoords, this.zoom, this.origin);
			int diffX = RouteWalker.highWord(currentPos) - RouteWalker.highWord(targetPos);
			int diffY = (int) currentPos - (int) targetPos;
			if (diffX == 0 && diffY == 0) {
				this.applyItem(cell, this.overlayMode);
			} else {
				int absX = diffX >= 0 ? diffX : diffX * -1;
				int absY = diffY >= 0 ? diffY : diffY * -1;
				int bound = ((MapCursor) this.mapListener).maxSize << 1;
				if (absX > bound || absY > bound) {
					this.applyItem(cell, this.overlayMode);
				} else {
					this.setTrackingMode((byte) 1);
					int startX = RouteWalker.highWord(currentPos);
					int startY = (int) currentPos;
					this.setSelectionBox(startX, diffX, startY, diffY);
				}
			}
		}
	}

	/**
	 * Finishes a move: the tracking mode comes from zoomTrigger, a non-null cell is centred, the
	 * tip counter restarts and the controller is told the move ended.
	 */
	private void applyItem(LocationItem cell, byte zoomTrigger) {
		this.setTrackingMode(zoomTrigger);
		if (cell != null) {
			this.setSelectedItem(cell);
		}
		updateZoomState(false);
		this.pendingItem = null;
		if (controller != null) {
			controller.onMapMoveFinished();
		}
	}

	/**
	 * Records the box as corners and starts the MapCursor scroll; without a MapCursor the move
	 * completes at once through resetSelection.
	 */
	private void setSelectionBox(int x, int w, int y, int h) {
		if (this.mapListener != null && this.mapListener instanceof MapCursor) {
			this.selLeft = x;
			this.selTop = y;
			this.selRight = x + w;
			this.selBottom = y + h;
			this.selectionActive = true;
			MapCursor mc = (MapCursor) this.mapListener;
			mc.animateScroll(x, w, y, h);
		} else {
			this.resetSelection();
		}
	}

	public final void setSelectionStart(int x, int y) {
		this.selLeft = x;
		this.selTop = y;
	}

	/**
	 * Ends the selection animation and applies its target; keyActionState returns to 0 afterwards.
	 */
	public final void resetSelection() {
		this.selLeft = -1;
		this.selTop = -1;
		this.selRight = -1;
		this.selBottom = -1;
		this.selectionActive = false;
		// In overlayMode 2 the current GPS position is applied once there is one, otherwise the
		// pending item; applyItem clears pendingItem either way.
		if (this.overlayMode == (byte) 2 && this.cursorPos.isValidCoordinate()) {
			LocationItem last = this.getLastCell(true);
			this.applyItem(last, this.overlayMode);
		} else {
			this.applyItem(this.pendingItem, this.overlayMode);
		}
		keyActionState = 0;
	}

	/**
	 * Renderer callback for a finished tile: only tiles inside the grid's tile range load their
	 * layers and invalidate their square; null asks for a full repaint and needs a listener.
	 */
	public final void update(Tile tile) {
		if (tile != null) {
			if (tile.tileX >= originTileX && tile.tileX < originTileX + tileColumns && tile.tileY >= originTileY
					&& tile.tileY < originTileY + tileRows) {
				tile.loadLayers();
				if (this.mapListener != null) {
					long tilePos = RouteWalker.deltaPacked(
							RouteWalker.highWord(tile.position), (int) tile.position,
							tile.zoom, this.origin);
					this.mapListener.invalidateRect(RouteWalker.highWord(tilePos), (int) tilePos, 128, 128);
				}
			}
		} else {
			this.mapListener.repaint();
		}
	}

	public final void flushPending() {
		this.processPending();
	}

	/**
	 * No label yet, or one starting with '-', gives null.
	 */
	public static String getCountryCode() {
		if (cellIdChars == null || cellIdChars[0] == '-') {
			return null;
		}
		return new String(cellIdChars);
	}

	/**
	 * Without updates the answer is 4. Otherwise any tile format 6 returns 6 at once, any format 7
	 * wins over the rest, and among formats 4, 3, 5 and 1 the result only moves forward in that
	 * order, so 1 beats 5, 5 beats 3 and 3 beats 4; -1 means none were seen. Every tile must
	 * exist.
	 */
	public final byte getDisplayLevel() {
		byte result;
		if (!AppSettings.hasUpdates) {
			return 4;
		}
		byte furthest = -1;
		boolean anyAtSeven = false;
		for (int i = 0; i < this.tiles.length; ++i) {
			byte level = this.tiles[i].format;
			if (level == 6) {
				return 6;
			}
			if (level == 7) {
				anyAtSeven = true;
				continue;
			}
			switch (furthest) {
			case -1:
				if (level == 4 || level == 3 || level == 5 || level == 1 || level == 7) {
					furthest = level;
				}
				break;
			case 3:
				if (level == 5 || level == 1 || level == 7) {
					furthest = level;
				}
				break;
			case 5:
				if (level == 1 || level == 7) {
					furthest = level;
				}
				break;
			case 4:
				if (level == 3 || level == 5 || level == 1 || level == 7) {
					furthest = level;
				}
				break;
			case 1:
				if (level == 7) {
					furthest = level;
				}
			}
		}
		result = anyAtSeven ? (byte) 7 : furthest;
		return result;
	}

	public abstract void onScrollX(int x, int y);

	public abstract void onScrollY(int x, int y);

	public abstract void onScrollTo(int x, int y);

	public abstract void onItemChanged(LocationItem item);

	/**
	 * Controls whether key releases and holds scroll the map.
	 */
	public final void setEnabled(boolean enable) {
		this.enabled = enable;
	}

}

package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The route and navigation state shared by the handlers of the keypad program: the end points
 * of the route being requested and of the one in use, the route data (main and alternative),
 * the GPS source and its last fix, the guidance display state and the server's messages.
 */
public class RouteInfo {
  // ---- end points ---------------------------------------------------------------------------
  /** The start of a route: the own position (type 12) until another place is chosen. */
  public DataItem origin = new AddressItem((byte) 12);
  public DataItem destination = new AddressItem();
  public DataItem lastDestination;
  public DataItem lastOrigin;
  public DataItem currentPosition = this.origin;
  /** The place menu's current place: the own position, the item of currentPosition (ActionTarget.isSelectionUsable gives it the fix). */
  public DataItem currentLocation = this.origin;
  /** The places nearby's place when none is chosen: the own position (applyGpsState gives it the fix). */
  public DataItem defaultPlace = this.origin;
  public DataItem mark = new AddressItem();
  public DataItem target = new AddressItem();
  public DataItem pendingOrigin;
  public DataItem pendingDestination;
  public DataItem requestOrigin;
  public DataItem requestDestination;
  public DataItem routeOrigin;
  public DataItem routeDestination;
  public long requestTime;

  // ---- route data ---------------------------------------------------------------------------
  public Buffer mainRoute = new Buffer();
  public Buffer alternativeRoute;
  public int routeCount;
  public int routeKind;
  public int progress;
  public boolean basicMode;
  public boolean modeChanged;
  public boolean trafficAvailable;
  /** Option bytes of the session reply. */
  public Vector options = new Vector();
  public Hashtable overlay = new Hashtable();
  public Hashtable history = new Hashtable();
  public String[] messages;
  public boolean hasMessage;
  public Callback messageTarget;
  public String messageText;
  /** Where the calculator reads the route type from: this state (the type of the last route request). */
  public RouteInfo routeSettings = this;
  public int version;
  public boolean dirty;
  public int lastSelection;
  public int selectionIndex;

  // ---- GPS ----------------------------------------------------------------------------------
  public Controller locator;
  public boolean locatorStarted;
  public Controller settings;
  public Controller controller;
  public SavedState record = new SavedState();
  /** The last GPS fix (the record the GPS loop fills), under the name the screens read. */
  public SavedState gpsFix = this.record;
  public GeoPoint location = new GeoPoint();
  /** The fix record the GPS loop fills, under the name the map screen reads (same object). */
  public final SavedState lastFix = this.record;
  /** Map point of the next maneuver for the map screen's pointer; invalid while none is known. */
  public final MapPoint nextManeuver = new MapPoint();
  public GpsConnection gpsConnection;
  public boolean connectPending;
  public Controller trackingDevice;
  /** The route data the navigator follows (the main route, under the name it reads). */
  public Buffer mapStore = mainRoute;
  /** The route searcher of the navigator, shared with the route step worker. */
  public PathSearcher pathSearcher;

  // ---- guidance -----------------------------------------------------------------------------
  /** The guidance state: 1 while a route is asked for, 2 a route arrived (guidance starts), 3 and 4 guiding, 5 at the destination (the finish step). */
  public byte mode;
  /** The map's request state (RouteScreen: 1 while a map is asked for, 11 after a full reset), apart from the guidance mode. */
  public byte mapMode;
  public boolean reset;
  public int countdown;
  public int idleTicks;
  public int repeatCount;
  public boolean forceRedraw;
  public long switchTime;
  /** Where the last fix lies on the route (the GPS loop's matcher fills it on every fix). */
  public Snapshot request = new Snapshot();
  public Snapshot snapshot = this.request;
  public Snapshot lastSnapshot;
  /** Guidance (navigation) in progress; kept by ActionTarget.setActive. */
  public boolean active;
  /** Index of the route segment the last GPS snapshot lies on (set by the navigator). */
  public SegmentIndex segmentCursor = new SegmentIndex();
  /** The route plan in use (its segments in order), set by the navigator; empty before. */
  public RoutePlan routeList = new RoutePlan();
  /** The guidance display state: the navigator writes it (viewState), the guidance screens read it (navInfo). */
  public ListItemState viewState = new ListItemState();
  public ListItemState navInfo = this.viewState;
  public String pendingText;
  public boolean soundPending;
  public int soundLength;
  public int[] soundBuffer = new int[4096];

  // ---- map screen position ------------------------------------------------------------------
  public int ready;
  public int originX;
  public int originY;
  public int savedX;
  public int savedY;

  // ---- session state read by the screens ----------------------------------------------------
  public boolean online = true;
  public byte routeType;
  public int extraFlags;
  public DataItem from;
  public DataItem to;
  public DataItem routeData = new AddressItem();
  public DataItem pendingItem;
  public DataItem selection;
  public DataItem currentItem;
  public ListItemState view = new ListItemState();
  /** 4 = no network; see ServerLink. */
  public int networkMode;
  public int connectionState;

  public byte getRouteType() {
    return this.routeType;
  }

  /** Fills the state with the last GPS fix (the home handler's my location). */
  public void load(SavedState saved) {
    saved.copyFrom(this.record);
  }

  /** Fills the state with the current location (the last GPS fix). */
  public void fillLocation(SavedState state) {
    state.copyFrom(this.gpsFix);
  }

  /** The map screen reads the navigator's state (host.navigator.getState): the last GPS fix. */
  public void getState(SavedState state) {
    this.fillLocation(state);
  }

  /** Stores the last GPS fix in the given state. */
  public void saveState(SavedState state) {
    state.copyFrom(this.gpsFix);
  }

  /** The item form closes: its state keeps the last GPS fix (same as saveState). */
  public void close(SavedState state) {
    this.saveState(state);
  }

  /** Fills the state with the last GPS fix (the places nearby follow it); a valid fix is the own position's. */
  public void applyGpsState(SavedState state) {
    state.copyFrom(this.gpsFix);
    if (state.isValid()) this.applySelection(state);
  }

  /** Takes a chosen position as the current position. */
  public void applySelection(SavedState state) {
    this.currentPosition.tag = state.latitudeE6;
    this.currentPosition.value = state.longitudeE6;
  }
}

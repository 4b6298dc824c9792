/*
 * Drives a categorised nearby search. It picks a category, a free-text query and a reference
 * place, sends a paged request through the owner's request queue, and reads the binary reply into
 * up to 20 DetailedAddressItem rows. Every query, category, parent and place is held twice, once
 * for the normal list and once for detail mode, and the private getters and setters choose between
 * them by inDetailMode, so open and openPlace set that flag before anything else. Normal replies
 * fill the shared items array and the total/offset/end paging window used by selectedItem and
 * loadPage; detail replies go to a fresh array handed to the parent. Outcomes that are not results
 * are reported as state 6 or 7 and pushed to the listener.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class NearbyPoiScreen extends ScreenContext
    implements ResponseListener, ProgressOwner, Selectable, ErrorListener {

  private Selectable parentScreen;
  private TrafficNode rootCategory;
  private String queryText;
  private DataItem selectedPlace;

  private boolean inDetailMode;
  private Selectable detailParent;
  private TrafficNode detailCategory;
  private String detailQuery;
  private DataItem detailPlace;

  private SyncRecordPacket request;
  private Widget firstMenu;
  public TrafficNode category;
  public int index;
  private Widget refreshMenu;
  private MenuHost listener;
  private int state;
  private RouteInfo routeInfo;

  public int total;
  public int offset;
  public int end;
  public int selectedIndex;
  public DetailedAddressItem[] items;
  private Widget secondMenu;
  private SavedState gpsState;
  private int lastRevision;
  public boolean pending;

  public NearbyPoiScreen(int screenId, ActionTarget ctx) {
    super(screenId, ctx);
    routeInfo = ctx.routeInfo;
    ImageCache.getImage("/i/general/all_poi.png");
    inDetailMode = false;
  }

  /**
   * Must run before any normal-mode reply, which writes into the items array allocated here;
   * lastRevision -1 makes the first hasGpsChange call report a change.
   */
  public void onActivate() {
    items = new DetailedAddressItem[20];
    request = new SyncRecordPacket();

    gpsState = new SavedState();
    new Hashtable();

    firstMenu = owner.getWidget(610, this);
    secondMenu = owner.getWidget(611, this);
    pending = false;
    lastRevision = -1;
  }

  public void open(Selectable parent, MenuHost listener) {
    inDetailMode = false;
    setQuery("");
    setCategory(ResourceManager.getInstance().getRoutes().getRoot().getChild(0));

    setParent(parent);
    Controller controller;
    // With no controller, or one in mode 0, the default place is used only when GPS is enabled in
    // settings; otherwise the place is left empty.
    if ((controller = owner.routeInfo.controller) == null || controller.getMode() == 0) {
      if (StoredSettings.gpsEnabled) {
        setPlace(routeInfo.defaultPlace);
      } else {
        setPlace(null);
      }
    } else {
      setPlace(routeInfo.defaultPlace);
    }

    this.listener = listener;
    firstMenu = owner.getWidget(610, this);
    owner.showWidget(firstMenu);
  }

  public void openPlace(Selectable parent, DataItem place) {
    inDetailMode = true;
    setQuery("");
    setCategory(ResourceManager.getInstance().getRoutes().getRoot().getChild(0));

    setParent(parent);
    // A null place falls back to the route info's default place.
    if (place == null) {
      place = routeInfo.defaultPlace;
    }
    setPlace(place);

    firstMenu = owner.getWidget(610, this);
    owner.showWidget(firstMenu);
  }

  public void clearDetailMode() {
    inDetailMode = false;
  }

  /**
   * With no place, the action is allowed when GPS is enabled. Place types other than 12 and 16 are
   * refused; for those two types, it is allowed while GPS is active or enabled.
   */
  public boolean isActionAllowed() {
    DataItem place = getPlace();
    if (place == null) {
      return StoredSettings.gpsEnabled;
    }

    boolean gpsPlace = place.type == 12 || place.type == 16;
    if (!gpsPlace) {
      return false;
    }
    if (!owner.isGpsActive(false)) {
      return StoredSettings.gpsEnabled;
    }

    return true;
  }

  public void confirmSelection() {
    boolean doSearch = true;
    // With no place and GPS disabled, message 105 is shown, the state becomes 6 and no request is
    // sent.
    if (getPlace() == null && !StoredSettings.gpsEnabled) {
      String msg = Strings.get(105);
      owner.showMessage(null, msg, 4);
      doSearch = false;
      state = 6;
      notifyListener();
    } else if (getPlace() == routeInfo.defaultPlace &&
               !owner.isGpsActive(false)) {
      if (StoredSettings.gpsEnabled) {
        // A set destination is geocoded into a type-16 item that becomes the place, and the search
        // goes ahead. Otherwise a busy message is shown and a fetch is started instead, and
        // onConfirm can later re-enter this method.
        if (routeInfo.destination.isSet()) {
          AddressItem gpsItem = new AddressItem((byte) 16);
          Geocoder geocoder = new Geocoder();
          geocoder.geocode(routeInfo.destination);
          gpsItem.value = geocoder.resultValue;
          gpsItem.tag = geocoder.resultTag;
          setPlace(gpsItem);
        } else {
          String msg = Strings.get(127);
          owner.showBusy(this, msg);
          owner.startFetch(this, true, 50, false);
          doSearch = false;
        }
      } else {
        // GPS is disabled while the default place is in use without an active GPS, so message 104
        // is shown and the state becomes 7.
        String msg = Strings.get(104);
        owner.showMessage(null, msg, 1, -1);
        doSearch = false;
        state = 7;
        notifyListener();
      }
    }

    // Each search starts at the first page and records the current query in the history.
    if (doSearch) {
      requestItems(0, -1);
      HistoryStore.addQuery(getQueryOrDetail());
    }
  }

  public void reloadCategory() {
    TrafficNode root;
    if ((root = ResourceManager.getInstance().getRoutes().getRoot()) != null) {
      category = root;
      index = 0;
      secondMenu = owner.getWidget(611, this);
      owner.showWidget(secondMenu);
    }
  }

  public void abort() {
    state = 6;
    notifyListener();
  }

  /**
   * The listener receives this screen only when the parent's type is not 5 and the listener
   * accepts the push.
   */
  private void notifyListener() {
    int parentMode = getParent().getType();
    if (parentMode != 5 && listener != null) {
      if (listener.canPush()) {
        listener.push(this);
      }
    }
  }

  /**
   * A leaf child becomes the search category and closes the category picker; a node with children
   * reopens the picker one level down with index 0.
   */
  public void enterChild(int idx) {
    category = category.getChild(idx);
    index = 0;
    if (category.getChildren() == null) {
      setCategory(category);
      owner.hideWidget(610);
    } else {
      secondMenu = owner.getWidget(611, this);
      owner.showWidget(secondMenu);
    }
  }

  /**
   * At the root this leaves the screen; otherwise it moves up and sets index to the position of
   * the node just left, so the picker highlights it.
   */
  public void goUp() {
    TrafficNode parent = category.getParent();
    if (parent == null) {
      owner.goBack(1);
    } else {
      TrafficNode child = category;
      category = category.getParent();
      TrafficNode[] children = category.getChildren();
      index = 0;
      for (int k = 0; k < children.length; k++) {
        if (child == children[k]) {
          index = k;
        }
      }
      owner.reload(false);
    }
  }

  /**
   * Valid indices run from 0 to end - offset - 1; for example, offset 40 and end 55 accept 0..14.
   * Detail-mode replies do not move offset or end.
   */
  private DetailedAddressItem selectedItem() {
    int count = end - offset;
    if (selectedIndex >= 0 && selectedIndex < count) {
      return items[selectedIndex];
    }
    return null;
  }

  public void showItemOnMap() {
    DetailedAddressItem item;
    if ((item = selectedItem()) != null) {
      owner.showMap(item, item.extra, getItemImage(item), item.url,
                    item.icon, this);
    }
  }

  public void openItemLink() {
    DetailedAddressItem item;
    if ((item = selectedItem()) != null) {
      MenuHost.applyItem(item);
      if (item.url != null && item.url.length() > 0) {
        owner.openLink(item.url);
      } else {
        owner.showMessage(null, Strings.get(71), 4, -1);
      }
    }
  }

  public void showItemDetails() {
    DetailedAddressItem item;
    if ((item = selectedItem()) != null) {
      MenuHost.applyItem(item);
      owner.showDetails(item.getDisplayText(false),
                                         item.url, item);
    }
  }

  public void selectItem() {
    DetailedAddressItem item;
    if ((item = selectedItem()) != null) {
      MenuHost.applyItem(item);
      owner.select(item);
    }
  }

  public void viewItem() {
    DetailedAddressItem item;
    if ((item = selectedItem()) != null) {
      MenuHost.applyItem(item);
      owner.openItem(item, 612);
    }
  }

  public Image getItemImage(DetailedAddressItem item) {
    int suffix = item == null ? -1 : item.zoom;
    return owner.getImageFactory().getImage(suffix, true);
  }

  public Image getCategoryImage(TrafficNode node) {
    int suffix = node == null ? -1 : node.getId();
    return owner.getImageFactory().getImage(suffix, true);
  }

  /**
   * Example: with offset 40, end 60 and total 75, the next page starts at 60 and the previous at
   * 20; going back from offset 10 starts at 0. At either end start stays -1 and no request goes
   * out.
   */
  public void loadPage(boolean isPrevious) {
    int start = -1;
    if (isPrevious) {
      if (offset > 0) {
        start = offset - 20;
        if (start < 0) {
          start = 0;
        }
      }
    } else if (end < total) {
      start = end;
    }

    if (start >= 0) {
      requestItems(start, -1);
    }
  }

  /**
   * Reads the selection through selectedItem, so a selection outside the loaded rows is ignored.
   */
  public void onItemAction() {
    DetailedAddressItem item = selectedItem();
    if (item == null) {
      return;
    }
    MenuHost.applyItem(item);
    // A parent of depth 1 shows the item on the map; any other depth hands the item to the parent.
    if (getParent().getDepth() == 1) {
      showItemOnMap();
    } else {
      getParent().onSelect(item);
    }
  }

  public boolean hasGpsChange() {
    DataItem place = getPlace();
    // Reports a change once per new value of the GPS flags, and only for a type-12 place.
    if (place != null && place.type == 12 && lastRevision != gpsState.flags) {
      lastRevision = gpsState.flags;
      return true;
    }
    return false;
  }

  public void updateGps() {
    routeInfo.applyGpsState(gpsState);
  }

  public Image getGpsIcon() {
    DataItem place = getPlace();
    Image icon = null;
    if (place == null) {
      icon = ImageCache.getImage("/i/general/gps_off.png");
    } else {
      // Types 12 and 16 get the near-me icon; other types get their own icon, chosen by whether
      // the GPS flags equal 1.
      if (place.type != 12 && place.type != 16) {
        icon = place.getIcon(gpsState.flags == 1);
      } else {
        icon = ImageCache.getImage("/i/general/near_me.png");
      }
    }
    return icon;
  }

  public String getStatusText() {
    DataItem place = getPlace();
    String status = null;
    if (place == null) {
      if (StoredSettings.gpsEnabled) {
        status = Strings.get(307);
      } else {
        status = Strings.get(484);
      }
    } else {
      // A place of another type is described by the owner; GPS places get string 483 while GPS is
      // active, 307 when GPS is only enabled, and 484 otherwise.
      if (place.type != 12 && place.type != 16) {
        status = owner.describe(place, true, 1, 3);
      } else {
        if (owner.isGpsActive(false)) {
          status = Strings.get(483);
        } else if (!owner.isGpsActive(false) &&
                   StoredSettings.gpsEnabled) {
          status = Strings.get(307);
        } else {
          status = Strings.get(484);
        }
      }
    }
    return status;
  }

  public static String describeCategory(TrafficNode node) {
    if (node != null) {
      // The root node is named by string 246 instead of by its own text.
      return node.getParent() != null ? node.toString() : Strings.get(246);
    }
    return null;
  }

  /**
   * Fills the reusable request: the category id goes in total, the place in item, the query (never
   * null) in comment, onComplete in rank, and the page window in score and level; for example,
   * start 20 asks for rows 20 through 39. The refresh widget and the pending flag are set up only
   * when the parent's depth is not 2.
   */
  private void requestItems(int start, int onComplete) {
    String msg = Strings.get(127);
    owner.showBusy(this, msg);
    if (getParent().getDepth() != 2) {
      if (refreshMenu == null) {
        refreshMenu = owner.getWidget(612, this);
      }
      pending = true;
    }
    request.total = getCategory().getId();
    request.item = getPlace();
    request.comment = getQueryOrDetail() != null ? getQueryOrDetail() : "";
    request.rank = onComplete;
    request.score = start;
    request.level = start + 20 - 1;
    owner.getRequestQueue().submit(request, this, 50);
  }

  public int getType() {
    return state;
  }

  public String getTitle() { return Strings.get(231); }

  public String getSubtitle() { return null; }

  public int getDepth() { return 0; }

  public int getMode() { return getParent().getMode(); }

  public void onShow() {}

  public void onHide() {}

  public void onRefresh() {}

  public void close(boolean something) {
    owner.getRequestQueue().cancel(request);
    owner.refreshUi();
    owner.goBack(1);
    ActionTarget parentOwner = owner;
  }

  public void onItemsChanged(DataItem[] items, int code) {}

  public void onStringReceived(Record r, byte code, String s) {
    // Errors that ErrorMapper does not handle end the loading state, show the mapped message and
    // report state 7.
    if (!ErrorMapper.handle(code, r, this)) {
      owner.setLoading(false);
      String msg = ErrorMapper.describe(code, s);
      owner.showMessage(null, msg, 4);
      state = 7;
      notifyListener();
    }
  }

  public void onBytesReceived(Record r, byte code, byte[] data) {
    // Only reply code 7 carries items; other codes are ignored.
    if (code != 7) {
      return;
    }
    selectedIndex = 0;
    owner.setLoading(false);
    try {
      DetailedAddressItem[] target;
      int count;

      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

      // Detail replies skip total and offset and leave the paging window unchanged.
      if (inDetailMode) {
        target = new DetailedAddressItem[20];
        in.readInt();
        in.readInt();
        count = in.readInt();
        if (count > 20) {
          count = 20;
        }
      } else {
        target = items;
        total = in.readInt();
        offset = in.readInt();
        count = in.readInt();
        // A reply claiming more than 20 rows is cut to 20 to fit the array; for example, offset 40
        // with count 25 gives end 60.
        if (count > 20) {
          count = 20;
        }
        end = offset + count;
        if (offset > 0) {
          // Later pages start with the second row selected.
          selectedIndex = 1;
        }
      }

      ImageFactory imgFactory = owner.getImageFactory();
      PoiDatabase routes = ResourceManager.getInstance().getRoutes();

      for (int k = 0; k < count; k++) {
        DetailedAddressItem item;
        if ((item = target[k]) == null) {
          target[k] = item = new DetailedAddressItem();
        } else {
          item.reset();
        }

        item.read(in, false, 1);
        // The reply's own type is kept in formatCode before type is forced to 13.
        item.formatCode = item.type;
        item.type = 13;
        // An icon id with no image is replaced by the matching node's id from the category tree,
        // or by the search category's id when no node matches.
        if (!imgFactory.hasImage(item.zoom)) {
          int nodeId = -1;
          TrafficNode node;
          if (routes != null && (node = routes.findNodeById(item.zoom)) != null) {
            nodeId = node.getId();
          }
          if (nodeId < 0) {
            item.zoom = getCategory().getId();
          } else {
            item.zoom = nodeId;
          }
        }
      }

      // Slots past the end of the reply are cleared, so rows from a longer earlier page do not
      // remain.
      for (int k = count; k < target.length; k++) {
        target[k] = null;
      }

      if (inDetailMode) {
        getParent().onItemsChanged(target, count);
        return;
      }

      // Closing the wait message (setLoading above) showed 612 again before this page was read, which took the flag.
      pending = getParent().getDepth() != 2;
      // When widget 612 was not showing, it is opened to present the page; when hiding it
      // succeeded, the method just returns.
      if (!owner.hideWidget(612)) {
        refreshMenu = owner.getWidget(612, this);
        owner.showWidget(refreshMenu);
      } else {
        return;
      }
    } catch (Exception ex) {
      // Any read failure closes widget 610.
      owner.hideWidget(610);
    }
  }

  public void onFinished() {}

  public void onRequestDone(Record r) {}

  private String getQueryOrDetail() {
    return inDetailMode ? detailQuery : queryText;
  }

  public void setQuery(String query) {
    if (inDetailMode) {
      detailQuery = query;
    } else {
      queryText = query;
    }
  }

  public TrafficNode getCategory() {
    return inDetailMode ? detailCategory : rootCategory;
  }

  private void setCategory(TrafficNode category) {
    if (inDetailMode) {
      detailCategory = category;
    } else {
      rootCategory = category;
    }
  }

  private Selectable getParent() {
    return inDetailMode ? detailParent : parentScreen;
  }

  private void setParent(Selectable parent) {
    if (inDetailMode) {
      detailParent = parent;
    } else {
      parentScreen = parent;
    }
  }

  private DataItem getPlace() {
    return inDetailMode ? detailPlace : selectedPlace;
  }

  private void setPlace(DataItem place) {
    if (inDetailMode) {
      detailPlace = place;
    } else {
      selectedPlace = place;
    }
  }

  /**
   * A place chosen on another screen is stored for the current mode, and widget 610 is closed.
   */
  public void onSelect(DataItem place) {
    setPlace(place);
    owner.hideWidget(610);
  }

  /**
   * Ends the busy state; a confirmation reruns confirmSelection, and a refusal reports state 7.
   */
  public void onConfirm(boolean confirmed) {
    owner.setLoading(false);
    if (confirmed) {
      confirmSelection();
    } else {
      state = 7;
      notifyListener();
    }
  }
}

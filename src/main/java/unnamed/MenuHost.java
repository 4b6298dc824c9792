/*
 * Drives a set of search screens. It keeps a small stack of Selectable targets, a static menu list
 * shared by all instances with its current entry, and the item list for the results screen.
 * refreshSelection and loadItems rebuild the static list from the ResourceManager settings and the
 * HistoryStore current URL, and the static getters hand it to the form. submit checks the form,
 * builds a SubmitRequest for the current entry and sends it through the owner's request queue;
 * onBytesReceived decodes the reply into items and shows screen id 602. Most item handlers record
 * the item through applyItem before acting, and the can* checks combine the top selectable's type
 * with permissionFlags bits.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class MenuHost extends ScreenContext implements
    ResponseListener, ProgressOwner, Callback {

  /**
   * Indexed by currentMode, so currentMode must be 0 or 1; the value 2 at index 1 is what makes
   * submit move originalTitle into an empty secondaryOriginal.
   */
  private static final byte[] modeFlags = { 1, 2 };
  /**
   * Slot 0 is filled by open or startWith and slots 1 to 3 by push; depth indexes the top one,
   * which each stack[depth] lookup below reads.
   */
  private Selectable[] stack;
  private int depth;
  public int currentMode;
  private SubmitRequest request;
  private boolean busy;
  private Widget pendingCommand;
  /**
   * This static and the ones below describe the one menu list: firstIndex is the row where the
   * loaded menu's entries start in itemNames, selectedIndex the highlighted row, selectedName the
   * loaded menu and lastSelection the id of the chosen entry.
   */
  private static int firstIndex = 0;
  private static int selectedIndex = -1;
  private static String selectedName = null;
  private static String lastSelection = null;
  public boolean refreshNeeded;
  private static String[] itemNames;
  private DataItem pendingItem;
  public String title;
  public int titleCode;
  /** Footer text of the results screen (AddressListScreen); null for none. */
  public String footer;
  /** Whether the results screen offers its detail command (slot 6). */
  public boolean hasDetail;
  private DataItem[] items;
  private static Image[] itemIcons;
  private RouteInfo state;
  private static MenuEntry currentItem;
  private static String queryText;
  private static String queryHint;
  /**
   * Set to 1 by confirmItem; onStart and onStop act only while it is 1, and pendingIndex names the
   * row to delete.
   */
  private int confirmState;
  private int pendingIndex;
  /**
   * Set by reloadItems when the history list is shown and cleared when search results arrive;
   * while it is true, onItemChanged re-reads items from HistoryStore.
   */
  public boolean loading;

  /**
   * The entry id is taken in order from the HistoryStore current URL, server parameter 15 if
   * present, or "GB--". If the settings lack it, "GB--" and then the first entry are tried, and
   * update is forced so the fallback gets stored. When the entry belongs to the menu already
   * loaded only selectedIndex and currentItem move; otherwise loadItems rebuilds the whole list.
   */
  public static final void refreshSelection(boolean update) {
    // Fetch default menu settings.
    CountryList settings = null;
    MenuEntry newItem = null;
    String prevSelection;

    if (((prevSelection = HistoryStore.getCurrentUrl()) == null)) {
      prevSelection = "GB--";
      if (AppSettings.hasServerParam((short) 15)) {
        prevSelection = AppSettings.getServerParam((short) 15);
      }
    }
    // Fetch an appropriate menu.
    settings = ResourceManager.getInstance().getSettings();
    if (settings != null) {
      newItem = settings.findEntry(prevSelection);
    }
    if ((newItem == null) && (settings != null)) {
      update = true;
      prevSelection = "GB--";
      if ((newItem = settings.findEntry("GB--")) == null) {
        MenuEntry[] items = settings.getEntries();

        if (items != null) {
          prevSelection = items[0].getId();
          newItem = settings.findEntry(prevSelection);
        }
      }
    }
    if (newItem == null) {
      return;
    }
    String groupName;

    // Same menu already loaded: the entry's row is searched by name from firstIndex on, and if no
    // row matches selectedIndex keeps its old value.
    if (((groupName = newItem.getMenuName()) != null) &&
        (selectedName != null) && selectedName.equals(groupName)) {
      if (!(prevSelection.equals(lastSelection))) {
        lastSelection = prevSelection;
        newItem = settings.findEntry(prevSelection);
        String key = newItem.getName();
        for (int i = firstIndex; i < itemNames.length; ++i) {
          if (key.equals(itemNames[i])) {
            selectedIndex = i;
            break;
          }
        }
        currentItem = newItem;
      }
    } else {
      lastSelection = prevSelection;
      // A null group name makes loadItems fall back to the first menu name.
      loadItems(groupName);
    }
    // lastSelection is stored rather than prevSelection because loadItems may have replaced it
    // with the id of the menu's first entry.
    if (update) {
      HistoryStore.setCurrentUrl(lastSelection);
    }
  }

  /**
   * Re-derives the menu selection through refreshSelection(false) only when HistoryStore.addEntry
   * returns true.
   */
  public static final void applyItem(DataItem item) {
    if (HistoryStore.addEntry(item)) {
      refreshSelection(false);
    }
  }

  /**
   * Rows are the other menu names, a null separator, then the loaded menu's entries, so firstIndex
   * is the first entry row. Example: menus [A, B, C] with B loaded and four entries give [A, C,
   * null, e0, e1, e2, e3] and firstIndex 3; with one menu there is no header and firstIndex is 0.
   * The statics are written together at the end, and a menu without entries leaves them all
   * unchanged.
   */
  private static final void loadItems(String menuName) {
    int i = 0;
    CountryList settings = ResourceManager.getInstance().getSettings();
    String[] menuNames = settings.getNames();
    // Remember the previous selection.
    String selection = lastSelection;

    if (menuName == null) menuName = menuNames[0];
    final MenuEntry[] entries = settings.getEntriesFor(menuName);

    if (entries == null) {
      return;
    }
    int firstIndex = 0;
    MenuEntry selectedItem = null;
    final int listLength = entries.length;
    int size = listLength, selectedIndex = 0, menuItemCount = 0;

    // When menuName is among menuNames, the other names plus the separator take exactly
    // menuNames.length slots, so the arrays fit.
    if (menuNames.length > 1) {
      size += menuNames.length;
    }
    final String[] names = new String[size];
    final Image[] images = new Image[size];

    if (menuNames.length > 1) {
      // List the menu names themselves, minus the current selection.
      for (i = 0; i < menuNames.length; ++i) {
        if (!(menuNames[i].equals(menuName))) {
          names[menuItemCount] = menuNames[i];
          images[menuItemCount++] = null;
        }
      }
      // Add a separator marker.
      names[menuItemCount] = null;
      images[menuItemCount++] = null;
      firstIndex = menuItemCount;
    }
    // Continue by listing the entries of the currently-selected menu.
    selectedItem = entries[0];
    selectedIndex = menuItemCount;
    for (i = 0; i < listLength; ++i) {
      names[menuItemCount] = entries[i].getName();
      images[menuItemCount++] = entries[i].getIcon(false);
    }
    String newSelection = null;
    // By default the first entry is chosen at the first entry row; the previous selection replaces
    // it only if it exists, belongs to this menu and its name is found in the rows.
    if ((selection != null) && (menuName != null)) {
      // Attempt to reselect the previously selected item from the new list.
      newSelection = selection;
      selection = null;
      MenuEntry newlySelected;
      // Check whether this entry is valid in this new list.
      if (((newlySelected = settings.findEntry(newSelection)) != null) &&
          (menuName.equals(newlySelected.getMenuName()))) {
        final String key = newlySelected.getName();
        for (i = firstIndex; i < names.length; ++i) {
          if (((names[i]) != null) && (key.equals(names[i]))) {
            selectedItem = newlySelected;
            selectedIndex = i;
            break;
          }
        }
      }
    }
    // selection always ends as the chosen entry's id: after a reselect attempt it was cleared and
    // is refilled from selectedItem, and without a previous selection the first entry's id is
    // used.
    if ((selection == null) && (selectedItem != null)) {
      selection = selectedItem.getId();
    }
    MenuHost.firstIndex = firstIndex;
    MenuHost.selectedIndex = selectedIndex;
    MenuHost.selectedName = menuName;
    MenuHost.lastSelection = selection;
    MenuHost.itemNames = names;
    MenuHost.itemIcons = images;
    MenuHost.currentItem = selectedItem;
  }

  /**
   * Registers as screen id 601, shares the owner's RouteInfo and starts with the seven low
   * permission bits set (0x7f), so bit 7, the delete bit, stays off until setFlags.
   */
  public MenuHost(ActionTarget owner) {
    super(601, owner);
    this.state = owner.routeInfo;
    final String[] labels = {Strings.get(226), Strings.get(227)};
    final Image[] icons = {
      ImageCache.getImage("/i/general/house.png"),
      ImageCache.getImage("/i/general/intersection.png")
    };
    this.currentMode = 0;
    this.stack = new Selectable[4];
    this.busy = false;
    this.loading = false;
    this.permissionFlags = 0x7f;
  }

  public final void onActivate() {
    super.onActivate();
    HistoryStore.getCurrentUrl();
    // the country of the last search (or the default one) is the form's first choice
    refreshSelection(false);
  }

  /**
   * Resets the query text and the stack to the given root, then adds a fresh command 600 reporting
   * to this host; startWith does the same reset but opens the main menu instead.
   */
  public final void open(Selectable selectable) {
    this.busy = false;
    queryHint = queryText = "";
    this.depth = 0;
    this.stack[0] = selectable;
    this.pendingCommand =
        super.owner.createCommand(600, this);
    super.owner.addCommand(this.pendingCommand);
  }

  public final void startWith(Selectable selectable) {
    this.busy = false;
    queryHint = queryText = "";
    this.depth = 0;
    this.stack[0] = selectable;
    openMain();
  }

  /**
   * A push beyond depth 3 is ignored and returns the unchanged depth. Command 600 is taken from
   * the screen factory at each push (a language change makes it again).
   */
  public final int push(Selectable selectable) {
    if (this.depth < 3) {
      this.depth++;
      this.stack[depth] = selectable;
      this.pendingCommand = super.owner.createCommand(600, this);
      super.owner.addCommand(this.pendingCommand);
    }
    return this.depth;
  }

  public final boolean canPush() {
    return (this.depth < 3);
  }

  /**
   * Expects depth above 0: each pop should undo a push that took effect, because open and
   * startWith refill only slot 0.
   */
  public final void pop() {
    this.stack[this.depth] = null;
    this.depth--;
  }

  public final void activateCurrent() {
    this.stack[depth].onShow();
  }

  /**
   * An empty array is reported as null, so callers need only a null test.
   */
  public final DataItem[] getItems() {
    return (((this.items != null) && (this.items.length > 0))
            ? this.items
            : null);
  }

  /**
   * The label is string 456 by default and 483 when the top selectable's type is 6, 7 or 13. With
   * location on and a valid GPS fix, types 6 and 13 without a usable current location get 306 plus
   * 1 for a selected location; both types set selectedLocation, so this gives 307.
   */
  public final String getCommandLabel() {
    String label = null;
    int labelIndex = 456;
    // Check the type of item we're looking at.
    boolean selectedLocation = false, enabled;
    int itemType = -1;
    enabled = owner.isSelectionUsable(false);
    DataItem selection = this.state.currentLocation;
    if (stack[depth] != null) {
      itemType = stack[depth].getType();
      if ((itemType == 6) || (itemType == 7) || (itemType == 13)) {
        selectedLocation = true;
      }
    }
    if (selectedLocation) {
      labelIndex = 483;
    }
    if (Config.locationEnabled && owner.routeInfo.gpsFix.isValid() &&
        ((itemType == 13) || (itemType == 6)) &&
        ((selection == null) || !enabled)) {
      // Without a usable selection, show a 'I am here' command.
      labelIndex = 306 + (selectedLocation ? 1 : 0);
    }
    if (labelIndex > -1) label = Strings.get(labelIndex);
    return label;
  }

  public final String getCurrentName() {
    return stack[this.depth].getTitle();
  }

  public final String getCurrentDescription() {
    return (stack[this.depth] != null) ? stack[this.depth].getSubtitle() : null;
  }

  public static int getSelectedIndex() {
    return selectedIndex;
  }

  public static String[] getItemNames() {
    return itemNames;
  }

  public static Image[] getItemIcons() {
    return itemIcons;
  }

  public static String[] getOptionNames(boolean typeOnly) {
    return typeOnly ? HistoryStore.getTitleHistory() : HistoryStore.getUrlHistory();
  }

  /**
   * Reloads only when a menu is already loaded and newTitle names a different one; the result
   * tells the caller whether the lists changed.
   */
  public static boolean updateSelection(String newTitle) {
    boolean reloaded = false;
    // Reload the list when another menu is chosen.
    if ((newTitle != null) && (selectedName != null) &&
        !(newTitle.equals(selectedName))) {
      loadItems(newTitle);
      reloaded = true;
    }
    return reloaded;
  }

  /**
   * A row maps back to its entry by subtracting firstIndex: with firstIndex 3, row 5 is entries[2]
   * of the loaded menu. A name not found among the entry rows gives index -1, which fails the
   * check below and leaves the selection as is; a match updates the statics and the stored current
   * URL.
   */
  public static void selectByName(String selection) {
    final String tag = selection;
    // Find the index of this name.
    int index = -1;
    for (int i = firstIndex; i < itemNames.length; ++i) {
      if (itemNames[i].equals(tag)) {
        index = i;
        break;
      }
    }
    if ((index < firstIndex) || (itemNames == null) ||
        (index >= itemNames.length)) {
      return;
    }
    // Retrieve the new list.
    CountryList settings = ResourceManager.getInstance().getSettings();
    MenuEntry[] entries = settings.getEntriesFor(selectedName);
    // Mark that we are using the entry at index.
    selectedIndex = index;
    currentItem = entries[index - firstIndex];
    lastSelection = currentItem.getId();
    HistoryStore.setCurrentUrl(lastSelection);
  }

  /**
   * Rejects the query with a timed message when no entry is selected (string 96) or when both
   * title and destinationHint are blank (string 98). Otherwise it clears items, fills a
   * SubmitRequest with nulls turned into empty strings, asks for rows from offset 0 with count 19
   * and sends it while progress shows; the reply returns through onBytesReceived or
   * onStringReceived.
   */
  public final void submit(String title,
                           String originalTitle,
                           String original, String secondaryOriginal,
                           String destinationHint) {
    this.busy = false;
    queryHint = queryText = "";
    String message = null;
    // If the selected entry is invalid, then we should not perform this query.
    if (currentItem == null) {
      message = Strings.get(96);
    } else if (((title == null) || (title.trim().length() == 0)) &&
               ((destinationHint == null) || (destinationHint.trim().length() == 0))) {
      message = Strings.get(98);
    }
    if (message == null) {
      // OK to submit the request.
      int currentMode = this.currentMode;
      this.title = Strings.get(157);
      this.titleCode = 224;
      this.items = null;
      // Reset the query.
      this.request = new SubmitRequest();
      // Set the server and region.
      if (AppSettings.verbose) {
        this.request.server = "ms5_israel";
        this.request.region = "IL--";
      } else {
        this.request.server = currentItem.getServerName();
        this.request.region =
            currentItem.getId();
      }
      this.request.queryText =
          (queryText == null ? "" : queryText);
      this.request.queryHint =
          (queryHint == null ? "" : queryHint);
      this.request.title = (title == null ? "" : title);
      this.request.originalTitle = (originalTitle == null ?
                       "" : originalTitle);
      this.request.original = (original == null ?
                        "" : original);
      this.request.secondaryOriginal = (secondaryOriginal == null ?
                         "" : secondaryOriginal);
      this.request.destinationHint = (destinationHint == null ?
                         "" : destinationHint);
      this.request.exactMatch = false;
      if ((modeFlags[currentMode] == 2) &&
          (this.request.secondaryOriginal.length() == 0)) {
        // In this mode an empty fourth field takes the second field's text.
        final String tempDest = this.request.secondaryOriginal;
        // tempDest is the empty string here, so originalTitle ends up empty after the swap.
        this.request.secondaryOriginal = this.request.originalTitle;
        this.request.originalTitle = tempDest;
      }
      final String text = Strings.get(127);
      super.owner.showProgress(this, text);
      this.request.offset = 0;
      this.request.count = 19;
      this.owner.getRequestQueue().send(this.request, this, 0x32);
      // History gets the caller's originalTitle, not the value the swap may have changed.
      HistoryStore.addUrl(title);
      HistoryStore.addTitle(originalTitle);
    } else {
      super.owner.showTimedMessage("", message, 4, 3000);
    }
  }

  /**
   * A depth-1 selectable gets the item through owner.selectItem, but the current location is
   * passed only when isSelectionUsable(true) holds; deeper selectables receive it through
   * onSelect.
   */
  public final void onItemAction(int index) {
    if ((index >= 0) && (this.items != null) && (index < this.items.length)) {
      // Save the selected item.
      DataItem selectedItem;
      applyItem((selectedItem = this.items[index]));
      Selectable current;
      // Check whether it's compatible with the current selectable.
      if ((current = stack[depth]).getDepth() == 1) {
        if ((selectedItem != this.state.currentLocation) || owner.isSelectionUsable(true)) {
          super.owner.selectItem(selectedItem, current);
        }
      } else {
        current.onSelect(selectedItem);
      }
    }
  }

  public final void onItemInfo(int i) {
    if ((i >= 0) && (this.items != null) && (i < this.items.length)) {
      DataItem item = this.items[i];
      applyItem(item);
      owner.showInfo(item.type == 13 ||
                                 item.type == 15 ? item.getDisplayText(false) : "", null, item);
    }
  }

  /**
   * Unlike the other item handlers, it does not record the item through applyItem first.
   */
  public final void onItemOpen(int i) {
    if ((i >= 0) && (this.items != null) && (i < this.items.length)) {
      DataItem item = this.items[i];
      this.owner.selectItem(item, this.stack[this.depth]);
    }
  }

  public final void onItemMap(int i) {
    if ((i >= 0) && (this.items != null) && (i < this.items.length)) {
      DataItem item = this.items[i];
      applyItem(item);
      this.owner.openMap(item);
    }
  }

  /**
   * A type-2 selectable preselects the route origin when it differs from the current location, and
   * a type-3 one preselects the mark when its type is not -1; the chosen item goes through
   * applyItem before screen id 601 shows.
   */
  public final void prepareDisplay() {
    this.pendingItem = null;
    this.busy = false;
    // See whether the current selectable wants to present a selection.
    Selectable current;
    if ((current = this.stack[this.depth]).getType() == 2) {
      if (this.state.origin != this.state.currentLocation) {
        this.pendingItem = this.state.origin;
      }
    } else if (current.getType() == 3 && this.state.mark.type != -1) {
      this.pendingItem = this.state.mark;
    }
    if (this.pendingItem != null) {
      applyItem(this.pendingItem);
    }
    this.owner.showScreen(601, this);
  }

  public final void openMain() {
    owner.openMenu(this.stack[this.depth], "main", null);
  }

  public final void commitCurrent() {
    this.owner.commit(this.stack[this.depth]);
  }

  /**
   * Tried in order: a depth-1 selectable takes the current location even when it is null; a usable
   * current location goes to onSelect; with location on and a valid fix, types 13 and 6 get a
   * type-16 item built from the geocoded fix; every other case opens the next menu.
   */
  public final void onNext() {
    Selectable current = stack[depth];
    boolean openNextMenu = false;
    boolean enabled = owner.isSelectionUsable(false);
    DataItem selection = state.currentLocation;

    if (current.getDepth() == 1) {
      super.owner.selectItem(selection, current);
    } else if ((selection != null) && (enabled)) {
      current.onSelect(selection);
    } else if (Config.locationEnabled &&
              owner.routeInfo.gpsFix.isValid()) {
      if (stack[depth] != null) {
        int itemType = -1;
        if (((itemType = stack[depth].getType()) != 13) &&
            (itemType != 6)) {
          openNextMenu = true;
        } else {
          // Set a dummy 'I am here' item.
          DataItem item = new AddressItem((byte) 16);
          Geocoder geocoder = new Geocoder();
          geocoder.resolve(owner.routeInfo.gpsFix);
          item.value = geocoder.position;
          item.tag = geocoder.name;
          current.onSelect(item);
        }
      } else {
        openNextMenu = true;
      }
    } else {
      openNextMenu = true;
    }
    if (openNextMenu) {
      owner.showNextMenu();
    }
  }

  public final void showDetails() {
    Selectable current = this.stack[this.depth];
    owner.showDetails(current);
  }

  public final void reloadItems() {
    this.title = Strings.get(153);
    this.titleCode = 223;
    this.items = HistoryStore.getEntries();
    this.loading = true;
    this.owner.showScreen(602, this);
  }

  /**
   * Only types 13 and 15 carry text to prefill, and the casts rely on onBytesReceived having made
   * those classes for those types. Other types send empty strings; line2 always stays empty and
   * line1 is passed last.
   */
  public final void onItemEdit(int i) {
    if ((i >= 0) && (this.items != null) && (i < this.items.length)) {
      // Save the selected item.
      DataItem item = this.items[i];
      applyItem(item);
      String mainValue = "";
      String line1 = "";
      String line2 = "";

      if (item.type == 13) {
        mainValue = ((DetailedAddressItem) item).street;
        line1 = ((DetailedAddressItem) item).extra;
      } else if (item.type == 15) {
        mainValue = ((GroupContact) item).label;
        line1 = ((GroupContact) item).details;
      }
      LocationShare menu = (LocationShare) owner.getScreen(650);
      menu.submitEntry(item, 602, mainValue, line2, line1);
    }
  }

  public final void onItemRemove(int i) {
    if ((i >= 0) && (this.items != null) && (i < this.items.length)) {
      // Save the selected item.
      DataItem item = this.items[i];
      applyItem(item);
      this.owner.removeItem(item);
    }
  }

  /**
   * pendingIndex indexes items, but onStart passes it to HistoryStore.removeEntry, so the two
   * match when items is the history list loaded by reloadItems.
   */
  public final void confirmItem(int i) {
    String body =
        Strings.format(60, "<LOCATION>", this.items[i].getDisplayText(false));
    this.confirmState = 1;
    this.pendingIndex = i;
    this.owner.confirm(body, this);
  }

  /**
   * A true result from ErrorMapper.handleError means the reply was dealt with there; otherwise
   * progress is hidden and the mapped error text shown.
   */
  public final void onStringReceived(Record record, byte replyType, String data) {
    if (!(ErrorMapper.handleError(replyType, record, this))) {
      super.owner.hideProgress(false);
      // Produce an error message if one was supplied.
      String errorText =
          ErrorMapper.getErrorText(replyType, data);
      super.owner.showMessage(null, errorText, 4);
    }
  }

  /**
   * Only reply type 0x04 is decoded: two skipped ints, an item count, then for each item a type
   * byte choosing DetailedAddressItem (13), GroupContact (15) or AddressItem, followed by its
   * body. Whether or not decoding fails, progress is hidden, loading cleared and screen id 602
   * shown.
   */
  public final void onBytesReceived(Record record, byte replyType, byte[] data) {
    DataItem item = null;
    switch (replyType) {
      case 0x04:
        DataInputStream stream =
            new DataInputStream(new ByteArrayInputStream(data));
        try {
          // Skip two leading values.
          stream.readInt();
          stream.readInt();
          // Get the count.
          int count = stream.readInt();
          // Every item takes at least one byte of the remaining data.
          if ((count < 0) || (count > stream.available())) {
            // A count failing this check leaves items at its earlier value, which is null after
            // submit.
            throw new IOException();
          }
          // After a failed read, only the items before the failing one are kept.
          this.items = new DataItem[count];
          for (int i = 0; i < count; ++i) {
            byte itemType = stream.readByte();
            if (itemType == 13) {
              item = new DetailedAddressItem();
            } else if (itemType == 15) {
              item = new GroupContact();
            } else {
              item = new AddressItem(itemType);
            }
            item.read(stream, false, 0x1);
            this.items[i] = item;
          }
        } catch (Exception e) {
          // Keep the items read so far.
          if (this.items != null) {
            // Example: a count of 3 with the second item failing leaves [a, null, null], kept
            // becomes 1 and items shrinks to [a].
            int kept = 0;
            while ((kept < this.items.length) && (this.items[kept] != null)) {
              ++kept;
            }
            DataItem[] readItems = new DataItem[kept];
            System.arraycopy(this.items, 0, readItems, 0, kept);
            this.items = readItems;
          }
        }
        super.owner.hideProgress(false);
        this.loading = false;
        this.owner.showScreen(602, this);
        break;
    }
  }

  public final void onFinished() {}

  public final void onRequestDone(Record record) {}

  /**
   * Cancels the outstanding search request and hides progress with true, where the reply paths use
   * false.
   */
  public final void finishLoad(boolean reload) {
    owner.getRequestQueue().cancel(this.request);
    super.owner.hideProgress(true);
    final ActionTarget ct = this.owner;
  }

  /**
   * Bit 0 allows share, 2 move, 3 copy, 4 edit, 5 send and 7 delete; the bits are consulted only
   * when the top selectable is type 13.
   */
  private int permissionFlags;

  public final void setFlags(final int theFlags) {
    this.permissionFlags = theFlags;
  }

  public final boolean canDelete() {
    return ((stack[depth].getType() == 13) &&
            ((permissionFlags & (1 << 7)) != 0));
  }

  /**
   * Type 13 follows bit 4, type 4 is never editable, and every other type is.
   */
  public final boolean canEdit() {
    int stackType = -1;
    return ((stackType = stack[depth].getType()) == 13) ?
        ((permissionFlags & (1 << 4)) != 0) :
        ((stackType != 4) ? true : false);
  }

  /** True when the current entry cannot be edited. */
  public final boolean isReadOnly() {
    return !canEdit();
  }

  public final boolean isNavigable() {
    int stackType = -1;
    return ((stackType = stack[depth].getType()) != 6) &&
        (stackType != 7) &&
        (stackType != 13);
  }

  /**
   * Needs a tracking controller whose mode is not 0, or location on with a valid GPS fix; then
   * type 13 follows bit 2 and types 1, 3, 7 and 12 are excluded.
   */
  public final boolean canMove() {
    boolean canMove = true;
    Controller service = owner.routeInfo.trackingDevice;
    if (((service == null) ||
         (service.getMode() == 0)) &&
        (!(Config.locationEnabled &&
        owner.routeInfo.gpsFix.isValid()))) {
      canMove = false;
    }
    if (canMove) {
      int stackType = -1;
      canMove = ((stackType = stack[depth].getType()) == 13) ?
          ((permissionFlags & (1 << 2)) != 0) :
          ((stackType != 3) &&
           (stackType != 7) &&
           (stackType != 1) &&
           (stackType != 12));
    }
    return canMove;
  }

  public final boolean canShare() {
    return (stack[depth].getType() == 13) ?
        ((permissionFlags & (1 << 0)) != 0) :
        true;
  }

  public final boolean canCopy() {
    return (stack[depth].getType() == 13) ?
        ((permissionFlags & (1 << 3)) != 0) :
        true;
  }

  public final boolean canSend() {
    return (stack[depth].getType() == 13) ?
        ((permissionFlags & (1 << 5)) != 0) :
        ((stack[depth].getType() != 1) ?
         true : false);
  }

  public static String getLastSelection() {
    return lastSelection;
  }

  public final void onItemChanged(DataItem item) {
    if (item != null) {
      applyItem(item);
    }
    if (this.loading) {
      this.refreshNeeded = true;
      this.items = HistoryStore.getEntries();
    }
  }

  /**
   * Confirmation accepted: the history entry at pendingIndex is removed and saved, items are
   * re-read through onItemChanged and dialog 1 is closed.
   */
  public final void onStart() {
    if (1 == this.confirmState) {
      int index = this.pendingIndex;
      HistoryStore.removeEntry(index);
      HistoryStore.save();
      onItemChanged((DataItem) null);
      owner.closeDialog(1);
    }
  }

  public final void onStop() {
    if (1 == this.confirmState) {
      super.owner.closeDialog(1);
    }
  }

}

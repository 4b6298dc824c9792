package unnamed;

import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * List/menu/form screen of the keypad UI: a title, an optional header text, a vertical list of
 * rows (ListItem, FormRow) of which one has the focus, and soft-key commands. Layout mode 1
 * lists rows one under the other; mode 2 is a form whose rows keep their own heights.
 *
 * The subclasses reach the application controller under the names owner, controller and
 * TimeUtil (all the same ActionTarget).
 */
public abstract class BaseScreen extends Widget {
  protected ActionTarget owner;
  protected ActionTarget controller;
  protected MenuHost menuHost;
  protected ObjectQueue context = new ObjectQueue(ActionTarget.current);
  protected ActionTarget navigator = ActionTarget.current;

  public int layoutMode;
  /** Layout mode of the rows (0 = rows are laid out as added).*/
  public int autoLayout;
  public boolean avoidCuttingItems;
  public boolean listEnabled = true;
  public int focusState;
  public int spacing;
  public int selectedIndex = -1;
  public int scrollOffset;
  public String[] titleValues;

  protected final Vector items = new Vector();
  protected String header;
  protected char[] headerChars;
  protected int headerAlign;
  protected int footerHeight;
  protected String footer;
  protected String emptyNotice;
  protected String message;
  protected boolean modified;
  protected boolean softKeysVisible = true;
  protected int flags;
  protected int style;

  public BaseScreen(int id, String title, int layoutMode) {
    super(id, title);
    this.layoutMode = layoutMode;
    this.owner = this.controller = ActionTarget.current;
    if (this.owner != null) {
      this.menuHost = (MenuHost) this.owner.getComponent(601);
    }
  }

  // ---- rows ---------------------------------------------------------------------------------

  protected int itemCount() {
    return this.items.size();
  }

  protected ListItem itemAt(int i) {
    return i >= 0 && i < this.items.size() ? (ListItem) this.items.elementAt(i) : null;
  }

  protected ListItem getItem(int i) {
    return this.itemAt(i);
  }

  protected ListItem currentItem() {
    return this.itemAt(this.selectedIndex);
  }

  protected ListItem getSelectedItem() {
    return this.currentItem();
  }

  protected void addToLayout(ListItem item) {
    item.position = (short) this.items.size();
    item.screen = this;
    this.items.addElement(item);
    if (this.selectedIndex < 0 && item.enabled) {
      this.selectedIndex = item.position;
    }
    this.invalidate();
  }

  protected void addItem(ListItem item) {
    this.addToLayout(item);
  }

  /** A command added among the rows goes to the soft-key commands. */
  protected void addItem(MenuItem command) {
    this.addCommand(command);
  }

  protected void buildUi() {
    this.initItems();
  }

  protected void refreshLabels() {
    this.repaintPage();
  }

  protected void addListItem(ListItem item) {
    this.addToLayout(item);
  }

  protected void addEntry(FormRow item) {
    this.addToLayout(item);
  }

  protected void appendItem(FormRow item) {
    this.addToLayout(item);
  }

  protected void addItems(ListItem[] list) {
    this.addItems(list, 0, list.length);
  }

  protected void addItems(ListItem[] list, int from, int count) {
    for (int i = from; i < from + count && i < list.length; i++) {
      if (list[i] != null) {
        this.addToLayout(list[i]);
      }
    }
  }

  protected void setItems(ListItem[] list) {
    this.clearItems();
    this.addItems(list);
  }

  /** Adds a row that only shows a text. */
  protected void addText(String text, int align) {
    ListItem row = new ListItem(this, -1);
    row.type = 21;
    row.enabled = false;
    row.setText(text, align < 0 ? 0 : align, 0);
    this.addToLayout(row);
  }

  protected void clearItems() {
    this.items.removeAllElements();
    this.selectedIndex = -1;
    this.scrollOffset = 0;
    this.invalidate();
  }

  protected void clearList() {
    this.clearItems();
  }

  protected void removeAllItems() {
    this.clearItems();
  }

  /** The flag of a row left out of the list, which the address form's modes set (4; the server forms' item types are 1 to 3 and 15 to 23). */
  private static final int HIDDEN = 4;

  protected void setItemVisible(int index, boolean on) {
    ListItem item = this.itemAt(index);
    if (item != null) {
      item.setFlag(HIDDEN, !on);
      this.invalidate();
    }
  }

  protected void setItemEnabled(int index, boolean on) {
    ListItem item = this.itemAt(index);
    if (item != null) {
      item.setEnabled(on);
      // a disabled row (the country picker's letter filter) leaves the list; the focus goes to the first row kept
      item.setFlag(HIDDEN, !on);
      if (this.currentItem() != null && !this.currentItem().enabled) {
        this.focusItem(this.findDefaultItem(null), false);
      }
      this.invalidate();
    }
  }

  /** The country picker's typed letter: the status text the canvas draws in the soft-key bar (align 0 left, 1 centre, 2 right; null clears it). */
  protected void setItemText(int align, String text) {
    this.statusAlign = align;
    this.statusText = text;
    this.screen.frameDirty = true;
    this.invalidate();
  }

  // ---- focus --------------------------------------------------------------------------------

  protected void focusItem(ListItem item, boolean repaint) {
    int i = this.items.indexOf(item);
    if (i >= 0) {
      this.selectedIndex = i;
      this.scrollToSelection();
      if (repaint) {
        this.repaintPage();
      }
    }
  }

  protected void setSelectedItem(ListItem item, boolean repaint) {
    this.focusItem(item, repaint);
  }

  protected void selectItem(int index, boolean repaint) {
    this.focusItem(this.itemAt(index), repaint);
  }

  protected void setFocusIndex(int index) {
    this.selectItem(index, false);
  }

  protected void setFocusIndex(int index, boolean repaint) {
    this.selectItem(index, repaint);
  }

  protected void setSelectedIndex(int index, boolean repaint) {
    this.selectItem(index, repaint);
  }

  protected void setSelection(int index, boolean repaint) {
    this.selectItem(index, repaint);
  }

  protected void setItemFocus(int index, boolean repaint) {
    this.selectItem(index, repaint);
  }

  protected void setFocus(ListItem item, boolean repaint) {
    this.focusItem(item, repaint);
  }

  protected int getSelectedIndex() {
    return this.selectedIndex;
  }

  /** The first row whose key equals the default key (or, for null, the first enabled row). */
  protected ListItem findDefaultItem(String key) {
    for (int i = 0; i < this.items.size(); i++) {
      ListItem item = (ListItem) this.items.elementAt(i);
      if (key == null ? item.enabled : key.equals(item.key)) {
        return item;
      }
    }
    return null;
  }

  private void moveFocus(int step) {
    int n = this.items.size();
    int i = this.selectedIndex;
    for (int tries = 0; tries < n; tries++) {
      i += step;
      if (i < 0 || i >= n) {
        return;
      }
      ListItem item = (ListItem) this.items.elementAt(i);
      if (item.enabled && !item.hasFlag(HIDDEN)) {
        this.selectedIndex = i;
        this.scrollToSelection();
        this.repaintPage();
        return;
      }
    }
  }

  private void scrollToSelection() {
    int y = 0;
    int top = this.contentTop + this.headerHeight();
    int visible = this.height - top - this.footerHeight;
    for (int i = 0; i < this.items.size() && i <= this.selectedIndex; i++) {
      int h = this.rowHeight((ListItem) this.items.elementAt(i));
      if (i == this.selectedIndex) {
        if (y < this.scrollOffset) {
          this.scrollOffset = y;
        } else if (y + h > this.scrollOffset + visible) {
          this.scrollOffset = y + h - visible;
        }
      }
      y += h + this.spacing;
    }
  }

  // ---- header, title, commands --------------------------------------------------------------

  protected void setTitle(String text, int align) {
    this.title = text;
  }

  protected void setTitle(char[] text, int align) {
    this.title = text == null ? null : new String(text);
  }

  /** A server page's title (ScreenForm: its title element's text), shown as the screen's heading. */
  protected void applyAttributes(String text, String[] values) {
    this.setHeader(text, -1);
  }

  protected void setTitleId(int textId) {
    this.title = Strings.get(textId);
  }

  protected void setHeader(String text, int align) {
    this.header = text;
    this.headerChars = null;
    this.headerAlign = align;
    this.invalidate();
  }

  protected void setHeader(char[] text, int align) {
    this.headerChars = text;
    this.header = null;
    this.headerAlign = align;
    this.invalidate();
  }

  /** Sets a line of text under the rows (null removes it); it takes the footer height. */
  protected void setFooter(String text) {
    this.footer = text;
    TextFont f = AppSettings.quinaryIcon;
    this.footerHeight = text == null || f == null ? 0 : f.lineHeight + 4;
    this.invalidate();
  }

  protected void setHeaderHeight(int h) {
    this.headerHeight = h;
  }

  protected void reserveHeader(int h) {
    this.headerHeight = h;
  }

  protected void setFooterHeight(int h) {
    this.footerHeight = h;
  }

  protected int getFreeHeight() {
    int used = 0;
    for (int i = 0; i < this.items.size(); i++) {
      used += this.rowHeight((ListItem) this.items.elementAt(i)) + this.spacing;
    }
    return this.height - this.contentTop - this.headerHeight() - this.footerHeight - used;
  }

  protected void setEmptyNotice(String text) {
    this.emptyNotice = text;
  }

  protected void showMessage(String text, int align) {
    this.message = text;
    this.repaintPage();
  }

  protected void showMessage(char[] text, int align) {
    this.showMessage(text == null ? null : new String(text), align);
  }



  protected void addMenuItem(MenuItem item) {
    this.addCommand(item);
  }

  protected void initCommand(MenuItem item) {
    this.addCommand(item);
  }

  protected void clearCommands() {
    this.clearButtons();
  }

  protected void clearCommandBar() {
    this.clearButtons();
  }

  /** Adds the canvas's standard command of this index (the address form's menu, copy, paste and back). */
  protected void setCommandSlot(int slot) {
    this.addCommand(slot);
  }

  protected void setSoftKeysVisible(boolean on) {
    this.softKeysVisible = on;
  }

  protected void setModified(boolean on) {
    this.modified = on;
  }

  protected void setDirty(boolean on) {
    this.modified = on;
    if (on) {
      this.invalidate();
    }
  }

  protected void setFlags(int f) {
    this.flags = f;
  }

  protected void setFlag(int f) {
    this.flags |= f;
  }

  protected void setStyle(int s) {
    this.style = s;
  }

  /** Adds the canvas's standard command of this index (the places-near results' 123, menu and back; the country picker's select and close). */
  protected void setLayout(int slot) {
    this.addCommand(slot);
  }

  // ---- layout -------------------------------------------------------------------------------

  protected void updateLayout() {
    this.invalidate();
    this.repaintPage();
  }

  protected void updateLayout(boolean repaint) {
    this.invalidate();
    if (repaint) {
      this.repaintPage();
    }
  }

  protected void relayoutItems() {
    this.updateLayout();
  }

  protected void layoutItems() {
    this.updateLayout();
  }

  protected void refreshLayout() {
    this.updateLayout();
  }

  protected void notifyChanged() {
    this.updateLayout();
  }

  protected void refresh() {
    this.repaintPage();
  }

  protected int headerHeight() {
    TextFont f = AppSettings.quinaryIcon;
    int h = this.headerHeight;
    if ((this.header != null || this.headerChars != null) && f != null) {
      h += f.lineHeight + 4;
    }
    return h;
  }

  protected int rowHeight(ListItem item) {
    if (item.hasFlag(HIDDEN)) {
      return 0;
    }
    int h = item.height > 0 ? item.height : item.getPreferredHeight(this.width);
    return h;
  }

  // ---- painting and keys --------------------------------------------------------------------

  /** Draws the heading band the screen reserves with setHeaderHeight (PlannerScreen, SettingsForm, ScreenForm). */
  protected void paintHeader(Graphics g) {
  }

  protected void paintContent(Graphics g) {
    TextFont f = AppSettings.quinaryIcon;
    int y = this.contentTop;
    if (this.headerHeight > y) {
      // a heading band reserved once the screen was sized (PlannerScreen) is at the top, drawn by paintHeader
      g.setColor(this.textColor);
      this.paintHeader(g);
    }
    if (f != null && (this.header != null || this.headerChars != null)) {
      g.setColor(this.textColor);
      char[] h = this.headerChars != null ? this.headerChars : this.header.toCharArray();
      f.drawChars(h, g, 4, y + this.headerHeight + 2, Graphics.LEFT | Graphics.TOP);
    }
    y += this.headerHeight();
    int bottom = this.height - this.footerHeight;
    if (this.footer != null && f != null) {
      g.setColor(this.textColor);
      f.drawString(this.footer, g, this.width >> 1, bottom + 2, Graphics.HCENTER | Graphics.TOP);
    }
    if (this.items.size() == 0) {
      String notice = this.message != null ? this.message : this.emptyNotice;
      if (notice != null && f != null) {
        g.setColor(this.textColor);
        f.drawString(notice, g, this.width >> 1, y + 4, Graphics.HCENTER | Graphics.TOP);
      }
      return;
    }
    int cx = g.getClipX();
    int cy = g.getClipY();
    int cw = g.getClipWidth();
    int ch = g.getClipHeight();
    g.clipRect(0, y, this.width, bottom - y);
    int rowY = y - this.scrollOffset;
    for (int i = 0; i < this.items.size(); i++) {
      ListItem item = (ListItem) this.items.elementAt(i);
      int h = this.rowHeight(item);
      if (h > 0 && rowY + h > y && rowY < bottom) {
        if (item.width <= 0) {
          item.width = this.width;
        }
        g.translate(0, rowY);
        item.paintItem(g, h, i == this.selectedIndex && this.listEnabled);
        g.translate(0, -rowY);
      }
      rowY += h + this.spacing;
    }
    g.setClip(cx, cy, cw, ch);
  }

  /** Keys come as the program's codes (SonyEr.keyPressed): 0x10000 up, 0x30000 down, 0x50000 select. */
  protected void onKeyPressed(int key) {
    ListItem focused = this.currentItem();
    Icon input = (Icon) this.inputManager;
    if (focused instanceof InputItem && input != null && focused.enabled) {
      // number keys type into the focused input row (multi-tap), the clear key erases
      if (key >= '0' && key <= '9' || key == 0x500000) {
        if (!input.active) {
          input.begin(((InputItem) focused).text);
          this.screen.setTextMode(true, null);
        }
        if (key == 0x500000) {
          input.erase();
        } else if (((InputItem) focused).inputMode >= 11) {
          // number (11) and phone number (12) rows type the digit itself
          input.paste(String.valueOf((char) key));
        } else {
          input.type(key);
        }
        ((InputItem) focused).setText(input.getText());
        this.updateLayout();
        return;
      }
      if (input.active) {
        // any other key ends the editing, select only ends it
        ((InputItem) focused).setText(input.end());
        this.screen.setTextMode(false, null);
        this.updateCommands();
        this.updateLayout();
        if (key == 0x50000) {
          return;
        }
      }
    }
    if (key == 0x10000 || key == 0x30000) {
      this.tryKey(key);
      // a held key moves on by itself (the key repeater calls tryKey again)
      if (this.keyRepeater != null) {
        this.keyRepeater.start(key, 500, 150);
      }
    } else if (key == 0x50000) {
      ListItem item = this.currentItem();
      if (item != null && item.enabled) {
        this.onItemSelected(item);
      }
    } else {
      // the other keys (letters, digits, clear) go to the screen's own key hook
      this.onKeyPress(1, key);
    }
  }

  /** A key the list itself does not use: state 1 pressed; the picker filters by it. */
  protected void onKeyPress(int state, int key) {
  }

  /** Up and down move the focus; 0 asks the key repeater to go on. */
  public int tryKey(int key) {
    this.moveFocus(key == 0x10000 ? -1 : 1);
    return 0;
  }

  protected void onKeyReleased(int key) {
    if (this.keyRepeater != null) {
      this.keyRepeater.stop();
    }
  }

  /** Called when the focused row is activated (fire key); the screens name it as below. */
  protected void onItemSelected(ListItem item) {
    this.handleMenuSelect(item);
  }

  protected void handleMenuSelect(ListItem item) {
    this.onRowAction(item);
  }

  protected void onRowAction(ListItem item) {
    this.onSelect(item);
  }

  protected void onSelect(ListItem item) {
    this.onLabelChosen(item);
  }

  protected void onLabelChosen(ListItem item) {
    this.handleMenuCommand(item);
  }

  protected void handleMenuCommand(ListItem item) {
    this.handleSelection(item);
  }

  protected void handleSelection(ListItem item) {
    this.handleItemAction(item);
  }

  /** The last of these names: a server form's row runs its action. */
  protected void handleItemAction(ListItem item) {
  }

  /** Called when a soft-key command of the screen is chosen. */
  protected void onItemSelected(MenuItem item) {
  }

  protected void handleButton(MenuItem item) {
    this.onItemSelected(item);
  }

  // ---- hooks the subclasses extend ----------------------------------------------------------

  protected void buildItems() {
  }

  /** Builds the rows (buildItems); a screen that calls it again from its own buildItems does not build twice. */
  protected void initLayout() {
    if (!this.building) {
      this.building = true;
      this.buildItems();
      this.building = false;
    }
  }

  private boolean building;

  protected void onBack() {
    // only the shown screen leaves (a message screen that closed itself is gone already)
    if (this.owner != null && this.owner.getCurrentScreen() == this) {
      this.onClose();
    }
  }

  /** The shown screen is left by its back command (the category list goes up a level instead). */
  protected void onClose() {
    this.owner.goBack();
  }

  protected void goBack() {
    this.onBack();
  }

  // ---- names the subclasses use for the same jobs ---------------------------------------------

  /** Fields of the list position that subclasses reset. */
  public int topIndex;
  public int focusIndex;
  public int pageIndex;
  public int index;
  public boolean back;
  public boolean needsRefresh;
  private boolean wrapAround = true;
  private boolean hasItems;
  private int capacity;
  private int mode;

  protected void addRow(ListItem item) {
    this.addToLayout(item);
  }

  /** Adds an empty row of the given height (a gap between groups of rows). */
  protected void addGap(int h) {
    ListItem gap = new ListItem(this, -1);
    gap.type = 21;
    gap.enabled = false;
    gap.height = h;
    this.addToLayout(gap);
  }

  protected ListItem getCurrentRow() {
    return this.currentItem();
  }

  protected int getCount() {
    return this.itemCount();
  }

  protected int getItemCount() {
    return this.itemCount();
  }

  /** The row after the given one (the first row for null), or null at the end. */
  protected ListItem nextItem(ListItem item) {
    int i = item == null ? 0 : this.items.indexOf(item) + 1;
    return i > 0 || item == null ? this.itemAt(i) : null;
  }

  protected void select(ListItem item, boolean repaint) {
    this.focusItem(item, repaint);
  }

  protected void setRowSelected(ListItem item, boolean repaint) {
    this.focusItem(item, repaint);
  }

  /** Adds the canvas's standard command of this index (the settings screen's back and menu). */
  protected void focusRow(int i) {
    this.addCommand(i);
  }

  protected void selectMenu(int i, boolean repaint) {
    this.selectItem(i, repaint);
  }

  /** Scrolls so that the row with the index is visible. */
  protected void scrollTo(int i, boolean repaint) {
    int keep = this.selectedIndex;
    this.selectItem(i, false);
    if (!this.listEnabled) {
      this.selectedIndex = keep;
    }
    if (repaint) {
      this.repaintPage();
    }
  }

  protected void setMenuItems(ListItem[] rows) {
    this.setItems(rows);
  }

  protected void setWrapAround(boolean on) {
    this.wrapAround = on;
  }

  protected void setHasItems(boolean on) {
    this.hasItems = on;
  }

  protected void setCapacity(int n) {
    this.capacity = n;
  }

  /** The screen's list mode (which soft keys and list behaviour it uses). */
  protected void setMode(int m) {
    this.mode = m;
    this.invalidate();
  }

  protected int getMode() {
    return this.mode;
  }

  protected void setCommand(int textId) {
    this.addCommand(textId);
  }

  protected void removeButton(MenuItem item) {
    for (int i = 0; i < this.buttonCount; i++) {
      if (this.buttons[i] == item) {
        System.arraycopy(this.buttons, i + 1, this.buttons, i, --this.buttonCount - i);
        this.buttons[this.buttonCount] = null;
        return;
      }
    }
  }

  protected int getAvailableWidth() {
    return this.width - 2 * AppSettings.quinaryIcon.lineHeight;
  }

  /** Icon size of the rows: the line height of the row font (large icons are twice that). */
  protected int getIconSize(boolean large) {
    int h = AppSettings.quinaryIcon == null ? 16 : AppSettings.quinaryIcon.lineHeight;
    return large ? h * 2 : h;
  }

  /** The id of the screen on top of the controller's history (-1 when none). */
  protected int getCurrentScreen() {
    return this.owner == null ? -1 : this.owner.getScreenId();
  }

  protected boolean hasRoute() {
    return this.owner != null && this.owner.routeInfo.mainRoute != null
        && this.owner.routeInfo.routeCount > 0;
  }

  /** Shows a row's details as the screen's message. */
  protected void showDetail(ListItem item) {
    this.showMessage(item.getText(), 0);
  }

  protected void showPopup(BaseScreen screen, String text, MenuItem command, int type) {
    this.showMessage(text, 0);
    if (command != null) {
      this.addCommand(command);
    }
  }

  /** Adds a command labelled with the string of this id (not a canvas index). */
  protected void runCommand(int textId) {
    this.addCommand(new MenuItem((short) textId));
  }

  protected void finishItems(boolean repaint) {
    this.updateLayout(repaint);
  }

  /** Clears the commands before a screen adds its own anew (the update screen 206 each time it is shown). */
  protected void resetItems() {
    this.clearButtons();
  }

  protected void resetMenu() {
    this.clearItems();
    this.clearButtons();
  }

  protected void resetMenuItems() {
    this.clearItems();
  }

  protected void resetScreen() {
    this.clearItems();
  }

  protected void clearMenu() {
    this.clearButtons();
  }

  protected void closeMenu() {
    this.repaintPage();
  }

  protected void updateMenu() {
    this.updateLayout();
  }

  /** Each time the screen is shown its list and texts are loaded (onLoad, onRefresh, refreshText) and its commands are set anew (updateMenu), then the canvas shows them. */
  protected void attach(KeyRepeater repeater, Object input, Object bar) {
    super.attach(repeater, input, bar);
    this.onLoad();
    this.onRefresh();
    this.refreshText();
    this.updateMenu();
  }

  protected void onLoad() {
  }

  /** A shown screen's rows and texts taken anew from its handler (the category list builds its rows here). */
  protected void onRefresh() {
  }

  protected void updateView() {
    this.updateLayout();
  }

  protected void update() {
    this.updateLayout();
  }

  protected void relayout() {
    this.updateLayout();
  }

  protected void reload() {
    this.updateLayout();
  }

  protected void refreshButtons() {
    this.repaintPage();
  }

  protected void refreshItems() {
    this.updateLayout();
  }

  protected void refreshResults() {
    this.updateLayout();
  }

  protected void refreshText() {
    this.repaintPage();
  }

  protected void refreshView() {
    this.updateLayout();
  }

  protected void reloadValues() {
    this.updateLayout();
  }

  protected void updateContent() {
    this.updateLayout();
  }

  protected void layoutContent() {
    this.updateLayout();
  }

  protected void finishLayout() {
    this.updateLayout();
  }

  // The first layout builds a screen through these hooks in turn (onCreateItems first, buildItems
  // last); a screen builds its rows in the one it overrides, after calling super.
  protected void setupLayout() {
    this.setupList();
  }

  /** The hook chain's step to initLayout; a screen whose initLayout calls it again (to set its list up) does not run itself twice. */
  protected void setupList() {
    if (!this.listing) {
      this.listing = true;
      this.initLayout();
      this.listing = false;
    }
  }

  private boolean listing;

  protected void buildLayout() {
    this.setupLayout();
  }

  protected void init() {
    this.buildLayout();
  }

  protected void initItems() {
    this.init();
  }

  protected void onCreateItems() {
    this.buildMenu();
  }

  protected void buildMenu() {
    this.buildUi();
  }

  /** A list whose rows were set anew is laid out again. */
  protected void rebuildList() {
    this.updateLayout();
  }

  protected void loadScreen() {
    this.buildItems();
  }

  // hooks: the screen's own reactions; the base has nothing to add

  protected void onPrepare() {
  }

  /** Each time the screen is shown, before onShow: the update screen (206) sets its commands and texts (onPrepare). */
  protected void populate() {
    this.onPrepare();
  }

  /** An opening shows the screen's content anew (onShowContent); a return to it (goBack) keeps what it shows, its rows refreshed (onRefresh). */
  protected void onEnter() {
    if (!this.controller.returning) {
      this.onShowContent();
    }
  }

  protected void onExit() {
  }

  protected void onStop() {
  }

  protected void resume() {
  }

  protected void saveState() {
  }

  protected void resetState() {
  }

  protected void onStateChanged() {
  }

  protected void onShowContent() {
  }

  protected void onSizeChanged(int w, int h) {
    this.onResize(w, h);
  }

  protected void onBackPressed() {
    this.onBack();
  }

  protected void handleCommand(MenuItem item) {
    this.onCommand(item);
  }

  protected void onCommand(MenuItem item) {
    this.onButtonClick(item);
  }

  protected void onButtonClick(MenuItem item) {
    this.onItemActivated(item);
  }

  protected void onItemActivated(MenuItem item) {
    this.onMenuItemSelected(item);
  }

  protected void onMenuItemSelected(MenuItem item) {
    this.onItemSelected(item);
  }
}

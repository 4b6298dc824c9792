package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the keypad screens: a full-screen area painted on the GameScreen, with soft-key
 * commands (MenuItem buttons), key handling and a title/content area.
 */
public abstract class Widget implements Navigable {
  /** Colour value meaning "no colour set". */
  public static final int NO_COLOR = -1;

  public int widgetId;
  public String title;
  /** The canvas that shows this widget (set by GameScreen.setDocument). */
  public GameScreen owner;
  public GameScreen screen;
  /** The application settings (fonts and colours are static there). */
  protected AppSettings settings;
  /** Key repeater of the canvas, given by attach(). */
  protected KeyRepeater keyRepeater;
  protected Object inputManager;
  protected Object textBar;

  public int width;
  public int height;
  public int top;
  public int bottom;
  public int screenWidth;
  public int screenHeight;
  public int layoutWidth = -1;
  public int layoutHeight = -1;
  public int viewBottom;
  public int contentTop;
  public int headerHeight;

  protected int clipX;
  protected int clipY;
  protected int clipWidth;
  protected int clipHeight;
  protected final WidgetCache renderer = new WidgetCache();

  protected int backgroundColor = 0xFFFFFF;
  protected int textColor = 0x000000;
  protected int lineColor = 0x808080;
  protected int arrowColor = 0x000000;
  protected int focusedColor = 0x0000C0;
  protected int unfocusedColor = 0x808080;
  protected int screenBackground = 0xFFFFFF;
  protected int screenForeground = 0x000000;
  protected int headerColor = 0x05284E;

  /** Status line text and alignment shown by the canvas (null = none). */
  public String statusText;
  public int statusAlign;
  public int selectionKind;
  public MenuItem pasteItem;

  protected final MenuItem[] buttons = new MenuItem[16];
  protected int buttonCount;
  private int keyMode;
  private boolean visible = true;
  private boolean busy;
  private boolean dirty = true;
  private boolean initialized;
  /** The handler the screen factory made the screen with (its texts are made again with it). */
  ScreenContext handler;

  public Widget(int id, String title) {
    this.widgetId = id;
    this.title = title;
    // the canvas the program draws on (a screen is built after GameScreen exists)
    this.owner = this.screen = GameScreen.instance;
  }

  // ---- layout -------------------------------------------------------------------------------

  protected void setSize(int w, int h) {
    this.screenWidth = w;
    this.screenHeight = h;
    // the soft-key bar of the canvas keeps the bottom of the screen
    h -= this.owner != null ? this.owner.getNavHeight() : 0;
    this.width = w;
    this.height = h;
    this.h = h;
    this.size = w;
    this.top = this.headerHeight;
    this.contentTop = this.headerHeight;
    this.bottom = h;
    this.viewBottom = h;
  }

  /** Lays the widget out again at its current size and repaints it. */
  protected void layout() {
    this.layout(false, true);
  }

  /** Lays the widget out for the size given by setSize; the first call also initialises it. */
  protected void layout(boolean sizeChanged, boolean repaint) {
    int oldW = this.layoutWidth;
    int oldH = this.layoutHeight;
    this.layoutWidth = this.screenWidth;
    this.layoutHeight = this.screenHeight;
    if (!this.initialized) {
      this.initialized = true;
      this.initialize();
    } else if (sizeChanged && (oldW != this.layoutWidth || oldH != this.layoutHeight)) {
      this.onResize(this.width, this.height);
    }
    if (repaint) {
      this.repaintPage();
    }
  }

  /** Sets the widget up for its size; called by the first layout, it builds the rows and lays out the content area. */
  protected void initialize() {
    this.onCreateItems();
    this.layoutContent(0, this.contentTop + this.posY, this.width, this.height - this.contentTop);
  }

  /** Places a screen's own boxes in its content area (the map screen); none by default. */
  protected void layoutContent(int x, int y, int width, int height) {
  }

  protected void initComponents() {
  }

  protected void onResize(int w, int h) {
    this.width = w;
    this.height = h;
    this.bottom = h;
    this.viewBottom = h;
  }

  /** Called by the canvas when the widget becomes the shown document. */
  protected void attach(KeyRepeater repeater, Object input, Object bar) {
    this.keyRepeater = repeater;
    this.inputManager = input;
    this.textBar = bar;
    // a change of screen ends the editing of a text field
    this.endInput();
    if (repeater != null) {
      repeater.start(this);
    }
    this.populate();
    this.onShow();
    this.onUpdate();
    this.onEnter();
    this.start();
  }

  /** Called each time the widget is shown, after onShow (the message screen loads its text). */
  public void start() {
  }

  // ---- painting -----------------------------------------------------------------------------

  protected void draw(Graphics g) {
    this.dirty = false;
    this.paint(g);
  }

  protected void paint(Graphics g) {
    this.paintBackground(g);
    this.paintContent(g);
  }

  protected void paintContent(Graphics g) {
  }

  /** Paints what lies over the content (scroll marks, pop-ups); nothing by default. */
  protected void paintOverlay(Graphics g) {
  }

  protected void paintBackground(Graphics g) {
    g.setColor(this.backgroundColor);
    g.fillRect(0, this.contentTop, this.width, this.height - this.contentTop);
  }

  protected void drawFrame(Graphics g, int style, int x, int y, int w, int h) {
    g.setColor(style == 0 ? this.unfocusedColor : this.lineColor);
    g.drawRect(x, y, w, h);
  }

  protected boolean needsRedraw() {
    return this.dirty;
  }

  protected void invalidate() {
    this.dirty = true;
  }

  protected void repaintPage() {
    this.dirty = true;
    if (this.owner != null) {
      this.owner.repaintAll();
    }
  }

  /** Called by a background worker (RouteWorker) when its results changed: repaints. */
  public void handleEnd() {
    repaintPage();
  }

  protected void redraw() {
    this.repaintPage();
  }

  protected void invalidateArea(int x, int y, int w, int h) {
    this.dirty = true;
    if (this.owner != null) {
      this.owner.expandClip(x, y, w, h);
    }
  }

  // ---- visibility, busy state ---------------------------------------------------------------

  protected boolean isVisible() {
    return this.visible;
  }

  protected void setVisible(boolean v) {
    this.visible = v;
    if (v) {
      this.repaintPage();
    }
  }

  /** Busy while the program is: a screen left busy under another one takes keys again once the work ended. */
  protected boolean isBusy() {
    return this.busy && (this.client == null || this.client.isBusy());
  }

  protected void setBusy(boolean b) {
    this.busy = b;
  }

  protected void setKeyMode(int mode) {
    this.keyMode = mode;
  }

  protected int getKeyMode() {
    return this.keyMode;
  }

  // ---- commands -----------------------------------------------------------------------------

  protected void addButton(MenuItem item) {
    // a command already offered (the traffic list's Close, which its message offers again) is not added twice
    for (int i = 0; i < this.buttonCount; i++) {
      if (this.buttons[i] == item) {
        return;
      }
    }
    if (this.buttonCount < this.buttons.length) {
      this.buttons[this.buttonCount++] = item;
    }
  }

  protected void addCommand(MenuItem item) {
    this.addButton(item);
  }

  /** Adds a command whose label is the string with this id (same as BaseScreen's). */
  /** Adds the canvas's standard command of this index (GameScreen.items: 0 back, 5 close, ...). */
  protected void addCommand(int index) {
    this.addCommand(GameScreen.instance.items[index]);
  }

  protected void clearButtons() {
    for (int i = 0; i < this.buttonCount; i++) {
      this.buttons[i] = null;
    }
    this.buttonCount = 0;
  }

  protected int itemCount() {
    return this.buttonCount;
  }

  /** Adds the standard command of this index (same as addCommand(int)). */
  protected void addRow(int index) {
    this.addCommand(index);
  }

  protected boolean hasOptions() {
    return this.buttonCount > 2;
  }

  /** The commands were set anew: the shown screen hands them to the soft-key bar. */
  protected boolean updateCommands() {
    if (this.client != null && this.client.getCurrentScreen() == this) {
      this.rebuildMenu();
    }
    return false;
  }

  /** Hands this widget's commands to the screen's soft-key bar and options menu. */
  protected void rebuildMenu() {
    // a standard right-key command (type -1: close, menu) takes the right soft key, the rest the list
    MenuItem[] list = new MenuItem[this.buttonCount];
    MenuItem right = null;
    int n = 0;
    for (int i = 0; i < this.buttonCount; i++) {
      if (right == null && this.buttons[i].type == -1) {
        right = this.buttons[i];
      } else {
        list[n++] = this.buttons[i];
      }
    }
    if (right == null && n > 1 && list[1].enabled) {
      right = list[1];
    }
    this.screen.showItems(n, list, n > 0 ? list[0] : null, right);
  }

  /** Runs a soft-key command chosen on the canvas. */
  protected void execute(MenuItem item) {
    if (item.code == -16) {
      this.handleTap(2);
      return;
    }
    // a command (soft key, options) ends the editing of a text field, as another key does
    this.endInput();
    this.handleCommand(item);
  }

  /** Ends the shared editor's edit (BaseScreen.onKeyPressed starts it), so the next field starts with its own text and the bar shows the screen's commands again. */
  void endInput() {
    Icon input = (Icon) this.inputManager;
    if (input != null && input.active) {
      input.end();
      this.screen.setTextMode(false, null);
      this.updateCommands();
    }
  }

  protected void handleButton(MenuItem item) {
  }

  /** The canvas's close and menu commands (-15, -14) leave the screen. */
  protected void afterCommand() {
    this.onBack();
  }

  /** The options' Select (-16): the select key, on the focused row. */
  protected void handleTap(int eventType) {
    this.onKeyPressed(0x50000);
  }

  protected void handleBack() {
  }

  // ---- keys ---------------------------------------------------------------------------------

  protected void onKeyPress(int key) {
    this.onKeyPressed(key);
    this.onKey(key);
  }

  protected void onKeyRelease(int key) {
    this.onKeyReleased(key);
  }

  protected void onKeyPressed(int key) {
  }

  protected void onKeyReleased(int key) {
  }

  protected void onKey(int key) {
  }

  protected void onFirstAction(int value) {
  }

  protected void onSecondAction(int value) {
  }

  protected void onThirdAction(int value) {
  }

  protected void onFourthAction(int value) {
  }

  public int tryKey(int key) {
    this.onKey(key);
    return 0;
  }

  public int handleKey(int key) {
    this.onKeyPress(key);
    return 0;
  }

  public int checkAll() {
    return -1;
  }

  // ---- life cycle hooks ---------------------------------------------------------------------

  protected void onShow() {
  }

  /** Reads the values shown anew from the handler and redraws. */
  protected void reloadValues() {
    this.repaintPage();
  }

  /** Reads the values shown from the handler (trip details, the planner's position); called when shown, after onShow. */
  protected void onUpdate() {
  }

  /** Each beat of the navigator's loop while the screen is shown (the GPS data screen reads the fix anew). */
  public void onTick() {
  }

  /** Fills a screen from its handler each time it is shown (before onShow). */
  protected void populate() {
  }

  protected void release() {
  }

  /** Shows a progress chart (value = level, mode = the controller's state) in the content area. */
  protected void showChart(int value, int x, int y, int w, String label, int mode) {
    this.repaintPage();
  }

  // ---- names the screens use for the controller and for common jobs -----------------------------

  /** The application controller under the names the screens use. */
  protected ActionTarget client = ActionTarget.current;
  protected ActionTarget host = ActionTarget.current;
  protected ActionTarget actionTarget = ActionTarget.current;
  protected ActionTarget TimeUtil = ActionTarget.current;
  protected ActionTarget screenManager = ActionTarget.current;
  protected ActionTarget context = ActionTarget.current;
  protected ActionTarget popupManager = ActionTarget.current;
  protected ActionTarget target = ActionTarget.current;

  /** The screen id (same as widgetId). */
  public int screenId;
  protected int id;
  /** Content height and width under the short names some screens use. */
  protected int h;
  protected int size;
  protected boolean started;
  protected int foreground = 0x000000;
  protected int bgColor = 0xFFFFFF;
  protected int separatorColor = 0x808080;
  protected int screenSecondaryColor = 0x92AABF;
  protected int rowHeight;
  protected int visibleRows;
  protected int spacingPx;
  protected int posX;
  protected int posY;
  private int mode;
  private int selected;

  protected void addItem(MenuItem command) {
    this.addButton(command);
  }

  protected void addMenuItem(MenuItem command) {
    this.addButton(command);
  }

  protected void addStandardCommand(int index) {
    this.addCommand(index);
  }

  protected void clearCommands() {
    this.clearButtons();
  }

  /** The id of a standard command of the canvas (its index in GameScreen.items: 7 exit, ...), or -1. */
  protected int getCommandId(MenuItem item) {
    return this.indexOf(item);
  }

  /** The index of a standard command of the canvas (GameScreen.items: 7 exit, ...), or -1. */
  protected int indexOf(MenuItem item) {
    return GameScreen.instance.indexOfItem(item);
  }

  protected int getMode() {
    return this.mode;
  }

  protected void setMode(int m) {
    this.mode = m;
    this.invalidate();
  }

  protected int getSelectedIndex() {
    return this.selected;
  }

  protected void setSelectedIndex(int i) {
    this.selected = i;
    this.invalidate();
  }

  protected void setTitle(String text, int align) {
    this.title = text;
    this.invalidate();
  }

  protected void addTitle(String text, int align) {
    this.setTitle(text, align);
  }

  protected void setLayout(int m) {
    this.setMode(m);
  }

  protected void applyLayout(int m) {
    this.setMode(m);
  }

  protected void setBounds(int x, int y, int w, int hgt) {
    this.posX = x;
    this.posY = y;
    this.width = w;
    this.height = hgt;
    this.h = hgt;
    this.size = w;
    this.invalidate();
  }

  protected void setPosition(int y, int x) {
    this.posY = y;
    this.posX = x;
  }

  protected void resize(int w, int hgt) {
    this.setSize(w, hgt);
    this.onResize(w, hgt);
  }

  protected void setRowHeight(int hgt) {
    this.rowHeight = hgt;
  }

  protected void setVisibleRows(int n) {
    this.visibleRows = n;
  }

  /** Makes the standard command of this index the screen's one command (the trip details' back). */
  protected void setColumns(int n) {
    this.clearButtons();
    this.addCommand(n);
  }

  protected void setSpacing(int px) {
    this.spacingPx = px;
  }

  /** The current time in ms. */
  protected long now() {
    return System.currentTimeMillis();
  }

  protected void refreshScreen() {
    this.repaintPage();
  }

  protected void requestRedraw() {
    this.repaintPage();
  }

  protected void refreshLayout() {
    this.invalidate();
    this.repaintPage();
  }

  protected void refreshLayout(boolean repaint) {
    this.invalidate();
    if (repaint) {
      this.repaintPage();
    }
  }

  protected void relayout() {
    this.refreshLayout();
  }

  protected void updateLayout() {
    this.refreshLayout();
  }

  protected void updateView() {
    this.refreshLayout();
  }

  protected void layoutContent() {
    this.refreshLayout();
  }

  protected void reload(boolean all) {
    this.refreshLayout();
  }

  protected void repaintRegion(int x, int y, int w, int hgt) {
    this.invalidateArea(x, y, w, hgt);
  }

  /** Paints what a screen holds over its own drawing; the laid-out items are drawn by their group after it. */
  protected void paintChildren(Graphics g) {
  }

  /** Shows a message with a command to close it. */
  protected void showMenu(Object source, String text, MenuItem command, int style) {
    this.statusText = text;
    if (command != null) {
      this.addButton(command);
    }
    this.repaintPage();
  }

  protected void showAlert(Object source, String text, Object extra, int style) {
    this.statusText = text;
    this.repaintPage();
  }

  protected void showDialog(Object source, String text, Object extra, int style) {
    this.showAlert(source, text, extra, style);
  }

  /** The alert shown by showAlert, under the name the map screen uses (this widget). */
  protected final Widget popup = this;

  /** Takes the alert text shown by showAlert off the screen. */
  protected void dismiss() {
    this.statusText = null;
    this.repaintPage();
  }

  // hooks the screens extend; the base has nothing to do

  protected void init() {
    this.setupLayout();
  }

  protected void setupLayout() {
    this.initLayout();
  }

  protected void initLayout() {
    this.buildItems();
  }

  /** Builds a screen's items and commands (the map screen); last of the hooks above. */
  protected void buildItems() {
  }

  protected void resetItems() {
  }

  protected void resetTimers() {
  }

  protected void onBack() {
    // only the shown screen leaves (a message screen that closed itself is gone already)
    if (this.client != null && this.client.getCurrentScreen() == this) {
      this.client.goBack();
    }
  }

  protected void onHide() {
  }

  protected void onStart() {
  }

  protected void onEnter() {
  }

  // The first layout builds a screen through these hooks in turn: onCreateItems, buildUi, init,
  // setupLayout, initLayout; a screen builds in the one it overrides, after calling super.
  protected void onCreateItems() {
    this.buildUi();
  }

  protected void onMapStateChanged() {
  }

  protected void loadInfo() {
  }

  protected void setupHeader() {
  }

  protected void buildUi() {
    this.init();
  }

  protected void refreshLabels() {
    this.repaintPage();
  }

  protected void handleKeyEvent(int a, int b) {
  }

  /** Key hook under the name some screens use (key code, key state); same as handleKeyEvent. */
  protected void handleKey(int a, int b) {
    this.handleKeyEvent(a, b);
  }

  // A command goes down these hooks in turn; a screen handles it under the name it overrides and
  // hands the rest on through super.
  protected void handleCommand(MenuItem item) {
    this.onCommand(item);
  }

  protected void onCommand(MenuItem item) {
    this.onItemActivated(item);
  }

  protected void onItemSelected(MenuItem item) {
    this.handleButton(item);
  }

  protected void onItemActivated(MenuItem item) {
    this.onButtonPressed(item);
  }

  protected void onButtonPressed(MenuItem item) {
    this.onItemSelected(item);
  }
}

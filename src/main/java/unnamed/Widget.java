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

  private final MenuItem[] buttons = new MenuItem[8];
  private int buttonCount;
  private int keyMode;
  private boolean visible = true;
  private boolean busy;
  private boolean dirty = true;
  private boolean initialized;

  public Widget(int id, String title) {
    this.widgetId = id;
    this.title = title;
  }

  // ---- layout -------------------------------------------------------------------------------

  protected void setSize(int w, int h) {
    this.screenWidth = w;
    this.screenHeight = h;
    this.width = w;
    this.height = h;
    this.top = this.headerHeight;
    this.contentTop = this.headerHeight;
    this.bottom = h;
    this.viewBottom = h;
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

  protected void initialize() {
    this.initComponents();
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
    if (repeater != null) {
      repeater.start(this);
    }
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

  protected boolean isBusy() {
    return this.busy;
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
    if (this.buttonCount < this.buttons.length) {
      this.buttons[this.buttonCount++] = item;
    }
  }

  protected void addCommand(MenuItem item) {
    this.addButton(item);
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

  protected boolean hasOptions() {
    return this.buttonCount > 2;
  }

  protected boolean updateCommands() {
    return false;
  }

  protected void rebuildMenu() {
  }

  /** Runs a soft-key command chosen on the canvas. */
  protected void execute(MenuItem item) {
    this.handleButton(item);
  }

  protected void handleButton(MenuItem item) {
  }

  protected void afterCommand() {
  }

  protected void handleTap(int eventType) {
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

  protected void onUpdate() {
  }

  protected void populate() {
  }

  protected void release() {
  }

  /** Shows a chart (a bar table of values) in the content area. */
  protected void showChart(int[] values, int x, int y, int w, String label, int mode) {
    this.repaintPage();
  }
}

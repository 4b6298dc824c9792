/*
 * Full-screen canvas that shows an animated splash of four loading dots until a document is
 * attached, then draws that document, a page view strip and an options menu panel on its own
 * render thread. Callers mark areas dirty through repaintRegion, repaintAll or expandClip, which
 * grow a shared dirty box guarded by renderThread's monitor and wake that thread. Each pass of run
 * copies and empties the box, redraws the page strip if frameDirty is set, draws the document
 * clipped to the box, lays the menu over it and flushes the off-screen buffer. Key events are
 * mapped by the midlet and then sent by handleKey to page commands, the open menu or the document,
 * while busyDepth holds back render wake-ups. The expected call order is the constructor,
 * initialize, setMasterControl, setupInput and setFonts, and then setDocument.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import midlet.SonyEr;

public final class GameScreen extends GameCanvas implements Runnable, ItemFilter {

    /**
     * Side in pixels of one loading dot; the static block scales it to 3 (2 * 150 / 100).
     */
    private static int cellSize = 2;
    /**
     * Border added around the highlighted dot; 1 * 150 / 100 truncates to 1, so the scaling leaves
     * it unchanged.
     */
    private static int cellPadding = 1;

    static {
        // the loading dots are drawn at 150% of their base size
        cellSize = cellSize * 150 / 100;
        cellPadding = cellPadding * 150 / 100;
    }

    /**
     * Splash animation timer, created on first use with ID 9999 (the only ID accepts reacts to)
     * and reused on later setAnimating calls.
     */
    private ScreenTimer _timer = null;

    /**
     * Which of the four splash dots (0 to 3) is drawn enlarged; accepts moves it one step per
     * tick.
     */
    private int selectedIndex = 0;
    private boolean blinkUp = true;

    /**
     * Receiver of close and goBack commands, set by setMasterControl; static, so every handler
     * reaches the same one.
     */
    static ActionTarget masterControl;
    /**
     * The most recently constructed screen, set in the constructor.
     */
    static GameScreen instance;
    private BaseMidlet platform;
    private Display display;
    protected Graphics graphics;
    /**
     * The page view and menu panel are created in setMasterControl, and setDocument makes them
     * current.
     */
    private PageView normalState;
    private MenuPanel altState;
    private Widget document;
    private Thread renderThread;
    /**
     * Text-input handler created in setMasterControl; its active flag switches the selection kind,
     * the paste entry and the page prompt.
     */
    private Icon inputManager;
    private KeyRepeater keyRepeater;
    private TextBar textBar;
    private SonyEr midlet;

    int canvasWidth;
    int canvasHeight;

    /**
     * setFonts points all four of these at one shared font: AppSettings.quinaryIcon or, when that
     * is null, the medium bold system font.
     */
    TextFont rowFont;
    TextFont textFont;
    TextFont defaultFont;
    TextFont auxFont;

    /**
     * Splash image used when background is null; if both are null, paint fills the screen grey
     * instead.
     */
    Image defaultBackground;
    /**
     * Three canvas-wide strips, 16 pixels high, built by setupInput; index 2 is made on every
     * call, and indexes 0 and 1 only when AppSettings.showIcons is set.
     */
    Image[] barImages;
    /**
     * Splash image; setDocument drops it once the first document makes the screen visible.
     */
    private Image background;
    private PageView currentPage;
    private MenuPanel currentPanel;

    /**
     * Thirteen fixed menu entries, null until setFonts fills every slot; indexOfItem searches this
     * table.
     */
    MenuItem[] items;
    MenuItem exitItem;
    /**
     * Cleared by prepareMenus and clearMenus; setSelecting only changes the selection flag while
     * this is non-null.
     */
    MenuItem activeItem;

    // dirty rectangle still to be repainted
    protected int x;
    /**
     * expandClip only grows these edges, and run empties the box after copying it (x and y at
     * canvas size, right and bottom at 0), so the next expandClip starts from nothing; right and
     * bottom are x + width and y + height.
     */
    protected int right;
    protected int y;
    protected int bottom;

    /**
     * Raw code of the last pressed key; it is passed to midlet.keyReleased and cleared after each
     * release or when a press fails.
     */
    private int lastKey;
    /**
     * Nesting depth of handleKey calls in progress; while it is above zero, repaint requests only
     * record the dirty area without waking the render thread, and paint turns into a full-screen
     * repaint request.
     */
    private int busyDepth;
    private boolean spareFlag = false;
    /**
     * Set by every repaint request and cleared by run just before it draws; run keeps looping
     * while it is set and the screen is visible.
     */
    boolean needsRepaint = false;
    /**
     * When set, the next run pass or flushFrame redraws the page strip through drawPage, which
     * clears it.
     */
    public boolean frameDirty = true;
    boolean selecting = false;
    /**
     * Copied from AppSettings.autoConnect in setMasterControl.
     */
    boolean enabled = true;
    /**
     * False while the splash is shown; setDocument sets it for the first non-null document, and
     * run draws only while it is true.
     */
    private boolean visible = false;
    /**
     * Keeps the render loop alive; shutdown clears it.
     */
    private boolean isActive = true;
    private String applicationTitle;

    /**
     * Starts the render thread at once; the thread waits until a repaint request arrives while
     * visible is set, so no document drawing happens before setDocument.
     */
    public GameScreen(BaseMidlet midlet,
            Display display, int width, int height) {

        // false keeps keyPressed and keyReleased delivered to this canvas, and handleKey depends
        // on those events.
        super(false);
        this.setFullScreenMode(true);

        this.platform = midlet;
        this.display = display;
        // showNotify widens these if the canvas turns out larger once it is shown.
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        instance = this;

        renderThread = new Thread(this);
        renderThread.setPriority(BaseMidlet.TIMER_PRIORITY);
        renderThread.start();
    }

    /**
     * Fetches the off-screen Graphics on first show, growing the canvas size but never shrinking
     * it, and marks the whole screen and the page strip dirty for the next render pass.
     */
    public final void showNotify() {
        new StringBuffer().append("showNotify() s=").append(graphics == null ? "NO" : "YES").toString();

        if (graphics == null) {
            // GameCanvas.getGraphics draws into the off-screen buffer that flushGraphics copies to
            // the display; it is fetched once here and shared by every drawing method.
            graphics = this.getGraphics();
            int screenWidth = this.getWidth();
            int screenHeight = this.getHeight();

            if (screenWidth > canvasWidth) {
                canvasWidth = screenWidth;
            }
            if (screenHeight > canvasHeight) {
                canvasHeight = screenHeight;
            }
        }
        x = 0;
        y = 0;

        right = canvasWidth;
        bottom = canvasHeight;
        frameDirty = true;
        super.showNotify();
    }

    public final void hideNotify() {

    }

    /**
     * Stores the key-mapping midlet and the splash image, creates the key repeater and text bar
     * that setDocument hands to documents, allocates the item table and makes this canvas current.
     */
    public final void initialize(SonyEr midlet, Image image, String applicationTitle) {
        this.applicationTitle = applicationTitle;
        this.midlet = midlet;
        background = image;
        keyRepeater = new KeyRepeater(this);
        textBar = new TextBar(this);
        // Thirteen slots, matching the indexes setFonts fills and its loop bound.
        items = new MenuItem[13];
        display.setCurrent(this);
    }

    /**
     * Must run before setupInput, which configures the inputManager created here, and before
     * setDocument, which lays out both states.
     */
    public final void setMasterControl(ActionTarget masterController) {
        enabled = AppSettings.autoConnect;
        masterControl = masterController;
        altState = new MenuPanel();
        normalState = new PageView();

        inputManager = new Icon(this);
    }

    /**
     * Clears activeItem and resets the page view with (0, 4) and the panel; it differs from
     * clearMenus only in that second reset argument.
     */
    public final void prepareMenus(int width, int height, boolean isViewGroup1Visible,
            boolean restoreMainMenuOnViewGroup2, boolean restoreMainMenuOnViewGroup3) {
        activeItem = null;

        normalState.reset(0, 4);
        altState.reset(false, false);
    }

    public final void clearMenus(boolean flag) {
        activeItem = null;

        normalState.reset(0, 0);
        altState.reset(false, false);
    }

    /**
     * Configures the input manager, then builds the strips at the current canvas width; a later
     * change to canvasWidth does not resize them.
     */
    public final void setupInput(KeyCode key, KeyCode menuSoftKey, TextFont font) {
        inputManager.configure(key, menuSoftKey, font);

        int width = canvasWidth;

        barImages = new Image[3];
        barImages[2] = TextUtil.createSolidImage(width, 16,
                0xFFFFFF, 200);
        if (AppSettings.showIcons) {
            barImages[0] = TextUtil.createSolidImage(width,
                    16, 0xcccccc, 130);
            barImages[1] = TextUtil.createSolidImage(width,
                    16, 0xcccccc, 170);
        }
    }

    /**
     * Gives every font field one shared font, builds the thirteen entries plus exitItem, and
     * pre-wraps each label with textFont. It needs initialize to have run first, because it writes
     * into items.
     */
    public final void setFonts(TextFont normalTextFont,
            TextFont normalSelectedTextFont,
            TextFont smallTextFont, TextFont attentionFont) {

        defaultFont = null;
        defaultFont = AppSettings.quinaryIcon;
        if (defaultFont == null) {
            // Fallback used when the settings provide no font.
            defaultFont = new TextFont(Font.getFont(Font.FACE_SYSTEM,
                    Font.STYLE_BOLD,
                    Font.SIZE_MEDIUM),
                    0, 0, 0, 0);
        }
        textFont = null;
        textFont = defaultFont;
        auxFont = null;
        auxFont = defaultFont;
        rowFont = null;
        rowFont = defaultFont;

        exitItem = new MenuItem((short) 351, 9, -99);

        items[0] = new MenuItem((short) 382, 1, -97);
        items[0].mode = (byte) 1;

        // These two entries take their text from Strings; the others pass a short ID to MenuItem.
        items[2] = new MenuItem(Strings.get(418), 1, -10);

        items[3] = new MenuItem(Strings.get(419), 1, -11);

        items[1] = new MenuItem((short) 376, 1, -13);

        items[6] = new MenuItem((short) 354, -1,
                -14);
        items[5] = new MenuItem((short) 352, -1,
                -15);
        items[4] = new MenuItem((short) 353, 9,
                -12);

        items[7] = new MenuItem((short) 351, 9);

        items[8] = new MenuItem((short) 339, 2,
                -2);
        items[9] = new MenuItem((short) 340, 2,
                -5);
        items[10] = new MenuItem((short) 341, 2);
        items[11] = new MenuItem((short) 342, 2);

        items[12] = new MenuItem((short) 353, 9,
                -16);

        // Width left for label text; on a 176-pixel canvas it is 176 - 16 - 2 = 158.
        int itemWidth = canvasWidth - 16 - 2;

        // The null check keeps the loop working if a slot is left empty.
        for (int i = 0; i < 13; i++) {
            if (items[i] != null) {
                items[i].labelChars = TextUtil.wrapStringText(
                        items[i].label,
                        textFont,
                        itemWidth);
            }
        }
    }

    /**
     * Clearing isActive lets run leave its loop after the current pass; the notify wakes a waiting
     * thread so it sees the flag.
     */
    public final void shutdown() {
        visible = false;
        isActive = false;

        if (renderThread != null) {
            synchronized (renderThread) {
                renderThread.notify();
            }
        }
    }

    /** True on small canvases, where screens use the compact layout. */
    public boolean compact;

    /** Adds the area to the dirty box and wakes the render thread. */
    public final void repaintRegion(int x, int y, int width, int height) {
        expandClip(x, y, width, height);
        needsRepaint = true;
        // While a key is being handled the wake-up is deferred; handleKey sends it once busyDepth
        // drops back to zero.
        if (busyDepth <= 0) {
            synchronized (renderThread) {
                renderThread.notifyAll();
            }
        }
    }

    /**
     * Resets the dirty box to the whole canvas rather than growing it; this is done under the
     * renderThread lock so run never reads a half-updated box.
     */
    public final void repaintAll() {
        synchronized (renderThread) {
            x = 0;
            y = 0;
            right = canvasWidth;
            bottom = canvasHeight;
        }
        needsRepaint = true;
        if (busyDepth <= 0) {
            synchronized (renderThread) {
                renderThread.notifyAll();
            }
        }
    }

    /**
     * Grows the dirty box to cover the area. For example, box (10,10)-(50,50) with x=40, y=5,
     * w=30, h=10 becomes (10,5)-(70,50). Right after run empties the box, the first call makes it
     * exactly the given area.
     */
    public final void expandClip(int x, int y, int width, int height) {
        synchronized (renderThread) {
            if (this.x > x) {
                this.x = x;
            }
            if (this.y > y) {
                this.y = y;
            }

            int tempX = x + width;
            if (this.right < tempX) {
                this.right = tempX;
            }

            int closeDistance = y + height;
            if (this.bottom < closeDistance) {
                this.bottom = closeDistance;
            }
        }
        this.needsRepaint = true;
        if (this.busyDepth <= 0) {
            synchronized (renderThread) {
                renderThread.notifyAll();
            }
        }
    }

    /**
     * Starts the splash ticks with period 250 or cancels them; accepts handles each tick.
     */
    public final void setAnimating(boolean start) {
        if (start) {
            if (null == _timer) {
                _timer = new ScreenTimer(9999);
            }
            Scheduler.schedule(_timer, this, 250);
        } else {
            Scheduler.cancel(_timer);
        }
    }

    /**
     * Asks for a system repaint only while the splash is still showing, because paint draws
     * background only then.
     */
    public final void setBackground(Image image) {
        background = image;

        if (background != null) {
            if (this.visible == false) {
                super.repaint();
            }
        }
    }

    /**
     * Called by the system. Once visible, it paints the GameCanvas buffer, unless handleKey is
     * running, in which case it marks the whole screen dirty for the render thread instead. Before
     * that, it draws the splash directly.
     */
    public final void paint(Graphics g) {
        if (visible) {
            if (busyDepth > 0) {
                frameDirty = true;
                needsRepaint = true;
                x = 0;
                y = 0;
                right = canvasWidth;
                bottom = canvasHeight;
            } else {
                busyDepth = 0;
                super.paint(g);
            }
        } else {
            // splash screen with four animated loading dots
            Font font = Font.getFont(Font.FACE_SYSTEM,
                    Font.STYLE_PLAIN,
                    Font.SIZE_SMALL);
            int fontHeight = font.getHeight();
            Image backgroundImage;

            if (background == null) {
                backgroundImage = defaultBackground;
            } else {
                backgroundImage = background;
            }

            if (backgroundImage == null) {
                g.setColor(0xcccccc);
                g.fillRect(0, 0, canvasWidth, canvasHeight);
            } else {

                g.drawImage(backgroundImage,
                        (canvasWidth - backgroundImage.getWidth())
                        / 2, 0, 0);
            }
            final int VPadding = 12;
            int selectionX;
            int selectionY = canvasHeight - VPadding;
            // Example: canvasHeight 220, font height 14, cellSize 3 gives 220 - 12 - (7 + 1) =
            // 200.
            selectionY -= (fontHeight / 2) + (cellSize / 2);
            final int SPACING_X = cellSize / 2;
            final int SIZE_ACTUAL = cellSize << 1;

            // With cellSize 3, SPACING_X is 1 and the first dot starts at centre - 10; dots step
            // by SIZE_ACTUAL = 6, so they sit at -10, -4, 2 and 8 from the centre.
            selectionX = (canvasWidth / 2) - (((4 - 1) * cellSize) + SPACING_X);

            g.setColor(0xFFFFFF);
            g.setFont(font);

            for (int i = 0; i < 4; i++) {
                // The selected dot grows by cellPadding on each side; with 3 and 1 it is 5 by 5,
                // shifted one pixel up and left.
                if (this.selectedIndex == i) {
                    g.fillRect(selectionX - cellPadding,
                            selectionY - cellPadding,
                            cellSize + (cellPadding << 1),
                            cellSize + (cellPadding << 1));
                } else {
                    g.fillRect(selectionX,
                            selectionY, cellSize, cellSize);
                }
                selectionX += SIZE_ACTUAL;
            }
        }
    }

    /**
     * Render loop on renderThread. While work is pending and the screen is visible, it draws one
     * pass at a time; otherwise it waits on renderThread until a repaint request, the end of
     * handleKey or shutdown notifies it.
     */
    public final void run() {
        while (isActive) {
            while (needsRepaint && visible == true) {
                // Cleared before drawing, so a request that arrives mid-pass sets it again and
                // causes one more pass.
                needsRepaint = false;
                busyDepth = 0;
                try {
                    // Local copies keep one pass on one set of objects even if setDocument
                    // replaces the fields meanwhile.
                    Widget page = this.document;
                    PageView canvas = this.currentPage;
                    MenuPanel panel = this.currentPanel;
                    Graphics graphics = this.graphics;
                    boolean changed;

                    if (this.frameDirty) {
                        this.drawPage(graphics);
                    }

                    int tl_left;
                    int tl_top;
                    int br_right;
                    int br_bottom;
                    // Copying and emptying the box in one locked step means areas added after this
                    // point are kept for the next pass instead of being lost.
                    synchronized (renderThread) {
                        tl_left = this.x;
                        tl_top = this.y;
                        br_right = this.right;
                        br_bottom = this.bottom;

                        this.x = this.canvasWidth;
                        this.y = this.canvasHeight;
                        this.right = 0;
                        this.bottom = 0;
                    }

                    // Nothing is drawn or flushed until both a current page and a current panel
                    // exist.
                    if (panel != null && canvas != null) {
                        // While the panel animates, only the menu is drawn over the previous
                        // frame.
                        if (panel.animating) {
                            panel.drawMenu(graphics);
                        } else {
                            changed = true;

                            // the page below an open menu is only redrawn outside the menu box
                            if (panel.shown) {
                                // The page is skipped only when no page animation runs and the
                                // dirty box lies wholly inside the menu box; for example, box
                                // (20,40)-(100,80) inside a menu spanning (10,30)-(120,200).
                                if (canvas.animationSteps > 0) {
                                    changed = true;
                                } else if (tl_left >= panel.boxX
                                        && br_right <= panel.boxRight) {
                                    if (tl_top >= panel.boxTop
                                            && br_bottom <= panel.boxBottom) {
                                        changed = false;
                                    }
                                }
                            }

                            if (changed && page != null) {
                                // Clip height stops at the document's viewBottom; a box from top
                                // 50 to bottom 220 with viewBottom 190 gives a height of 140.
                                graphics.setClip(tl_left, tl_top, br_right - tl_left,
                                        ((br_bottom > page.viewBottom) ? page.viewBottom : br_bottom) - tl_top);

                                try {
                                    page.draw(graphics);
                                } catch (Exception e) {
                                    // After a drawing failure, the clip and translation are
                                    // returned to the full canvas and the origin, so the menu and
                                    // the flush that follow draw in the right place.
                                    graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
                                    graphics.translate(-graphics.getTranslateX(),
                                            -graphics.getTranslateY());
                                }
                            }

                            // Drawn after the page so the menu stays on top.
                            if (panel.shown) {
                                panel.drawMenu(graphics);
                            }
                        }

                        this.flushFrame(br_right - tl_left);
                        // The text bar and key repeater are serviced after each flushed frame.
                        if (this.textBar.active) {
                            this.textBar.update();
                        }
                        if (this.keyRepeater.scheduled) {
                            this.keyRepeater.rescheduleIfNeeded();
                        }
                    }
                } catch (Throwable t) {
                }
            }
            // The condition is checked again under the lock that notifiers also take, so a request
            // made after the loop test either shows up here or wakes the wait.
            synchronized (renderThread) {
                try {
                    if (isActive && !(needsRepaint && visible)) {
                        renderThread.wait();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Draws the page view strip (pageView.top, height pageView.height) when a page with a non-zero
     * mode is current, and returns whether it drew. In mode 1 it adds a prompt, taking the input
     * manager's prompt at position 1 or else the document's statusText at statusAlign. It also
     * widens the dirty box to the full canvas, and it clears frameDirty even when nothing is
     * drawn.
     */
    private boolean drawPage(Graphics graphics) {
        frameDirty = false;
        if (currentPage != null && currentPage.mode != 0) {

            PageView pageView =
                    currentPage;
            Graphics g = graphics;

            x = 0;
            y = 0;
            if (right < canvasWidth) {
                right = canvasWidth;
            }

            if (bottom < canvasHeight) {
                bottom = canvasHeight;
            }

            g.setClip(0, pageView.top, canvasWidth, pageView.height);
            int scrollBarPosition = 0;
            String inputMethodPrompt = null;

            if (pageView.mode == 1) {
                if (inputManager.active) {
                    inputMethodPrompt = inputManager.getPrompt();
                }

                if (inputMethodPrompt != null) {
                    scrollBarPosition = 1;
                } else if (document != null && (inputMethodPrompt = document.statusText) != null) {
                    scrollBarPosition = document.statusAlign;
                }
            }

            boolean webOptionsPage = false;
            if (null != document) {
                webOptionsPage = document.hasOptions();
            }

            pageView.draw(g, webOptionsPage);
            if (inputMethodPrompt != null) {
                pageView.drawText(g, scrollBarPosition, inputMethodPrompt);
            }
            return true;
        }
        return false;
    }

    /**
     * Copies the buffer to the display with a full-canvas clip, first redrawing the page strip if
     * it was marked dirty after run's earlier check.
     */
    protected final void flushFrame(int width) {
        if (frameDirty) {
            drawPage(graphics);
        }
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        flushGraphics();
    }

    /**
     * Routes one mapped key event (eventType 1 is press, 2 is release). Keys the page view claims
     * become its soft-key commands; otherwise they go to an open menu, and otherwise to the
     * document if it is not busy. Key 0 and events before the first document are dropped before
     * busyDepth is raised, and when the depth returns to zero one deferred wake-up is sent.
     */
    private void handleKey(int key, int eventType) {

        if (!this.visible || this.currentPage == null) {
            return;
        }

        if (key == 0) {
            return;
        }
        this.busyDepth++;

        // Cases that finish their work use break handled and skip afterCommand; only -14, and -15
        // with no menu open and the page not in mode 3, reach the afterCommand call.
        handled: {
            if (currentPage.handlesKey(key)) {
                MenuItem item = null;
                switch (eventType) {
                    case 1:
                        item = currentPage.itemForPress(key);
                        break;
                    case 2:
                        item = currentPage.itemForRelease(key);
                        break;
                }

                // With no matching item the command is -1, which falls to default and does nothing
                // because item is null.
                short itemCommand = item == null ? -1 : item.code;
                switch (itemCommand) {
                    case -99: {
                        masterControl.close(false);
                        break handled;
                    }
                    case -97: {
                        masterControl.goBack();
                        break handled;
                    }
                    case -91: {
                        if (this.document != null) {
                            if (eventType == 1) {
                                this.document.onKeyPress(0x500000);
                            } else if (eventType == 2) {
                                this.document.onKeyRelease(0x500000);
                            }
                        }
                        break handled;
                    }
                    case -16: {
                        // Re-enters as a release of key 0x50000; busyDepth nests, so the wake-up
                        // waits for the outer call.
                        this.handleKey(0x50000, 2);
                        break handled;
                    }
                    case -15: {
                        // With the menu open, -15 closes it and repaints the document; otherwise,
                        // in page mode 3, it opens the text bar list.
                        if (currentPanel.shown) {
                            this.closeOverlay(true);
                            this.document.repaintPage();
                            break handled;
                        }

                        if (currentPage.mode == 3) {
                            textBar.openList();
                            break handled;
                        }
                        break;
                    }
                    case -14: {
                        break;
                    }
                    case -13: {
                        // Opens the options menu. It refreshes the paste entry and the document's
                        // commands, and rebuilds the menu only if either changed. Once the panel's
                        // layout is done, it puts the page in mode 2 and shows the panel;
                        // otherwise it restarts the key repeater with no target.
                        this.graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);

                        Widget page = this.document;
                        boolean changed = false;
                        if (page != null) {
                            if (page.pasteItem != null) {
                                // the paste entry is only enabled while there is clipboard text
                                boolean hasText = this.inputManager.active
                                        && this.platform.getDeviceClipboardText() != null;

                                if (hasText != page.pasteItem.enabled) {
                                    page.pasteItem.enabled = hasText;
                                    changed = true;
                                }
                            }

                            if (page.updateCommands()) {
                                changed = true;
                            }
                        }

                        if (changed) {
                            page.rebuildMenu();
                        }

                        // setTextMode(true) clears layoutDone, so the menu is not opened here
                        // during text selection.
                        if (currentPanel.layoutDone) {
                            this.frameDirty = true;
                            if (this.document != null && this.document.needsRedraw()) {
                                this.document.draw(this.graphics);
                            }
                            currentPage.setMode(2, null);

                            currentPanel.setListener(keyRepeater);

                            currentPanel.showMenu();
                            break handled;
                        }
                        keyRepeater.start(null);
                        break handled;
                    }
                    case -12: {
                        // With the menu open, -12 acts on the highlighted entry; with no menu
                        // open, itemCommand stays -1 and default executes the soft-key item
                        // itself.
                        itemCommand = -1;

                        if (currentPanel.shown) {
                            item = currentPanel.getCurrentItem();
                            this.closeOverlay(true);
                            itemCommand = item.code;
                        }
                        switch (itemCommand) {
                            case -99: {
                                masterControl.close(false);
                                break;
                            }
                            case -97: {
                                masterControl.goBack();
                                break;
                            }
                            default: {
                                if (this.document != null) {
                                    if (item != null) {
                                        this.document.execute(item);
                                    } else {
                                        this.document.repaintPage();
                                    }
                                }
                                break;
                            }
                        }
                        break handled;
                    }
                    default: {
                        if (item != null && this.document != null) {
                            this.document.execute(item);
                        }
                        break handled;
                    }
                }
                if (this.document != null) {
                    this.document.afterCommand();
                }
            } else if (currentPanel.shown) {
                MenuItem item = null;
                switch (eventType) {
                    case 1:
                        item = currentPanel.itemForPress(key);
                        break;
                    case 2:
                        item = currentPanel.itemForRelease(key);
                        break;
                }

                if (item != null) {
                    short itemCommand = item.code;
                    // Every menu command except -2 closes the menu first; -2 keeps it open and
                    // opens a popup from it.
                    if (itemCommand != -2) {
                        closeOverlay(true);
                    }

                    switch (itemCommand) {
                        case -99: {
                            masterControl.close(false);
                            break;
                        }

                        case -97: {
                            masterControl.goBack();
                            break;
                        }

                        case -16: {
                            this.document.handleTap(eventType);
                            break;
                        }

                        case -5: {
                            if (inputManager.active) {
                                String clipboard = platform.getDeviceClipboardText();
                                inputManager.paste(clipboard);
                            }

                            this.document.repaintPage();
                            break;
                        }

                        case -4: {
                            inputManager.setMode(2);
                            this.document.repaintPage();
                            break;
                        }

                        case -3: {
                            inputManager.setMode(1);
                            this.document.repaintPage();
                            break;
                        }

                        case -2: {
                            currentPanel.openPopup();
                            break;
                        }

                        default: {
                            this.document.execute(item);
                            break;
                        }
                    }
                }
            } else if (document != null && !document.isBusy()) {
                switch (eventType) {
                    case 1:
                        document.onKeyPress(key);
                        break;
                    case 2:
                        document.onKeyRelease(key);
                        break;
                }
            }
        }
        // The decrement pairs with the increment above and is clamped at zero; only the outermost
        // call sends the deferred wake-up.
        this.busyDepth--;
        if (this.busyDepth <= 0) {
            this.busyDepth = 0;
            if (this.needsRepaint) {
                synchronized (this.renderThread) {
                    this.renderThread.notifyAll();
                }
            }
        }

    }

    /**
     * Compares by reference, not equals, and returns -1 when the entry is absent; exitItem is a
     * separate object from items[7], so it gives -1.
     */
    final int indexOfItem(MenuItem targetItem) {
        int result = -1;

        for (int i = 0; i < items.length; i++) {
            if (targetItem == items[i]) {
                result = i;
                break;
            }
        }
        return result;

    }

    /**
     * For example, a font 16 pixels high gives rows of 16 + 6 = 22.
     */
    final int getRowHeight() {
        return rowFont.height + 6;
    }

    final int getNavHeight() {
        return normalState.height;
    }

    /**
     * Makes newDoc the shown document. It resets drawing state, marks the whole canvas dirty and
     * closes any menu without its own repaint; null leaves only the page view. The first non-null
     * document ends the splash. The document is laid out again only when its size differs from the
     * canvas, and is then given the shared key repeater, input manager and text bar before the
     * panel is laid out for it.
     */
    protected final void setDocument(Widget newDoc) {
        selecting = false;
        // Zeroing busyDepth lets later repaint requests wake the render thread at once, even when
        // this runs inside handleKey.
        busyDepth = 0;

        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        y = 0;
        x = 0;
        right = canvasWidth;
        bottom = canvasHeight;

        // false: the whole canvas was already marked dirty above.
        closeOverlay(false);

        if (newDoc == null) {
            document = null;
            currentPage = normalState;

            currentPage.setMode(1, null);

            keyRepeater.start(null);
            return;
        }

        // The first document turns the screen visible, stops the dot timer and releases the splash
        // image.
        if (!this.visible) {
            this.visible = true;
            setAnimating(false);
            this.background = null;
        }

        newDoc.screen = this;

        // For example, a document laid out at 176x208 on a 176x220 canvas is resized and laid out
        // again.
        if (canvasWidth != newDoc.layoutWidth || canvasHeight != newDoc.layoutHeight) {
            newDoc.setSize(canvasWidth, canvasHeight);
            newDoc.layout(true, false);
        }

        currentPage = normalState;
        currentPanel = altState;

        newDoc.attach(keyRepeater, inputManager, textBar);

        document = newDoc;

        if (currentPanel != altState) {
            altState.layout(newDoc, currentPage);
        }

        currentPanel.layout(newDoc, currentPage);
        // the soft keys and the options list show the new document's commands
        newDoc.rebuildMenu();
    }

    /**
     * Answers from the page view's state: false in states 2 and 3, true otherwise.
     */
    public final boolean canNavigate(Widget page) {
        PageView canvas = normalState;

        if (canvas.state != 2 && canvas.state != 3) {
            return true;
        }
        return false;
    }

    /**
     * Hides a shown menu panel: the key repeater targets the document again, the page returns to
     * mode 1 and the strip is marked for redraw, and redraw true also requests a full repaint. The
     * animating flag is cleared even when the panel is hidden, and nothing happens before a panel
     * is set.
     */
    private void closeOverlay(boolean redraw) {
        MenuPanel panel = currentPanel;

        if (panel == null) {
            return;
        }
        panel.animating = false;

        if (panel.shown) {
            panel.shown = false;

            this.keyRepeater.start(this.document);

            currentPage.setMode(1, null);

            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            frameDirty = true;

            if (redraw) {
                repaintAll();
            }
        }
    }

    /**
     * Loads entries into the panel and labels into the page. In page states 2 and 3 the panel gets
     * type 1, or type 2 in state 3 when the document has items, and the list flag is cleared. In
     * other states type 0 is used, and the panel's result decides the list flag. It ends with the
     * page in mode 1.
     */
    final void showItems(int len, MenuItem[] menuItems,
            MenuItem label, MenuItem actionKey) {
        MenuItem param = currentPage.resolve(actionKey);

        if (currentPage.state == 3 || currentPage.state == 2) {
            int targetType = 1;

            if (currentPage.state == 3) {
                if (document.itemCount() > 0) {
                    targetType = 2;
                }
            }
            currentPanel.loadItems(len, menuItems, param, targetType);

            currentPage.listShown = false;
        } else {

            currentPage.listShown = currentPanel.loadItems(
                    len,
                    menuItems,
                    param,
                    0);
        }

        currentPage.setItems(label, actionKey);
        currentPage.setMode(1, null);
    }

    /**
     * Uses mode 3 with the focus item while selecting, mode 1 otherwise; layoutDone is set to the
     * inverse, which stops the -13 command from opening the menu during selection.
     */
    final void setTextMode(boolean selected, MenuItem focus) {
        currentPage.setMode(selected ? 3 : 1, focus);

        currentPanel.layoutDone = !selected;
    }

    /** True while the user types into a field (the shared input method is active). */
    final boolean isTextMode() {
        return inputManager.active;
    }

    /**
     * Maps the raw code through the midlet using the current selection kind, then routes it as a
     * press. On failure it restores busyDepth to its value on entry, so a throw inside handleKey
     * cannot leave wake-ups blocked, and it clears lastKey.
     */
    public final void keyPressed(int keyCode) {
        lastKey = keyCode;

        int bd_original = busyDepth;
        try {

            int actualKey = midlet.keyPressed(keyCode,
                    currentSelectionKind());
            handleKey(actualKey, 1);

        } catch (Throwable t) {
            this.busyDepth = bd_original;
            lastKey = 0;

            t.printStackTrace();
        }
    }

    /**
     * Also passes lastKey to the mapping, and clears lastKey after every release, whether or not
     * it failed.
     */
    public final void keyReleased(int keyCode) {

        int bd_original = this.busyDepth;
        try {

            int actualKey = midlet.keyReleased(keyCode,
                    lastKey,
                    currentSelectionKind());

            handleKey(actualKey, 2);

        } catch (Throwable t) {
            busyDepth = bd_original;

            t.printStackTrace();
        }

        lastKey = 0;
    }

    /**
     * An open menu gives 14, active text input gives its own kind, then comes the document's kind,
     * and 13 when none of these exist yet.
     */
    private int currentSelectionKind() {
        int selectionType = 13;

        if (currentPanel != null && currentPanel.shown) {
            selectionType = 14;
        } else if (inputManager != null && this.inputManager.active) {
            selectionType = inputManager.selectionKind;
        } else if (this.document != null) {
            selectionType = this.document.selectionKind;
        }
        return selectionType;
    }

    /**
     * Timer callback: it ignores other IDs, advances the splash dot even after the splash ends,
     * and repaints only while the splash shows; the result says whether it repainted.
     */
    public final boolean accepts(int timerID) {
        if (9999 != timerID) {
            return false;
        }

        // bounce the highlighted loading dot back and forth
        if (selectedIndex >= 3) {
            blinkUp = false;
        } else if (selectedIndex <= 0) {
            blinkUp = true;
        }

        if (blinkUp) {
            selectedIndex++;
        } else {
            selectedIndex--;
        }

        if (visible) {
            return false;
        }
        super.repaint();
        return true;
    }

    /**
     * The flag changes only while there is an active item and a current page, and the page is
     * refreshed only on an actual change; otherwise selecting is forced to false.
     */
    final void setSelecting(boolean selecting) {
        if (activeItem != null && currentPage != null) {
            if (selecting != this.selecting) {
                this.selecting = selecting;
                currentPage.refresh();
            }
            return;
        }
        this.selecting = false;
    }

    /**
     * Closes the menu and requests a full repaint.
     */
    public final void dismissMenu() {

        closeOverlay(true);
    }
}

package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The soft-key bar of GameScreen: shows the labels of the two soft keys for the current mode and
 * turns soft-key presses into the commands (MenuItem) GameScreen acts on. Modes: 0 hidden,
 * 1 document (left = the document's command or "Options" when the options list has items,
 * right = the document's second command), 2 options menu open (select / close), 3 text entry
 * (options / list).
 */
public final class PageView {

    /** Raw key codes (after SonyEr's mapping) of the keys the bar owns. */
    static final int KEY_LEFT = 3145728;
    static final int KEY_RIGHT = 4194304;
    static final int KEY_SELECT = 327680;

    /** Where the bar sits: 2 = top of the screen, anything else = bottom. */
    public int kind;

    /** Current mode (see class comment) and the state the items follow (same values). */
    public int mode;
    public int state;

    /** Height of the bar in pixels (MenuPanel keeps its box clear of it). */
    public int top;
    public int height;

    /** True when the options list has entries, so the left key opens it. */
    public boolean listShown;

    /** Frames left of the bar's slide-in; the page under an open menu is redrawn meanwhile. */
    public int animationSteps;

    private MenuItem leftItem;
    private MenuItem rightItem;
    private MenuItem focus;
    private int pressedKey;

    public PageView() {
    }

    /** Places the bar (kind) and sets how many frames it slides in over. */
    public void reset(int kind, int steps) {
        this.kind = kind;
        this.animationSteps = steps;
        GameScreen screen = GameScreen.instance;
        this.height = 16; // the height of its background images (GameScreen.setupInput)
        this.top = this.height;
        this.mode = 1;
        this.state = 1;
        this.leftItem = null;
        this.rightItem = null;
        this.focus = null;
        this.listShown = false;
        this.pressedKey = 0;
    }

    /**
     * Switches the mode; focus is the item being edited in text mode (may be null). While the user
     * types, mode 1 (the document's commands set anew, the options list closed) stays text entry.
     */
    public void setMode(int mode, MenuItem focus) {
        if (mode == 1 && GameScreen.instance.isTextMode()) {
            mode = 3;
        }
        this.mode = mode;
        this.state = mode;
        this.focus = focus;
        refresh();
    }

    /** The document's two commands for the soft keys. */
    public void setItems(MenuItem left, MenuItem right) {
        this.leftItem = left;
        this.rightItem = right;
        refresh();
    }

    /**
     * The item that must go into the options list instead of a soft key: while the menu or text
     * entry owns the keys (states 2 and 3) the right-hand command cannot be shown on the bar.
     */
    public MenuItem resolve(MenuItem item) {
        if (item != null && (state == 2 || state == 3)) {
            return item;
        }
        return null;
    }

    /** True for the keys the bar acts on in the current mode. */
    public boolean handlesKey(int key) {
        if (mode == 0) {
            return false;
        }
        if (key == KEY_LEFT || key == KEY_RIGHT) {
            return true;
        }
        return key == KEY_SELECT && mode == 2;
    }

    /** A soft key goes down: remembered, acted on when it comes up. */
    public MenuItem itemForPress(int key) {
        pressedKey = key;
        return null;
    }

    /** A soft key comes up: the command of that key, when it is the key that went down. */
    public MenuItem itemForRelease(int key) {
        if (key != pressedKey) {
            return null;
        }
        pressedKey = 0;
        return itemFor(key);
    }

    private MenuItem itemFor(int key) {
        MenuItem[] items = GameScreen.instance.items;
        switch (mode) {
            case 2:
                return key == KEY_RIGHT ? items[5] : items[4];
            case 3:
                return key == KEY_LEFT ? items[1] : items[5];
            default:
                if (key == KEY_LEFT) {
                    return listShown ? items[1] : leftItem;
                }
                return rightItem;
        }
    }

    /** Marks the bar for redrawing. */
    public void refresh() {
        GameScreen screen = GameScreen.instance;
        if (screen != null) {
            screen.frameDirty = true;
            screen.repaintAll();
        }
    }

    private int barY() {
        GameScreen screen = GameScreen.instance;
        int y = kind == 2 ? 0 : screen.canvasHeight - height;
        if (animationSteps > 0) {
            // slides in from the screen edge
            y += (kind == 2 ? -1 : 1) * animationSteps * height / 4;
        }
        return y;
    }

    /** Draws the bar with the labels of the two soft keys; options marks a document menu. */
    public void draw(Graphics g, boolean options) {
        GameScreen screen = GameScreen.instance;
        TextFont font = screen.textFont;
        int y = barY();
        int w = screen.canvasWidth;
        g.setClip(0, y, w, height);
        if (screen.barImages != null && screen.barImages[2] != null) {
            g.setColor(0x202020);
            g.fillRect(0, y, w, height);
            g.drawImage(screen.barImages[2], 0, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0xdddddd);
            g.fillRect(0, y, w, height);
        }
        g.setColor(0x808080);
        g.drawLine(0, kind == 2 ? y + height - 1 : y, w, kind == 2 ? y + height - 1 : y);

        MenuItem left = itemFor(KEY_LEFT);
        MenuItem right = itemFor(KEY_RIGHT);
        if (mode == 1 && options && !listShown && left == null) {
            left = screen.items[1];
        }
        g.setColor(0x000000);
        if (left != null && left.label != null) {
            font.drawString(left.label, g, 2, y + 2, Graphics.TOP | Graphics.LEFT);
        }
        if (right != null && right.label != null) {
            font.drawString(right.label, g, w - 2, y + 2, Graphics.TOP | Graphics.RIGHT);
        }
        if (animationSteps > 0) {
            animationSteps--;
            screen.frameDirty = true;
            screen.needsRepaint = true;
        }
    }

    /** Draws a prompt or status text in the middle of the bar: align 0 left, 1 centre, 2 right. */
    public void drawText(Graphics g, int align, String text) {
        GameScreen screen = GameScreen.instance;
        int y = barY() + 2;
        int x;
        int anchor;
        if (align == 0) {
            x = screen.canvasWidth / 3;
            anchor = Graphics.TOP | Graphics.LEFT;
        } else if (align == 2) {
            x = screen.canvasWidth * 2 / 3;
            anchor = Graphics.TOP | Graphics.RIGHT;
        } else {
            x = screen.canvasWidth / 2;
            anchor = Graphics.TOP | Graphics.HCENTER;
        }
        g.setColor(0x000000);
        screen.textFont.drawString(text, g, x, y, anchor);
    }
}

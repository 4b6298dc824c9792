package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The text input method of GameScreen (multi-tap over the key maps of the two languages): holds
 * the text being edited and its cursor, the active key map (mode 1 = first language, 2 = second),
 * and draws the edited text in place of an input field's label.
 */
public final class Icon {

    private final GameScreen screen;

    private KeyCode first;
    private KeyCode second;
    private TextFont font;

    /** True while a text field is being edited. */
    public boolean active;

    /** Key modifier kind GameScreen passes to the MIDlet's key mapping while editing. */
    public int selectionKind = 13;

    private int mode = 1;
    private final StringBuffer text = new StringBuffer();
    private int cursor;

    /** Area of the field being edited (set by the field). */
    public int x;
    public int y;
    public int width;
    public int height;

    public Icon(GameScreen screen) {
        this.screen = screen;
    }

    /** The key maps of the two languages (second may be null) and the font of edited text. */
    public void configure(KeyCode first, KeyCode second, TextFont font) {
        this.first = first;
        this.second = second;
        this.font = font;
        this.mode = 1;
    }

    /** The key map in use. */
    public KeyCode getKeyMap() {
        return (mode == 2 && second != null) ? second : first;
    }

    /** Picks the language: 1 the first key map, 2 the second (kept on the first when absent). */
    public void setMode(int mode) {
        this.mode = (mode == 2 && second == null) ? 1 : mode;
        screen.frameDirty = true;
    }

    /** The soft-key bar prompt: the alphabet of the key map in use. */
    public String getPrompt() {
        KeyCode map = getKeyMap();
        return map == null ? null : map.alphabet;
    }

    /** Starts editing the given text, the cursor at its end. */
    public void begin(String value) {
        text.setLength(0);
        if (value != null) {
            text.append(value);
        }
        cursor = text.length();
        active = true;
    }

    /** Ends editing and returns the text. */
    public String end() {
        active = false;
        lastKey = 0;
        return text.toString();
    }

    /** Inserts text at the cursor (clipboard paste); null inserts nothing. */
    public void paste(String value) {
        if (value == null || !active) {
            return;
        }
        text.insert(cursor, value);
        cursor += value.length();
        lastKey = 0;
    }

    private int lastKey;
    private int presses;
    private long lastTime;

    /**
     * A number key while editing: a new key adds its first character, the same key again within a
     * second replaces that character with the next one of the key's row (multi-tap).
     */
    public void type(int key) {
        KeyCode map = getKeyMap();
        long now = System.currentTimeMillis();
        boolean again = key == lastKey && now - lastTime < 1000 && cursor > 0;
        presses = again ? presses + 1 : 0;
        int c = map == null ? 0 : map.getCharCode(key, presses, cursor == (again ? 1 : 0));
        if (c == 0) {
            return;
        }
        if (again) {
            text.setCharAt(cursor - 1, (char) c);
        } else {
            text.insert(cursor++, (char) c);
        }
        lastKey = key;
        lastTime = now;
    }

    /** The clear key while editing: removes the character before the cursor. */
    public void erase() {
        if (cursor > 0) {
            text.deleteCharAt(--cursor);
        }
        lastKey = 0;
    }

    public String getText() {
        return text.toString();
    }

    /** Draws the edited text and the cursor in the field's area. */
    public void paint(Graphics g) {
        if (font == null) {
            return;
        }
        String value = text.toString();
        int tx = x + 2;
        int ty = y + (height - font.height) / 2;
        g.setColor(0x000000);
        font.drawString(value, g, tx, ty, Graphics.TOP | Graphics.LEFT);
        int cx = tx + font.stringWidth(value.substring(0, cursor));
        g.drawLine(cx, ty, cx, ty + font.height - 1);
    }
}

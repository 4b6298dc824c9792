package app.ui.widget;

import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Editable text field: a caret, input modes that map the number keys to characters (multi-tap:
 * pressing the same key again within a second replaces the last character by the next one of the
 * key), caret movement with left/right, clear, and focus listeners.
 *
 * modeTable maps a mode name to a Hashtable from the key code (Integer) to that key's
 * characters. Key codes are the MIDP number-key codes '0'..'9', '*' and '#'.
 */
public class TextField extends TextValue {
    /** Name of the digits-only mode. */
    public static final String NUMERIC_MODE = "123";
    /** Key code of the clear key. */
    public static final int KEY_CLEAR = -8;
    /** Time in ms within which a second press of a key cycles its characters. */
    private static final long MULTI_TAP_TIME = 1000;

    private static final String[] LETTERS = {
        " 0", ".,?!'\"1-()@/:_", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"
    };

    /** Mode name to (Integer key code to characters). */
    protected Hashtable modeTable = new Hashtable();
    /** The hint text is shown instead of the text. */
    protected boolean hintActive;
    /** The field is being edited. */
    protected boolean editingActive;
    protected boolean enabled = true;
    /** The field has the focus (the caret is shown). */
    protected boolean focusFlag;
    /** Game actions that move the caret back and forward. */
    protected int leftKeyCode = 2;
    protected int rightKeyCode = 5;
    /** A multi-tap sequence is pending (the last key may still change its character). */
    protected boolean wasEditing;
    /** The hint must be laid out again (set when the field's layout changes). */
    public boolean hintDirty = true;
    /** Word completion is shown after the text. */
    public boolean wordsEnabled;

    private String[] modeNames = new String[] { "abc", NUMERIC_MODE };
    private String mode = "abc";
    private int caret;
    private int lastKey;
    private int tapIndex;
    private long lastTapTime;
    private final Vector inputListeners = new Vector();
    private CommandListener commandListener;

    public TextField() {
        this("");
    }

    public TextField(String text) {
        super(text);
        setName("TextField");
        setFocusable(true);
        buildModeTable();
        caret = getText().length();
    }

    // ------------------------------------------------------------------ modes

    private void buildModeTable() {
        modeTable.clear();
        for (int m = 0; m < modeNames.length; m++) {
            // a mode registered from the resources brings its own key table
            if (WidgetUtil.getModeKeys(modeNames[m]) != null) {
                modeTable.put(modeNames[m], WidgetUtil.getModeKeys(modeNames[m]));
                continue;
            }
            Hashtable keys = new Hashtable();
            for (int k = 0; k <= 9; k++) {
                String chars = NUMERIC_MODE.equals(modeNames[m]) ? String.valueOf((char) ('0' + k)) : LETTERS[k];
                keys.put(new Integer('0' + k), chars);
            }
            if (!NUMERIC_MODE.equals(modeNames[m])) {
                keys.put(new Integer('*'), "*+");
                keys.put(new Integer('#'), "#");
            }
            modeTable.put(modeNames[m], keys);
        }
    }

    /** Sets the input modes by name; the first becomes the current one. */
    public void setSymbols(String[] names) {
        modeNames = names;
        buildModeTable();
        if (names.length > 0) {
            mode = names[0];
        }
    }

    public String[] getModeNames() {
        return modeNames;
    }

    public String getModeName() {
        return mode;
    }

    public void selectMode(String name) {
        mode = name;
        wasEditing = false;
    }

    /**
     * The character that the index-th press of key gives in the current mode (upper case when
     * asked), or '\0' when the key gives none.
     */
    public char handleKeyChar(int index, int key, boolean upper) {
        Hashtable keys = (Hashtable) modeTable.get(mode);
        if (WidgetUtil.isFirstUpperCase(mode)) { // "Abc": the keys of "abc", the first letter upper case
            keys = WidgetUtil.getModeKeys(mode.toLowerCase());
            upper = upper || caret == 0;
        }
        String chars = keys == null ? null : (String) keys.get(new Integer(key));
        if (chars == null || chars.length() == 0) {
            // a keyboard's character key (outside the mode's table) types its own character
            return key >= ' ' && key < 0xFFFF ? (char) key : '\u0000';
        }
        char c = chars.charAt(index % chars.length());
        return upper ? Character.toUpperCase(c) : c;
    }

    // ------------------------------------------------------------------ caret and text

    public int getCaretPosition() {
        return caret;
    }

    public void setCaret(int position) {
        int len = getText().length();
        caret = position < 0 ? 0 : position > len ? len : position;
        repaint();
    }

    public void setCursor(int position) {
        setCaret(position);
    }

    public void setText(String text) {
        super.setText(text);
        if (caret > getText().length()) {
            caret = getText().length();
        }
    }

    /** Inserts c at the caret and moves the caret after it. */
    private void insert(char c) {
        String t = getText();
        if (getMaxChars() > 0 && t.length() >= getMaxChars()) {
            return;
        }
        int at = Math.min(caret, t.length());
        setText(t.substring(0, at) + c + t.substring(at));
        setCaret(at + 1);
    }

    // ------------------------------------------------------------------ keys

    public void onKeyPressed(int keyCode) {
        if (enabled) { // a ModeTextField, never "editable", types through handleKey
            handleKey(keyCode);
        }
    }

    /**
     * A key while editing: navigation keys move the caret, the clear key deletes, a character
     * key types (multi-tap).
     */
    public void handleKey(int keyCode) {
        int action = Toolkit.getInstance().getGameAction(keyCode);
        if (keyCode == KEY_CLEAR) {
            handleClear();
            return;
        }
        if (action == 8 && commandListener != null) {
            // fire: the field's text is done
            commandListener.onCommand(new CommandEvent(this));
            return;
        }
        char first = handleKeyChar(0, keyCode, false);
        if (first == '\u0000') {
            if (action != 0) {
                wasEditing = false;
                handleNavigation(keyCode);
            }
            return;
        }
        editingActive = true;
        long now = System.currentTimeMillis();
        if (wasEditing && keyCode == lastKey && now - lastTapTime < MULTI_TAP_TIME && caret > 0) {
            tapIndex++;
            String t = getText();
            caret--; // the cycled character is the one before the caret
            char c = handleKeyChar(tapIndex, keyCode, false);
            caret++;
            setText(t.substring(0, caret - 1) + c + t.substring(caret));
        } else {
            tapIndex = 0;
            int len = getText().length();
            insert(first);
            if (getText().length() == len) {
                wasEditing = false;
                return;
            }
        }
        lastKey = keyCode;
        lastTapTime = now;
        // a key with one character has nothing to cycle
        Hashtable keys = (Hashtable) modeTable.get(mode);
        String chars = (String) keys.get(new Integer(keyCode));
        wasEditing = chars != null && chars.length() > 1;
        notifyChange();
    }

    /** Left and right move the caret. */
    public void handleNavigation(int keyCode) {
        int action = Toolkit.getInstance().getGameAction(keyCode);
        if (action == leftKeyCode) {
            setCaret(caret - 1);
        } else if (action == rightKeyCode) {
            setCaret(caret + 1);
        }
    }

    /** Deletes the character before the caret. */
    protected void handleClear() {
        String t = getText();
        if (caret > 0 && t.length() > 0) {
            int at = Math.min(caret, t.length());
            setText(t.substring(0, at - 1) + t.substring(at));
            setCaret(at - 1);
            notifyChange();
        }
        wasEditing = false;
    }

    /** The text changed by typing. */
    public void notifyChange() {
        markDirty(true);
    }

    protected void onStateChanged(boolean changed) {
        if (changed) {
            hintDirty = true;
        }
        super.onStateChanged(changed);
    }

    /** The hint is shown instead of the text. */
    public boolean isShowingHint() {
        return hintActive;
    }

    /** Puts the caret at the end of the text (or at its start). */
    public void resetCursor(boolean toEnd) {
        setCaret(toEnd ? getText().length() : 0);
        wasEditing = false;
    }

    public void handleKeyPress(int keyCode) {
        onKeyPressed(keyCode);
    }

    public void handleKeyRelease(int keyCode) {
        onKeyReleased(keyCode);
    }

    /** Marks the layout for a new wrap (when changed) and repaints. */
    public void markDirty(boolean changed) {
        onStateChanged(changed);
        repaint();
    }

    public void drawDimensions(int x, int y, int w, int h) {
        repaintArea(x, y, w, h);
    }

    // ------------------------------------------------------------------ editing and focus

    public void activate() {
        super.activate();
        editingActive = isEditing();
    }

    public void closeEditing() {
        super.closeEditing();
        editingActive = false;
        wasEditing = false;
    }

    /** Told when fire is pressed in the field. */
    public void setCommandListener(CommandListener l) {
        this.commandListener = l;
    }

    public void addInputListener(InputListener l) {
        if (!inputListeners.contains(l)) {
            inputListeners.addElement(l);
        }
    }

    protected void changeFocus(boolean focused) {
        super.changeFocus(focused);
        setFocusState(focused);
    }

    /** Focus changed: the caret shows while focused and the input listeners are told. */
    public void setFocusState(boolean focused) {
        focusFlag = focused;
        if (!focused) {
            closeEditing();
        }
        for (int i = 0; i < inputListeners.size(); i++) {
            InputListener l = (InputListener) inputListeners.elementAt(i);
            if (focused) {
                l.onFocusGained(getParent());
            } else {
                l.onFocusLost(getParent());
            }
        }
        repaint();
    }

    public void setEnabledState(boolean enabled) {
        this.enabled = enabled;
        setEnabled(enabled);
    }

    /** The field that takes the focus downwards, this field when there is none. */
    public Component getActiveChild() {
        Component next = getNextFocusDown();
        return next == null ? this : next;
    }

    /** The field that takes the focus upwards, this field when there is none. */
    public Component getTopLevelChild() {
        Component prev = getNextFocusUp();
        return prev == null ? this : prev;
    }

    // ------------------------------------------------------------------ pointer

    public void onPointerPressed(int px, int py) {
        pointerPressed(px, py);
    }

    public void onPointerReleased(int px, int py) {
        pointerReleased(px, py);
    }

    public void pointerPressed(int px, int py) {
        setPressed(true);
    }

    /** A release after a press starts editing. */
    public void pointerReleased(int px, int py) {
        if (isPressed()) {
            setPressed(false);
            activate();
        }
    }
}

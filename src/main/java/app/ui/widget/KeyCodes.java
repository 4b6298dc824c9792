package app.ui.widget;

/**
 * Raw key codes of the MIDP handsets the program runs on (the common Nokia/Sony Ericsson
 * values): the four directions, fire, the left soft key and the right soft key (back action).
 */
public final class KeyCodes {
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_FIRE = -5;
    public static final int KEY_SOFT = -6;
    public static final int KEY_ACTION = -7;

    private KeyCodes() {
    }
}

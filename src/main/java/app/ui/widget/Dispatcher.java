package app.ui.widget;

/**
 * Top-level screen (form) of the toolkit. Minimal part: only the entry points through which the
 * Toolkit hands paint, key, pointer and size events to the current screen; the widget structure
 * (Panel base, commands, focus, layout) extends this class.
 */
public class Dispatcher {
    public Dispatcher() {
    }

    /** Paints the screen. */
    public void paint(Canvas2 g) {
    }

    /** A key was pressed. */
    public void onCommand(int keyCode) {
    }

    public void dispatchKeyReleased(int keyCode) {
    }

    public void dispatchKeyRepeat(int keyCode) {
    }

    public void pointerPressed(int x, int y) {
    }

    public void pointerDragged(int x, int y) {
    }

    public void pointerReleased(int x, int y) {
    }

    /** The display size changed from oldWidth x oldHeight to the toolkit's current size. */
    public void onSizeChangedAll(int oldWidth, int oldHeight) {
    }
}

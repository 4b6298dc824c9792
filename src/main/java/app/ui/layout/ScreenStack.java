/*
 * Keeps a static stack of screens, the screen currently shown and an optional dialog overlay. push
 * calls onBeforeShow, and setCurrent hides the old screen, attaches the new one and points
 * NotificationManager at the base screen. Popping unloads screens, hiding the current one if it is
 * popped. A transient screen stands over its parent, so getCurrent reports the parent. The
 * switching flag blocks input during setCurrent.
 */
package app.ui.layout;

import app.ui.widget.Toolkit;
import java.util.Stack;

public final class ScreenStack {
    private static BaseScreen current;
    static DialogScreen overlay;
    private static boolean switching;
    /**
     * Raw Stack whose elements are cast to BaseScreen; its top is the most recently pushed screen.
     */
    private static Stack stack;
    /**
     * True while the current screen is transient and has a screen below it; a screen made current
     * while this is true gets resetMenu.
     */
    static boolean overlayShown;

    static {
        current = null;
        overlay = null;
        overlayShown = false;

        stack = new Stack();
    }

    public static BaseScreen getCurrent() {
        if (current != null && current.isTransient()) {
            // A transient screen must be a PopUpScreen, or this cast throws.
            return ((PopUpScreen) current).getParentScreen();
        }

        return current;
    }

    public static BaseScreen getCurrentBase() {

        if (current != null && (current instanceof PopUpScreen)) {
            return ((PopUpScreen) current).getParentScreen();
        }

        return current;
    }

    static void show(BaseScreen screen) {
        if (screen == null) {
            throw new IllegalArgumentException("null screen");
        }

        // Re-showing the screen already reported as current adds no duplicate entry to the stack.
        if (screen != getCurrent()) {
            push(screen);
        }

        setCurrent(screen);
    }

    public static void push(BaseScreen screen) {
        if (screen == null) {
            throw new IllegalArgumentException("null screen");
        }

        stack.push(screen);
        screen.onBeforeShow();
    }

    public static void popScreen(boolean refresh) {
        popScreens(1, refresh);
    }

    public static void clearStack() {
        popScreens(stack.size(), false);
    }

    /**
     * Scans from the top and counts the screens above the match, then pops them. For example, with
     * stack [A(1), B(2), C(3)] and id 1, counts is 2, so C and B are popped. Returns false without
     * popping when no screen matches.
     */
    public static boolean popToId(int id, boolean refresh) {
        int counts = 0;
        BaseScreen screen = null;
        for (int i = stack.size() - 1; i >= 0; i--) {
            screen = (BaseScreen) stack.elementAt(i);
            if (screen.screenId == id) {
                break;
            }

            screen = null;
            counts++;
        }

        boolean poped = (screen != null);

        if (poped) {
            popScreens(counts, refresh);
        }

        return poped;
    }

    public static void refreshTop() {
        // re-activates the top screen of the stack if it is not the current one
        if (stack.size() > 0) {
            BaseScreen top = (BaseScreen) stack.peek();

            if (top == current) {
                return;
            }

            setCurrent(top);
        }
    }

    public static BaseScreen peekTop() {
        // Stack.peek throws EmptyStackException when the stack is empty.
        return (BaseScreen) stack.peek();
    }

    public static BaseScreen findById(int id) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            BaseScreen s = (BaseScreen) stack.elementAt(i);
            if (s.screenId == id) {
                return s;
            }
        }

        return null;
    }

    private static void setCurrent(BaseScreen screen) {
        switching = true;

        if (overlayShown) {
            screen.resetMenu();
        }

        boolean transientShown = screen.isTransient();

        // Switching to a transient screen dismisses the active notification instead of hiding the
        // old screen.
        if (current != null && current != screen) {
            if (transientShown) {
                NotificationManager manager = NotificationManager
                        .getInstance();
                if (manager.current != null) {
                    manager.current.dismiss();
                }
            } else {
                current.onHide();
            }
        }

        // A transient screen that is the only stacked screen is treated as a normal one.
        if (transientShown && stack.size() <= 1) {
            transientShown = false; // no screen below it in the stack
        }

        current = screen;

        if (screen != null) {
            overlayShown = transientShown;

            screen.callSuperOnAttach();
            // A show inside (BaseScreen.onActivated) ended its switch and disabled the screen already.
            if (switching)
                screen.onDisable();
        } else {
            overlayShown = transientShown;
        }

        // Only non-transient switches retarget NotificationManager, so notifications stay with the
        // base screen under a popup.
        if (!transientShown) {
            NotificationManager.getInstance()
                    .setScreen(
                            getCurrentBase());
        }

        switching = false;
    }

    /**
     * When an overlay exists, its state alone decides. Otherwise input is off during a switch or
     * while current.canClose() is false.
     */
    public static boolean isInputEnabled() {
        if (overlay != null) {
            return overlay.isEnabled();
        }

        boolean enabled = !switching;
        if (current != null) {
            enabled &= current.canClose();
        }

        return enabled;
    }

    private static void popScreens(int counts, boolean refresh) {
        BaseScreen screen = null;

        if (overlay != null) {
            overlay.deactivate();
        }

        // Clears the overlay state before popping, and clamps counts to the stack size.
        overlayShown = false;

        if (counts > stack.size()) {
            counts = stack.size();
        }

        for (int i = 0; i < counts; i++) {
            screen = (BaseScreen) stack.pop();

            // Popping the current screen clears current, so refresh is needed to activate the new
            // top.
            if (screen == current) {
                screen.onHide();
                current = null;
            }

            screen.onUnload();

            screen = null;
        }

        if (refresh) {
            refreshTop();
        }
    }

    public static void hideOverlay() {
        if (overlay != null) {
            overlay.deactivate();
        }
    }

    public static boolean hasOverlay() {
        if (overlay != null) {
            return true;
        }

        return false;
    }

    public static DialogScreen getOverlay() {
        return overlay;
    }

    /** Whether the display runtime (the toolkit with its host canvas) has been started. */
    public static boolean hasDisplay() {
        return Toolkit.getInstance() != null;
    }

    /** The display runtime; its host canvas is getCanvas(). */
    public static Toolkit getDisplay() {
        return Toolkit.getInstance();
    }

    public static int indexOfScreen(BaseScreen screen) {
        return screen == null ? -1 : stack.indexOf(screen);
    }

    public static boolean removeScreen(BaseScreen screen, boolean unload) {
        if (stack.contains(screen)) {
            // The top screen is popped with refresh so the next screen becomes current; a deeper
            // screen is unloaded and removed without touching current.
            if (peekTop() == screen) {
                popScreens(1, true);
            } else {
                screen.onUnload();
                stack.removeElement(screen);
            }

            return true;
        }

        return false;
    }

}

package ui.base.widget;

/**
 * A widget that can tell whether a pointer position (screen coordinates) falls on it.
 */
public interface PointerTarget {
    boolean isInside(int x, int y);
}

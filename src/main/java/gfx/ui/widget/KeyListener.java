package gfx.ui.widget;

/**
 * Marks an object that takes key events handed on by a component (MapView gets them from its
 * MapCursor).
 */
public interface KeyListener {
}

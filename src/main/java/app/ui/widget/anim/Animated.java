package app.ui.widget.anim;

import app.ui.widget.Surface;

/**
 * Something that moves frame by frame: while registered with a screen, update() is called once
 * per frame and paint(Surface) draws the current frame.
 */
public interface Animated {
    /**
     * Advances the animation by one frame. Returns true when something changed and needs a
     * repaint.
     */
    boolean update();

    /** Draws the current frame. */
    void paint(Surface g);
}

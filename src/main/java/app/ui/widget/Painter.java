package app.ui.widget;

import app.ui.widget.geom.Bounds;

/**
 * Paints a background or border into a rectangle.
 */
public interface Painter {
    void paint(Surface g, Bounds rect);
}

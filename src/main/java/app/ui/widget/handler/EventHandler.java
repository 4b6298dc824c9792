package app.ui.widget.handler;

import app.ui.widget.Surface;
import app.ui.widget.Component;
import app.ui.widget.Painter;
import app.ui.widget.geom.Bounds;

/**
 * Background painter that a style carries (Style.setListener): paints the owner component's
 * style background into the rectangle. Subclasses paint more before or after calling
 * handleEvent of this class.
 */
public class EventHandler implements Painter {
    private final Component owner;

    public EventHandler(Component owner) {
        this.owner = owner;
    }

    /** Paints the owner's background into bounds. */
    public void handleEvent(Surface canvas, Bounds bounds) {
        owner.getBackgroundPainter().paint(canvas, bounds);
    }

    public void paint(Surface g, Bounds rect) {
        handleEvent(g, rect);
    }
}

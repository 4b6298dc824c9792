/*
 * Wraps the inherited event handling: when a Dispatcher was supplied, it first prepares and then
 * paints the given surface. The base handler runs afterwards with the same surface and bounds,
 * with or without a dispatcher.
 */
package app.ui.layout;

import app.ui.widget.Surface;
import app.ui.widget.Component;
import app.ui.widget.Dispatcher;
import app.ui.widget.geom.Bounds;
import app.ui.widget.handler.EventHandler;

final class MenuEventListener extends EventHandler
{
    private Dispatcher menu;

    public MenuEventListener(Component ownerComponent, Dispatcher menu)
    {
        super(ownerComponent);
        this.menu = menu;
    }

    public final void handleEvent(Surface canvas, Bounds bounds)
    {
        if (this.menu != null)
        {
            this.menu.prepareCanvas(canvas);
            this.menu.paint(canvas);
        }

        super.handleEvent(canvas, bounds);
    }
}

/*
 * Applies touch zoom steps lazily and draws nothing. stepZoom moves a pending level within 0 to
 * levelCount - 1 and restarts a one-second timer, and isAccepted pushes that level to the map view
 * when the timer fires, then resets its overlay and repaints the current screen. show copies the
 * view's current zoom into the pending level, and hide cancels any pending timer.
 */
package inca.app.gui.touch.screens.map;

import app.core.io.Filter;
import app.core.io.IncaTimer;
import app.ui.layout.ScreenStack;
import app.ui.widget.Surface;
import inca.app.gui.map.MapView;
import inca.app.gui.map.ZoomBar;

public final class MapZoomController extends ZoomBar implements Filter
{
    public MapZoomController(MapView c)
    {
        super();
        this.listener = c;
    }
    /*
     * Zoom timer expired: apply the selected level.
     */
    public final boolean isAccepted(int evt)
    {
        if(repeatTimer != null && evt == repeatTimer.id)
        {
            listener.setZoomLevel(level);
            listener.resetOverlay();
            ScreenStack.getCurrent().repaint();
        }
        return false;
    }
    public final boolean isActive()
    {
        return true;
    }
    public final void initScale()
    {
    }
    public final void show(boolean state)
    {
        level = listener.zoom;
    }
    public final void hide()
    {
        if(repeatTimer != null)
        {
            IncaTimer.cancel(repeatTimer);
        }
    }
    /*
     * Nothing is drawn on touch screens.
     */
    public final void paint(Surface canvas)
    {
    }
    public final void commitZoom()
    {
    }
    public final void updateLabel()
    {
    }
    public final void stepZoom(boolean directionDown)
    {
        // Every call cancels and reschedules the timer, even without a level change, so a burst of
        // taps is applied once, one second after the last.
        IncaTimer.cancel(this.repeatTimer);
        this.repeatTimer =
                        IncaTimer.schedule(this.repeatTimer,
                                        this, 1000);
        boolean change = false;
        if(directionDown)
        {
            if(level > 0)
            {
                level -= 1;
                change = true;
            }
        }
        else if(level < levelCount - 1)
        {
            level += 1;
            change = true;
        }
        if(change)
        {
            listener.setBusyState(directionDown);
            ScreenStack.getCurrent().repaint();
        }
    }
}

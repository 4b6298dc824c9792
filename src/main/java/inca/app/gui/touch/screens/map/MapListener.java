/*
 * Relays cursor events to the map canvas inherited from MapCursor: exiting clears the canvas and
 * detaches its cursor listener, and dragging also makes the map track this cursor. Info, place and
 * mode events pass straight to the canvas, while key presses and releases reach it only while this
 * cursor is active.
 */
package inca.app.gui.touch.screens.map;

import app.location2.LocationItem;
import app.ui.layout.BaseScreen;
import app.ui.widget.Component;
import inca.app.PolarisApp;
import inca.app.gui.map.MapCursor;

public final class MapListener extends MapCursor
{
    public MapListener(PolarisApp i, BaseScreen o)
    {
        super(i, o);
    }

    public final void onExit()
    {
        canvas.clear();
        canvas.setCursorListener((Component)null);
    }

    public final void onPointerDragged(int sourceX, int sourceY)
    {
        super.onPointerDragged(sourceX, sourceY);
        map.track(this);
    }

    public final void onInfoToggle(boolean showPopUpInfo)
    {
        canvas.handleSelect(showPopUpInfo);
    }

    public final void onKeyReleased(int keyCode)
    {
        boolean res = false;
        if(this.isActive())
        {
            res = canvas.handleKeyEvent(keyCode);
        }
        // Focus follows the canvas result, so an inactive cursor always gives up focus.
        this.setFocusable(res);
    }
    public final void onKeyPressed(int keyCode)
    {
        boolean res = false;
        if(this.isActive())
        {
            res = canvas.handleKeyRelease(keyCode);
        }
        this.setFocusable(res);
    }

    public final void onPlaceSelected(LocationItem o)
    {
        this.canvas.onItemChanged(o);
    }
    public final void onModeChanged(boolean state)
    {
        canvas.setEnabled(state);
    }
}

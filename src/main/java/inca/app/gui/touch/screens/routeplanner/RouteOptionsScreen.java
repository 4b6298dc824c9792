/*
 * Map screen with id 562 where the user picks a place to use as one end of a route. showDirections
 * records which address book entry the pick will fill and centres the map on a usable entry.
 * selectPlace then stores the picked place in that entry, sets routeSet and pops back to screen
 * 523. Places of type 20 are left to MapScreen's own selection. After the screen is shown, it may
 * offer to start navigation.
 */
package inca.app.gui.touch.screens.routeplanner;

import app.location2.LocationItem;

import inca.app.PolarisApp;
import inca.app.gui.touch.screens.MapScreen;
import app.ui.widget.event.CommandEvent;
import app.ui.layout.ScreenStack;

public class RouteOptionsScreen extends MapScreen
{
    /**
     * True means the pick fills tentativeEntry; false means currentEntry. It is set by
     * showDirections.
     */
    private boolean reversed;

    public RouteOptionsScreen()
    {
        super(PolarisApp.instance, 562);
        // The mode goes through setMode with 2; the field is then set straight to 1.
        mapComponent.setMode((byte) 2, false);
        mapComponent.mode = (byte) 1;
    }

    public final void onCommand(CommandEvent e)
    {
        super.onCommand(e);
        if (e.isConsumed())
        {
            return;
        }
        switch (e.getCommand().getId())
        {
            case 100053:
            {
                ScreenStack.popScreen(true);
                return;
            }
        }
    }

    public final boolean selectPlace(LocationItem place, boolean exact)
    {
        boolean bRet = false;
        dismissBubble(true, true);
        if (place != null)
        {
            // Type 20 places take MapScreen's path and return its result; every other place
            // returns false after being stored.
            if (place.type == 20)
            {
                bRet = super.selectPlace(place, exact);
            }
            else
            {
                if (reversed)
                {
                    app.addressBook.setTentativeEntry(place);
                }
                else
                {
                    app.addressBook.setCurrentEntry(place);
                }
                app.routeSet = true;
                ScreenStack.popToId(523, true);
            }
        }

        return bRet;
    }

    public final void showDirections(boolean reversed)
    {
        findMeButton.setMode((byte) 1);
        this.reversed = reversed;
        LocationItem li;
        // Prefers the entry that is about to be filled and falls back to the other one when it is
        // null or has no valid coordinate. If neither is valid, the map is not moved.
        li = reversed ? app.addressBook.tentativeEntry : app.addressBook.currentEntry;
        if (li == null || !li.isValidCoordinate())
        {
            li = reversed ? app.addressBook.currentEntry : app.addressBook.tentativeEntry;
        }
        if (li != null && li.isValidCoordinate())
        {
            app.selectLocation(li, (byte) 1, true);
        }

        super.onAttach();
    }

    public final void onAfterShow()
    {
        super.onAfterShow();
        RoutePlannerScreen.promptRouteSuggestion(app);
    }
}

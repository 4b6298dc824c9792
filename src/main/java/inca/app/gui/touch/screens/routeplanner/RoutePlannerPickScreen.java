/*
 * Wraps a WhereToScreen in a screen that registers itself as the app's picker while shown. A place
 * returned through onPlaceSelected becomes the address book's current entry, the picker is
 * cleared, and the stack pops back to id 523, the id RoutePlannerScreen2 passes to its
 * constructor.
 */
package inca.app.gui.touch.screens.routeplanner;

import app.location2.LocationItem;
import app.lookup.StringTable;
import app.ui.layout.ScreenStack;
import app.ui.widget.Command;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.layout.FlowLayout;
import inca.app.PolarisApp;
import inca.app.callbacks.PlaceScreen;
import inca.app.gui.touch.screens.TouchScreen;
import inca.app.gui.touch.screens.search.WhereToScreen;

public class RoutePlannerPickScreen extends TouchScreen implements PlaceScreen
{
    private WhereToScreen locationPicker;
    
    public RoutePlannerPickScreen()
    {
        super(PolarisApp.instance, 561);
        
        setName("RoutePlannerScreen");
        
        addBackButton(StringTable.get(566), new Command(null, 100053));
        setLayout(new FlowLayout(FlowLayout.Y_AXIS));

        app.setPicker(this);
        locationPicker = new WhereToScreen(app, this);
        addComponent(locationPicker);
    }
    
    public void onRegister()
    {
        // Registration is repeated here because onPlaceSelected clears the picker, so a later
        // visit would otherwise find none set.
        app.setPicker(this);
    }
    
    public void onPlaceSelected(LocationItem locationItem)
    {
        // A null place is still stored, clearing the current entry, but only a non-null one sets
        // pendingPick.
        app.addressBook.setCurrentEntry(locationItem);
        app.setPicker(null);
        if (locationItem != null)
        {
            app.pendingPick = true;
        }
        ScreenStack.popToId(523, true);
    }
    
    /** Nothing to undo here: the picked place arrives through onPlaceSelected. */
    public void onBack()
    {
    }

    public void onCommand(CommandEvent commandEvent)
    {
        super.onCommand(commandEvent);
        if (commandEvent.isConsumed())
        {
            return;
        }
        switch (commandEvent.getCommand().getId())
        {
            case 100053:
            {
                ScreenStack.popScreen(true);
                commandEvent.consume();
                break;
            }
        }
    }
    
    public void onAfterShow()
    {
        super.onAfterShow();
        RoutePlannerScreen.promptRouteSuggestion(app);
    }
}

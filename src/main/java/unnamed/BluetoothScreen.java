/*
 * Screen that drives a Bluetooth device search through the GpsConnector passed in as its context.
 * The controller's state decides what onStateChanged shows, and commands or list picks call back
 * into the controller to connect, pause or restart the inquiry. onStateChanged runs both on state
 * changes and on resume, so after being hidden the screen is rebuilt from the controller's current
 * state. A ScreenTimer is scheduled on key actions and cancelled when a search restarts or the
 * screen hides.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class BluetoothScreen extends BaseScreen implements Listener, ItemFilter
{
    //========================================================================
    // Attributes
    //========================================================================

    private GpsConnector controller;
    private MenuItem selectCommand;
    private MenuItem backCommand;
    private MenuItem scanCommand;

    private Image bluetoothIcon;
    private ScreenTimer busyIndicator;

    //========================================================================
    // Constructor
    //========================================================================

    public BluetoothScreen(ScreenContext target)
    {
        super(111, Strings.get(169), 1);
        // The context must be a GpsConnector; any other ScreenContext fails the cast here.
        controller = (GpsConnector) target;
        busyIndicator = new ScreenTimer(121);
    }

    //========================================================================
    // BaseScreen overrides
    //========================================================================

    public void initComponents()
    {
        super.refresh();

        backCommand   = new MenuItem((short) 359);
        selectCommand = new MenuItem((short) 378);
        setFocusIndex(5);
        addCommand(backCommand);
        addCommand(selectCommand);
        // The scan command is not added to the soft keys; it is only offered through the popup
        // shown in state 1.
        scanCommand = new MenuItem((short) 461, -1, -15);
        // Kept for the detail item built in state 4.
        bluetoothIcon = ImageCache.getImage("/i/general/bluetooth.png");
    }

    public void onStateChanged()
    {
        switch (controller.state)
        {
        case 1:
            clearList();
            setSoftKeysVisible(true);
            // Selection stays disabled until state 3 reports a selected device.
            selectCommand.setEnabled(false);
            updateCommands();
            showPopup(this, Strings.get(127), scanCommand, 0);
            break;

        case 3:
            setBusy(true);
            if (controller.getSelectionIndex() >= 0)
            {
                selectCommand.setEnabled(true);
                updateCommands();
            }
            // Error 7 is cleared after its message is shown, so the message appears once per
            // occurrence rather than on every later state change.
            if (controller.error == 7)
            {
                popupManager.safeHide(1);
                popupManager.safeShow(
                  null, Strings.get(121),
                  4, -1);
                controller.error = 0;
            }
            break;

        case 4:
            showDetail(new ListItem(this, controller.getSelectionIndex(),
                                    bluetoothIcon,
                                    controller.getSelectedLabel(),
                                    0));
            setSoftKeysVisible(true);
            break;

        default:
            break;
        }
        // The base handler runs after every branch, including unknown states.
        super.onStateChanged();
    }

    public void onCommand(MenuItem command)
    {
        if (command == selectCommand)
        {
            ListItem currentItem = getSelectedItem();
            if (currentItem != null)
            {
                controller.connect(currentItem.address);
            }
        }
        else if (command == backCommand)
        {
            // Other commands, such as the scan command, fall through with no action here.
            controller.pauseInquiry();
        }
    }

    protected void onResume()
    {
        onStateChanged();
    }

    //========================================================================
    // Methods
    //========================================================================

    /**
     * Search for nearby bluetooth devices.
     */
    public void startSearch(boolean filter)
    {
        // A timer still pending from a key press is cancelled so it cannot fire during the new
        // search.
        Scheduler.cancel(busyIndicator);
        setBusy(true);

        controller.restartSearch();

        if ((controller.devices == null) || controller.devices.isEmpty())
        {
            popupManager.cancel(1);
        }
    }

    //========================================================================
    // Listener implementations
    //========================================================================

    protected void onItemSelected(ListItem selectedItem)
    {
        controller.connect(selectedItem.address);
    }
    
    public void onKeyAction(int keyCode)
    {
        // Each key action re-arms the timer with this screen and the key code; onHide cancels it.
        Scheduler.schedule(busyIndicator, this, keyCode);
    }
    
    public void onHide()
    {
        Scheduler.cancel(busyIndicator);
    }

    public boolean accepts(int objectId)
    {
        // Every call restarts the search and rejects the id.
        startSearch(false);
        return false;
    }

}

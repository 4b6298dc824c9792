/*
 * Searches for nearby devices through a discovery source, lists the ones found and connects to the
 * one the user picks. The constructor builds the Search and Stop buttons, a status row and the
 * device list, then registers this screen as the discovery listener and starts a search. The state
 * field (0 idle, 1 searching, 2 connecting) drives which button shows and which popup appears.
 * Each popup schedules an IncaTimer with an id, and isAccepted switches on those same ids. Picking
 * a device stores its address in AppSettings.workAddress under AppSettings.lock, then starts run
 * on a new thread, which waits until the connection settles or Stop clears connecting.
 */
package inca.app.gui.touch.screens.bluetooth;

import app.ui.callback.CommandListener;
import app.ui.callback.PageController;
import app.lookup.StringTable;
import app.core.io.Filter;
import app.core.io.IncaTimer;
import app.core.io.TimerNode;
import inca.app.PolarisApp;
import inca.app.addressbook.AppSettings;
import inca.app.gui.touch.screens.TouchScreen;
import app.ui.widget.Command;
import app.ui.widget.Panel;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.layout.BorderLayout;
import app.ui.widget.layout.FlowLayout;
import app.ui.widget.model.ListModel;
import app.ui.widget.style.ConfigStore;
import app.ui.layout.BaseScreen;
import app.ui.layout.CenterLayout;
import app.ui.layout.ScreenStack;
import app.ui.layout2.DirectionalItem;
import ui.touch.TouchContainer;
import app.ui.list.widget.VirtualListPanel;
import app.ui.AnimatedLabel;
import app.ui.TextArea;
import app.ui.WaitIndicator;

import java.util.Vector;

/**
 * Search screen for Bluetooth devices.
 *
 */
public class BTSearchScreen
    extends TouchScreen implements Filter, CommandListener, Runnable {

    private DirectionalItem stopButton;
    private DirectionalItem searchButton;
    private Panel statusPanel;
    private VirtualListPanel deviceListModel;
    private TouchContainer deviceListView;

    private PageController discovery = null;

    /**
     * Holds the device ids in the same order as the names in the list model, so index i in one
     * matches index i in the other.
     */
    private Vector foundDevices = new Vector();

    private int state;
    private WaitIndicator progressIndicator;
    private TextArea popupMessage;
    private TimerNode popup;

    private boolean connecting = false;
    private String previousDevice;

    private int timeout;

    /**
     * Creates a new BTSearchScreen.
     */
    public BTSearchScreen() {
        super(PolarisApp.instance, 132);

        // Used as the display time for the state popups and for the connection-success popup.
        timeout = ConfigStore.getInstance().getValue(
                "BTSearchScreenMessageTimeOut", null);

            
        setTitle(StringTable.getString(33), 1015);
        
        // Select available communication device
        discovery = PolarisApp.instance.context.getLogger();

        // Create user interface for search screen
        setName("SettingScreen");
        
        Panel contents = new Panel(new BorderLayout());


        // Create buttons for search and stop
        Panel searchBar = new Panel();
        searchBar.setLayout(new FlowLayout(FlowLayout.Y_AXIS));
        searchBar.setName("BTSearchScreenCenterContainer");
        
        // Only ids 1007 and 1008 produce a button; createButton returns null for any other id.
        searchBar.addComponent(searchButton = createButton(1007));
        searchBar.addComponent(stopButton = createButton(1008));

        // Add a status bar for progress indicator
        statusPanel = new Panel(new CenterLayout());

        AnimatedLabel lblsearch = new AnimatedLabel(StringTable
                .getString(407));
        lblsearch.setName("BTSearchTitle");
        progressIndicator = new WaitIndicator();

        statusPanel.addToLayout("West", lblsearch);
        statusPanel.addToLayout("CenterToDisplay", progressIndicator);
        searchBar.addComponent(statusPanel);

        // Add to dialog vertical box
        contents.addToLayout("North", searchBar);

        // Add the device  list
        deviceListModel = new VirtualListPanel();
        BTDeviceCellRenderer renderer = new BTDeviceCellRenderer(this, deviceListModel);

        deviceListModel.addListener(renderer);
        deviceListModel.setCellFactory(renderer);
        this.deviceListView = new TouchContainer(deviceListModel, true);
        this.deviceListView.setName("BTSearchScreenCenterContainer");
        contents.addToLayout("Center", deviceListView);

        // Register for discovery events and start searching
        setContentPane(contents);
        // The listener is registered before startDiscovery starts discovery, so the first results are
        // not missed.
        discovery.setListener(this);

        app.worker.reset();
        // If discovery is disabled, this shows popup 1009, and isAccepted then pops the screen.
        startDiscovery();
    }

    /**
     * Creates a button.
     */
    private DirectionalItem createButton(int command) {
        // The null check below only applies to ids other than 1007 and 1008, for which no button
        // is built.
        DirectionalItem button = null;
        String text = null;
        String styleName="SettingScreenBtn2";
        
        switch (command) {
        case 1007:
        	button = new DirectionalItem(new Command(null, 1007), this, styleName);
            text = "Search";
            break;
        case 1008:
        	button = new DirectionalItem(new Command(null, 1008), this, styleName);
            text = "Stop";
            break;
        }
        
        if(button!=null){
        	button.addSizedItem(2, text, 1, 4);
            button.setContainerWidth(getContentPane().getContentWidth());
        }
        return button;
    }

    /**
     * Sets state to the dialog box and update user interface.
     * States: 0 idle, 1 searching, 2 connecting.
     */
    private void setState(int newstate) {
        new StringBuffer()
        .append("newstate = ").append(newstate).toString();
        
        String message = null;
        int id = 0;
        
        switch (newstate) {

        case 0:
            progressIndicator.stop();
            progressIndicator.setVisible(false);
            statusPanel.invalidate();
            
            // The "nothing found" popup appears only when the finished search added no devices;
            // otherwise no popup is scheduled when returning to idle.
            if (foundDevices.size() == 0) {
                message = StringTable.getString(408);
                id = 1011;
            }
            searchButton.setVisible(true);
            stopButton.setVisible(false);
            break;
        case 1:
            ((ListModel) deviceListModel.getModel()).clear();
            foundDevices.removeAllElements();
            searchButton.setVisible(false);
            stopButton.setVisible(true);
            message = StringTable.getString(409);
            id = 1012;
            break;
        case 2:
            // Replaces the "<device>" placeholder with the name shown at the list's current index.
            message = StringTable.getString(410, "<device>", (String)deviceListModel.getModel().getItem(deviceListModel.getModel().getCurrentIndex()));
            searchButton.setVisible(false);
            stopButton.setVisible(true);
            id = 1013;
            break;
        default:
            break;
        }

        if(message != null){
            // Passes the id to IncaTimer with this screen as the Filter, e.g. entering state 1
            // schedules 1012, which isAccepted handles by starting the progress indicator.
            showPopup(message, id, timeout);
        }

        // state is only ever assigned here, after the buttons and popup for the new state are set
        // up.
        state = newstate;
    }
    
    public final void onCommand(CommandEvent evt) {
        super.onCommand(evt);
        if(evt.isConsumed()){
            return;
        }
        
        switch (evt.getCommand().getId()) {
        case 1007:
            startDiscovery();
            break;
        case 1008:
            connecting = false;
            // Stop is shared by searching and connecting; connecting is cleared first so a waiting
            // run thread will not report success.
            if (state == 1) {
                discovery.isVisible();
                setState(0);
            } else if (state == 2) {
                // Wake the waiting connection thread
                synchronized (this) {
                    // Wakes run out of its wait(500) at once so it rechecks connecting, which is
                    // now false, and ends without the success popup.
                    this.notify();
                }

                synchronized(AppSettings.lock){
                    // Restores the address saved when the connection began, undoing the switch to
                    // the chosen device.
                    AppSettings.workAddress = previousDevice;
                    app.context.setExtraPath(AppSettings.workAddress);
                }
                app.positionEngine.markDirty();

                setState(0);
            } else {
                progressIndicator.stop();
                progressIndicator.setVisible(false);
                statusPanel.invalidate();
            }
            break;
        case 1015:
            // Clears connecting before popping, so any running connection thread exits without the
            // success popup.
            BaseScreen.setInputEnabled(true);
            connecting = false;
            ScreenStack.popScreen(true);
            break;
        case 1016:
            // A device tap acts only while idle; during a search or a connection it is ignored but
            // still consumed below.
            if (state == 0) {
                // Get the address
                new StringBuffer().append("in m_list item = ").
                    append(deviceListModel.getModel().getItem(deviceListModel.getModel().getCurrentIndex()).toString()).toString();
                // Relies on foundDevices being aligned with the list model to turn the selected
                // row into its device id.
                String addr = (String)foundDevices.elementAt(deviceListModel.getSelectedIndex());

                new StringBuffer()
                    .append("Connect ").append(addr).toString();
                setState(2);

                synchronized(AppSettings.lock){
                    // Keeps null as null, otherwise stores a String form of the current address so
                    // Stop can restore it.
                    previousDevice = (AppSettings.workAddress == null)?null:"" + AppSettings.workAddress;
                    AppSettings.workAddress = addr;
                    app.context.setExtraPath(AppSettings.workAddress);
                }
                
                // Set before the thread starts, so the loop condition in run is already true when
                // it begins.
                connecting = true;

                new Thread(this).start();
                app.positionEngine.markDirty();
            }
            break;
        default:
            // Unhandled ids return without being consumed, so other handlers still see them.
            return; // don't consume
        }
        evt.consume();
    }

    private void startDiscovery() {

        // Start discovering
        if (discovery.isEnabled()) {
            setState(1);
            // The state is switched to searching first, so the list is already empty before
            // refresh asks for new results.
            discovery.refresh();
        } else {
	        // Uses a fixed 5000 ms display time instead of the configured timeout.
	        showPopup(StringTable.getString(411),
                     1009, 5000);
        }
    }

    /**
     * Discovery callback, synchronized on this screen like the connection thread's wait and
     * notify.
     */
    public final synchronized void onCommand(String id, int status, String value) {
            new StringBuffer().append("onDeviceDiscovered ")
            .append(id).append("friendlyName = ").append(value).toString();

            // Results with status 512 are always dropped, and results with status 256 are kept
            // only while AppSettings.darkMode is true.
            if (status == 512) {
                return;
            }

            if(AppSettings.darkMode == false && status == 256){
                return;
            }

            // The id and the display name are appended together, keeping both collections at the
            // same index.
            foundDevices.addElement(id);
            deviceListModel.getModel().addItem(value);
            deviceListView.invalidate();
    }

    public final void onClose() {
        // Closing during a search returns to idle; closing while connecting or idle leaves the
        // state unchanged.
        if (state == 1) {
            setState(0);
        }
    }

    /**
     * Waits for the connection to finish and shows the result.
     */
    public void run() {
        // wait for the worker while still connecting
        while(connecting &&
              app.positionEngine.isIdle()){
            // Polls every 500 ms and leaves the loop once connecting is cleared or positionEngine
            // stops being idle.
            try {
                synchronized (this) {
                    this.wait(500);
                }
            } catch (InterruptedException e) {
            }
        }
        // Before setting screen, check it is connected
        if (connecting) {
            // Reached with connecting still true only when the engine left its idle state; the
            // success popup 1010 then makes isAccepted pop the screen.
            synchronized(AppSettings.lock){
                AppSettings.settingsLoaded = true;
            }

            showPopup(StringTable.getString(413), 
                    1010, timeout);
        }

    }


    /** Filter Implementation **/
    public final boolean isAccepted(int id) {

        // Swaps in an empty label when a message was shown, then clears the popup before handling
        // the id.
        if(popupMessage != null){
            super.setPopUp(new AnimatedLabel());
        }
        clearPopUp();
        switch(id) {
            // 1009: bluetooth off, 1011: no device found
            case 1009:
            case 1011:
            {
                // 1009 also pops the screen, while 1011 only hides the indicator.
                if (id == 1009) {
                    ScreenStack.popScreen(true);
                }
                progressIndicator.setVisible(false);
                statusPanel.invalidate();
            }
            break;
            // connection established
            case 1010:
            {
                progressIndicator.stop();
                ScreenStack.popScreen(true);
            }
            break;

            // looking for devices
            case 1012:
            {
                progressIndicator.start(true);
                progressIndicator.setVisible(true);
                statusPanel.invalidate();
            }
            break;

            // connecting to a device
            case 1013:
            {
                progressIndicator.start(true);
                progressIndicator.setVisible(true);
                statusPanel.invalidate();
            }
            break;

            case 1014:
            {
                this.popup = null;
            }
            break;
        }
        // Always returns false, whatever the id.
        return false;
    }

    /**
     * Records the new popup in popupMessage so that isAccepted later knows a message is up, and
     * returns the scheduled TimerNode.
     */
    private TimerNode showPopup(String text, int id, int timeout) {

        TextArea popup = new TextArea(text, 2, getContentWidth(), 2);
        popup.setName("BTPopupTextMsg");
        popup.setAlignment(2);
        popupMessage = popup;
        super.setPopUp(popupMessage);
        return IncaTimer.schedule(id, this, timeout);
    }
}

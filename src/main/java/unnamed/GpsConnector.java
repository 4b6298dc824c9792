/*
 * Finds nearby Bluetooth devices, lets the user pick one, looks up its serial-port service and
 * connects, then waits for the GPS link to come up. startDiscovery shows a timer screen and starts
 * an inquiry. Devices with a non-blank friendly name are added to devices and deviceNames, and the
 * owner is refreshed. The service search starts once both the inquiry has ended and a device has
 * been chosen, whichever happens last, with inquiryLock guarding the check. connect saves the old
 * settings and starts a ConnectionWaiter that calls notifyConnected; cleanup cancels pending work
 * and restores those settings.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

public final class GpsConnector extends ScreenContext implements ProgressOwner, DiscoveryListener {
    private boolean running = true;
    /**
     * state is set to 3 on activation, completion and selection, to 1 when an inquiry starts and
     * to 4 when a device is added; error keeps the last inquiry completion type.
     */
    public int state, error;
    private DiscoveryAgent discoveryAgent = null;
    protected Vector devices = null;
    private Vector deviceNames = null;
    
    private int selectedIndex;
    private ServiceRecord serviceRecord = null;
    private int searchId;
    
    /**
     * Read together with selectedIndex under inquiryLock, so that exactly one of inquiryCompleted
     * and selectDevice starts the service search.
     */
    private boolean inquiryDone;
    private Object inquiryLock = new Object();
    
    /**
     * Guards against a second service search while one is running; set and tested under
     * searchLock.
     */
    private boolean searching;
    private Object searchLock = new Object();
    
    private ConnectionWaiter waiter = null;
    /**
     * Set to 2 before the first search, so a failing service search runs at most three times.
     */
    private int retries;
    
    protected RouteInfo routeInfo = null;
    
    /**
     * previousUrl and savedFlag hold the settings connect overwrites, so that cleanup can restore
     * them.
     */
    private String previousUrl;
    private boolean savedFlag;
    
    // when false, the service search is skipped and channel 1 of the device is used directly
    private boolean useServiceSearch;
    
    private BluetoothScreen inquiryTimer;
    
    public GpsConnector(int listener, ActionTarget target, boolean flag) {
        super(111, target);
        this.routeInfo = super.owner.routeInfo;
        this.useServiceSearch = true;
        this.error = 0;
    }

    public final void onActivate() {
        super.onActivate();
        this.devices = new Vector(10);
        this.deviceNames = new Vector(10);
        this.inquiryDone = this.searching = false;
        this.state = 3;
    }
    
    public final void startDiscovery() {
        inquiryTimer = new BluetoothScreen(this);
        inquiryTimer.initComponents();
        inquiryTimer.onKeyAction(60000);
        super.owner.showScreen(inquiryTimer);
        this.restartSearch();
    }

    /**
     * The index of the most recently added name, or -1 when none has been found.
     */
    public final int getSelectionIndex() {
        return deviceNames.size() - 1;
    }

    public final String getSelectedLabel() {
        if (deviceNames.size() > 0) {
            return (String)deviceNames.elementAt(deviceNames.size() - 1);
        }
        return null;
    }

    /**
     * Both lists are emptied and any open GPS connection is closed before a new inquiry; state
     * becomes 1 only if the inquiry actually started.
     */
    public final void restartSearch() {
        devices.removeAllElements();
        deviceNames.removeAllElements();
        selectedIndex = -1;
        if (routeInfo.gpsConnection != null) {
            routeInfo.gpsConnection.close();
        }
        if (startInquiry()) {
            state = 1;
            super.owner.refresh();
        }
    }

    /**
     * On BluetoothStateException the inquiry is marked done, so a later selectDevice goes straight
     * to the service search, and message 121 is shown.
     */
    private boolean startInquiry() {
        try {
            inquiryDone = false;
            searching = false;
            LocalDevice local = LocalDevice.getLocalDevice();
            local.setDiscoverable(DiscoveryAgent.GIAC);
            discoveryAgent = local.getDiscoveryAgent();
            discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
            return true;
        } 
        catch (BluetoothStateException e) {
            inquiryDone = true;
            super.owner.showMessage(null, Strings.get(121), 4, -1);
        }
        return false;
    }

    /**
     * Uses selectedIndex, which selectDevice sets before calling here. The check and the set of
     * searching are done under the lock, so a second caller returns at once.
     */
    private void searchServices() {
        synchronized (searchLock) {
            if (searching) {
                return;
            }
            searching = true;
        }
        serviceRecord = null;
        RemoteDevice device = (RemoteDevice)devices.elementAt(selectedIndex);
        if (useServiceSearch) {
            try {
                searchId = discoveryAgent.searchServices(null, new UUID[] {new UUID(0x1101)}, device, this);
            } 
            catch (BluetoothStateException e) {
                e.printStackTrace();
                searching = false;
                super.owner.popScreens(1);
                super.owner.showMessage(null, Strings.get(120), 4);
            }
        } 
        else {
            connect("btspp://" + device.getBluetoothAddress() + ":1");
            searching = false;
        }
    }

    public final void servicesDiscovered(int transId, ServiceRecord[] records) { // gets only records with Serial Port Profile
        serviceRecord = records[0];
    }

    /**
     * On success the first record's URL is used. Each error clears searching and retries while
     * retries is above 0: with retries at 2, searches run at most three times, then the progress
     * screen is popped and the message is shown.
     */
    public final void serviceSearchCompleted(int transId, int respCode) {
        boolean err = false;
        String msg = null;
        int colon;
        String url;
        switch (respCode) {
            case DiscoveryListener.SERVICE_SEARCH_COMPLETED: {
                url = serviceRecord.getConnectionURL(0, false);
                if ((colon = url.indexOf(";")) > -1) {
                    // keep only btspp://ADDRESS:CHANNEL and drop any parameters after it
                    url = url.substring(0, colon); 
                }
                connect(url);
                break;
            }
            case DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE: {
                msg = Strings.get(119);
                err = true;
                break;
            }
            case DiscoveryListener.SERVICE_SEARCH_NO_RECORDS: {
                msg = Strings.get(118);
                err = true;
                break;
            }
            case DiscoveryListener.SERVICE_SEARCH_ERROR: {
                msg = Strings.get(120);
                err = true;
                break;
            }
        }
        searching = false;
        if (err) {
            if (retries > 0) {
                retries--;
                searchServices();
            } 
            else {
                super.owner.popScreens(1);
                super.owner.showMessage(null, msg, 4);
            }
        }
    }

    /**
     * The old URL is copied before it is overwritten, and auto-connect is turned off while this
     * attempt runs; cleanup puts both back.
     */
    public final void connect(String uri) {
        this.previousUrl = (StoredSettings.gpsUrl == null) ? null : new String(StoredSettings.gpsUrl);
        StoredSettings.gpsUrl = uri;
        savedFlag = StoredSettings.gpsAutoConnect;
        StoredSettings.gpsAutoConnect = false;
        super.owner.showProgress(3, Strings.get(123));
        waiter = new ConnectionWaiter(this, this);
        waiter.start();
        routeInfo.connectPending = true;
    }

    /**
     * The friendly name is tried up to 8 times, 500 ms apart (4000 / 500); pausing stops the
     * retries. Devices without a non-blank name are not listed.
     */
    public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
        long passed = 500L;
        long max = 4000L;
        String friendlyName = null;
        boolean ok = false;
        
        while (running && !ok && max > 0) {
            try {
                friendlyName = remoteDevice.getFriendlyName(false);
                ok = true;
            } 
            catch (IOException e) {
                try {
                    max -= passed;
                    Thread.sleep(passed);
                } catch (InterruptedException e1) {
                }
            }
        }
        if (running && friendlyName != null && friendlyName.trim().length() > 0) {
            devices.addElement(remoteDevice);
            deviceNames.addElement(friendlyName);
            state = 4; // new device found, let the owner refresh the list
            super.owner.refresh();
        }
        // The timer screen is re-armed with 30000 after every discovery, whether or not the device
        // was kept; startDiscovery used 60000.
        inquiryTimer.onHide();
        inquiryTimer.onKeyAction(30000);
    }

    /**
     * Also runs after cancelInquiry from selectDevice, since the Bluetooth API reports a cancelled
     * inquiry through this callback.
     */
    public final void inquiryCompleted(int discType) {
        inquiryTimer.onHide();
        synchronized (inquiryLock) {
            inquiryDone = true;
            if (selectedIndex >= 0) {
                retries = 2;
                searchServices();
            }
        }
        state = 3;
        this.error = discType;
        super.owner.refresh();
    }

    public final void notifyConnected() {
        StoredSettings.gpsConnected = true;
        super.owner.setEnabled(false);
        super.owner.closeScreens(1);
    }

    /**
     * Negative indices are ignored. Cancelling the inquiry leads to inquiryCompleted, which starts
     * the search if it has not yet run here.
     */
    public final void selectDevice(int idx) {
        if (idx < 0) {
            return;
        }
        selectedIndex = idx;
        state = 3;
        discoveryAgent.cancelInquiry(this);
        super.owner.showProgress(this, Strings.get(122));
        synchronized (inquiryLock) {
            if (inquiryDone) {
                retries = 2;
                searchServices();
            }
        }
    }

    /**
     * With running false, deviceDiscovered stops retrying names and drops new devices.
     */
    public final void pauseInquiry() {
        running = false;
        if (!inquiryDone) {
            discoveryAgent.cancelInquiry(this);
        }
    }

    public final void resumeInquiry() {
        running = true;
        restartSearch();
    }

    /**
     * Settings are restored only when connect has run, which is the only place waiter is set.
     */
    public final void cleanup(boolean finalized) {
        if (discoveryAgent != null) {
            discoveryAgent.cancelServiceSearch(searchId);
        }
        if (waiter != null) {
            waiter.cancelled = true;
            StoredSettings.gpsAutoConnect = savedFlag;
            StoredSettings.gpsUrl = previousUrl;
        }
        if (routeInfo.gpsConnection != null) {
            routeInfo.gpsConnection.close();
        }
        super.owner.setEnabled(true);
    }
}

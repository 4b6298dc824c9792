/*
 * Runs a Bluetooth device inquiry and hands each device found to a CommandListener as an SPP
 * connection URL, a major device class and a friendly name. isEnabled sets up the discovery agent
 * and starts the inquiry, and isVisible cancels it. The discovery callbacks block on this object's
 * monitor until refresh sets ready, so no listener call is made before refresh, and every later
 * call passes straight through. The inquiring flag is shared between the start and cancel methods
 * and the name-lookup retry loop in deviceDiscovered.
 */
package inca.bluetooth;

import app.ui.callback.CommandListener;
import app.ui.callback.PageController;
import app.lookup.StringTable;

import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

public final class BluetoothDeviceScanner implements PageController, DiscoveryListener {

    private DiscoveryAgent agent = null;
    private CommandListener listener = null;
    /**
     * 1 from a successful startInquiry until completion or cancel; the name retry loop in
     * deviceDiscovered stops as soon as it reads 0.
     */
    private int inquiring = 0;
    /**
     * Set once by refresh and never cleared, so after the first refresh the callbacks stop waiting
     * for good.
     */
    private boolean ready;

    public BluetoothDeviceScanner() {
        this.ready = false;
    }

    /**
     * Returns true only when both local device setup and startInquiry succeed; the results then
     * arrive through the DiscoveryListener callbacks.
     */
    public final boolean isEnabled() {
        if (!this.initAgent()) {
            return false;
        } else {
            try {
                // 10390323 is the general inquiry access code (0x9E8B33)
                this.agent.startInquiry(10390323, this);
                this.inquiring = 1;
                return true;
            } catch (BluetoothStateException e) {
                return false;
            }
        }
    }

    /**
     * Clearing inquiring before cancelling makes any name lookup running in deviceDiscovered give
     * up at its next loop check; the result is that of cancelInquiry.
     */
    public final boolean isVisible() {
        this.inquiring = 0;
        return this.agent.cancelInquiry(this);
    }

    public final void setListener(CommandListener listener) {
        this.listener = listener;
    }

    public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
        if (this.listener != null) {
            String url = "btspp://" + device.getBluetoothAddress() + ":1";
            // Stays 0 when the stack passes no DeviceClass.
            int majorClass = 0;
            if (deviceClass != null) {
                majorClass = deviceClass.getMajorDeviceClass();
            }

            String friendlyName = null;
            boolean nameFound = false;

            // retry the name lookup for up to four seconds while the inquiry is running
            long remaining;
            // Each failed lookup sleeps 500 ms and takes 500 off remaining, so there are at most 8
            // attempts; the loop ends at the first success or once the inquiry is no longer
            // running.
            for(remaining = 4000L; this.inquiring == 1 && !nameFound && remaining > 0L; remaining -= 500L) {
                try {
                    friendlyName = device.getFriendlyName(false);
                    nameFound = true;
                } catch (IOException e) {
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException ignored) {
                    }
                }
            }

            // Also taken when the loop never ran because the inquiry had already ended or been
            // cancelled.
            if (!nameFound) {
                friendlyName = StringTable.get(412);
            }

            // wait until refresh() allows the listener to be notified
            while(true) {
                // ready is read without the lock, so it is checked again inside the monitor before
                // waiting; refresh sets it under the same monitor, so its notify cannot fall
                // between the check and the wait, and an interrupt just repeats the loop.
                if (this.ready) {
                    this.listener.onCommand(url, majorClass, friendlyName);
                    break;
                }

                synchronized(this) {
                    try {
                        if (!this.ready) {
                            this.wait();
                        }
                    } catch (InterruptedException ignored) {
                    }
                }
            }

        }
    }

    /**
     * Clears inquiring so pending name lookups stop, then waits for ready the same way
     * deviceDiscovered does before calling onClose.
     */
    public final void inquiryCompleted(int discoveryType) {
        this.inquiring = 0;
        if (this.listener != null) {
            while(true) {
                if (this.ready) {
                    this.listener.onClose();
                    break;
                }

                synchronized(this) {
                    try {
                        if (!this.ready) {
                            this.wait();
                        }
                    } catch (InterruptedException ignored) {
                    }
                }
            }

        }
    }

    public final void serviceSearchCompleted(int transId, int respCode) {
    }

    public final void servicesDiscovered(int transId, ServiceRecord[] records) {
    }

    /**
     * Makes the local device discoverable with the same access code used for the inquiry and
     * caches its agent; false when the Bluetooth stack reports a state error.
     */
    private boolean initAgent() {
        try {
            LocalDevice localDevice = LocalDevice.getLocalDevice();
            localDevice.setDiscoverable(10390323);
            this.agent = localDevice.getDiscoveryAgent();
            return true;
        } catch (BluetoothStateException e) {
            return false;
        }
    }

    /**
     * Synchronized so that setting ready and notifyAll happen under the monitor the callbacks wait
     * on; every blocked callback wakes.
     */
    public final synchronized void refresh() {
        this.ready = true;
        this.notifyAll();
    }
}

/*
 * A thread that polls every 500 ms until the connector's route info holds a GPS connection in
 * state 1, or until cancelled is set, and then reports the connection to the owner.
 */
package unnamed;

final class ConnectionWaiter extends Thread {
    private final GpsConnector connector;
    volatile boolean cancelled;
    private GpsConnector owner = null;
    public ConnectionWaiter(GpsConnector gpsConnector, GpsConnector owner) {
        connector = gpsConnector;
        cancelled = false;
        this.owner = owner;
    }
    public final void run() {
        while (!cancelled && (connector.routeInfo.gpsConnection == null || connector.routeInfo.gpsConnection.getState() != 1)) {
            try {
                Thread.sleep(500);
            } 
            catch (InterruptedException e) {
            }
        }
        // Checked again because the loop also ends on cancellation, and a cancelled waiter must
        // not call notifyConnected.
        if (!cancelled && connector.routeInfo.gpsConnection != null && connector.routeInfo.gpsConnection.getState() == 1) {
            owner.notifyConnected();
        }
    }
}

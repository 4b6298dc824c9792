package unnamed;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

public final class UdpListener extends GpsFixSource implements Runnable {
    private int port;
    private volatile Thread worker;
    private volatile boolean stopped;
    private DatagramConnection connection;

    /**
     * Instantiates a new UDP positioning method.
     *
     * @param port the port (the listener always uses 5002)
     */
    private UdpListener(int port) {
        this.worker = null;
        this.stopped = true;
        // The argument is ignored and the port is always 5002.
        this.port = 5002;
    }

    /**
     * Instantiates a new Datagram positioning method.
     */
    public UdpListener() {
        this(5002);
    }

    /**
     * Starts the listener thread.
     *
     * @param mode the thread priority, used when between 1 and 10
     */
    public final void setMode(int mode) {
        // Calling this while running does nothing; only one worker thread is started.
        if (!this.stopped) {
            return;
        }

        this.stopped = false;
        this.worker = new Thread(this);

        // Values outside 1 to 10 leave the default priority.
        if (mode >= 1 && mode <= 10) {
            this.worker.setPriority(mode);
        }

        this.worker.start();
    }

    /**
     * Stop.
     */
    public final void activate() {
        // The worker is not joined; closing the connection ends a blocked receive.
        this.stopped = true;
        this.closeConnection();
        this.worker = null;
    }

    /**
     * Run.
     */
    public final void run() {
        byte[] buffer;

        try {
            // Open connection
            this.connection = (DatagramConnection) Connector.open(new StringBuffer().append("datagram://:").append(this.port).toString());
        } catch (Exception e1) {
            if (this.worker == Thread.currentThread()) {
                this.stopped = true;
                this.closeConnection();
            }
            return;
        }

        buffer = new byte[1024];
        Datagram packet = null;

        try {
            // Create the receive packet
            packet = this.connection.newDatagram(buffer, buffer.length);
        } catch (Exception e2) {
            this.closeConnection();
            return;
        }

        // Parse errors are swallowed; a failed receive, a stop or a newer worker ends the loop.
        while (!this.stopped && this.worker == Thread.currentThread()) {
            try {
                // Clear the packet
                packet.reset();
                // The length is reset to the full buffer each time, or a short packet would shrink
                // later receives.
                packet.setLength(1024);

                // Set the data source online
                super.count = 1;

                // Wait for a packet
                this.connection.receive(packet);
            } catch (Throwable e) {
                break;
            }

            try {
                // Parse the received data
                this.parseFix(packet.getData(), packet.getLength());
            } catch (Throwable ignored) {
            }
        }

        if (this.worker == Thread.currentThread()) {
            this.stopped = true;
            this.closeConnection();
        }
    }

    /**
     * Close the connection.
     */
    private void closeConnection() {
        if (this.connection != null) {
            try {
                ((Connection) this.connection).close();
            } catch (Exception ignored) {
            }

            this.connection = null;
        }

        // The count is cleared to mark the source offline, even when no connection was open.
        super.count = 0;
    }

    /**
     * Update the positioning method.
     */
    public final void update() {
        this.activate();
    }
}

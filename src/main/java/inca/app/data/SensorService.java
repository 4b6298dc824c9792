package inca.app.data;

import app.core.io.Cursor;

/**
 * The accelerometer: a sensor monitor (Cursor) opened on the acceleration family and started;
 * stop closes it when the program exits.
 */
public final class SensorService
{
    private static final int FAMILY_ACCELERATION = 0;

    private final Cursor monitor;
    private boolean running;

    public SensorService(Cursor monitor)
    {
        this.monitor = monitor;
        monitor.open(new int[] { FAMILY_ACCELERATION });
        monitor.start();
        running = true;
    }

    public final synchronized boolean isRunning()
    {
        return running;
    }

    public final synchronized void stop()
    {
        if (running)
        {
            running = false;
            monitor.close();
        }
    }
}

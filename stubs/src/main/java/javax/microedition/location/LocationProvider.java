/*
 * Stand-in for JSR-179 javax.microedition.location on the emulator. The provider reports the
 * position given by these system properties, read again for every fix (so they may be changed
 * while the program runs, e.g. with System.setProperty):
 *   stub.location.lat          latitude in decimal degrees (WGS84), e.g. 52.52
 *   stub.location.lon          longitude in decimal degrees, e.g. 13.405
 *   stub.location.alt          altitude in metres (optional)
 *   stub.location.speed        ground speed in metres per second (optional)
 *   stub.location.course       course in degrees from true north (optional)
 *   stub.location.accuracy     horizontal accuracy in metres (optional)
 *   stub.location.altaccuracy  vertical accuracy in metres (optional)
 *   stub.location.satellites   satellites used, for the NMEA sentence (optional, default 8)
 * Without a usable lat/lon the fix is invalid (no position). Optional values that are absent are
 * reported as unknown (NaN).
 */
package javax.microedition.location;

public class LocationProvider
{
    /** Seconds between updates when setLocationListener is given -1. */
    private static final int DEFAULT_INTERVAL = 1;

    /** The thread delivering updates to the current listener; null when there is none. */
    private volatile Thread updater;

    protected LocationProvider()
    {
    }

    public static final int AVAILABLE = 1;
    public static final int TEMPORARILY_UNAVAILABLE = 2;

    /**
     * AVAILABLE while the settings give a position, else TEMPORARILY_UNAVAILABLE.
     */
    public int getState()
    {
        return currentLocation().isValid() ? AVAILABLE : TEMPORARILY_UNAVAILABLE;
    }

    /**
     * The emulated provider meets any criteria.
     */
    public static LocationProvider getInstance(Criteria criteria) throws LocationException
    {
        return new LocationProvider();
    }

    /**
     * Replaces the listener. Updates come from a background thread every interval seconds (-1:
     * the default of one second), the first one at once; interval 0 or a null listener sends none.
     * timeout and maxAge do not matter here: every fix is computed fresh.
     */
    public void setLocationListener(final LocationListener listener, int interval, int timeout, int maxAge)
    {
        updater = null;
        if (listener == null || interval == 0)
        {
            return;
        }

        final long period = (interval < 0 ? DEFAULT_INTERVAL : interval) * 1000L;
        Thread thread = new Thread("LocationProvider updates")
        {
            public void run()
            {
                while (updater == this)
                {
                    listener.locationUpdated(LocationProvider.this, currentLocation());
                    try
                    {
                        Thread.sleep(period);
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                }
            }
        };
        thread.setDaemon(true);
        updater = thread;
        thread.start();
    }

    /**
     * Aborts pending synchronous location requests; this provider has none (it only delivers to a
     * listener), so there is nothing to abort.
     */
    public void reset()
    {
    }

    /**
     * The fix given by the stub.location.* properties at this moment.
     */
    static Location currentLocation()
    {
        double lat = read("stub.location.lat");
        double lon = read("stub.location.lon");
        QualifiedCoordinates coordinates = null;
        if (!Double.isNaN(lat) && !Double.isNaN(lon))
        {
            coordinates = new QualifiedCoordinates(lat, lon, (float) read("stub.location.alt"),
                (float) read("stub.location.accuracy"), (float) read("stub.location.altaccuracy"));
        }
        double satellites = read("stub.location.satellites");
        return new Location(coordinates, (float) read("stub.location.speed"), (float) read("stub.location.course"),
            Double.isNaN(satellites) ? 8 : (int) satellites, System.currentTimeMillis());
    }

    /**
     * The property as a number, NaN when it is absent or not a number.
     */
    private static double read(String name)
    {
        String value = System.getProperty(name);
        if (value != null)
        {
            try
            {
                return Double.parseDouble(value.trim());
            }
            catch (NumberFormatException e)
            {
            }
        }
        return Double.NaN;
    }
}

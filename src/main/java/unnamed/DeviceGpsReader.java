package unnamed;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

/**
 * GPS reader for a handset with a built-in location provider (JSR-179): registers a listener and
 * keeps the latest fix, which callers copy out with indexOf(SavedState) like the emulator's
 * UdpListener.
 */
public final class DeviceGpsReader implements Controller, LocationListener {

    private final boolean costAllowed;
    private final boolean speedRequired;

    private final Object lock = new Object();
    private final SavedState lastFix = new SavedState();
    private int updates = 0;

    private LocationProvider provider;

    /**
     * @param costAllowed   whether the provider may use a paid service (e.g. network assistance)
     * @param speedRequired whether speed and course are required from the provider
     */
    public DeviceGpsReader(boolean costAllowed, boolean speedRequired) {
        this.costAllowed = costAllowed;
        this.speedRequired = speedRequired;
    }

    /** Starts listening; mode is the priority of the reading. */
    public final void setMode(int mode) {
        if (provider != null) {
            return;
        }
        try {
            Criteria criteria = new Criteria();
            criteria.setCostAllowed(costAllowed);
            criteria.setSpeedAndCourseRequired(speedRequired);
            provider = LocationProvider.getInstance(criteria);
            if (provider != null) {
                provider.setLocationListener(this, 1, -1, -1);
            }
        } catch (Exception e) {
            provider = null;
        }
    }

    /** Stops listening. */
    public final void activate() {
        LocationProvider p = provider;
        provider = null;
        if (p != null) {
            try {
                p.setLocationListener(null, -1, -1, -1);
            } catch (Exception e) {
            }
        }
    }

    /** 1 while the provider reports to this reader (the source is on), as the emulator's source counts it. */
    public final int getMode() {
        return provider != null ? 1 : 0;
    }

    /** Copies the latest fix into state and returns the update count. */
    public final int indexOf(SavedState state) {
        synchronized (lock) {
            state.copyFrom(lastFix);
            return updates;
        }
    }

    public final int clear() {
        return updates;
    }

    public final void update() {
    }

    public final void locationUpdated(LocationProvider p, Location location) {
        synchronized (lock) {
            if (location == null || !location.isValid()) {
                lastFix.clear();
            } else {
                QualifiedCoordinates c = location.getQualifiedCoordinates();
                lastFix.latitudeE6 = (int) (c.getLatitude() * 1000000.0);
                lastFix.longitudeE6 = (int) (c.getLongitude() * 1000000.0);
                lastFix.accuracy = (int) c.getHorizontalAccuracy();
                float speed = location.getSpeed();
                if (!Float.isNaN(speed)) {
                    lastFix.speed = (int) (speed + 0.5f);
                    lastFix.distance = (int) (speed * 10f);
                }
                lastFix.flags = 1;
            }
            lastFix.timestamp = System.currentTimeMillis();
            updates++;
        }
    }

    public final void providerStateChanged(LocationProvider p, int newState) {
    }
}

/*
 * Stand-in for JSR-179 javax.microedition.location on the emulator: receives the periodic updates
 * registered with LocationProvider.setLocationListener.
 */
package javax.microedition.location;

public interface LocationListener
{
    public void locationUpdated(LocationProvider provider, Location location);

    public void providerStateChanged(LocationProvider provider, int newState);
}

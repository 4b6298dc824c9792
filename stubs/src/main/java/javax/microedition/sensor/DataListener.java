/*
 * Stand-in for JSR-256 javax.microedition.sensor on the emulator: receives each filled buffer of
 * a sensor connection, one Data per channel.
 */
package javax.microedition.sensor;

public interface DataListener
{
    public void dataReceived(SensorConnection sensor, Data[] data, boolean isDataLost);
}

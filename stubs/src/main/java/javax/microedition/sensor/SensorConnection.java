/*
 * Stand-in for JSR-256 javax.microedition.sensor on the emulator: a connection opened with
 * Connector.open(SensorInfo.getUrl()); the emulator resolves the "sensor:" scheme to
 * org.microemu.cldc.sensor.Connection.
 */
package javax.microedition.sensor;

import javax.microedition.io.Connection;

public interface SensorConnection extends Connection
{
    public void setDataListener(DataListener listener, int bufferSize);

    public void removeDataListener();
}

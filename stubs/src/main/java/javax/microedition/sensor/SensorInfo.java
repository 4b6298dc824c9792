/*
 * Stand-in for JSR-256 javax.microedition.sensor on the emulator: describes one emulated sensor
 * (see SensorManager).
 */
package javax.microedition.sensor;

public interface SensorInfo
{
    public static final String CONTEXT_TYPE_DEVICE = "device";

    public String getQuantity();

    public String getContextType();

    public ChannelInfo[] getChannelInfos();

    public String getUrl();
}

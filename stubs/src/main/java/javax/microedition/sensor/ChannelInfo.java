/*
 * Stand-in for JSR-256 javax.microedition.sensor on the emulator: one measured channel of a
 * sensor (see SensorManager for the emulated sensors).
 */
package javax.microedition.sensor;

public interface ChannelInfo
{
    public static final int TYPE_DOUBLE = 1;
    public static final int TYPE_INT = 2;

    public String getName();

    public int getDataType();
}

/*
 * Stand-in for JSR-256 javax.microedition.sensor on the emulator: the buffered values of one
 * channel. Only the getter of the channel's data type may be used; the other one throws
 * IllegalStateException.
 */
package javax.microedition.sensor;

public interface Data
{
    public ChannelInfo getChannelInfo();

    public double[] getDoubleValues();

    public int[] getIntValues();
}

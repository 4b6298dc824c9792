/*
 * Stand-in for JSR-256 javax.microedition.sensor on the emulator: the description of a sensor
 * whose readings come from a system property (see SensorManager).
 */
package javax.microedition.sensor;

final class EmulatedSensor implements SensorInfo
{
    private final String quantity;
    private final ChannelInfo[] channels;

    EmulatedSensor(String quantity)
    {
        this.quantity = quantity;
        if ("acceleration".equals(quantity))
        {
            channels = new ChannelInfo[] {
                new Channel("axis_x", ChannelInfo.TYPE_DOUBLE),
                new Channel("axis_y", ChannelInfo.TYPE_DOUBLE),
                new Channel("axis_z", ChannelInfo.TYPE_DOUBLE)};
        }
        else
        {
            channels = new ChannelInfo[] {new Channel(quantity, ChannelInfo.TYPE_INT)};
        }
    }

    public String getQuantity()
    {
        return quantity;
    }

    public String getContextType()
    {
        return CONTEXT_TYPE_DEVICE;
    }

    public ChannelInfo[] getChannelInfos()
    {
        return channels;
    }

    public String getUrl()
    {
        return "sensor:" + quantity + ";contextType=" + CONTEXT_TYPE_DEVICE + ";model=emulator";
    }

    private static final class Channel implements ChannelInfo
    {
        private final String name;
        private final int dataType;

        Channel(String name, int dataType)
        {
            this.name = name;
            this.dataType = dataType;
        }

        public String getName()
        {
            return name;
        }

        public int getDataType()
        {
            return dataType;
        }
    }
}

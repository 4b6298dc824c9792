/*
 * Stand-in for JSR-256 javax.microedition.sensor on the emulator. The device has a sensor for a
 * quantity when the system property stub.sensor.<quantity> is set; its value is the reading,
 * read again for every sample (so it may be changed while the program runs):
 *   stub.sensor.battery_charge=80             one int channel named after the quantity
 *   stub.sensor.network_field_intensity=60    (any quantity other than acceleration likewise)
 *   stub.sensor.charger_state=1
 *   stub.sensor.acceleration=0.0,0.0,9.81     three double channels axis_x, axis_y, axis_z
 *   stub.sensor.period=1000                   milliseconds between samples (default 1000)
 * All emulated sensors have context type "device". A program that checks for JSR-256 through the
 * microedition.sensor.version property needs that property set as well (e.g. to 1.2).
 */
package javax.microedition.sensor;

public final class SensorManager
{
    private SensorManager()
    {
    }

    /**
     * The sensor for the quantity, if its property is set and contextType is null or "device";
     * otherwise an empty array.
     */
    public static SensorInfo[] findSensors(String quantity, String contextType)
    {
        if (quantity == null || System.getProperty("stub.sensor." + quantity) == null
            || (contextType != null && !SensorInfo.CONTEXT_TYPE_DEVICE.equals(contextType)))
        {
            return new SensorInfo[0];
        }
        return new SensorInfo[] {new EmulatedSensor(quantity)};
    }
}

/*
 * Stand-in of a Bluetooth GPS receiver (a device, not real positioning), on BlueCove's emulated
 * stack. With the setting `stub.btgps` (positions "lat,lon" in degrees, separated by spaces), the
 * program's Bluetooth is the emulated stack and a second emulated device in the same JVM serves a
 * serial port (RFCOMM channel 1): each client that connects reads NMEA sentences ($GPGGA and
 * $GPRMC) of the positions, one a second, staying at the last; speed and course are those of the
 * step from the position before. Without the setting nothing is set up (no Bluetooth stack).
 */
package server;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import java.io.OutputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class BluetoothGps implements Runnable
{
    private final double[][] points;

    private BluetoothGps(double[][] points)
    {
        this.points = points;
    }

    /**
     * Makes the emulated stack (its device registry in this JVM, RMI on a free port) the stack of
     * every thread, then starts the receiver device on a stack of its own.
     */
    public static void start(String setting) throws Exception
    {
        String[] parts = setting.trim().split("\\s+");
        double[][] points = new double[parts.length][];
        for (int i = 0; i < parts.length; i++)
        {
            String[] ll = parts[i].split(",");
            points[i] = new double[] {Double.parseDouble(ll[0]), Double.parseDouble(ll[1])};
        }
        BlueCoveImpl.setConfigProperty("bluecove.emu.rmiRegistry", "true");
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        EmulatorTestsHelper.runNewEmulatorStack(new BluetoothGps(points));
    }

    public void run()
    {
        try
        {
            LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
            StreamConnectionNotifier port = (StreamConnectionNotifier) Connector.open("btspp://localhost:"
                + new UUID(0x1101) + ";name=GPS");
            NavServer.log("Bluetooth GPS " + LocalDevice.getLocalDevice().getBluetoothAddress() + " serving "
                + points.length + " positions");
            while (true)
            {
                final StreamConnection client = port.acceptAndOpen();
                Thread feed = new Thread(() -> feed(client), "btgps");
                feed.setDaemon(true);
                feed.start();
            }
        }
        catch (Exception e)
        {
            NavServer.log("Bluetooth GPS stopped: " + e);
        }
    }

    private void feed(StreamConnection client)
    {
        try
        {
            OutputStream out = client.openOutputStream();
            for (int i = 0; ; i = Math.min(i + 1, points.length - 1))
            {
                double[] p = points[i], q = points[Math.max(i - 1, 0)];
                double north = (p[0] - q[0]) * 111320, east = (p[1] - q[1]) * 111320 * Math.cos(Math.toRadians(p[0]));
                double knots = Math.sqrt(north * north + east * east) / 0.5144;
                double course = (Math.toDegrees(Math.atan2(east, north)) + 360) % 360;
                Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                String time = String.format(Locale.ROOT, "%02d%02d%02d.000", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
                String date = String.format(Locale.ROOT, "%02d%02d%02d", now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR) % 100);
                String lat = nmea(p[0], 2) + (p[0] < 0 ? ",S" : ",N"), lon = nmea(p[1], 3) + (p[1] < 0 ? ",W" : ",E");
                out.write(sentence("GPGGA," + time + "," + lat + "," + lon + ",1,08,1.0,10.0,M,,,,").getBytes("US-ASCII"));
                out.write(sentence(String.format(Locale.ROOT, "GPRMC,%s,A,%s,%s,%.1f,%.1f,%s,,", time, lat, lon, knots, course, date)).getBytes("US-ASCII"));
                out.flush();
                Thread.sleep(1000);
            }
        }
        catch (Exception e)
        {
            // the client closed its connection
        }
    }

    /** Degrees as NMEA "ddmm.mmmm" (latitude) or "dddmm.mmmm" (longitude). */
    private static String nmea(double degrees, int digits)
    {
        double a = Math.abs(degrees);
        int d = (int) a;
        return String.format(Locale.ROOT, "%0" + digits + "d%07.4f", d, (a - d) * 60);
    }

    private static String sentence(String body)
    {
        int sum = 0;
        for (int i = 0; i < body.length(); i++)
        {
            sum ^= body.charAt(i);
        }
        return String.format(Locale.ROOT, "$%s*%02X\r\n", body, sum);
    }
}

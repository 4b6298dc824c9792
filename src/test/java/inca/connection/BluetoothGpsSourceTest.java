package inca.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.core.cell.CellInfo;
import app.core.io.Context;
import app.emulator.PortLocationSource;
import app.ui.callback.CommandListener;
import inca.bluetooth.BluetoothDeviceScanner;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.BeforeClass;
import org.junit.Test;
import server.BluetoothGps;

/**
 * A Bluetooth GPS receiver on BlueCove's emulated stack (the stand-in device): the device search
 * of the GPS screen finds it and names its serial port, and the port source the position engine
 * opens on that port delivers the receiver's positions.
 */
public class BluetoothGpsSourceTest
{
    private static String url;
    private static int deviceClass;

    @BeforeClass
    public static void searchForTheReceiver() throws Exception
    {
        BluetoothGps.start("51.5074,-0.1278 51.5078,-0.1272");
        final CountDownLatch done = new CountDownLatch(1);
        BluetoothDeviceScanner scanner = new BluetoothDeviceScanner();
        scanner.setListener(new CommandListener() {
            public void onCommand(String command, int index, String name)
            {
                url = command;
                deviceClass = index;
            }

            public void onClose()
            {
                done.countDown();
            }
        });
        assertTrue(scanner.isEnabled());
        scanner.refresh();
        assertTrue(done.await(60, TimeUnit.SECONDS));
    }

    @Test
    public void searchFindsTheReceiversSerialPort()
    {
        assertNotNull(url);
        assertTrue(url, url.startsWith("btspp://") && url.endsWith(":1"));
        // the emulated device reports itself as a computer, which the search lists on request
        assertEquals(256, deviceClass);
    }

    @Test
    public void portSourceDeliversTheReceiversPosition() throws Exception
    {
        Context device = (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] {Context.class},
            (proxy, method, args) -> method.getName().equals("getLocationProvider") ? new PortLocationSource(url)
                : method.getReturnType() == boolean.class ? Boolean.FALSE : null);
        PositionEngine engine = new PositionEngine(device);
        engine.start();
        CellInfo fix = null;
        for (int i = 0; i < 40 && (fix == null || fix.latitude == 0); i++)
        {
            Thread.sleep(250);
            fix = engine.getFixWithin(10000, true);
        }
        engine.shutdown();
        assertNotNull(fix);
        assertTrue(String.valueOf(fix.latitude), fix.latitude >= 51507400 && fix.latitude <= 51507800);
        assertTrue(String.valueOf(fix.longitude), fix.longitude >= -127800 && fix.longitude <= -127200);
    }
}

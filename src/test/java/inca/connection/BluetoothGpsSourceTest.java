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
import app.core.io.Bundle;
import app.lookup.ServerParams;
import app.net.LanguageChangeTest;
import app.ui.widget.EmulatedDevice;
import inca.app.PolarisApp;
import inca.app.addressbook.AppSettings;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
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

    @Test
    public void aStartWithForceBtGpsTakesTheReceiverNotTheLocationApi() throws Exception
    {
        EmulatedDevice.install();
        final Bundle stores = LanguageChangeTest.memoryStores();
        AppSettings.setSettingsStore(stores);
        AppSettings.loadSettings(true);
        AppSettings.useGpsOnly = true;
        AppSettings.workAddress = url;
        AppSettings.settingsLoaded = true;
        assertTrue(AppSettings.flushSettings());
        AppSettings.softwareVersion = "1.0.0";
        ByteArrayOutputStream marker = new ByteArrayOutputStream(), version = new ByteArrayOutputStream();
        new DataOutputStream(marker).writeInt(0);
        new DataOutputStream(version).writeUTF(AppSettings.softwareVersion);
        stores.openStore("version", true).addRecord(marker.toByteArray(), 0, 4);
        stores.openStore("version", true).addRecord(version.toByteArray(), 0, version.size());
        AppSettings.useGpsOnly = false;
        // the next start: the platform finds the location API, the settings hold Force BT GPS
        final List<Object> supported = new ArrayList<Object>();
        Context device = (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] {Context.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getFileStorage": case "getFileSystem": return stores;
                case "initPlatform": ServerParams.loggedIn = !AppSettings.useGpsOnly; return null;
                case "setLocationSupported": supported.add(args[0]); return null;
                case "setExtraPath": throw new IllegalStateException("settings loaded");
                default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
            }
        });
        PolarisApp app = new PolarisApp(device);
        app.setInitState(PolarisApp.STATE_BOOT);
        try {
            app.run();
        } catch (IllegalStateException e) {
        }
        assertEquals(Boolean.FALSE, supported.get(supported.size() - 1));
    }
}


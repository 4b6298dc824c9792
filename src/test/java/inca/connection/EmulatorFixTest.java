package inca.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import app.core.cell.CellInfo;
import app.core.io.Context;
import app.emulator.EmulatorLocationSource;
import app.lookup.ServerParams;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import org.junit.Test;

/**
 * The emulator's UDP fixes reach the position engine; the main screen's choice of the device's source
 * (PolarisApp.showMainScreen) keeps the open source and its fixes, so the map's GPS check finds the position.
 */
public class EmulatorFixTest
{
    @Test
    public void reopenedSourceDeliversTheSentPosition() throws Exception
    {
        DatagramSocket sender = new DatagramSocket();
        DatagramSocket probe = new DatagramSocket(0);
        ServerParams.serverPort = probe.getLocalPort();
        probe.close();
        Context emulator = (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] {Context.class},
            (proxy, method, args) -> method.getName().equals("getLocationProvider") ? new EmulatorLocationSource()
                : method.getReturnType() == boolean.class ? Boolean.TRUE : null);
        PositionEngine engine = new PositionEngine(emulator);
        engine.start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String v : new String[] {"52.37", "4.89", "0", "0", "14", "3", "", "", "", "1"})
            out.writeUTF(v);
        CellInfo fix = null;
        for (int i = 0; i < 40 && (fix == null || fix.quality < 2); i++)
        {
            sender.send(new DatagramPacket(bytes.toByteArray(), bytes.size(), InetAddress.getLoopbackAddress(), ServerParams.serverPort));
            Thread.sleep(250);
            fix = engine.getFixWithin(10000, true);
        }
        // the main screen chooses the source again, as PolarisApp.showMainScreen does
        engine.setExternal(false);
        CellInfo kept = engine.getFixWithin(10000, true);
        engine.shutdown();
        sender.close();
        assertNotNull(fix);
        assertEquals(52370000, fix.latitude);
        assertEquals(4890000, fix.longitude);
        assertNotNull(kept);
    }
}

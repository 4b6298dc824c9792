package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.core.io.Context;
import app.location2.LocationItem;
import app.ui.widget.EmulatedDevice;
import com.sun.net.httpserver.HttpServer;
import inca.app.MessageRouter;
import inca.app.PolarisApp;
import inca.connection.SessionController;
import inca.track.message.MapRecord;
import inca.track.message.RecordHandler;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Test;

import server.NavServer;

/**
 * An ad event (27) of a place that counts it reaches the server stand-in, and the ad record (41)
 * of its reply reaches the record handler through the program's default listener, also once the
 * navigation engine exists; the banner then takes it.
 */
public class AdRecordTest
{
    private HttpServer server;

    @After
    public void stop()
    {
        RequestDispatcher.shutdown();
        RequestDispatcher.instance = null;
        server.stop(0);
    }

    @Test(timeout = 30000)
    public void adEventBringsTheAdRecordToTheBanner() throws Exception
    {
        server = NavServer.start(0);
        EmulatedDevice.install();
        Context context = (Context) Proxy.newProxyInstance(Context.class.getClassLoader(),
            new Class[] {Context.class}, (proxy, method, args) -> {
                Class<?> t = method.getReturnType();
                return t == String.class ? "" : t.isPrimitive() && t != void.class ? Array.get(Array.newInstance(t, 1), 0) : null;
            });
        PolarisApp app = new PolarisApp(context);
        app.recordHandler = RecordHandler.getInstance();
        app.sessionController = new SessionController(null, context, null, null);
        RequestDispatcher.instance = null;
        RequestDispatcher.init(new MessageRouter(app), new RequestDispatcherTest.HttpSession(),
            "http://127.0.0.1:" + server.getAddress().getPort(), 2, 0, true, false, false).debug = false;

        LocationItem place = new LocationItem((byte) 1);
        place.latitude = 52370000;
        place.longitude = 4890000;
        place.attributes.put("AVA", "12");
        place.attributes.put("CMPID", "7");
        place.attributes.put("SFID", "3");
        place.attributes.put("ARP", "2");
        // Counted only while younger than its ARP hours.
        place.setCreationTime(System.currentTimeMillis() - 3 * 3600000L);
        assertTrue(!app.recordHandler.offer(place, MapRecord.TYPE_1));
        place.setCreationTime(System.currentTimeMillis());
        assertTrue(!app.recordHandler.offer(place, MapRecord.TYPE_3));
        assertTrue(app.recordHandler.offer(place, MapRecord.TYPE_1));

        MapRecord record = null;
        for (int i = 0; i < 100 && record == null; i++)
        {
            Thread.sleep(100);
            record = app.recordHandler.takeRecord((byte) 11);
        }
        assertNotNull("no ad record", record);
        assertEquals(10, app.recordHandler.status);
        assertEquals(1, record.childCount);
        assertEquals(7, record.children[0].getCmpId());
        assertTrue(record.children[0].attributes.get("AVA").toString().indexOf('0') >= 0);
    }
}

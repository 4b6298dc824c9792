package inca.app.cache;

import static org.junit.Assert.assertEquals;

import app.core.io.Context;
import app.core.io.ParamParser;
import app.location2.LocationItem;
import app.location.LocationSource;
import app.lookup.BitmapCache;
import app.ui.ModeTextField;
import app.ui.layout.ScreenStack;
import app.ui.widget.EmulatedDevice;
import app.ui.widget.Toolkit;
import app.ui.widget.UiThread;
import inca.app.PolarisApp;
import inca.app.gui.messaging.SmsSender;
import inca.connection.PositionEngine;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.Test;

/**
 * A location SMS link (version 4: no acknowledgement) handed to the content handler: its place is
 * received and listed under My places' received entries (64) with the link's coordinates.
 */
public class ReceivedLocationLinkTest
{
    @Test(timeout = 60000)
    public void linkedPlaceIsListedUnderReceived() throws Exception
    {
        EmulatedDevice.loadStartFiles();
        BitmapCache.init(null);
        ModeTextField.setModeLists(new String[] {"Abc"}, new String[] {"/i/gui/txt_area_im/input_mode_abc_first.png"}, true);
        Context context = (Context) Proxy.newProxyInstance(Context.class.getClassLoader(),
            new Class[] {Context.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null);
        PolarisApp app = new PolarisApp(context);
        app.positionEngine = new PositionEngine(context);
        // a position source that delivers: links wait for one
        Field source = PositionEngine.class.getDeclaredField("positionSource");
        source.setAccessible(true);
        source.set(app.positionEngine, Proxy.newProxyInstance(LocationSource.class.getClassLoader(),
            new Class[] {LocationSource.class}, (proxy, method, args) -> method.getReturnType() == int.class ? Integer.valueOf(2)
                : method.getReturnType() == boolean.class ? Boolean.FALSE : null));
        EmulatedDevice.joinMainMap(app);

        SmsSender sms = new SmsSender(app);
        sms.listener = app;
        ActionRunner runner = new ActionRunner(app, sms);
        runner.setParams(ParamParser.parseParams("APP_ID=me|ACTION=LOCATION_MSG|VERSION=4|TEL=sms://+447700900123|DESCRIPTION="
            + "Shared place\nDam Square\nAmsterdam\n+31201234567\n-\n1;52373000;4893000;1"));
        UiThread.init(context);
        runner.run();
        // the place is handed on through the UI thread's queue, run here in its place (until it is listed:
        // a repeating task of another test may share the queue)
        Field queue = Toolkit.class.getDeclaredField("queue");
        queue.setAccessible(true);
        Vector tasks = (Vector) queue.get(Toolkit.getInstance());
        for (int i = 0; i < 500 && !tasks.isEmpty() && app.addressBook.collectEntries(new byte[] {64}).length == 0; i++)
        {
            Runnable task = (Runnable) tasks.remove(0);
            try
            {
                task.run();
            }
            catch (RuntimeException e)
            {
                // the received notice is drawn on a display the test lacks
            }
        }
        // the other tests run without a UI thread
        Field ui = UiThread.class.getDeclaredField("instance");
        ui.setAccessible(true);
        ui.set(null, null);
        LocationItem[] received = app.addressBook.collectEntries(new byte[] {64});
        assertEquals(1, received.length);
        assertEquals(52373000, received[0].latitude);
        assertEquals(4893000, received[0].longitude);
    }
}

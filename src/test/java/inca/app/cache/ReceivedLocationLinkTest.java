package inca.app.cache;

import static org.junit.Assert.assertEquals;

import app.core.io.ParamParser;
import app.location2.LocationItem;
import app.ui.widget.Toolkit;
import app.ui.widget.UiThread;
import inca.app.PolarisApp;
import inca.app.gui.messaging.SmsSender;

import java.lang.reflect.Field;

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
        PolarisApp app = DeepLinkShareTest.startWithAFix();

        SmsSender sms = new SmsSender(app);
        sms.listener = app;
        ActionRunner runner = new ActionRunner(app, sms);
        runner.setParams(ParamParser.parseParams("APP_ID=me|ACTION=LOCATION_MSG|VERSION=4|TEL=sms://+447700900123|DESCRIPTION="
            + "Shared place\nDam Square\nAmsterdam\n+31201234567\n-\n1;52373000;4893000;1"));
        UiThread.init(null);
        // the place is handed on through the UI thread: the test's thread stands in for it (the toolkit
        // another test made may run its own)
        Field uiThread = Toolkit.class.getDeclaredField("uiThread");
        uiThread.setAccessible(true);
        Object previous = uiThread.get(Toolkit.getInstance());
        uiThread.set(Toolkit.getInstance(), Thread.currentThread());
        try
        {
            runner.run();
        }
        catch (RuntimeException e)
        {
            // the received notice is drawn on a display the test lacks
        }
        finally
        {
            uiThread.set(Toolkit.getInstance(), previous);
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

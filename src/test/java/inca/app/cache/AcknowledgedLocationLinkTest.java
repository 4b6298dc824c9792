package inca.app.cache;

import static org.junit.Assert.assertEquals;

import app.core.io.ParamParser;
import app.location2.LocationItem;
import app.net.StandInTest;
import app.ui.layout.NotificationManager;
import app.ui.layout.ScreenStack;
import inca.app.PolarisApp;
import inca.app.gui.messaging.SmsSender;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/**
 * A location SMS link of version 5 is acknowledged to the server (15, kind 7) with the id the link
 * carries; the place the reply names is listed under My places' received entries (64), from the
 * sender, and its notice names the sender.
 */
public class AcknowledgedLocationLinkTest extends StandInTest
{
    @Test(timeout = 60000)
    public void acknowledgedPlaceIsListedUnderReceived() throws Exception
    {
        PolarisApp app = DeepLinkShareTest.startWithAFix();
        startDispatcher(null);
        SmsSender sms = new SmsSender(app);
        sms.listener = app;
        ActionRunner runner = new ActionRunner(app, sms);
        runner.setParams(ParamParser.parseParams("APP_ID=me|ACTION=LOCATION_MSG|VERSION=5|TEL=sms://+447700900123|DESCRIPTION="
            + "http://127.0.0.1/p?ll=52.373,4.893&n=Dam&id=e0o4jbsjvm8"));
        // the notice takes its layout from the screen on top: the map
        Field top = ScreenStack.class.getDeclaredField("current");
        top.setAccessible(true);
        top.set(null, app.getScreen(501));
        Field queued = NotificationManager.class.getDeclaredField("notifications");
        queued.setAccessible(true);
        Vector notices = (Vector) queued.get(NotificationManager.getInstance());
        int shown = notices.size();
        runner.run();
        LocationItem[] received;
        while ((received = app.addressBook.collectEntries(new byte[] {64})).length == 0)
        {
            Thread.sleep(50);
        }
        assertEquals(52373000, received[0].latitude);
        assertEquals(4893000, received[0].longitude);
        assertEquals("+447700900123", received[0].getSecondaryName());
        while (notices.size() == shown)
        {
            Thread.sleep(50);
        }
        Field phone = notices.lastElement().getClass().getDeclaredField("phone");
        phone.setAccessible(true);
        assertEquals("+447700900123", phone.get(notices.lastElement()));
    }
}

package app.net;

import static org.junit.Assert.assertTrue;

import app.core.io.Context;
import app.location2.LocationItem;
import app.ui.widget.EmulatedDevice;
import inca.app.PolarisApp;
import inca.app.gui.messaging.SmsSender;

import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.After;
import org.junit.Test;

/**
 * Sending a place by SMS: the share request (24) goes to the server stand-in, and its reply (37),
 * the typed message and the link named after the place, goes out as a text message to each
 * recipient on the link port.
 */
public class ShareBySmsTest extends StandInTest
{
    private MessageConnection inbox;

    @After
    public void closeInbox() throws Exception
    {
        inbox.close();
    }

    @Test(timeout = 30000)
    public void placeGoesToEachRecipientAsTheServersLink() throws Exception
    {
        EmulatedDevice.install();
        Context context = (Context) Proxy.newProxyInstance(Context.class.getClassLoader(),
            new Class[] {Context.class}, (proxy, method, args) -> {
                if (method.getName().equals("createResourceLoader"))
                {
                    return new sms.SmsSender();
                }
                return defaultAnswer(method);
            });
        PolarisApp app = new PolarisApp(context);
        startDispatcher(null);
        inbox = (MessageConnection) Connector.open("sms://:16700");

        LocationItem place = new LocationItem((byte) 1);
        place.latitude = 52370000;
        place.longitude = 4890000;
        place.attributes.put("SN", "Dam Square");
        Vector recipients = new Vector();
        recipients.addElement("5550111");
        recipients.addElement("5550122");
        new SmsSender(app).startSend(place, recipients, "meet here");

        for (int i = 0; i < 2; i++)
        {
            String text = ((TextMessage) inbox.receive()).getPayloadText();
            assertTrue(text, text.startsWith("meet here\nhttp://127.0.0.1:"));
            assertTrue(text, text.indexOf("ll=52.37,4.89") > 0);
            assertTrue(text, text.indexOf("Dam+Square") > 0);
        }
    }
}

package inca.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.core.io.Translator;

import java.util.Vector;

import org.junit.Test;

/**
 * A deep link that starts the program through the content handler reaches its translator as the
 * named fields of ParamParser (action, place, search text); a field the parser does not know is
 * dropped.
 */
public class LaunchLinkTest
{
    @Test(timeout = 10000)
    public void launchLinkReachesTheTranslatorAsFields() throws Exception
    {
        System.setProperty("stub.content.args", "VERSION=4.0|APP_ID=contacts|ACTION=NAVIGATE|LAT=52.37|LON=4.89|COLOUR=red|NAVIGATION_MODE=rt_walk");
        final Vector received = new Vector();
        Translator translator = new Translator() {
            public String translate(String[] params)
            {
                synchronized (received)
                {
                    received.addElement(params);
                    received.notifyAll();
                }
                return null;
            }
        };
        // As the touch MIDlet registers it: the handler of the MIDlet's class.
        new ContentRequestHandler().notifyChange(translator, "midlet.SamsungTouch", null);
        String[] params;
        synchronized (received)
        {
            while (received.isEmpty())
            {
                received.wait();
            }
            params = (String[]) received.elementAt(0);
        }
        assertEquals("contacts", params[1]);
        assertEquals("NAVIGATE", params[2]);
        assertEquals("52.37", params[3]);
        assertEquals("4.89", params[4]);
        assertEquals("rt_walk", params[15]);
        assertNull(params[14]);
    }
}

package app.net;

import static org.junit.Assert.assertTrue;

import app.ui.widget.EmulatedDevice;
import inca.app.PolarisApp;
import inca.app.gui.messaging.SmsSender;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * A received location link (version 5 and above) is acknowledged to the server (15, kind 7) with
 * the id the link carries.
 */
public class SmsAckTest extends StandInTest
{
    @Test(timeout = 30000)
    public void receivedLinkIsAcknowledgedWithItsId() throws Exception
    {
        EmulatedDevice.install();
        PolarisApp app = new PolarisApp(defaultContext());
        startDispatcher(null);
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try
        {
            new SmsSender(app).sendAck("http://127.0.0.1/p?ll=52.37,4.89&n=Dam&id=qxhem8", "sms://5550111");
            while (log.toString().indexOf("type 15") < 0)
            {
                Thread.sleep(50);
            }
        }
        finally
        {
            System.setOut(out);
        }
        assertTrue(log.toString(), log.toString().indexOf("[sms ack qxhem8]") > 0);
    }
}

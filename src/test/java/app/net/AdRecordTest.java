package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.core.io.Context;
import app.location2.LocationItem;
import app.ui.widget.EmulatedDevice;
import inca.app.MessageRouter;
import inca.app.PolarisApp;
import inca.connection.SessionController;
import inca.track.message.MapRecord;
import inca.track.message.RecordHandler;

import org.junit.Test;

/**
 * An ad event (27) of a place that counts it reaches the server stand-in, and the ad record (41)
 * of its reply reaches the record handler through the program's default listener, also once the
 * navigation engine exists; the banner then takes it.
 */
public class AdRecordTest extends StandInTest
{
    @Test(timeout = 30000)
    public void adEventBringsTheAdRecordToTheBanner() throws Exception
    {
        EmulatedDevice.install();
        Context context = defaultContext();
        PolarisApp app = new PolarisApp(context);
        app.recordHandler = RecordHandler.getInstance();
        app.sessionController = new SessionController(null, context, null, null);
        startDispatcher(new MessageRouter(app));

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
        // the image banner (kind 2), which a tap opens as ad details with the place's name
        assertEquals(2, record.kind);
        assertNotNull(record.children[0].attributes.get("SN"));
        assertEquals(7, record.children[0].getCmpId());
        assertTrue(record.children[0].attributes.get("AVA").toString().indexOf('0') >= 0);
    }
}

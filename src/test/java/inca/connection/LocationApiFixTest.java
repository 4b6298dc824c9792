package inca.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import app.core.cell.CellInfo;
import app.core.io.Context;
import app.lookup.ServerParams;
import inca.location.LocationTracker;
import java.lang.reflect.Proxy;
import javax.microedition.location.Criteria;
import org.junit.Test;

/** Without the emulator switch the position engine reads the location API's fixes. */
public class LocationApiFixTest
{
    @Test
    public void locationApiPositionReachesTheEngine() throws Exception
    {
        System.setProperty("stub.location.lat", "48.85");
        System.setProperty("stub.location.lon", "2.35");
        ServerParams.loggedIn = true;
        LocationTracker tracker = new LocationTracker(false, false);
        tracker.setCriteria(new Criteria());
        Context device = (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] {Context.class},
            (proxy, method, args) -> method.getName().equals("getLocationProvider") ? tracker
                : method.getReturnType() == boolean.class ? Boolean.FALSE : null);
        PositionEngine engine = new PositionEngine(device);
        engine.setExternal(false);
        engine.start();
        CellInfo fix = null;
        for (int i = 0; i < 40 && (fix == null || fix.quality < 2); i++)
        {
            Thread.sleep(250);
            fix = engine.getFixWithin(10000, true);
        }
        engine.shutdown();
        assertNotNull(fix);
        assertEquals(48850000, fix.latitude);
        assertEquals(2350000, fix.longitude);
    }
}

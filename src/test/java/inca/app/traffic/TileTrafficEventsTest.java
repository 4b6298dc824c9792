package inca.app.traffic;

import static org.junit.Assert.assertTrue;

import app.core.io.Context;
import app.lookup.BitmapCache;
import app.map.RouteSegment;
import app.net.RequestDispatcher;
import app.net.StandInTest;
import app.route.TrafficInfo;
import app.ui.widget.EmulatedDevice;
import app.ui.widget.model.ItemModel;
import inca.app.PolarisApp;
import inca.connection.PositionEngine;
import inca.navigation.map.TileManager;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * With traffic granted, a map tile asked of the stand-in brings its traffic objects (list 111),
 * which become the traffic events the traffic widgets list: one per object, typed by its icon type.
 */
public class TileTrafficEventsTest extends StandInTest
{
    @Test(timeout = 60000)
    public void tileTrafficObjectsBecomeEvents() throws Exception
    {
        EmulatedDevice.loadStartFiles();
        BitmapCache.init(null);
        Context context = defaultContext();
        PolarisApp app = new PolarisApp(context);
        RequestDispatcher dispatcher = startDispatcher(null);
        app.positionEngine = new PositionEngine(context);
        EmulatedDevice.joinMainMap(app);
        TileManager tiles = (TileManager) TileManager.getInstance();
        // the tile manager of an earlier test may hold a dispatcher that was shut down
        Field scheduler = TileManager.class.getDeclaredField("scheduler");
        scheduler.setAccessible(true);
        scheduler.set(tiles, dispatcher);
        app.startTraffic();

        tiles.buildTile(new RouteSegment(16372, 10896, (short) 3), 0x10001, false, 0);
        tiles.isAccepted(0); // the request timer
        ItemModel events = app.core.settings.trafficService.getEvents();
        for (long end = System.currentTimeMillis() + 20000; events.size() == 0 && System.currentTimeMillis() < end; )
        {
            Thread.sleep(50);
        }
        assertTrue(events.size() > 0);
        for (int i = 0; i < events.size(); i++)
        {
            TrafficInfo event = (TrafficInfo) events.elementAt(i);
            // the stand-in's objects of a tile: a slow-traffic accident, then a road block
            assertTrue(event.endSegment == 1 || event.endSegment == 2);
            assertTrue(event.description.startsWith("Slow traffic"));
        }
    }
}

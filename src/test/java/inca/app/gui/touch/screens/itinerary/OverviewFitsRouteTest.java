package inca.app.gui.touch.screens.itinerary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.core.io.Context;
import app.location2.LocationItem;
import app.net.StandInTest;
import app.route.RouteWalker;
import app.ui.widget.EmulatedDevice;
import inca.app.GuidanceController;
import inca.app.PolarisApp;
import inca.app.gui.map.MapView;
import inca.connection.PositionEngine;
import inca.connection.RequestFlags;
import inca.connection.RouteListener;
import inca.connection.SessionController;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Car guidance's Overview (524) with a loaded route: the map is centred between the route's ends
 * and zoomed to its size.
 */
public class OverviewFitsRouteTest extends StandInTest
{
    private static LocationItem place(int lat, int lon)
    {
        LocationItem item = new LocationItem((byte) 12);
        item.latitude = lat;
        item.longitude = lon;
        return item;
    }

    @Test(timeout = 60000)
    public void overviewCentresTheMapOnTheRoute() throws Exception
    {
        EmulatedDevice.loadGuidanceStart();
        Context context = defaultContext();
        PolarisApp engine = new PolarisApp(context);
        engine.positionEngine = new PositionEngine(context);
        EmulatedDevice.joinMainMap(engine);
        engine.guidance = new GuidanceController();
        engine.guidance.attach(engine);
        startDispatcher(null);
        final CountDownLatch done = new CountDownLatch(1);
        final SessionController[] controller = new SessionController[1];
        RouteListener listener = (RouteListener) Proxy.newProxyInstance(RouteListener.class.getClassLoader(),
            new Class[] {RouteListener.class}, (proxy, method, args) -> {
                if (method.getName().equals("onCancelled")) {
                    controller[0].mainChannel.startRenderer();
                } else if (method.getName().equals("onNodeSelected")) {
                    done.countDown();
                }
                return null;
            });
        controller[0] = new SessionController(listener, context, null, engine.positionEngine);
        controller[0].submitRequest(place(52370000, 4890000), place(52380000, 4910000),
            new RequestFlags(), (byte) 14, "7@14");
        assertTrue(done.await(20, TimeUnit.SECONDS));
        engine.navigation = engine.sessionController = controller[0];
        ItinerarySwitchScreen screen = (ItinerarySwitchScreen) engine.getScreen(524);
        screen.onResumed();
        Field cursor = MapView.class.getDeclaredField("cursorItem");
        cursor.setAccessible(true);
        LocationItem centre = (LocationItem) cursor.get(null);
        long start = RouteWalker.encodeGeo(52370000, 4890000), end = RouteWalker.encodeGeo(52380000, 4910000);
        assertEquals((RouteWalker.highWord(start) + RouteWalker.highWord(end)) / 2, RouteWalker.highWord(centre.packedCoords), 2);
        assertEquals(((int) start + (int) end) / 2, (int) centre.packedCoords, 2);
        assertTrue(engine.getMapView().zoom > 0);
    }
}

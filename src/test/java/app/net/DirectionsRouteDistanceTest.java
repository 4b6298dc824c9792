package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import inca.connection.PositionEngine;
import inca.connection.RequestFlags;
import inca.connection.RouteListener;
import inca.connection.SessionController;

import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A route for directions (the planner's Go, direction 14) ends the session at its header, where
 * guidance opens the directions screen, which reads the route's distance before the route's
 * sections have come, and starts its itinerary; once the route is complete its distance is the
 * whole route's and the itinerary lists its turn, then the arrival at the turn's distance from it
 * (the itinerary 536 shows both).
 */
public class DirectionsRouteDistanceTest extends StandInTest
{
    @Test(timeout = 60000)
    public void distanceReadWhileLoadingIsTheWholeRouteOnceComplete() throws Exception
    {
        startDispatcher(null);
        // the texts and configuration the itinerary's rows are written with
        app.ui.widget.EmulatedDevice.install();
        inca.app.resources.AppConfigProvider.create(new recordstore.RecordStoreManager(), null);
        inca.app.resources.AppConfigProvider.getInstance().initialize();
        app.core.io.Context context = defaultContext();
        final SessionController[] controller = new SessionController[1];
        final int[] early = {-1};
        final CountDownLatch done = new CountDownLatch(1);
        RouteListener listener = (RouteListener) Proxy.newProxyInstance(RouteListener.class.getClassLoader(),
            new Class[] {RouteListener.class}, (proxy, method, args) -> {
                if (method.getName().equals("onCancelled")) {
                    early[0] = controller[0].mainChannel.getDistanceRemaining();
                    controller[0].mainChannel.startRenderer();
                } else if (method.getName().equals("onNodeSelected")) {
                    done.countDown();
                }
                return null;
            });
        controller[0] = new SessionController(listener, context, null, new PositionEngine(context));
        assertEquals(0, controller[0].submitRequest(RouteExchangeTest.place(52370000, 4890000), RouteExchangeTest.place(52380000, 4910000),
            new RequestFlags(), (byte) 14, "7@14"));
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals(0, early[0]);
        int metres = controller[0].mainChannel.getDistanceRemaining();
        assertTrue("distance " + metres, metres > 2000 && metres < 3000);
        // its itinerary: the turn at the corner
        for (int i = 0; i < 50 && controller[0].mainChannel.segmentStack.size() == 0; i++) {
            Thread.sleep(100);
        }
        inca.connection.RouteResult turn = (inca.connection.RouteResult) controller[0].mainChannel.segmentStack.get(0);
        assertTrue(turn.text, turn.text.indexOf("Avenue ") > 0);
        // the arrival row's distance runs from the turn, not from the start
        for (int i = 0; i < 50 && controller[0].mainChannel.segmentStack.size() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(turn.flag, ((inca.connection.RouteResult) controller[0].mainChannel.segmentStack.get(1)).distance);
    }
}

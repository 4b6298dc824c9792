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
 * sections have come; once the route is complete its distance is the whole route's (the
 * itinerary 536 reads it then).
 */
public class DirectionsRouteDistanceTest extends StandInTest
{
    @Test(timeout = 60000)
    public void distanceReadWhileLoadingIsTheWholeRouteOnceComplete() throws Exception
    {
        startDispatcher(null);
        app.core.io.Context context = defaultContext();
        final SessionController[] controller = new SessionController[1];
        final int[] early = {-1};
        final CountDownLatch done = new CountDownLatch(1);
        RouteListener listener = (RouteListener) Proxy.newProxyInstance(RouteListener.class.getClassLoader(),
            new Class[] {RouteListener.class}, (proxy, method, args) -> {
                if (method.getName().equals("onCancelled")) {
                    early[0] = controller[0].mainChannel.getDistanceRemaining();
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
    }
}

package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.map.TileCache2;
import app.ui.widget.EmulatedDevice;
import inca.connection.PositionEngine;
import inca.connection.RequestFlags;
import inca.connection.RouteListener;
import inca.connection.SessionController;

import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A walk the stand-in refuses as too long (error -42): the session ends and the listener gets the
 * code, for which the program's message is "Route too long".
 */
public class WalkTooLongTest extends StandInTest
{
    @Test(timeout = 60000)
    public void refusedWalkEndsTheSessionWithTheProgramsMessage() throws Exception
    {
        EmulatedDevice.loadStartFiles();
        startDispatcher(null);
        final byte[] code = new byte[1];
        final CountDownLatch done = new CountDownLatch(1);
        RouteListener listener = (RouteListener) Proxy.newProxyInstance(RouteListener.class.getClassLoader(),
            new Class[] {RouteListener.class}, (proxy, method, args) -> {
                if (method.getName().equals("onStatusMessage")) {
                    code[0] = (Byte) args[0];
                    done.countDown();
                }
                return null;
            });
        SessionController controller = new SessionController(listener, defaultContext(), null,
            new PositionEngine(defaultContext()));
        // London to Birmingham on foot (direction 11, the walking profile)
        assertEquals(0, controller.submitRequest(RouteExchangeTest.place(51507400, -127800),
            RouteExchangeTest.place(52486200, -1890400), new RequestFlags(), (byte) 11, "7@11"));
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals(-42, code[0]);
        assertEquals(0, controller.phase);
        assertEquals("Route too long", TileCache2.getErrorMessage(code[0], null));
    }
}

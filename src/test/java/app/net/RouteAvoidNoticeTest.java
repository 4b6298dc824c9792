package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import inca.connection.PositionEngine;
import inca.connection.RequestFlags;
import inca.connection.RouteHeader;
import inca.connection.RouteListener;
import inca.connection.SessionController;
import java.lang.reflect.Proxy;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/**
 * A route asked for as PolarisApp.navigate asks with highways avoided (kind 1 at level 99): the
 * route notices name that kind once, and nothing else.
 */
public class RouteAvoidNoticeTest extends StandInTest
{
    @Test(timeout = 60000)
    public void avoidedKindIsTheOnlyNotice() throws Exception
    {
        app.lookup.StringTable.load(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/resources/text.bin")));
        startDispatcher(null);
        CountDownLatch done = new CountDownLatch(1);
        RouteListener listener = (RouteListener) Proxy.newProxyInstance(RouteListener.class.getClassLoader(),
            new Class[] {RouteListener.class}, (proxy, method, args) -> {
                if (method.getName().equals("onNodeSelected") || method.getName().equals("onStatusMessage")) {
                    done.countDown();
                }
                return null;
            });
        RequestFlags options = new RequestFlags();
        RouteHeader highways = new RouteHeader();
        highways.kind = 1;
        highways.count = 99;
        options.headers = new Vector();
        options.headers.addElement(highways);
        SessionController car = new SessionController(listener, defaultContext(), null, new PositionEngine(defaultContext()));
        assertEquals(0, car.submitRequest(RouteExchangeTest.place(52370000, 4890000), RouteExchangeTest.place(52380000, 4910000), options, (byte) 10, "8@10"));
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals(app.lookup.StringTable.lookup(212, "<avoid>", app.lookup.StringTable.lookup(214)), car.mainChannel.nextInstruction());
        assertNull(car.mainChannel.nextInstruction());
    }
}

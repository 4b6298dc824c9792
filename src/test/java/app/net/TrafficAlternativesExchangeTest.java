package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.core.io.Context;
import inca.connection.PositionEngine;
import inca.connection.RequestFlags;
import inca.connection.RouteListener;
import inca.connection.SessionController;
import inca.connection.StatusReport;

import java.lang.reflect.Proxy;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A route in the traffic alternative direction (12, RT_DRIVE_TRAFFIC_ALT) is a reversed request:
 * its routes come back to the guidance listener as the alternatives the alternatives screen (564)
 * lists, each with its own route.
 */
public class TrafficAlternativesExchangeTest extends StandInTest
{
    @Test(timeout = 60000)
    public void alternativesReachTheListener() throws Exception
    {
        startDispatcher(null);
        Context context = defaultContext();
        final BlockingQueue<StatusReport> reports = new ArrayBlockingQueue<StatusReport>(2);
        RouteListener listener = (RouteListener) Proxy.newProxyInstance(RouteListener.class.getClassLoader(),
            new Class[] {RouteListener.class}, (proxy, method, args) -> {
                if (method.getName().equals("onResultReady")) {
                    reports.add((StatusReport) args[0]);
                }
                return null;
            });
        SessionController session = new SessionController(listener, context, null, new PositionEngine(context));
        assertEquals(0, session.submitRequest(RouteExchangeTest.place(52370000, 4890000), RouteExchangeTest.place(52380000, 4910000),
            new RequestFlags(), (byte) 12, "7@12"));
        StatusReport report = reports.poll(20, TimeUnit.SECONDS);
        assertEquals(2, report.routes.length);
        assertTrue(report.routes[0].route != report.routes[1].route);
        // the other corner: the same length, rounded on other legs
        assertTrue(Math.abs(report.routes[0].route.getDistanceRemaining() - report.routes[1].route.getDistanceRemaining()) <= 2);
    }

    /**
     * While guiding, the guidance screen's traffic update (SessionController.notifyServer) asks for
     * the route's alternatives from the current position; they come back as a route update, the
     * notice that opens the alternatives screen.
     */
    @Test(timeout = 120000)
    public void trafficUpdateWhileGuidingBringsAlternatives() throws Exception
    {
        startDispatcher(null);
        Context context = defaultContext();
        final BlockingQueue<Object[]> updates = new ArrayBlockingQueue<Object[]>(2);
        final java.util.concurrent.CountDownLatch routed = new java.util.concurrent.CountDownLatch(1);
        RouteListener listener = (RouteListener) Proxy.newProxyInstance(RouteListener.class.getClassLoader(),
            new Class[] {RouteListener.class}, (proxy, method, args) -> {
                if (method.getName().equals("onRouteUpdated")) {
                    updates.add(args);
                } else if (method.getName().equals("onNodeSelected")) {
                    routed.countDown();
                }
                return null;
            });
        app.core.io.Session player = (app.core.io.Session) Proxy.newProxyInstance(app.core.io.Session.class.getClassLoader(),
            new Class[] {app.core.io.Session.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE : defaultAnswer(method));
        app.ui.widget.EmulatedDevice.install();
        inca.app.resources.AppConfigProvider.create(new recordstore.RecordStoreManager(), null);
        inca.app.resources.AppConfigProvider.getInstance().initialize();
        app.core.io.IncaTimer.startTimer(0);
        PositionEngine engine = new PositionEngine(context);
        SessionController session = new SessionController(listener, context, player, engine);
        // A car route driven by the program's own playback (direction 16), so guidance runs.
        assertEquals(0, session.submitRequest(RouteExchangeTest.place(52370000, 4890000), RouteExchangeTest.place(52380000, 4910000),
            new RequestFlags(), (byte) 16, "7@16"));
        assertTrue(routed.await(20, TimeUnit.SECONDS));
        engine.start();
        for (int i = 0; i < 40 && (!session.isConnected() || session.fetchSessionBuffer() == null); i++) {
            Thread.sleep(500);
        }
        session.notifyServer();
        Object[] update = updates.poll(20, TimeUnit.SECONDS);
        engine.shutdown();
        session.stop();
        assertEquals(Boolean.FALSE, update[0]);
        assertEquals(2, ((StatusReport) update[1]).routes.length);
        assertEquals(Boolean.FALSE, update[2]);
    }
}

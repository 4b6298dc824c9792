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
}

package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.core.io.Context;
import app.core.io.Session;
import app.location2.LocationItem;
import inca.connection.PositionEngine;
import inca.connection.RequestFlags;
import inca.connection.RouteListener;
import inca.connection.SessionController;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/**
 * A route request against the server stand-in through SessionController, as the program sends it
 * from PolarisApp.startNavigation: the reply's header and route sections reach the listener and
 * the route store.
 */
public class RouteExchangeTest extends StandInTest
{
    static LocationItem place(int lat, int lon)
    {
        LocationItem item = new LocationItem((byte) 12);
        item.latitude = lat;
        item.longitude = lon;
        return item;
    }

    private final StringBuffer events = new StringBuffer();
    private CountDownLatch done;
    private PositionEngine engine;

    /** Sends one route request as PolarisApp.startNavigation does; returns the controller once answered. */
    private SessionController route(LocationItem from, LocationItem to, byte direction) throws Exception
    {
        return route(from, to, direction, null);
    }

    private SessionController route(LocationItem from, LocationItem to, byte direction, Session session) throws Exception
    {
        if (server == null) {
            startDispatcher(null);
        }
        Context context = defaultContext();
        done = new CountDownLatch(1);
        events.setLength(0);
        RouteListener listener = (RouteListener) Proxy.newProxyInstance(RouteListener.class.getClassLoader(),
            new Class[] {RouteListener.class}, (proxy, method, args) -> {
                events.append(method.getName()).append(args != null && args.length > 1 ? "(" + args[0] + ")" : "").append(' ');
                if (method.getName().equals("onNodeSelected") || method.getName().equals("onStatusMessage")) {
                    done.countDown();
                }
                return null;
            });
        SessionController controller = new SessionController(listener, context, session, engine = new PositionEngine(context));
        assertEquals(0, controller.submitRequest(from, to, new RequestFlags(), direction, "7@" + direction));
        assertTrue("no reply: " + events, done.await(20, TimeUnit.SECONDS));
        return controller;
    }

    @Test(timeout = 60000)
    public void carAndWalkRoutesReachTheRouteStore() throws Exception
    {
        SessionController car = route(place(52370000, 4890000), place(52380000, 4910000), (byte) 10);
        assertTrue(events.toString(), events.toString().startsWith("onRouteStarted onStepChanged"));
        assertEquals(2, car.phase);
        int metres = car.mainChannel.getDistanceRemaining();
        assertTrue("distance " + metres, metres > 2000 && metres < 3000);
        int carSeconds = car.mainChannel.getProgress();
        // Guidance laid out from the start of the route as the guidance driver does: the turn at
        // the corner is announced by voice records (kind 2) placed where the second leg starts.
        app.core.layout.CodeBufferSet guidance = new app.core.layout.CodeBufferSet();
        assertEquals(1, layOut(car, guidance));
        int turns = 0;
        for (int i = 0; i < guidance.bufferCount; i++) {
            if (guidance.buffers[i].kind == 2 && guidance.buffers[i].position > 1000 && guidance.buffers[i].position < 1200) {
                turns++;
            }
        }
        assertTrue(turns > 0);
        // Each link names its street as the maneuver panel's label is built from it: the first
        // leg runs east-west, the second north-south.
        app.route.RouteBlock link = new app.route.RouteBlock();
        assertEquals(1, car.mainChannel.routeLine.updateItem(1, link));
        String street = app.guidance.GuidanceEncoder.buildRouteLabel(app.guidance.GuidanceEncoder.selectPreferredEntry(link), null, null);
        assertEquals(1, car.mainChannel.routeLine.updateItem(2, link));
        String avenue = app.guidance.GuidanceEncoder.buildRouteLabel(app.guidance.GuidanceEncoder.selectPreferredEntry(link), null, null);
        assertTrue(street + " then " + avenue, street.startsWith("Street ") && avenue.startsWith("Avenue "));
        // The itinerary (built as guidance starts it) names the street its turn row leads into.
        car.mainChannel.startRenderer();
        for (int i = 0; i < 100 && car.mainChannel.segmentStack.size() == 0; i++) {
            Thread.sleep(100);
        }
        String row = ((inca.connection.RouteResult) car.mainChannel.segmentStack.get(0)).text;
        assertTrue(row, row.endsWith(avenue));

        // The walk asks for the pedestrian profile, so the same way takes about ten times longer.
        SessionController walk = route(place(52370000, 4890000), place(52380000, 4910000), (byte) 11);
        assertEquals(2, walk.phase);
        assertEquals(metres, walk.mainChannel.getDistanceRemaining());
        int walkSeconds = walk.mainChannel.getProgress();
        assertTrue(carSeconds + " s by car, " + walkSeconds + " s on foot", walkSeconds > 5 * carSeconds);
    }

    /** A car route whose last legs are a few metres (a place 108 m east of London) is laid out for guidance (the layout divided by its links' 0 s to go and gave -1: guidance kept no maneuver). */
    @Test(timeout = 60000)
    public void shortLastLegIsLaidOut() throws Exception
    {
        SessionController car = route(place(51507400, -127800), place(51507415, -126290), (byte) 10);
        assertEquals(1, layOut(car, new app.core.layout.CodeBufferSet()));
    }

    /** Lays guidance out from the start of the route as the guidance driver does; the layout's result. */
    private static int layOut(SessionController car, app.core.layout.CodeBufferSet guidance) throws Exception
    {
        app.ui.widget.EmulatedDevice.install();
        inca.app.resources.AppConfigProvider.create(new recordstore.RecordStoreManager(), null);
        inca.app.resources.AppConfigProvider.getInstance().initialize();
        app.line.LineState start = new app.line.LineState();
        start.status = 1;
        start.index = 1;
        start.position = car.mainChannel.getDistanceRemaining();
        return car.mainChannel.routeSearch.layoutLine(start, null, guidance, true, true, 111, false);
    }

    @Test(timeout = 60000)
    public void refusedRouteEndsTheSession() throws Exception
    {
        SessionController refused = route(place(52370000, 4890000), new LocationItem((byte) 12), (byte) 10);
        assertTrue(events.toString(), events.indexOf("onStatusMessage(-40)") >= 0);
        assertEquals(0, refused.phase);
    }

    @Test(timeout = 120000)
    public void demoDriveAnnouncesTheTurnAndArrives() throws Exception
    {
        final StringBuffer played = new StringBuffer();
        Session session = (Session) Proxy.newProxyInstance(Session.class.getClassLoader(),
            new Class[] {Session.class}, (proxy, method, args) -> {
                if (method.getName().equals("checkRange")) {
                    played.append(java.util.Arrays.toString(java.util.Arrays.copyOf((int[]) args[0], (Integer) args[1]))).append(' ');
                }
                Class<?> t = method.getReturnType();
                return t == boolean.class ? Boolean.TRUE : t.isPrimitive() && t != void.class ? Array.get(Array.newInstance(t, 1), 0) : null;
            });
        app.ui.widget.EmulatedDevice.install();
        inca.app.resources.AppConfigProvider.create(new recordstore.RecordStoreManager(), null);
        inca.app.resources.AppConfigProvider.getInstance().initialize();
        java.io.InputStream in = getClass().getResourceAsStream("/s/sound.bin");
        byte[] dictionary = new byte[in.available()];
        new java.io.DataInputStream(in).readFully(dictionary);
        app.lookup.PackedDictionary.load(dictionary);
        app.core.io.IncaTimer.startTimer(0);
        // Direction 16: the car route driven by the program's own playback along the route.
        SessionController car = route(place(52370000, 4890000), place(52372000, 4894000), (byte) 16, session);
        done = new CountDownLatch(1);
        engine.start();
        for (int i = 0; i < 80 && events.indexOf("onProgress") < 0; i++) {
            Thread.sleep(1000);
        }
        // The turn's announcements and the arrival are played as they come; the arrival ends
        // guidance (phase 5) and tells the listener.
        assertTrue(played.toString(), played.toString().split("\\]").length >= 3);
        // Each play call carries the maneuver's sounds (distance phrase, turn, arrival).
        assertTrue(played.toString(), played.indexOf("[]") < 0);
        assertTrue(events.toString(), events.indexOf("onProgress") > 0);
        assertEquals(5, car.phase);
    }
}

package midlet;

import static midlet.KeypadStartTest.controller;
import static midlet.KeypadStartTest.field;
import static midlet.KeypadStartTest.home;
import static midlet.KeypadStartTest.key;
import static midlet.KeypadStartTest.start;
import static midlet.KeypadStartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import org.junit.Test;

/** Guidance follows the position as it moves along the route. */
public class KeypadGuidanceFollowTest {

    private static Object place(int lat, int lon) throws Throwable {
        Object place = MethodHandles.publicLookup().unreflectConstructor(
                KeypadStartTest.loader.loadClass("unnamed.AddressItem").getConstructor(byte.class)).invoke((byte) 1);
        MethodHandles.publicLookup().unreflectSetter(place.getClass().getField("tag")).invoke(place, lat);
        MethodHandles.publicLookup().unreflectSetter(place.getClass().getField("value")).invoke(place, lon);
        return place;
    }

    /** The fixes' longitude: each second of the drive moves it west. */
    private double lon = -0.09;

    /**
     * Starts guidance on a drive west from 51.52,-0.09 (the stand-in's fixes at 14 m a second) to a place near it,
     * moving the fixes until guidance runs (mode 4); the route info.
     */
    private Object guide() throws Throwable {
        return guide(-95000);
    }

    /** The same, to a place at the given longitude (millionths of a degree). */
    private Object guide(int destination) throws Throwable {
        System.setProperty("stub.location.lat", "51.52");
        System.setProperty("stub.location.lon", "-0.09");
        System.setProperty("stub.location.speed", "14");
        System.setProperty("stub.location.course", "270");
        start();
        home();
        // guidance starts on the view shown last (StoredSettings.getRouteId): the map, whatever an earlier test showed
        MethodHandles.publicLookup().unreflect(KeypadStartTest.loader.loadClass("unnamed.StoredSettings").getMethod("setMode", int.class)).invoke(400);
        Object app = controller.getField("current").get(null);
        Object info = app.getClass().getField("routeInfo").get(app);
        MethodHandles.publicLookup().unreflect(app.getClass().getMethod("setConnected", boolean.class)).invoke(app, true);
        MethodHandles.publicLookup().unreflectSetter(info.getClass().getField("origin")).invoke(info, place(51520000, -90000));
        MethodHandles.publicLookup().unreflectSetter(info.getClass().getField("destination")).invoke(info, place(51525000, destination));
        Object planner = MethodHandles.publicLookup().unreflect(app.getClass().getMethod("getScreen", int.class)).invoke(app, 300);
        MethodHandles.publicLookup().unreflect(planner.getClass().getMethod("navigate", int.class, boolean.class, boolean.class)).invoke(planner, 2, false, false);
        for (long end = System.currentTimeMillis() + 20000; !field(info, "mode").equals((byte) 4) && System.currentTimeMillis() < end; Thread.sleep(1000)) {
            System.setProperty("stub.location.lon", String.valueOf(lon -= 0.0002));
        }
        assertEquals((byte) 4, field(info, "mode"));
        return info;
    }

    /**
     * Driven west along the route's first street (the stand-in's route runs along the start's latitude), the route
     * follower's matched place moves on with the fixes (it stayed at the end of the street's first piece), and the
     * guidance map draws the route up to the position marker (it stopped some way ahead of it); after the turn onto the
     * second street the position stays on the route (the stand-in's links there were taken as off the route, and a new
     * route was asked for); on the route's last link guidance arrives, mode 5 (the follower handed the speed on under the
     * name of the distance along the route, so arrival never fell due). The guidance map shows the turn ahead, its
     * distance counting down and the street, and the arrival (it showed the map only).
     */
    @Test
    public void theMatchedPlaceMovesWithTheFixesAndTheMapDrawsTheRouteAtTheMarker() throws Throwable {
        Object info = guide();
        Object matched = field(info, "request");
        int from = (Integer) field(matched, "right");
        // about 14 m a second, the speed the fixes report; the street's pieces are 124 m long
        for (int i = 0; i < 16; i++, Thread.sleep(1000)) {
            System.setProperty("stub.location.lon", String.valueOf(lon -= 0.0002));
        }
        assertEquals((byte) 1, field(matched, "type"));
        assertTrue(field(matched, "right") + " after " + from, (Integer) field(matched, "right") > from + 150);
        // guidance shows the turn ahead (its instruction and street), the distance to it counting down, the street driven
        Object guidance = waitFor("unnamed.RouteMenuScreen");
        Object view = field(guidance, "navData");
        assertTrue(String.valueOf(field(view, "title")), String.valueOf(field(view, "title")).startsWith("Turn right onto Avenue "));
        assertTrue(String.valueOf(field(view, "subtitle")), String.valueOf(field(view, "subtitle")).startsWith("Street "));
        int ahead = Integer.parseInt(new String((char[]) field(guidance, "labelText")));
        // in metres: the way from the fix to the turn at -0.095 (a second's drive of lag at most)
        assertEquals((lon + 0.095) * 69270, ahead, 20);
        for (int i = 0; i < 2; i++, Thread.sleep(1000)) {
            System.setProperty("stub.location.lon", String.valueOf(lon -= 0.0002));
        }
        assertTrue(ahead + " then " + new String((char[]) field(guidance, "labelText")), Integer.parseInt(new String((char[]) field(guidance, "labelText"))) < ahead);
        // the map turns the route's way up: the route's colour (blue) lies just above the marker
        Object map = field(field(field(waitFor("unnamed.RouteMenuScreen"), "handler"), "waiting"), "mapView");
        Thread.sleep(1500);
        Object canvas = field(map, "canvasBuffer");
        int[] pixels = (int[]) field(canvas, "pixels");
        int x = (Integer) field(map, "anchorX");
        int y = (Integer) field(map, "anchorY") - 20;
        int p = pixels[y * (Integer) field(canvas, "width") + x];
        assertTrue(Integer.toHexString(p), (p & 0xFF) > (p >> 16 & 0xFF) + 60);
        for (; lon > -0.095; Thread.sleep(1000)) {
            System.setProperty("stub.location.lon", String.valueOf(lon -= 0.0002));
        }
        System.setProperty("stub.location.course", "0");
        double lat = 51.52;
        for (int i = 0; i < 6; i++, Thread.sleep(1000)) {
            System.setProperty("stub.location.lat", String.valueOf(lat += 0.0002));
        }
        assertEquals(2, field(matched, "score"));
        assertEquals((byte) 1, field(matched, "type"));
        assertEquals((byte) 4, field(info, "mode"));
        // on to the destination: arrival (mode 5) falls due on the route's last link
        for (long end = System.currentTimeMillis() + 40000; !field(info, "mode").equals((byte) 5) && System.currentTimeMillis() < end; Thread.sleep(1000)) {
            System.setProperty("stub.location.lat", String.valueOf(lat += 0.0002));
        }
        assertEquals((byte) 5, field(info, "mode"));
        // and says so: the arrival text over the map, no distance
        Thread.sleep(1500);
        Object strings = KeypadStartTest.loader.loadClass("unnamed.Strings");
        assertEquals(MethodHandles.publicLookup().unreflect(((Class) strings).getMethod("get", int.class)).invoke(537), field(view, "title"));
        assertEquals(0, ((char[]) field(guidance, "labelText")).length);
    }

    /**
     * The answer to the route update while guiding (traffic report, reply 34) asks for a new route, which is taken as
     * the alternative and adopted (it only showed the count of incidents); guidance goes on along it, the map drawing
     * the route at the marker.
     */
    @Test
    public void theTrafficAnswerWhileGuidingBringsANewRouteThatTheMapDraws() throws Throwable {
        Object info = guide();
        Object calculator = field(waitFor("unnamed.RouteMenuScreen"), "handler");
        Object cursor = field(calculator, "sender");
        int routes = (Integer) field(info, "routeCount");
        // the route update the navigator sends each route interval (type 14); the stand-in answers with the traffic report
        MethodHandles.publicLookup().unreflect(cursor.getClass().getMethod("sendRequest", field(info, "request").getClass(), byte.class))
                .invoke(cursor, field(info, "request"), (byte) 2);
        for (long end = System.currentTimeMillis() + 20000; ((Integer) field(info, "routeCount") == routes || !field(info, "mode").equals((byte) 4))
                && System.currentTimeMillis() < end; Thread.sleep(1000)) {
            System.setProperty("stub.location.lon", String.valueOf(lon -= 0.0002));
        }
        assertEquals(routes + 1, field(info, "routeCount"));
        assertEquals((byte) 4, field(info, "mode"));
        for (int i = 0; i < 3; i++, Thread.sleep(1000)) {
            System.setProperty("stub.location.lon", String.valueOf(lon -= 0.0002));
        }
        // the route's colour (blue) lies just above the marker
        Object map = field(field(calculator, "waiting"), "mapView");
        Object canvas = field(map, "canvasBuffer");
        int[] pixels = (int[]) field(canvas, "pixels");
        int p = pixels[((Integer) field(map, "anchorY") - 20) * (Integer) field(canvas, "width") + (Integer) field(map, "anchorX")];
        assertTrue(Integer.toHexString(p), (p & 0xFF) > (p >> 16 & 0xFF) + 60);
    }

    /**
     * Guidance asks its route with traffic, which the stand-in grants: Update route (item 3) sends the traffic request (14)
     * and follows the new route its answer asks for; Traffic (item 5) lists the route's traffic events, whose Close
     * returns to guidance (the request was never sent, the Traffic items were off and the list was never made).
     */
    @Test
    public void updateRouteAsksForTrafficAndTheTrafficItemListsTheRoutesEvents() throws Throwable {
        Object info = guide();
        Object map = waitFor("unnamed.RouteMenuScreen");
        Object traffic = trafficAfterUpdateRoute(info, map);
        assertTrue(new String((char[]) field(((Object[]) field(traffic, "rows"))[0], "chars")).startsWith("Slow traffic on Street "));
        key(-7);
        assertEquals(map, waitFor("unnamed.RouteMenuScreen"));
    }

    /**
     * After the list's Updated brought a second new route (Update route the first), Traffic lists the route's events
     * with nothing over its soft keys: the second update blanked the events that the first had shared between the
     * main route and the alternative (no icon, the list not shown), and Updated's message stayed in the list's bar.
     */
    @Test
    public void theTrafficListAfterASecondRouteUpdateListsTheEventsWithoutUpdatedsMessage() throws Throwable {
        Object info = guide();
        Object map = waitFor("unnamed.RouteMenuScreen");
        Object traffic = trafficAfterUpdateRoute(info, map);
        newRoute(info, traffic, field(traffic, "updatedCommand"));
        option(waitFor("unnamed.RouteMenuScreen"), 5);
        assertEquals(traffic, waitFor("unnamed.TrafficScreen"));
        assertTrue(new String((char[]) field(((Object[]) field(traffic, "rows"))[0], "chars")).startsWith("Slow traffic on Street "));
        assertEquals(null, field(traffic, "statusText"));
    }

    /** Guidance's Update route (item 3), then, once guidance follows the new route, its Traffic (item 5): the traffic list. */
    private Object trafficAfterUpdateRoute(Object info, Object map) throws Throwable {
        newRoute(info, map, ((Object[]) field(map, "items"))[3]);
        option(waitFor("unnamed.RouteMenuScreen"), 5);
        return waitFor("unnamed.TrafficScreen");
    }

    /** Runs a screen's command that updates the route and waits until guidance follows the new route it brings. */
    private void newRoute(Object info, Object screen, Object command) throws Throwable {
        int routes = (Integer) field(info, "routeCount");
        execute(screen, command);
        followed(info, routes);
    }

    /** Drives on (west) until guidance follows the route after the given count of routes, which must come. */
    private void followed(Object info, int routes) throws Throwable {
        for (long end = System.currentTimeMillis() + 20000; ((Integer) field(info, "routeCount") == routes || !field(info, "mode").equals((byte) 4))
                && System.currentTimeMillis() < end; Thread.sleep(1000)) {
            System.setProperty("stub.location.lon", String.valueOf(lon -= 0.0002));
        }
        assertEquals(routes + 1, field(info, "routeCount"));
    }

    /** The arrow screen (401, the guidance options' Arrow view) takes the navigator's beat as the map does: its distance moves with the fixes (it kept the one it opened with); its Map shows the map at the position. */
    @Test
    public void theArrowScreenFollowsTheFixes() throws Throwable {
        guide();
        Object cursor = field(field(waitFor("unnamed.RouteMenuScreen"), "handler"), "sender");
        MethodHandles.publicLookup().unreflect(cursor.getClass().getMethod("sendCommand", int.class)).invoke(cursor, 401);
        Object arrows = waitFor("unnamed.NavigationScreen");
        Thread.sleep(1500);
        String shown = new String((char[]) field(arrows, "labelText"));
        for (int i = 0; i < 3; i++, Thread.sleep(1000)) {
            System.setProperty("stub.location.lon", String.valueOf(lon -= 0.0002));
        }
        // the distance to the turn counts down (it was the way driven since the plan was made, counting up)
        assertTrue(shown, Integer.parseInt(shown.trim().split(" ")[0]) > Integer.parseInt(new String((char[]) field(arrows, "labelText")).trim().split(" ")[0]));
        // its Map (the guidance options' item 1, Cursor.pause) asks for the map at the position (it was asked for at no place, its wait stayed half a minute)
        MethodHandles.publicLookup().unreflect(cursor.getClass().getMethod("pause")).invoke(cursor);
        Object map = field(cursor, "routeScreen");
        // the scheduler's call (its thread may have ended when an earlier test class started another MIDlet)
        MethodHandles.publicLookup().unreflect(map.getClass().getMethod("accepts", int.class)).invoke(map, 1);
        Object view = field(map, "gpsLayer");
        for (long end = System.currentTimeMillis() + 10000; (Byte) field(view, "state") < 0 && System.currentTimeMillis() < end; Thread.sleep(200)) {
        }
        assertEquals(51520000, (Integer) field(field(view, "header"), "centerX"), 1000);
    }

    /** Opens a route screen of guidance (the guidance options' items run Cursor.sendCommand) and waits for it. */
    private Object open(int id, String name) throws Throwable {
        Object cursor = field(field(waitFor("unnamed.RouteMenuScreen"), "handler"), "sender");
        MethodHandles.publicLookup().unreflect(cursor.getClass().getMethod("sendCommand", int.class)).invoke(cursor, id);
        return waitFor(name);
    }

    /** Route steps (the guidance options' item 4, screen 404) lists the maneuvers ahead from the route step worker (it was an empty screen that no key left); Close goes back to guidance. */
    @Test
    public void routeStepsListsTheManeuversAhead() throws Throwable {
        guide();
        routeStepsListTheTurnAndTheDestination();
    }

    /**
     * A turn 271 km ahead (ten links before it, each carrying its street and the instruction) shows its distance at once,
     * and Route steps lists it and the destination (the plan held 16 steps: the turn's never came, no distance; the step
     * worker's row came without its picture, an exception that ended the worker).
     */
    @Test
    public void aTurnFarAheadShowsItsDistanceAndRouteStepsListsItAndTheDestination() throws Throwable {
        guide(-4000000);
        Thread.sleep(1500);
        String ahead = new String((char[]) field(waitFor("unnamed.RouteMenuScreen"), "labelText"));
        assertEquals((lon + 4) * 69.27, Double.parseDouble(ahead), 1);
        routeStepsListTheTurnAndTheDestination();
    }

    private void routeStepsListTheTurnAndTheDestination() throws Throwable {
        Object steps = open(404, "unnamed.LogViewerScreen");
        for (long end = System.currentTimeMillis() + 10000; (Integer) field(steps, "count") < 2 && System.currentTimeMillis() < end; Thread.sleep(200)) {
        }
        Object[] rows = (Object[]) field(steps, "rows");
        assertEquals(2, field(steps, "count"));
        assertTrue(new String((char[]) field(rows[0], "chars")).startsWith("Turn right onto Avenue "));
        assertTrue(new String((char[]) field(rows[1], "chars")).startsWith("Destination on Avenue "));
        KeypadStartTest.key(-7);
        waitFor("unnamed.RouteMenuScreen");
    }

    /** Stop route (item 2, screen 403) asks, and its Yes stops guidance and shows the route planner (it was an empty screen, guidance went on). */
    @Test
    public void stopRouteStopsGuidanceAndShowsThePlanner() throws Throwable {
        Object info = guide();
        open(403, "unnamed.TransitInfoScreen");
        KeypadStartTest.key(-6);
        KeypadStartTest.key(-6);
        waitFor("unnamed.PlannerScreen");
        for (long end = System.currentTimeMillis() + 5000; !field(info, "mode").equals((byte) 0) && System.currentTimeMillis() < end; Thread.sleep(200)) {
        }
        assertEquals((byte) 0, field(info, "mode"));
    }

    /**
     * Stop route while standing, then a Drive from there: guidance counts the new route from its start (the follower kept the old
     * route's match, standing, and the new route began where the old one was matched; at the old route's end it arrived at once).
     */
    @Test
    public void aDriveAfterStopRouteFromAStandingFixStartsAtTheNewRoutesBeginning() throws Throwable {
        driveFromAStandingFix(true, 0);
    }

    /** The same Drive without Stop route, as from the arrival point: the new route's answer drops the old route's match (it kept it). */
    @Test
    public void aDriveWithoutStopRouteFromAStandingFixStartsAtTheNewRoutesBeginning() throws Throwable {
        driveFromAStandingFix(false, 0);
    }

    /**
     * The same Drive after the standing fix has moved 1.7 km east, so that the route runs west to its turn 997 m ahead: the
     * new route's answer drops the place the fix stood at before (the follower matched the new route's fixes there, beyond
     * the turn and off the route: the route was asked for again and again, then the arrival was shown); '1.0 km' reads.
     */
    @Test
    public void aDriveFromWhereAStandingFixHasMovedToStartsAtTheNewRoutesBeginning() throws Throwable {
        driveFromAStandingFix(false, -0.0656);
    }

    /** Guidance, then standing still (and Stop route if asked), the standing fix moved to the given longitude (0: kept), then a Drive to a turn at -0.08. */
    private void driveFromAStandingFix(boolean stop, double at) throws Throwable {
        Object info = guide();
        System.setProperty("stub.location.speed", "0"); // standing still
        Thread.sleep(3000);
        if (stop) {
            open(403, "unnamed.TransitInfoScreen");
            KeypadStartTest.key(-6);
            KeypadStartTest.key(-6);
            waitFor("unnamed.PlannerScreen");
            for (long end = System.currentTimeMillis() + 5000; !field(info, "mode").equals((byte) 0) && System.currentTimeMillis() < end; Thread.sleep(200)) {
            }
        }
        if (at != 0) {
            System.setProperty("stub.location.lon", String.valueOf(lon = at));
            Thread.sleep(2000);
        }
        Object app = controller.getField("current").get(null);
        Object planner = MethodHandles.publicLookup().unreflect(app.getClass().getMethod("getScreen", int.class)).invoke(app, 300);
        MethodHandles.publicLookup().unreflectSetter(info.getClass().getField("origin")).invoke(info, place(51520000, (int) (lon * 1e6)));
        MethodHandles.publicLookup().unreflectSetter(info.getClass().getField("destination")).invoke(info, place(51515000, -80000));
        MethodHandles.publicLookup().unreflect(planner.getClass().getMethod("navigate", int.class, boolean.class, boolean.class)).invoke(planner, 2, false, false);
        for (long end = System.currentTimeMillis() + 20000; !field(info, "mode").equals((byte) 4) && System.currentTimeMillis() < end; Thread.sleep(200)) {
        }
        Thread.sleep(2000);
        System.clearProperty("stub.location.speed");
        // in metres: the way from the fix to the turn at -0.08, its number read in its unit (from 990 m '1.0' stood over 'm')
        Object guidance = waitFor("unnamed.RouteMenuScreen");
        assertEquals(Math.abs(-0.08 - lon) * 69270, Double.parseDouble(new String((char[]) field(guidance, "labelText")))
                * ("km".equals(new String((char[]) field(guidance, "valueText"))) ? 1000 : 1), 20);
    }

    /**
     * Guidance's Map (item 1, the map's request at the position): guidance goes on following the fixes (the map's request
     * state was written into the guidance mode, 1, and until a route answer came no fix was acted on: no turn, no arrival).
     */
    @Test
    public void guidanceGoesOnAfterItsMap() throws Throwable {
        Object info = guide();
        Object guidance = waitFor("unnamed.RouteMenuScreen");
        option(guidance, 1);
        Object map = field(field(field(guidance, "handler"), "sender"), "routeScreen");
        // the scheduler's call (its thread may have ended when an earlier test class started another MIDlet)
        MethodHandles.publicLookup().unreflect(map.getClass().getMethod("accepts", int.class)).invoke(map, 1);
        for (int i = 0; i < 3; i++, Thread.sleep(1000)) {
            System.setProperty("stub.location.lon", String.valueOf(lon -= 0.0002));
        }
        assertEquals((byte) 4, field(info, "mode"));
    }

    /**
     * Fixes some 300 m off the route are off track, and the follower's off-track step asks for a new route from the
     * position, which guidance follows (the follower was handed timeouts for its radii: no fix was ever off track).
     */
    @Test
    public void fixesFarOffTheRouteBringANewRouteFromThePosition() throws Throwable {
        offTheRoute(guide());
    }

    /** The same beside a long leg, the turn 271 km ahead (a segment some 50 km off wrapped the square of its distance: near, the target, never off track). */
    @Test
    public void fixesFarOffALongLegBringANewRouteFromThePosition() throws Throwable {
        offTheRoute(guide(-4000000));
    }

    private void offTheRoute(Object info) throws Throwable {
        int routes = (Integer) field(info, "routeCount");
        System.setProperty("stub.location.lat", "51.517");
        followed(info, routes);
        assertEquals((byte) 4, field(info, "mode"));
    }

    /**
     * At the arrival guidance rests: standing there nothing is asked (the arrival turned the traffic reports on at each
     * beat: traffic, then the route again, and guidance came back over the screen shown, every minute); Update route there
     * brings one route and arrives again (its start took the place of the arrival, and guidance asked every minute), its map
     * at the position.
     */
    @Test
    public void atTheArrivalGuidanceRests() throws Throwable {
        Object info = guide();
        for (; lon > -0.095; Thread.sleep(1000)) {
            System.setProperty("stub.location.lon", String.valueOf(lon -= 0.0002));
        }
        System.setProperty("stub.location.course", "0");
        double lat = 51.52;
        for (long end = System.currentTimeMillis() + 40000; !field(info, "mode").equals((byte) 5) && System.currentTimeMillis() < end; Thread.sleep(1000)) {
            System.setProperty("stub.location.lat", String.valueOf(lat += 0.0002));
        }
        int routes = (Integer) field(info, "routeCount");
        Thread.sleep(8000);
        assertEquals(routes, field(info, "routeCount"));
        option(waitFor("unnamed.RouteMenuScreen"), 3);
        for (long end = System.currentTimeMillis() + 20000; (Integer) field(info, "routeCount") == routes && System.currentTimeMillis() < end; Thread.sleep(500)) {
        }
        Thread.sleep(3000);
        assertEquals(routes + 1, field(info, "routeCount"));
        assertEquals((byte) 5, field(info, "mode"));
        // its map draws the route driven under the marker, not the ground of its left edge (the map moved only before the arrival: it stayed blank)
        Object map = field(field(field(waitFor("unnamed.RouteMenuScreen"), "handler"), "waiting"), "mapView");
        Object canvas = field(map, "canvasBuffer");
        int[] pixels = (int[]) field(canvas, "pixels");
        int at = ((Integer) field(map, "anchorY") + 20) * (Integer) field(canvas, "width");
        assertTrue(Integer.toHexString(pixels[at]), pixels[at + (Integer) field(map, "anchorX")] != pixels[at]);
        // the traffic reports turned off there stay off through the arrival's beats (they turned them on: traffic, the route); on again, the route
        option(waitFor("unnamed.RouteMenuScreen"), 6);
        Thread.sleep(8000);
        assertEquals(routes + 1, field(info, "routeCount"));
        option(waitFor("unnamed.RouteMenuScreen"), 6);
        for (long end = System.currentTimeMillis() + 20000; (Integer) field(info, "routeCount") == routes + 1 && System.currentTimeMillis() < end; Thread.sleep(500)) {
        }
        assertEquals(routes + 2, field(info, "routeCount"));
    }

    /** Runs a guidance option (its item of the screen's options) as the options list hands it on (Widget.execute). */
    private static void option(Object screen, int item) throws Throwable {
        execute(screen, ((Object[]) field(screen, "items"))[item]);
    }

    /** Runs a command of a screen as its options list hands it on (Widget.execute). */
    private static void execute(Object screen, Object command) throws Throwable {
        Method execute = KeypadStartTest.loader.loadClass("unnamed.Widget").getDeclaredMethod("execute", KeypadStartTest.loader.loadClass("unnamed.MenuItem"));
        execute.setAccessible(true);
        execute.invoke(screen, command);
    }

    private static String text(int id) throws Throwable {
        return (String) MethodHandles.publicLookup().unreflect(KeypadStartTest.loader.loadClass("unnamed.Strings").getMethod("get", int.class)).invoke(id);
    }

    /**
     * Off the route the arrow screen (401) shows the arrow to it and its text (536) in the middle of the screen (they
     * were laid out for a width of 0: the text in a strip at the left edge, the arrow half off the screen).
     */
    @Test
    public void offTheRouteTheArrowScreenShowsTheArrowInTheMiddle() throws Throwable {
        guide();
        Object arrows = open(401, "unnamed.NavigationScreen");
        // 100 m beside the route's last street, within the destination's area: off the route, not off track (a new route)
        System.setProperty("stub.location.lat", "51.524");
        System.setProperty("stub.location.lon", "-0.0935");
        for (long end = System.currentTimeMillis() + 30000; !field(arrows, "mode").equals((byte) 2) && System.currentTimeMillis() < end; Thread.sleep(1000)) {
        }
        assertEquals((byte) 2, field(arrows, "mode"));
        assertEquals(text(536), field(field(arrows, "navData"), "title"));
        int[][] points = (int[][]) field(arrows, "arrowPoints");
        int middle = (points[0][0] + points[1][0] + points[2][0] + points[3][0]) / 4;
        int width = (Integer) field(arrows, "screenWidth");
        assertTrue(middle + " of " + width, Math.abs(middle - width / 2) < width / 4);
    }

    /**
     * The guidance options' Day mode switches the guidance colours (StoredSettings.darkTheme, which the screens apply) and
     * its label to Night mode, and guidance goes on (it cleared the route: no route update, no arrival); again, back.
     */
    @Test
    public void dayModeSwitchesTheColoursAndGuidanceGoesOn() throws Throwable {
        Object info = guide();
        Object map = waitFor("unnamed.RouteMenuScreen");
        Object items = field(map, "items");
        option(map, 10);
        Thread.sleep(1500);
        assertEquals(text(469), field(((Object[]) items)[10], "label"));
        assertEquals(0xF6F7F8, field(map, "screenBackground"));
        for (int i = 0; i < 3; i++, Thread.sleep(1000)) {
            System.setProperty("stub.location.lon", String.valueOf(lon -= 0.0002));
        }
        assertEquals((byte) 4, field(info, "mode"));
        option(map, 10);
        Thread.sleep(1500);
        assertEquals(text(468), field(((Object[]) items)[10], "label"));
        assertEquals(0x000000, field(map, "screenBackground"));
    }

    /** The guidance options' Cancel route ends guidance and shows the main menu (it showed the arrow screen, guidance went on). */
    @Test
    public void cancelRouteEndsGuidanceAtTheMainMenu() throws Throwable {
        Object info = guide();
        option(waitFor("unnamed.RouteMenuScreen"), 12);
        waitFor("unnamed.NavigationMenuScreen");
        assertEquals((byte) 0, field(info, "mode"));
        Thread.sleep(2000);
        waitFor("unnamed.NavigationMenuScreen");
    }

    /**
     * The options list opened over guidance keeps its rows' wrapped labels through the screen's beat, which sets the
     * labels again: the list is drawn, its highlight follows the selection (the beat dropped them, the list's drawing
     * failed and the highlight stayed where it was while Down moved the selection).
     */
    @Test
    public void theOptionsListOverGuidanceKeepsItsLabelsThroughTheBeat() throws Throwable {
        guide();
        Object items = field(waitFor("unnamed.RouteMenuScreen"), "items");
        key(-6);
        Thread.sleep(1500);
        key(-2);
        for (Object item : (Object[]) items) {
            if (item != null && (Boolean) field(item, "enabled")) {
                assertTrue(field(item, "label") + "", field(item, "labelChars") != null);
            }
        }
        key(-7);
    }
}

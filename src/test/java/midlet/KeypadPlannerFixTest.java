package midlet;

import static midlet.KeypadStartTest.controller;
import static midlet.KeypadStartTest.field;
import static midlet.KeypadStartTest.home;
import static midlet.KeypadStartTest.key;
import static midlet.KeypadStartTest.openRow;
import static midlet.KeypadStartTest.start;
import static midlet.KeypadStartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The route planner of the keypad program driven with its keys, the position coming from its position source. */
public class KeypadPlannerFixTest {

    /**
     * "To" opens the place menu (600); an address found there is the destination and the planner shows again; Drive
     * asks for the route from the own position, which the request carries as the source's fix (without it the
     * stand-in refuses a start it cannot place), and the route is taken into the route store; then guidance follows
     * the position as it moves, on the guidance screen that the navigator shows when guidance starts, whose Menu leads
     * back to the planner.
     */
    @Test
    public void theDestinationChosenInThePlaceMenuIsDrivenToFromTheFix() throws Throwable {
        System.setProperty("stub.location.lat", "51.5074");
        System.setProperty("stub.location.lon", "-0.1278");
        start();
        Object app = controller.getField("current").get(null);
        Object info = app.getClass().getField("routeInfo").get(app);
        MethodHandles.publicLookup().unreflect(app.getClass().getMethod("setConnected", boolean.class)).invoke(app, true);
        Object fix = info.getClass().getField("gpsFix").get(info);
        for (long end = System.currentTimeMillis() + 5000; !field(fix, "latitudeE6").equals(51507400) && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
        assertEquals(51507400, field(fix, "latitudeE6"));
        int routes = (Integer) field(info, "routeCount");
        openRow(home(), 0);
        waitFor("unnamed.PlannerScreen");
        key(-1);
        key(-5); // "To"
        openRow(waitFor("unnamed.PlacePickerScreen"), 1);
        waitFor("unnamed.SettingsForm");
        MethodHandles.publicLookup().unreflect(controller.getMethod("searchFor", String.class)).invoke(app, "York");
        waitFor("unnamed.AddressListScreen");
        key(-5);
        Object planner = waitFor("unnamed.PlannerScreen");
        // the destination row shows the address found (it showed the search's country, "GB--")
        assertTrue(((String) field(((Object[]) field(planner, "rows"))[0], "text")).startsWith("York, "));
        assertTrue(((Byte) field(info.getClass().getField("destination").get(info), "type")).byteValue() != -1);
        key(-5); // Drive
        for (long end = System.currentTimeMillis() + 10000; (Integer) field(info, "routeCount") == routes && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
        assertEquals(routes + 1, field(info, "routeCount"));
        assertEquals((byte) 12, field(field(info, "routeOrigin"), "type"));
        // the route arrived (mode 2): guidance starts and follows the moving position (mode 4)
        for (long end = System.currentTimeMillis() + 10000; !field(info, "mode").equals((byte) 4) && System.currentTimeMillis() < end; ) {
            System.setProperty("stub.location.lon", String.valueOf(Double.parseDouble(System.getProperty("stub.location.lon")) - 0.001));
            Thread.sleep(500);
        }
        assertEquals((byte) 4, field(info, "mode"));
        Object guidance = waitFor("unnamed.RouteMenuScreen"); // the guidance map (400), not the planner asking for an origin
        // its map draws the route's links around the position (the route's map units and origin are the position's)
        Object map = field(field(field(guidance, "handler"), "waiting"), "mapView");
        for (long end = System.currentTimeMillis() + 10000; (Integer) field(map, "linkCount") == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
        assertTrue((Integer) field(map, "linkCount") > 0);
        // its Menu (right soft key) leaves guidance for the planner (it had no command; the route's progress stayed under it)
        key(-7);
        assertEquals(planner, waitFor("unnamed.PlannerScreen"));
    }

    /** The planner's third row walks (navigate 1, the route pages) and reads Walk, text 426 as the options' Walk (it read text 100, "Choose the destination"). */
    @Test
    public void thePlannersWalkRowReadsWalk() throws Throwable {
        start();
        openRow(home(), 0);
        Object walkRow = ((Object[]) field(waitFor("unnamed.PlannerScreen"), "rows"))[2];
        assertEquals(KeypadStartTest.loader.loadClass("unnamed.Strings").getMethod("get", int.class).invoke(null, 426), field(walkRow, "text"));
        key(-7);
    }

    /** The planner's position state (NavController.getStatusMessage, texts 242-244) names a fix found. */
    @Test
    public void thePlannerNamesTheFixFound() throws Throwable {
        System.setProperty("stub.location.lat", "51.5074");
        System.setProperty("stub.location.lon", "-0.1278");
        start();
        Object app = controller.getField("current").get(null);
        Object fix = field(app.getClass().getField("routeInfo").get(app), "gpsFix");
        for (long end = System.currentTimeMillis() + 5000; !field(fix, "latitudeE6").equals(51507400) && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
        openRow(home(), 0);
        String state = new String((char[]) field(waitFor("unnamed.PlannerScreen"), "addressChars"));
        assertTrue(state, state.startsWith("Position ")); // found / trouvée
        key(-7);
    }

    /**
     * The planner's heading band (its paintHeader: a line over the screen's width and the position state centred
     * under it) is painted above the "To" heading and the rows.
     */
    @Test
    public void thePlannerPaintsItsPositionStateAtTheTop() throws Throwable {
        start();
        openRow(home(), 0);
        Object planner = waitFor("unnamed.PlannerScreen");
        Method paint = KeypadStartTest.loader.loadClass("unnamed.Widget").getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        int band = (Integer) field(planner, "headerHeight");
        int width = (Integer) field(planner, "width");
        Image image = Image.createImage(width, 2 * band);
        MethodHandles.lookup().unreflect(paint).invoke(planner, image.getGraphics());
        int[] line = new int[width];
        image.getRGB(line, 0, width, 0, 0, width, 1);
        int lineInk = 0;
        for (int x = 0; x < width; x++) {
            lineInk += (line[x] & 0xFFFFFF) == 0 ? 1 : 0;
        }
        int from = width;
        int to = -1;
        for (int y = 1; y < band; y++) {
            image.getRGB(line, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                from = (line[x] & 0xFFFFFF) == 0 ? Math.min(from, x) : from;
                to = (line[x] & 0xFFFFFF) == 0 ? x : to;
            }
        }
        assertEquals(width, lineInk);
        // the state and its icon (2 px apart) are centred as a pair
        assertTrue(from + " " + to, from > 0 && Math.abs(from + to + 1 - width) <= ((Image) field(planner, "addressImage")).getWidth() + 4);
        key(-7);
    }

    /**
     * Drive while the position source runs without a fix shows the wait ("Calculating...") until the fix comes; its
     * Close (right soft key) leaves the wait for the planner, the state as before Drive.
     */
    @Test
    public void theWaitForTheFixIsLeftWithClose() throws Throwable {
        System.clearProperty("stub.location.lat");
        System.clearProperty("stub.location.lon");
        start();
        Object app = controller.getField("current").get(null);
        Object info = app.getClass().getField("routeInfo").get(app);
        MethodHandles.publicLookup().unreflect(app.getClass().getMethod("setConnected", boolean.class)).invoke(app, true);
        Object fix = info.getClass().getField("gpsFix").get(info);
        for (long end = System.currentTimeMillis() + 5000; field(fix, "flags").equals(1) && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
        openRow(home(), 0);
        waitFor("unnamed.PlannerScreen");
        key(-1);
        key(-5); // "To"
        openRow(waitFor("unnamed.PlacePickerScreen"), 1);
        waitFor("unnamed.SettingsForm");
        MethodHandles.publicLookup().unreflect(controller.getMethod("searchFor", String.class)).invoke(app, "York");
        waitFor("unnamed.AddressListScreen");
        key(-5);
        Object planner = waitFor("unnamed.PlannerScreen");
        Object mode = field(info, "mode");
        key(-5); // Drive
        waitFor("unnamed.TrackListScreen");
        assertEquals((byte) 1, field(info, "mode"));
        key(-7); // Close
        assertEquals(planner, waitFor("unnamed.PlannerScreen"));
        assertEquals(mode, field(info, "mode"));
    }

    /**
     * The planner's Show on map (its fourth row) shows the destination on the map: the map handler asks for its view
     * (it showed the map screen with no view asked for, an empty grey map); the map's Menu leads back to the planner.
     */
    @Test
    public void showOnMapShowsTheDestinationOnTheMap() throws Throwable {
        start();
        Object app = controller.getField("current").get(null);
        Object info = app.getClass().getField("routeInfo").get(app);
        openRow(home(), 0);
        waitFor("unnamed.PlannerScreen");
        key(-1);
        key(-5); // "To"
        openRow(waitFor("unnamed.PlacePickerScreen"), 1);
        waitFor("unnamed.SettingsForm");
        MethodHandles.publicLookup().unreflect(controller.getMethod("searchFor", String.class)).invoke(app, "York");
        waitFor("unnamed.AddressListScreen");
        key(-5);
        Object planner = waitFor("unnamed.PlannerScreen");
        key(-2);
        key(-2);
        key(-5); // Show on map
        Object map = waitFor("unnamed.PlaceMapScreen");
        for (long end = System.currentTimeMillis() + 5000; field(map, "mapImage") == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
        assertTrue(field(map, "mapImage") != null);
        assertEquals(info.getClass().getField("destination").get(info), field(field(map, "mapControl"), "destination"));
        key(-7);
        assertEquals(planner, waitFor("unnamed.PlannerScreen"));
    }

    /** The planner's options' Show on map (the third option, as the row of that name) shows the destination on the map (it opened the address form). */
    @Test
    public void theShowOnMapOptionShowsTheDestinationOnTheMap() throws Throwable {
        Object planner = plannerToYork();
        key(-6);
        key(-2);
        key(-2);
        key(-6); // Show on map
        Object map = waitFor("unnamed.PlaceMapScreen");
        Object info = field(controller.getField("current").get(null), "routeInfo");
        assertEquals(field(info, "destination"), field(field(map, "mapControl"), "destination"));
        key(-7);
        assertEquals(planner, waitFor("unnamed.PlannerScreen"));
    }

    /** The planner's options' Send opens the SMS send screen (701) with the destination (it showed the planner again). */
    @Test
    public void theSendOptionOpensTheSmsSendScreen() throws Throwable {
        Object planner = plannerToYork();
        key(-6);
        key(-2);
        key(-2);
        key(-2);
        key(-6); // Send
        waitFor("unnamed.SaveNameDialog");
        key(-7);
        assertEquals(planner, waitFor("unnamed.PlannerScreen"));
    }

    /** Walk without a fix asks for its start (the place chooser, planner mode 9) instead of a route from the unknown own position (0 m from 0,0). */
    @Test
    public void walkWithoutAFixAsksForTheStart() throws Throwable {
        System.clearProperty("stub.location.lat");
        System.clearProperty("stub.location.lon");
        plannerToYork();
        key(-2);
        key(-5); // Walk
        waitFor("unnamed.RouteDetailsScreen");
        Object app = controller.getField("current").get(null);
        assertEquals(9, field(app.getClass().getMethod("getScreen", int.class).invoke(app, 300), "mode"));
    }

    /** The planner with York (the address search's first result) as the destination. */
    private static Object plannerToYork() throws Throwable {
        start();
        Object app = controller.getField("current").get(null);
        openRow(home(), 0);
        waitFor("unnamed.PlannerScreen");
        key(-1);
        key(-5); // "To"
        openRow(waitFor("unnamed.PlacePickerScreen"), 1);
        waitFor("unnamed.SettingsForm");
        MethodHandles.publicLookup().unreflect(controller.getMethod("searchFor", String.class)).invoke(app, "York");
        waitFor("unnamed.AddressListScreen");
        key(-5);
        return waitFor("unnamed.PlannerScreen");
    }

    /** The navigator's poll keeps the route state's location at the source's fix. */
    @Test
    public void theStateLocationFollowsTheFix() throws Throwable {
        System.setProperty("stub.location.lat", "51.6");
        System.setProperty("stub.location.lon", "-0.2");
        start();
        Object app = controller.getField("current").get(null);
        Object info = app.getClass().getField("routeInfo").get(app);
        MethodHandles.publicLookup().unreflect(app.getClass().getMethod("setConnected", boolean.class)).invoke(app, true);
        Object location = info.getClass().getField("location").get(info);
        for (long end = System.currentTimeMillis() + 5000; !field(location, "lat").equals(51600000) && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
        assertEquals(51600000, field(location, "lat"));
        assertEquals(-200000, field(location, "lon"));
    }
}

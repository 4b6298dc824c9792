package midlet;

import static midlet.KeypadStartTest.canvas;
import static midlet.KeypadStartTest.controller;
import static midlet.KeypadStartTest.field;
import static midlet.KeypadStartTest.home;
import static midlet.KeypadStartTest.key;
import static midlet.KeypadStartTest.loader;
import static midlet.KeypadStartTest.screen;
import static midlet.KeypadStartTest.start;
import static midlet.KeypadStartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import java.lang.invoke.MethodHandles;

import org.junit.Test;

/** The route planner's walk mode: route options from the server, shown on the route map, and the trip details. */
public class KeypadRouteOptionsTest {

    private static Object place(int lat, int lon) throws Throwable {
        Object place = MethodHandles.publicLookup().unreflectConstructor(
                loader.loadClass("unnamed.AddressItem").getConstructor(byte.class)).invoke((byte) 1);
        MethodHandles.publicLookup().unreflectSetter(place.getClass().getField("tag")).invoke(place, lat);
        MethodHandles.publicLookup().unreflectSetter(place.getClass().getField("value")).invoke(place, lon);
        return place;
    }

    /**
     * Walk (travel mode 1) asks the route options handler for its pages (request 21); the page offered has its
     * entries' map asked for (request 6) and shown on the route map (500), whose "Trip details" opens 502 with the
     * page's distance, the straight-line distance of the two places; its Back (right soft key) returns to the map,
     * whose options end with the canvas's Back (the map had only the first 12 of its 15 commands), which leads to
     * the menu: the wait message ("Getting route options...") closed when the map came; a second walk shows its map.
     */
    @Test
    public void walkShowsTheRouteMapAndItsTripDetails() throws Throwable {
        route(1);
        Object map = waitFor("unnamed.RouteMapScreen");
        Object tripDetails = ((Object[]) field(map, "itemButtons"))[3];
        MethodHandles.publicLookup().unreflect(map.getClass().getMethod("onItemActivated", loader.loadClass("unnamed.MenuItem"))).invoke(map, tripDetails);
        Object details = waitFor("unnamed.DetailsScreen");
        assertEquals(1001, field(field(field(details, "host"), "currentPage"), "pageWidth"));
        assertNotNull(field(details, "valueTitle")); // the distance shown, read when the screen is shown
        key(-7);
        assertEquals(map, waitFor("unnamed.RouteMapScreen"));
        backIsTheLastOption(map);
        assertEquals("unnamed.NavigationMenuScreen", screen().getClass().getName()); // not the wait message
        route(1); // a second walk shows its map too
        assertEquals(map, waitFor("unnamed.RouteMapScreen"));
    }

    /** The route map's view is asked for at the size of its map area, so its image fills it (it came at 240x320, the stand-in's size for none). */
    @Test
    public void theRouteMapsViewFillsTheMap() throws Throwable {
        route(1);
        Object map = waitFor("unnamed.RouteMapScreen");
        Object image = null;
        for (long end = System.currentTimeMillis() + 5000; image == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
            image = field(map, "mapImage");
        }
        assertNotNull(image);
        assertEquals(field(map, "viewWidth") + "x" + field(map, "viewHeight"),
                ((javax.microedition.lcdui.Image) image).getWidth() + "x" + ((javax.microedition.lcdui.Image) image).getHeight());
    }

    /** The route map's view shows the route: its line runs from the page's place (the view's centre) towards the start, south of it. */
    @Test
    public void theRouteMapsViewDrawsTheRoute() throws Throwable {
        route(1);
        Object map = waitFor("unnamed.RouteMapScreen");
        javax.microedition.lcdui.Image image = null;
        for (long end = System.currentTimeMillis() + 5000; image == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
            image = (javax.microedition.lcdui.Image) field(map, "mapImage");
        }
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, image.getWidth() / 2, image.getHeight() / 2 + 10, 1, 1);
        assertEquals(0x2050e0, rgb[0] & 0xffffff);
    }

    /** The trip details name the route's two places under From and To and label the distance and the time (they read Date over the destination, Arrivée over an empty place, Destination and Vitesse). */
    @Test
    public void theTripDetailsNameTheStartAndTheDestination() throws Throwable {
        route(1);
        Object map = waitFor("unnamed.RouteMapScreen");
        Object app = controller.getField("current").get(null);
        Object info = app.getClass().getField("routeInfo").get(app);
        MethodHandles.publicLookup().unreflectSetter(loader.loadClass("unnamed.DataItem").getField("displayText")).invoke(field(info, "origin"), "Start");
        MethodHandles.publicLookup().unreflectSetter(loader.loadClass("unnamed.DataItem").getField("displayText")).invoke(field(info, "destination"), "York");
        MethodHandles.publicLookup().unreflect(map.getClass().getMethod("onItemActivated", loader.loadClass("unnamed.MenuItem"))).invoke(map, ((Object[]) field(map, "itemButtons"))[3]);
        Object details = waitFor("unnamed.DetailsScreen");
        assertEquals("Départ: Start, Arrivée: York, Distance:, Durée:", new String((char[]) field(details, "labelDate")) + " " + field(details, "titleText")
                + ", " + new String((char[]) field(details, "labelTime")) + " " + field(details, "speedText")
                + ", " + new String((char[]) field(details, "labelTitle")) + ", " + new String((char[]) field(details, "labelSpeed")));
    }

    /** A one-page route's map has no Next step on its right soft key (not in its options either; the key showed it and said the map was loading). */
    @Test
    public void aOnePageRoutesMapOffersNoNextStepKey() throws Throwable {
        route(1);
        Object map = waitFor("unnamed.RouteMapScreen");
        for (long end = System.currentTimeMillis() + 5000; field(map, "mapImage") == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
        }
        assertNotSame(((Object[]) field(map, "itemButtons"))[1], field(field(canvas, "currentPage"), "rightItem"));
    }

    /** The route map's Send (the place at the cursor) opens the SMS send screen (701) (it showed 'Here' and the place's position). */
    @Test
    public void theRouteMapsSendOpensTheSmsSendScreen() throws Throwable {
        route(1);
        Object map = waitFor("unnamed.RouteMapScreen");
        MethodHandles.publicLookup().unreflect(map.getClass().getMethod("onItemActivated", loader.loadClass("unnamed.MenuItem"))).invoke(map, ((Object[]) field(map, "itemButtons"))[9]);
        waitFor("unnamed.SaveNameDialog");
        key(-7);
        assertEquals(map, waitFor("unnamed.RouteMapScreen"));
    }

    /**
     * The route map's Cancel route asks 'Cancel the route?': No shows the map again, Yes the planner (the question stayed, no key left it),
     * whose Menu leads to the main menu (the walk's answer had put the main menu over the planner, Yes dropped it, no key left the planner).
     */
    @Test
    public void cancelRouteOnTheRouteMapIsAnswered() throws Throwable {
        route(1);
        Object map = waitFor("unnamed.RouteMapScreen");
        Object cancel = ((Object[]) field(map, "itemButtons"))[12];
        MethodHandles.publicLookup().unreflect(map.getClass().getMethod("onItemActivated", loader.loadClass("unnamed.MenuItem"))).invoke(map, cancel);
        waitFor("unnamed.InfoScreen");
        key(-7); // No
        assertEquals(map, waitFor("unnamed.RouteMapScreen"));
        MethodHandles.publicLookup().unreflect(map.getClass().getMethod("onItemActivated", loader.loadClass("unnamed.MenuItem"))).invoke(map, cancel);
        waitFor("unnamed.InfoScreen");
        key(-6); // options: the first is yes
        key(-6);
        waitFor("unnamed.PlannerScreen");
        key(-7);
        waitFor("unnamed.NavigationMenuScreen");
    }

    /** The route map's zoom bar (#, pan mode 3): its one option, Exit (the canvas's command 7), leaves the bar. */
    @Test
    public void exitLeavesTheRouteMapsZoomBar() throws Throwable {
        route(1);
        Object map = waitFor("unnamed.RouteMapScreen");
        key('#');
        assertEquals(3, field(map, "mode"));
        key(-6);
        key(-6); // Exit
        assertEquals(1, field(map, "mode"));
    }

    /** Drive (request 4) from a place of the places nearby (a DetailedAddressItem, as Walk's start chooser gives) gets its route (the request wrote the place in its record form, which the server cannot read). */
    @Test
    public void driveFromAPlaceNearbyGetsItsRoute() throws Throwable {
        start();
        Object place = MethodHandles.publicLookup().unreflectConstructor(loader.loadClass("unnamed.DetailedAddressItem").getConstructor()).invoke();
        MethodHandles.publicLookup().unreflectSetter(place.getClass().getField("tag")).invoke(place, 51507000);
        MethodHandles.publicLookup().unreflectSetter(place.getClass().getField("value")).invoke(place, -127000);
        Object info = field(controller.getField("current").get(null), "routeInfo");
        int routes = (Integer) field(info, "routeCount");
        route(2, place);
        for (long end = System.currentTimeMillis() + 10000; (Integer) field(info, "routeCount") == routes && System.currentTimeMillis() < end; Thread.sleep(100)) {
        }
        assertEquals(routes + 1, field(info, "routeCount"));
        Object calculator = MethodHandles.publicLookup().unreflect(controller.getMethod("getRouteCalculator")).invoke(controller.getField("current").get(null));
        MethodHandles.publicLookup().unreflect(calculator.getClass().getMethod("resetRoute", boolean.class)).invoke(calculator, true); // no guidance for the tests after
        home();
    }

    /** The planner's travel mode (0 drive before a fix, 1 walk) asks for the route options between two places. */
    private static void route(int mode) throws Throwable {
        start();
        route(mode, place(51507000, -127000));
    }

    private static void route(int mode, Object origin) throws Throwable {
        start();
        home();
        Object app = controller.getField("current").get(null);
        Object info = app.getClass().getField("routeInfo").get(app);
        MethodHandles.publicLookup().unreflect(app.getClass().getMethod("setConnected", boolean.class)).invoke(app, true);
        MethodHandles.publicLookup().unreflectSetter(info.getClass().getField("origin")).invoke(info, origin);
        MethodHandles.publicLookup().unreflectSetter(info.getClass().getField("destination")).invoke(info, place(51516000, -127000));
        Object planner = MethodHandles.publicLookup().unreflect(app.getClass().getMethod("getScreen", int.class)).invoke(app, 300);
        // from the planner's screen, as the user walks
        MethodHandles.publicLookup().unreflect(app.getClass().getMethod("showScreen", int.class)).invoke(app, 300);
        waitFor("unnamed.PlannerScreen");
        MethodHandles.publicLookup().unreflect(planner.getClass().getMethod("navigate", int.class, boolean.class, boolean.class)).invoke(planner, mode, false, false);
    }

    /** The last of a screen's options, chosen by up from the first, is the canvas's Back, which leaves the screen. */
    private static void backIsTheLastOption(Object screen) throws Throwable {
        key(-6); // options
        key(-1);
        Object panel = field(canvas, "currentPanel");
        Object back = ((Object[]) field(canvas, "items"))[0];
        assertEquals(back, ((Object[]) field(panel, "items"))[((Integer) field(panel, "selectedRow")).intValue()]);
        key(-6);
        assertNotSame(screen, screen());
    }

    /** Drive before a fix lands on the route's list (503) of its request mode 0: its options (show on map ... Back) lead on or back. */
    @Test
    public void driveBeforeAFixListsTheRouteWithItsOptions() throws Throwable {
        route(0);
        backIsTheLastOption(waitFor("unnamed.MainMenuScreen"));
    }

    /** The fire key on the route's list (503) selects the route (its handleSelection): its map (500) is shown. */
    @Test
    public void fireOnTheRouteListShowsItsMap() throws Throwable {
        route(0);
        waitFor("unnamed.MainMenuScreen");
        key(-5);
        waitFor("unnamed.RouteMapScreen");
    }
}

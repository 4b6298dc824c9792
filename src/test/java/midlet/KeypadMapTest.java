package midlet;

import static midlet.KeypadStartTest.field;
import static midlet.KeypadStartTest.key;
import static midlet.KeypadStartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;

import org.junit.Test;

/**
 * A place shown on the map: the map screen draws the view the server answers; a number key pans it (a new view to the east), the zoom bar zooms it out.
 */
public class KeypadMapTest {

    /** The header of the map view the map handler shows, once it differs from the one given and is drawn. */
    private static Object view(Object map, Object previous) throws Throwable {
        Object header = null;
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            header = field(field(field(map, "mapControl"), "activeLayer"), "header");
            if (header != previous && field(map, "mapImage") != null && field(header, "loaded").equals(Boolean.TRUE)
                    && field(header, "cache") != null) { // the painter decodes the image after the view is read
                return header;
            }
        }
        throw new AssertionError("no new map view");
    }

    @Test
    public void aPlaceShownOnTheMapIsDrawnPannedAndZoomed() throws Throwable {
        KeypadStartTest.start();
        KeypadStartTest.home();
        // what the options of a place (address results, saved places) call for "show on map"
        Object app = KeypadStartTest.controller.getField("current").get(null);
        Object place = MethodHandles.publicLookup().unreflectConstructor(
                KeypadStartTest.loader.loadClass("unnamed.AddressItem").getConstructor(byte.class)).invoke((byte) 11);
        MethodHandles.publicLookup().unreflectSetter(place.getClass().getField("tag")).invoke(place, 53958000);
        MethodHandles.publicLookup().unreflectSetter(place.getClass().getField("value")).invoke(place, -1080000);
        MethodHandles.publicLookup().unreflect(app.getClass().getMethod("openMap", KeypadStartTest.loader.loadClass("unnamed.DataItem"))).invoke(app, place);
        Object map = waitFor("unnamed.PlaceMapScreen");
        Object first = view(map, null);
        assertNotNull(field(first, "cache"));

        key('6'); // half a screen to the east
        Object east = view(map, first);
        assertTrue(((Integer) field(east, "centerY")).intValue() > ((Integer) field(first, "centerY")).intValue());

        key('#'); // the zoom bar; down zooms out, select asks for the view
        key(-2);
        key(-2);
        key(-5);
        Object out = view(map, east);
        assertTrue(((Integer) field(out, "zoom")).intValue() > ((Integer) field(east, "zoom")).intValue());
    }

    /** The zoom bar's option Exit (the canvas's standard command 7) leaves the bar, as on the route map: it did nothing. */
    @Test
    public void exitLeavesThePlaceMapsZoomBar() throws Throwable {
        KeypadStartTest.start();
        KeypadStartTest.home();
        Object app = KeypadStartTest.controller.getField("current").get(null);
        Object place = MethodHandles.publicLookup().unreflectConstructor(
                KeypadStartTest.loader.loadClass("unnamed.AddressItem").getConstructor(byte.class)).invoke((byte) 11);
        MethodHandles.publicLookup().unreflectSetter(place.getClass().getField("tag")).invoke(place, 53958000);
        MethodHandles.publicLookup().unreflect(app.getClass().getMethod("openMap", KeypadStartTest.loader.loadClass("unnamed.DataItem"))).invoke(app, place);
        Object map = waitFor("unnamed.PlaceMapScreen");
        view(map, null);
        key('#');
        assertEquals(3, field(map, "mode"));
        key(-6);
        key(-6); // Exit
        assertEquals(1, field(map, "mode"));
    }

    /** The address results list's Show on map (its third option) shows the found place on the map, as the saved places' does. */
    @Test
    public void aFoundAddressIsShownOnTheMap() throws Throwable {
        KeypadStartTest.start();
        KeypadStartTest.home();
        Object app = KeypadStartTest.controller.getField("current").get(null);
        MethodHandles.publicLookup().unreflect(KeypadStartTest.controller.getMethod("searchFor", String.class)).invoke(app, "York");
        waitFor("unnamed.AddressListScreen");
        key(-6); // options: Open, Navigate, Show on map
        key(-2);
        key(-2);
        key(-5);
        assertNotNull(field(view(waitFor("unnamed.PlaceMapScreen"), null), "cache"));
        key(-7);
        waitFor("unnamed.AddressListScreen");
    }

    /** The first view of a place is asked for at the size of the map screen's view, so its image fills it (it came at 240x320, the stand-in's size for none). */
    @Test
    public void theFirstViewOfAPlaceFillsTheMap() throws Throwable {
        KeypadStartTest.start();
        KeypadStartTest.home();
        Object app = KeypadStartTest.controller.getField("current").get(null);
        // no map handler and screen made yet, as at the program's first map (an earlier test may have made them)
        ((java.util.Hashtable) field(field(app, "factory"), "handlers")).remove(Integer.valueOf(499));
        ((java.util.Hashtable) field(field(app, "factory"), "widgets")).remove(Integer.valueOf(499));
        Object place = MethodHandles.publicLookup().unreflectConstructor(
                KeypadStartTest.loader.loadClass("unnamed.AddressItem").getConstructor(byte.class)).invoke((byte) 11);
        MethodHandles.publicLookup().unreflectSetter(place.getClass().getField("tag")).invoke(place, 53958000);
        MethodHandles.publicLookup().unreflectSetter(place.getClass().getField("value")).invoke(place, -1080000);
        MethodHandles.publicLookup().unreflect(app.getClass().getMethod("openMap", KeypadStartTest.loader.loadClass("unnamed.DataItem"))).invoke(app, place);
        Object map = waitFor("unnamed.PlaceMapScreen");
        view(map, null);
        javax.microedition.lcdui.Image image = (javax.microedition.lcdui.Image) field(map, "mapImage");
        assertEquals(field(map, "viewWidth") + "x" + field(map, "viewHeight"), image.getWidth() + "x" + image.getHeight());
    }

    /** The map's Menu (right soft key) leads back to where the place was shown from: the progress screen ("Loading map...") of the map request closes when the map comes. */
    @Test
    public void theMapsMenuLeadsBack() throws Throwable {
        KeypadStartTest.start();
        Object menu = KeypadStartTest.home();
        Object app = KeypadStartTest.controller.getField("current").get(null);
        Object place = MethodHandles.publicLookup().unreflectConstructor(
                KeypadStartTest.loader.loadClass("unnamed.AddressItem").getConstructor(byte.class)).invoke((byte) 11);
        MethodHandles.publicLookup().unreflectSetter(place.getClass().getField("tag")).invoke(place, 53958000);
        MethodHandles.publicLookup().unreflect(app.getClass().getMethod("openMap", KeypadStartTest.loader.loadClass("unnamed.DataItem"))).invoke(app, place);
        view(waitFor("unnamed.PlaceMapScreen"), null);
        key(-7);
        assertEquals(menu, waitFor("unnamed.NavigationMenuScreen"));
    }

    /** The own position of the position source, once its fix is valid (lat and lon as the stand-in's properties give them) or gone (null). */
    static Object fix(String lat, String lon) throws Throwable {
        if (lat == null) {
            System.clearProperty("stub.location.lat");
            System.clearProperty("stub.location.lon");
        } else {
            System.setProperty("stub.location.lat", lat);
            System.setProperty("stub.location.lon", lon);
        }
        KeypadStartTest.start();
        Object app = KeypadStartTest.controller.getField("current").get(null);
        MethodHandles.publicLookup().unreflect(app.getClass().getMethod("setConnected", boolean.class)).invoke(app, true);
        Object info = app.getClass().getField("routeInfo").get(app);
        Object fix = info.getClass().getField("gpsFix").get(info);
        Object latitude = lat == null ? null : Integer.valueOf((int) Math.round(Double.parseDouble(lat) * 1000000));
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (lat == null ? !field(fix, "flags").equals(1) : field(fix, "flags").equals(1) && field(fix, "latitudeE6").equals(latitude)) {
                return fix;
            }
        }
        throw new AssertionError("the fix did not come or go");
    }

    /** The main menu's My location with a fix shows the own position on the map (it only became the current place: nothing showed). */
    @Test
    public void myLocationShowsTheFixOnTheMap() throws Throwable {
        fix("51.5074", "-0.1278");
        KeypadStartTest.openRow(KeypadStartTest.home(), 1);
        Object place = field(field(waitFor("unnamed.PlaceMapScreen"), "mapControl"), "destination");
        assertEquals((byte) 12, field(place, "type"));
        assertEquals(51507400, field(place, "tag"));
    }

    /**
     * On a place's map key 9 opens its traffic list (801: no traffic data), whose Close leads back to the map (it had no
     * soft key, no key left it); key 7 opens it too (it did nothing).
     */
    @Test
    public void theMapsTrafficKeysOpenItsTrafficListWhichCloseLeaves() throws Throwable {
        fix("51.5074", "-0.1278");
        KeypadStartTest.openRow(KeypadStartTest.home(), 1);
        Object map = waitFor("unnamed.PlaceMapScreen");
        for (int key : new int[] {'9', '7'}) {
            KeypadStartTest.key(key);
            waitFor("unnamed.TrafficScreen");
            KeypadStartTest.key(-7);
            assertEquals(map, waitFor("unnamed.PlaceMapScreen"));
        }
    }

    /** The map's Open (third option) makes the point at the cursor the planner's destination ("To: Unknown place" before). */
    @Test
    public void openMakesTheMapsPointThePlannersDestination() throws Throwable {
        fix("51.5074", "-0.1278");
        KeypadStartTest.openRow(KeypadStartTest.home(), 1);
        Object map = waitFor("unnamed.PlaceMapScreen");
        MethodHandles.publicLookup().unreflect(map.getClass().getMethod("runCommand", int.class)).invoke(map, 2); // Open
        waitFor("unnamed.PlannerScreen");
        Object app = KeypadStartTest.controller.getField("current").get(null);
        assertEquals(51507400, field(field(field(app, "routeInfo"), "destination"), "tag"));
    }

    /** My location before the first fix waits for the position; when the fix comes, the own position is shown on the map (nothing happened). */
    @Test
    public void myLocationWithoutAFixShowsThePositionOnTheMapWhenItComes() throws Throwable {
        fix(null, null);
        KeypadStartTest.openRow(KeypadStartTest.home(), 1);
        Thread.sleep(1000);
        assertTrue(!KeypadStartTest.screen().getClass().getName().equals("unnamed.PlaceMapScreen"));
        fix("53.958", "-1.08");
        Object place = field(field(waitFor("unnamed.PlaceMapScreen"), "mapControl"), "destination");
        assertEquals((byte) 12, field(place, "type"));
        assertEquals(53958000, field(place, "tag"));
    }

    /**
     * The place map's texts (text_enuk.bin/text_fr.bin) say what they lead to: the first option opens the zoom bar
     * (371, it said Pan), the bar marks street, city and country scales (330-332, they said North up, Heading up, 3D),
     * the option that asks for the traffic is 395 (it said GPS info), and a view asked for says the map is loading (131, it said No route).
     */
    @Test
    public void thePlaceMapsTextsSayWhatTheyDo() throws Throwable {
        KeypadStartTest.start();
        KeypadStartTest.home();
        Object app = KeypadStartTest.controller.getField("current").get(null);
        Object place = MethodHandles.publicLookup().unreflectConstructor(
                KeypadStartTest.loader.loadClass("unnamed.AddressItem").getConstructor(byte.class)).invoke((byte) 11);
        MethodHandles.publicLookup().unreflectSetter(place.getClass().getField("tag")).invoke(place, 53958000);
        MethodHandles.publicLookup().unreflect(app.getClass().getMethod("openMap", KeypadStartTest.loader.loadClass("unnamed.DataItem"))).invoke(app, place);
        Object map = waitFor("unnamed.PlaceMapScreen");
        view(map, null);
        Object[] options = (Object[]) field(map, "menuItems");
        assertEquals("Zoom", field(options[0], "label"));
        assertTrue(java.util.Arrays.asList("Traffic", "Trafic").contains(field(options[7], "label")));
        assertTrue(java.util.Arrays.asList("Loading map...", "Chargement...").contains(field(map, "noRouteText")));
        key('#');
        Object bar = field(map, "panController");
        String marks = new String((char[]) field(bar, "firstLabel")) + "/" + new String((char[]) field(bar, "secondLabel")) + "/"
                + new String((char[]) field(bar, "thirdLabel"));
        assertTrue(marks, marks.equals("Street/City/Country") || marks.equals("Rue/Ville/Pays"));
        key(-6);
        key(-6); // Exit
    }

    /**
     * The map's Select point opens the places nearby of the map's centre; their Search shows the places found on that map (it was closed,
     * the form stayed; then no markers). None lies in the view, so it first tells the first one's distance (the network thread looped
     * for ever in RouteScreen.countSteps: the view's axes were read crossed).
     */
    @Test
    public void placesNearTheMapsPointAreShownOnTheMap() throws Throwable {
        KeypadStartTest.start();
        KeypadStartTest.home();
        Object app = KeypadStartTest.controller.getField("current").get(null);
        Object place = MethodHandles.publicLookup().unreflectConstructor(
                KeypadStartTest.loader.loadClass("unnamed.AddressItem").getConstructor(byte.class)).invoke((byte) 11);
        MethodHandles.publicLookup().unreflectSetter(place.getClass().getField("tag")).invoke(place, 53958000);
        MethodHandles.publicLookup().unreflectSetter(place.getClass().getField("value")).invoke(place, -1080000);
        MethodHandles.publicLookup().unreflect(app.getClass().getMethod("openMap", KeypadStartTest.loader.loadClass("unnamed.DataItem"))).invoke(app, place);
        Object map = waitFor("unnamed.PlaceMapScreen");
        view(map, null);
        key(-6);
        key(-2);
        key(-5); // Select point
        waitFor("unnamed.RouteDetailsScreen");
        key(-6);
        key(-5); // Search
        waitFor("unnamed.DetailScreen");
        key(-7);
        assertEquals(map, waitFor("unnamed.PlaceMapScreen"));
        assertTrue(((Integer) field(field(map, "mapControl"), "pointCount")).intValue() > 0);
        assertTrue(field(map, "places") != null); // drawn as markers
    }

    /**
     * Select with nothing at the map's cursor puts the pin there and shows its point ("Here"); the map's next paint draws
     * the pin in the selected marker's double frame (its state was cleared before the frame was drawn: neither showed).
     */
    @Test
    public void selectWithNothingAtTheCursorFramesThePinOnTheMap() throws Throwable {
        KeypadStartTest.start();
        KeypadStartTest.home();
        Object app = KeypadStartTest.controller.getField("current").get(null);
        Object place = MethodHandles.publicLookup().unreflectConstructor(
                KeypadStartTest.loader.loadClass("unnamed.AddressItem").getConstructor(byte.class)).invoke((byte) 11);
        MethodHandles.publicLookup().unreflectSetter(place.getClass().getField("tag")).invoke(place, 53958000);
        MethodHandles.publicLookup().unreflectSetter(place.getClass().getField("value")).invoke(place, -1080000);
        MethodHandles.publicLookup().unreflect(app.getClass().getMethod("openMap", KeypadStartTest.loader.loadClass("unnamed.DataItem"))).invoke(app, place);
        Object map = waitFor("unnamed.PlaceMapScreen");
        view(map, null);
        key(-5);
        waitFor("unnamed.DetailScreen");
        Object pin = field(map, "selectedMarker");
        assertEquals(4, field(pin, "type"));
        // the map painted as the canvas paints it: the outer frame's top-left corner
        int x = (Integer) field(map, "originX") + (Short) field(pin, "x") - ((Short) field(pin, "width") + 1 >> 1) - 2;
        int y = (Integer) field(map, "originY") + (Short) field(pin, "y") - ((Short) field(pin, "height") + 1 >> 1) - 2;
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(
                (Integer) field(map, "screenWidth"), (Integer) field(map, "screenHeight"));
        java.lang.reflect.Method paint = KeypadStartTest.loader.loadClass("unnamed.MapScreen")
                .getDeclaredMethod("paintItems", javax.microedition.lcdui.Graphics.class);
        paint.setAccessible(true);
        paint.invoke(map, screen.getGraphics());
        int[] corner = new int[1];
        screen.getRGB(corner, 0, 1, x, y, 1, 1);
        assertEquals(Integer.toHexString(corner[0]), 0, corner[0] & 0xFFFFFF); // black
        key(-7);
        waitFor("unnamed.PlaceMapScreen");
    }
}

package midlet;

import static midlet.KeypadStartTest.controller;
import static midlet.KeypadStartTest.field;
import static midlet.KeypadStartTest.home;
import static midlet.KeypadStartTest.key;
import static midlet.KeypadStartTest.openRow;
import static midlet.KeypadStartTest.start;
import static midlet.KeypadStartTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Places nearby of the keypad program, driven with its keys in the running MIDlet (KeypadStartTest's helper). */
public class KeypadNearbyTest {

    /**
     * Points of interest near a found address: the address chosen from the place menu (600) becomes the place, the
     * search answers 20 places and a next row, which asks for the rest (the stand-in has more than 20 near any place).
     */
    @Test
    public void placesNearAnAddressArePagedByTwenty() throws Throwable {
        Object pages = placesNearAnAddress();
        Object nearby = field(pages, "state");
        java.lang.reflect.Field rows = KeypadStartTest.loader.loadClass("unnamed.BaseScreen").getDeclaredField("items");
        rows.setAccessible(true);
        for (long end = System.currentTimeMillis() + 5000; ((Vector) rows.get(pages)).size() < 22 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertEquals(22, ((Vector) rows.get(pages)).size()); // 20 places, the footer and the next row
        for (int i = 0; i < 30 && ((Integer) field(pages, "selectedIndex")).intValue() != 21; i++) {
            key(-2);
        }
        key(-5); // the next row
        for (long end = System.currentTimeMillis() + 5000; ((Integer) field(nearby, "offset")).intValue() != 20 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertEquals(20, ((Integer) field(nearby, "offset")).intValue());
        assertEquals(field(nearby, "total"), field(nearby, "end")); // the last page
        assertTrue(((Integer) field(nearby, "total")).intValue() > 20);
        for (long end = System.currentTimeMillis() + 5000; ((Vector) rows.get(pages)).size() == 22 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        // the shown rows are the last page's: the previous row, its header and the places past 20
        assertEquals(((Integer) field(nearby, "total")).intValue() - 20 + 2, ((Vector) rows.get(pages)).size());
    }

    /**
     * A row of the places near an address (612) sets its distance off from the unit with the program's hard space
     * ('\032', TextUtil.formatDistance's separator): the row draws it as a space (the device font drew a box).
     */
    @Test
    public void aRowsDistanceAndUnitAreDrawnWithASpaceBetween() throws Throwable {
        Object row = ((Object[]) field(placesNearAnAddress(), "items"))[0];
        for (long end = System.currentTimeMillis() + 5000; field(row, "text") == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        String text = (String) field(row, "text");
        assertTrue(text, text.matches(".*, [0-9.]+\032k?m(, .*)?"));
        int[][] drawn = new int[2][];
        for (int i = 0; i < 2; i++) {
            MethodHandles.publicLookup().unreflect(row.getClass().getMethod("setText", String.class)).invoke(row, i == 0 ? text : text.replace('\032', ' '));
            drawn[i] = paintRow(row, false);
        }
        assertArrayEquals(drawn[1], drawn[0]);
    }

    /** The pixels of the row painted 240 x 30, focused or not. */
    private static int[] paintRow(Object row, boolean focused) throws Throwable {
        Method paint = KeypadStartTest.loader.loadClass("unnamed.ListItem").getDeclaredMethod("paintItem", Graphics.class, int.class, boolean.class);
        paint.setAccessible(true);
        Image image = Image.createImage(240, 30);
        MethodHandles.lookup().unreflect(paint).invoke(row, image.getGraphics(), 30, focused);
        int[] drawn = new int[240 * 30];
        image.getRGB(drawn, 0, 240, 0, 0, 240, 30);
        return drawn;
    }

    /**
     * The place menu's current place (row 0) is the own position: without a fix it opens the address form, with a fix
     * at York the places are searched near it (it was an unset place, searched near London's centre, with or without a fix).
     */
    @Test
    public void theCurrentPlaceIsTheOwnPositionWhenThereIsAFix() throws Throwable {
        for (String lat : new String[] {null, "53.96"}) {
            KeypadMapTest.fix(lat, "-1.08");
            openRow(home(), 2);
            openRow(waitFor("unnamed.RouteDetailsScreen"), 1);
            openRow(waitFor("unnamed.PlacePickerScreen"), 0);
            waitFor(lat == null ? "unnamed.SettingsForm" : "unnamed.RouteDetailsScreen");
        }
        key(-6); // options: search
        key(-5);
        Object nearby = field(waitFor("unnamed.AddressResultsScreen"), "state");
        for (long end = System.currentTimeMillis() + 5000; ((Object[]) field(nearby, "items"))[0] == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertEquals(53960000, ((Integer) field(((Object[]) field(nearby, "items"))[0], "tag")).doubleValue(), 100000);
        backToLondon();
    }

    /** Search straight from the place row (the own position) is near the fix at Paris: the row's place was none, searched near London's centre. */
    @Test
    public void theOwnPositionsPlacesNearbyAreNearTheFix() throws Throwable {
        Object nearby = field(nearbyAtFix("48.8566", "2.3522"), "route");
        key(-6); // options: search
        key(-5);
        assertEquals(48856600, firstPlaceLatitude(nearby), 100000);
        backToLondon();
    }

    /** Before a fix, search from the place row waits for it and then searches near it (it went out without a position and was refused). */
    @Test
    public void theOwnPositionsSearchWaitsForTheFix() throws Throwable {
        Object nearby = field(nearbyAtFix(null, null), "route");
        key(-6); // options: search
        key(-5);
        KeypadMapTest.fix("48.8566", "2.3522");
        assertEquals(48856600, firstPlaceLatitude(nearby), 100000);
        backToLondon();
    }

    /** Closing the search's wait for the fix cancels it, to the place menu: the fix that comes then searches nothing (its results replaced the screen shown). */
    @Test
    public void aClosedWaitForTheFixSearchesNothing() throws Throwable {
        Object nearby = field(nearbyAtFix(null, null), "route");
        key(-6); // options: search
        key(-5);
        waitFor("unnamed.DetailScreen");
        key(-7); // its Close
        Object shown = waitFor("unnamed.PlacePickerScreen");
        KeypadMapTest.fix("48.8566", "2.3522");
        Thread.sleep(1500); // the position timer's beats
        assertEquals(shown, KeypadStartTest.screen());
        assertEquals(null, ((Object[]) field(nearby, "items"))[0]);
        backToLondon();
    }

    /** A fix that comes while the places nearby stay open is the place row's: opened at London, the search is near the fix at Paris (it stayed London's). */
    @Test
    public void theOwnPositionTakesTheFixWhileShown() throws Throwable {
        Object nearby = field(nearbyAtFix("51.5074", "-0.1278"), "route");
        KeypadMapTest.fix("48.8566", "2.3522");
        Thread.sleep(500); // the navigator's beat after the fix
        key(-6); // options: search
        key(-5);
        assertEquals(48856600, firstPlaceLatitude(nearby), 100000);
        backToLondon();
    }

    /** Below the Name field the Search row is drawn on the screen (it lay at x 359 without its text) and its select searches. */
    @Test
    public void theSearchRowIsShownAndSearches() throws Throwable {
        Object screen = nearbyAtFix("51.5074", "-0.1278");
        int[] drawn = paintRow(((Object[]) field(screen, "menuItems"))[3], true);
        assertTrue(java.util.Arrays.stream(drawn).anyMatch(c -> c != drawn[0]));
        Object nearby = field(screen, "route");
        key(-2); // from the Name field down to Search
        key(-5);
        assertEquals(51507400, firstPlaceLatitude(nearby), 100000);
    }

    /** Places nearby (610) opened from the main menu at the fix (none for null), an earlier search's first place cleared. */
    private static Object nearbyAtFix(String lat, String lon) throws Throwable {
        KeypadMapTest.fix(lat, lon);
        openRow(home(), 2);
        Object screen = waitFor("unnamed.RouteDetailsScreen");
        ((Object[]) field(field(screen, "route"), "items"))[0] = null; // an earlier search's
        return screen;
    }

    /** The latitude of the first place the search found, once its results are shown. */
    private static double firstPlaceLatitude(Object nearby) throws Throwable {
        waitFor("unnamed.AddressResultsScreen");
        for (long end = System.currentTimeMillis() + 5000; ((Object[]) field(nearby, "items"))[0] == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        return ((Integer) field(((Object[]) field(nearby, "items"))[0], "tag")).doubleValue();
    }

    /**
     * The other tests' position again, first moving: the route follower takes a fix standing still (no speed) as
     * jitter and keeps its last one, which would stay the test's for the next route.
     */
    private static void backToLondon() throws Throwable {
        System.setProperty("stub.location.speed", "5");
        KeypadMapTest.fix("51.5074", "-0.1278");
        java.lang.reflect.Field followed = KeypadStartTest.loader.loadClass("unnamed.GameState").getDeclaredField("pending");
        followed.setAccessible(true);
        for (long end = System.currentTimeMillis() + 5000; !field(followed.get(null), "latitudeE6").equals(51507400) && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        System.clearProperty("stub.location.speed");
        KeypadMapTest.fix(null, null); // then gone and back standing still, as the other tests' fixes are
        KeypadMapTest.fix("51.5074", "-0.1278");
    }

    /**
     * The Name's History (options, second) puts a name searched before in the Name, and Search asks for it; a new
     * opening starts with the Name empty (the return from the History ran the opening's clearing: the Name came back empty).
     */
    @Test
    public void theHistoryPutsANameSearchedBeforeInTheName() throws Throwable {
        Object screen = nearbyAtFix("51.5074", "-0.1278");
        for (int k : new int[] {'4', '9', '9', '9', '6'}) {
            key(k);
        }
        key(-2); // the Search row
        key(-5);
        waitFor("unnamed.AddressResultsScreen");
        openRow(home(), 2);
        Object name = ((Object[]) field(waitFor("unnamed.RouteDetailsScreen"), "menuItems"))[2];
        assertEquals(null, field(name, "text"));
        key(-6); // options: History
        key(-2);
        key(-5);
        Object history = waitFor("unnamed.ChoiceScreen");
        openRow(history, java.util.Arrays.asList((Object[]) field(history, "labels")).indexOf("Gym"));
        waitFor("unnamed.RouteDetailsScreen");
        assertEquals("Gym", field(name, "text"));
        key(-2);
        key(-5);
        waitFor("unnamed.AddressResultsScreen");
        assertEquals("Gym", field(field(screen, "route"), "queryText"));
    }

    /**
     * While a name is typed, the options' Close leaves the soft keys those of typing (the left one read the first command,
     * Search, and the right one Menu), and the right soft key ends the typing, the name kept, the screen's Options and Menu back;
     * the same letter key at once after that adds a letter (it took the ended typing's last key as pressed again: 'Pq').
     */
    @Test
    public void theSoftKeysWhileTypingKeepTheOptionsAndEndItAndItsMultiTap() throws Throwable {
        Object name = ((Object[]) field(nearbyAtFix("51.5074", "-0.1278"), "menuItems"))[2];
        Object bar = field(KeypadStartTest.canvas, "currentPage");
        key('7');
        key(-6);
        key(-7);
        assertEquals(3, field(bar, "mode"));
        key(-7);
        assertEquals(Boolean.FALSE, field(field(KeypadStartTest.canvas, "inputManager"), "active"));
        assertEquals("P", field(name, "text"));
        assertEquals(1, field(bar, "mode"));
        assertEquals(Boolean.TRUE, field(bar, "listShown"));
        key('7');
        key(-7);
        key('7');
        assertEquals("Ppp", field(name, "text"));
    }

    /** A search with nothing typed asks for any name: the Name field's hint was its text, sent as the query. */
    @Test
    public void anEmptyNameFieldSearchesForAnyName() throws Throwable {
        Object nearby = field(placesNearAnAddress(), "state");
        Object query = field(nearby, "queryText");
        assertTrue(String.valueOf(query), query == null || "".equals(query));
    }

    /** With a fix the place row names the own position (it said "No location": the GPS setting was never on). */
    @Test
    public void thePlaceRowNamesTheOwnPositionWithAFix() throws Throwable {
        KeypadMapTest.fix("51.5074", "-0.1278");
        openRow(home(), 2);
        Object row = ((Object[]) field(waitFor("unnamed.RouteDetailsScreen"), "menuItems"))[1];
        Object noLocation = KeypadStartTest.loader.loadClass("unnamed.Strings").getMethod("get", int.class).invoke(null, 484);
        assertNotEquals(noLocation, field(row, "text"));
    }

    /** The places near the first address found for York (the results screen 612). */
    private static Object placesNearAnAddress() throws Throwable {
        start();
        openRow(home(), 2);
        KeypadStartTest.nearbyPlaceAddress();
        Object app = controller.getField("current").get(null);
        MethodHandles.publicLookup().unreflect(controller.getMethod("searchFor", String.class)).invoke(app, "York");
        waitFor("unnamed.AddressListScreen");
        key(-5); // the first address is the place
        waitFor("unnamed.RouteDetailsScreen");
        key(-6); // options: search
        key(-5);
        return waitFor("unnamed.AddressResultsScreen");
    }

    /** The results' "Show on map" (the second option) shows the chosen place on the map screen (it showed an empty message). */
    @Test
    public void showOnMapShowsThePlaceOnTheMap() throws Throwable {
        Object nearby = field(placesNearAnAddress(), "state");
        for (long end = System.currentTimeMillis() + 5000; ((Object[]) field(nearby, "items"))[0] == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        key(-6); // options
        key(-2);
        key(-6);
        Object map = waitFor("unnamed.PlaceMapScreen");
        assertEquals(((Object[]) field(nearby, "items"))[0], field(field(map, "mapControl"), "destination"));
    }

    /**
     * The results' Navigate (command 4) opens the route planner (300) with the chosen place as its destination (it only
     * kept the place as the current one: the list stayed and the planner's To stayed unknown).
     */
    @Test
    public void navigateOpensThePlannerToThePlace() throws Throwable {
        Object results = placesNearAnAddress();
        Object nearby = field(results, "state");
        for (long end = System.currentTimeMillis() + 5000; ((Object[]) field(nearby, "items"))[0] == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        Object app = controller.getField("current").get(null);
        Object info = app.getClass().getField("routeInfo").get(app);
        Object before = field(info, "destination");
        MethodHandles.publicLookup().unreflect(results.getClass().getMethod("onCommand", KeypadStartTest.loader.loadClass("unnamed.MenuItem")))
                .invoke(results, ((Object[]) field(results, "buttons"))[4]);
        waitFor("unnamed.PlannerScreen");
        Object destination = field(info, "destination");
        MethodHandles.publicLookup().unreflectSetter(info.getClass().getField("destination")).invoke(info, before); // a set one is searched near without a fix
        assertEquals(field(((Object[]) field(nearby, "items"))[0], "tag"), field(destination, "tag"));
    }

    /** The places near an address (612) have the standard commands (123, Menu, Back): the right soft key is the canvas's Menu, which leaves. */
    @Test
    public void placesNearAreLeftByTheRightSoftKey() throws Throwable {
        Object results = placesNearAnAddress();
        assertEquals(((Object[]) field(KeypadStartTest.canvas, "items"))[6], field(field(KeypadStartTest.canvas, "currentPage"), "rightItem"));
        key(-7);
        assertNotSame(results, KeypadStartTest.screen());
    }

    /** Places nearby (610) has the standard commands: its right soft key ("menu") leads back to the main menu. */
    @Test
    public void placesNearbyIsLeftByTheRightSoftKey() throws Throwable {
        start();
        Object menu = home();
        openRow(menu, 2);
        waitFor("unnamed.RouteDetailsScreen");
        key(-7);
        assertEquals(menu, waitFor("unnamed.NavigationMenuScreen"));
    }
}

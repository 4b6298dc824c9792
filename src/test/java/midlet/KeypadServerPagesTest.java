package midlet;

import static midlet.KeypadStartTest.field;
import static midlet.KeypadStartTest.home;
import static midlet.KeypadStartTest.key;
import static midlet.KeypadStartTest.loader;
import static midlet.KeypadStartTest.openRow;
import static midlet.KeypadStartTest.start;
import static midlet.KeypadStartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.util.Vector;

import org.junit.Test;

/**
 * Server pages of the keypad program: the resource check (store "cdeck") brings the server's main
 * page (the stand-in has pages with the setting server.pages) into the page store, points of
 * interest shows it, and its rows ask the server for its pages.
 */
public class KeypadServerPagesTest {

    /** The program's resource check (store "cdeck") run again, and the page loader's index read again. */
    static void syncPages() throws Throwable {
        Object app = KeypadStartTest.controller.getField("current").get(null);
        Class state = loader.loadClass("unnamed.AppState");
        Object sync = MethodHandles.publicLookup().unreflectConstructor(state.getConstructor(KeypadStartTest.controller)).invoke(app);
        Object network = MethodHandles.publicLookup().unreflect(KeypadStartTest.controller.getMethod("getConnection")).invoke(app);
        MethodHandles.publicLookup().unreflect(state.getMethod("load", network.getClass(), String[].class, boolean.class, String.class))
                .invoke(sync, network, new String[] {"cdeck"}, true, "");
        java.lang.reflect.Field pages = loader.loadClass("unnamed.PageResources").getDeclaredField("loader");
        pages.setAccessible(true);
        Object index = pages.get(null);
        MethodHandles.publicLookup().unreflect(index.getClass().getMethod("clearCache")).invoke(index);
    }

    /**
     * GPS info (screen 110, the main page's last row) names the state of the position source in its title (its texts
     * were empty) and follows the fix while it is shown (it kept the fix it was opened with); its Send sends the position, and
     * shown again its options are Send, Menu and Back once (each showing added them again, and only the last Send answered).
     */
    @Test
    public void gpsInfoNamesTheStateAndFollowsTheFix() throws Throwable {
        System.setProperty("stub.location.lat", "51.5074");
        System.setProperty("stub.location.lon", "-0.1278");
        start();
        home();
        System.setProperty("server.pages", "Services");
        try {
            syncPages();
            Object app = app();
            MethodHandles.publicLookup().unreflect(app.getClass().getMethod("setConnected", boolean.class)).invoke(app, true);
            Object info = app.getClass().getField("routeInfo").get(app);
            Object fix = info.getClass().getField("gpsFix").get(info);
            for (long end = System.currentTimeMillis() + 5000; !field(fix, "latitudeE6").equals(51507400) && System.currentTimeMillis() < end; ) {
                Thread.sleep(100);
            }
            openRow(home(), 2);
            openRow(waitFor("unnamed.ScreenForm"), 5);
            Object gps = waitFor("unnamed.GpsInfoScreen");
            assertTrue(((char[]) field(gps, "titleText")).length > 0);
            String before = new String((char[]) field(gps, "latitudeText"));
            System.setProperty("stub.location.lat", "52.2");
            String now = before;
            for (long end = System.currentTimeMillis() + 10000; now.equals(before) && System.currentTimeMillis() < end; Thread.sleep(200)) {
                now = new String((char[]) field(gps, "latitudeText"));
            }
            assertTrue(before + " -> " + now, now.startsWith("52"));
            // its Send (the options' first) opens the SMS send screen with the position
            key(-6);
            key(-5);
            Object place = field(field(waitFor("unnamed.SaveNameDialog"), "host"), "targetAddress");
            assertEquals(52200000, field(place, "tag"));
            // shown again, its options are its three once, and the first, Send, opens the send screen again
            MethodHandles.publicLookup().unreflect(KeypadStartTest.controller.getMethod("goBack")).invoke(app);
            assertEquals(gps, waitFor("unnamed.GpsInfoScreen"));
            assertEquals(3, field(gps, "buttonCount"));
            key(-6);
            key(-5);
            waitFor("unnamed.SaveNameDialog");
        } finally {
            System.clearProperty("server.pages");
            System.clearProperty("stub.location.lat");
            System.clearProperty("stub.location.lon");
            syncPages();
            home();
        }
    }

    @Test
    public void gpsInfoShowsTheSpeedInItsUnit() throws Throwable {
        System.setProperty("stub.location.lat", "51.5074");
        System.setProperty("stub.location.lon", "-0.1278");
        System.setProperty("stub.location.speed", "13.9"); // 50 km/h
        start();
        home();
        System.setProperty("server.pages", "Services");
        try {
            syncPages();
            Object app = app();
            Object info = app.getClass().getField("routeInfo").get(app);
            Object fix = info.getClass().getField("gpsFix").get(info);
            for (long end = System.currentTimeMillis() + 5000; field(fix, "speed").equals(-1) && System.currentTimeMillis() < end; ) {
                Thread.sleep(100);
            }
            openRow(home(), 2);
            openRow(waitFor("unnamed.ScreenForm"), 5);
            Object gps = waitFor("unnamed.GpsInfoScreen");
            assertEquals("50 km/h", new String((char[]) field(gps, "speedText")));
            key(-7);
        } finally {
            System.clearProperty("server.pages");
            System.clearProperty("stub.location.lat");
            System.clearProperty("stub.location.lon");
            System.clearProperty("stub.location.speed");
            syncPages();
            home();
        }
    }

    private static Object app() throws Throwable {
        return KeypadStartTest.controller.getField("current").get(null);
    }

    /** Text typed into the main page's text field is still there when the user comes back to the page (it was emptied). */
    @Test
    public void textTypedOnAPageStaysWhenTheUserComesBack() throws Throwable {
        start();
        home();
        System.setProperty("server.pages", "Services");
        try {
            syncPages();
            openRow(home(), 2); // points of interest
            Object page = waitFor("unnamed.ScreenForm");
            openRow(page, 0);
            for (int k : new int[] {'9', '9', '9', '6', '6', '6', '7', '7', '7', '5', '5'}) {
                MethodHandles.publicLookup().unreflect(KeypadStartTest.canvas.getClass().getMethod("keyPressed", int.class)).invoke(KeypadStartTest.canvas, k);
                MethodHandles.publicLookup().unreflect(KeypadStartTest.canvas.getClass().getMethod("keyReleased", int.class)).invoke(KeypadStartTest.canvas, k);
            }
            key(-5);
            assertEquals("York", field(((Vector) field(page, "items")).elementAt(0), "text"));
            openRow(page, 5); // GPS info, and back
            waitFor("unnamed.GpsInfoScreen");
            key(-7);
            assertEquals(page, waitFor("unnamed.ScreenForm"));
            assertEquals("York", field(((Vector) field(page, "items")).elementAt(0), "text"));
            openRow(page, 0); // the clear key erases it again, for the other cases
            for (int i = 0; i < 4; i++) {
                key(-8);
            }
            key(-5);
            assertEquals("", field(((Vector) field(page, "items")).elementAt(0), "text"));
        } finally {
            System.clearProperty("server.pages");
            syncPages();
            home();
        }
    }

    @Test
    public void theMainPageAsksTheServerForItsPages() throws Throwable {
        start();
        home();
        System.setProperty("server.pages", "Services");
        try {
            syncPages();
            openRow(home(), 2); // points of interest
            Object page = waitFor("unnamed.ScreenForm");
            assertEquals("Services", field(page, "header")); // its title element, the heading drawn (it threw, then went to title, which nothing draws)
            Vector rows = (Vector) field(page, "items");
            assertEquals(6, rows.size());
            openRow(page, 5); // GPS info: its right soft key (Menu) leads back
            waitFor("unnamed.GpsInfoScreen");
            key(-7);
            assertEquals(page, waitFor("unnamed.ScreenForm"));
            // a search without a text: the server refuses it (once, not sent again) and the program says so
            java.io.PrintStream out = System.out;
            java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
            System.setOut(new java.io.PrintStream(log, true));
            try {
                openRow(page, 1);
                waitFor("unnamed.DetailScreen");
            } finally {
                System.setOut(out);
            }
            assertEquals(log.toString(), 1, log.toString().split("type 25/").length - 1);
            MethodHandles.publicLookup().unreflect(KeypadStartTest.controller.getMethod("goBack")).invoke(app());
            assertEquals(page, waitFor("unnamed.ScreenForm"));
            // the text typed on the keys (multi-tap) goes with the next page's request
            openRow(page, 0);
            for (int k : new int[] {'9', '9', '9', '6', '6', '6', '7', '7', '7', '5', '5'}) {
                MethodHandles.publicLookup().unreflect(KeypadStartTest.canvas.getClass().getMethod("keyPressed", int.class)).invoke(KeypadStartTest.canvas, k);
                MethodHandles.publicLookup().unreflect(KeypadStartTest.canvas.getClass().getMethod("keyReleased", int.class)).invoke(KeypadStartTest.canvas, k);
            }
            key(-5);
            openRow(page, 2); // weather
            Object weather = page;
            for (long end = System.currentTimeMillis() + 5000; weather == page && System.currentTimeMillis() < end; Thread.sleep(100)) {
                weather = waitFor("unnamed.ScreenForm");
            }
            Vector answer = (Vector) field(weather, "items");
            StringBuffer texts = new StringBuffer();
            for (int i = 0; i < answer.size(); i++) {
                texts.append(field(answer.elementAt(i), "text")).append('|');
            }
            assertTrue(texts.toString(), texts.toString().indexOf("query: York|") >= 0);
        } finally {
            System.clearProperty("server.pages");
            syncPages();
            home();
        }
    }
}

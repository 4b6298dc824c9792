package midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import server.NavServer;

/**
 * The keypad MIDlet started by MicroEmulator with the suite descriptor loads its data files and
 * shows the main menu, whose first row is the "plan route" text of its string table; the down key
 * moves the focus to the second row.
 */
public class KeypadStartTest {

    static Class controller;
    static ClassLoader loader;
    static Object canvas;

    /** Starts the MIDlet once in this JVM and waits for its first screen. */
    static synchronized Object start() throws Throwable {
        if (controller == null) {
            // the server stand-in on a free port, and the descriptor's server addresses pointed at it
            int port = NavServer.start(0).getAddress().getPort();
            String jad = new String(Files.readAllBytes(Paths.get(System.getProperty("suite.jad", "target/suite.jad"))), "UTF-8")
                    .replaceAll("(Param-Server[-A-Z]*: http://127.0.0.1:)\\d+", "$1" + port);
            File copy = File.createTempFile("keypad", ".jad");
            copy.deleteOnExit();
            Files.write(copy.toPath(), jad.getBytes("UTF-8"));
            Headless.main(new String[] {"--propertiesjad", copy.getPath(), "midlet.SonyEr"});
            for (long end = System.currentTimeMillis() + 20000; canvas == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
                MIDlet midlet = MIDletBridge.getCurrentMIDlet();
                if (midlet != null && midlet.getClass().getName().equals("midlet.SonyEr")) {
                    Class c = midlet.getClass().getClassLoader().loadClass("unnamed.ActionTarget");
                    Object app = c.getField("current").get(null);
                    if (app != null && MethodHandles.publicLookup().unreflect(c.getMethod("getCurrentScreen")).invoke(app) != null) {
                        controller = c;
                        loader = c.getClassLoader();
                        Field instance = loader.loadClass("unnamed.GameScreen").getDeclaredField("instance");
                        instance.setAccessible(true);
                        canvas = instance.get(null);
                    }
                }
            }
        }
        assertNotNull("no screen after the start", canvas);
        return screen();
    }

    // method handles, as reflection's generated accessors would be defined in the MIDlet's loader
    static Object screen() throws Throwable {
        return MethodHandles.publicLookup().unreflect(controller.getMethod("getCurrentScreen"))
                .invoke(controller.getField("current").get(null));
    }

    /** Goes back (the program's own back) to the main menu. */
    static Object home() throws Throwable {
        Object app = controller.getField("current").get(null);
        for (int i = 0; i < 10 && !screen().getClass().getName().equals("unnamed.NavigationMenuScreen"); i++) {
            MethodHandles.publicLookup().unreflect(controller.getMethod("goBack")).invoke(app);
            Thread.sleep(200);
        }
        return waitFor("unnamed.NavigationMenuScreen");
    }

    /** Waits a little for the screen of this class (screens are shown by the program's threads). */
    static Object waitFor(String name) throws Throwable {
        Object shown = screen();
        // shown from the network's thread, a screen tops the history before the canvas holds it and its commands
        for (long end = System.currentTimeMillis() + 20000; !(shown.getClass().getName().equals(name) && field(canvas, "document") == shown) && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shown = screen();
        }
        assertEquals(name, shown.getClass().getName());
        return shown;
    }

    /** The device's key (raw code, as the canvas gets it) goes down and up. */
    static void key(int code) throws Throwable {
        // as a user's, the key comes once the canvas's render thread has drawn (both would lay out the same text at once)
        Thread render = (Thread) field(canvas, "renderThread");
        for (long end = System.currentTimeMillis() + 2000; (render.getState() != Thread.State.WAITING || (Boolean) field(canvas, "needsRepaint")) && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        MethodHandles.publicLookup().unreflect(canvas.getClass().getMethod("keyPressed", int.class)).invoke(canvas, code);
        MethodHandles.publicLookup().unreflect(canvas.getClass().getMethod("keyReleased", int.class)).invoke(canvas, code);
        Thread.sleep(300); // the key repeater acts on the scheduler's thread
    }

    @Test
    public void startShowsTheMainMenuAndKeysMoveThroughIt() throws Throwable {
        start();
        Object menu = home();

        Object rows = field(menu, "items");
        assertEquals(6, ((java.util.Vector) rows).size());
        Object first = ((java.util.Vector) rows).elementAt(0);
        String planRoute = (String) loader.loadClass("unnamed.Strings").getMethod("get", int.class).invoke(null, 445);
        assertEquals(planRoute, field(first, "text"));
        assertEquals("Planifier", planRoute);
        int at = ((Integer) field(menu, "selectedIndex")).intValue();
        key(-2); // down
        assertEquals(at + 1, field(menu, "selectedIndex"));
        key(-1); // up
        // a held key repeats
        MethodHandles.publicLookup().unreflect(canvas.getClass().getMethod("keyPressed", int.class)).invoke(canvas, -2);
        Thread.sleep(1500);
        MethodHandles.publicLookup().unreflect(canvas.getClass().getMethod("keyReleased", int.class)).invoke(canvas, -2);
        assertTrue(((Integer) field(menu, "selectedIndex")).intValue() > at + 1);
    }

    /**
     * The left soft key opens the options list of the main menu (help, about); down and select
     * open the about screen, whose right soft key ("menu") leads back.
     */
    @Test
    public void softKeysOpenTheOptionsAndTheAboutScreenAndLeadBack() throws Throwable {
        start();
        Object menu = home();
        key(-6);
        Object panel = field(canvas, "currentPanel");
        assertEquals(Boolean.TRUE, field(panel, "shown"));
        assertEquals(2, field(panel, "itemCount"));
        key(-2);
        key(-6); // select
        Object about = waitFor("unnamed.AboutScreen");
        String version = new String((char[]) field(about, "versionText"));
        assertTrue(version, version.endsWith(" 1.0.0"));
        key(-7);
        assertEquals(menu, waitFor("unnamed.NavigationMenuScreen"));
    }

    /**
     * Points of interest opens the places nearby, whose place row chooses a place (screen 600), there the address form
     * on the default country, the picker changes it; a street typed with the number keys (multi-tap) and the search row
     * send the search, whose answer is the results list.
     */
    @Test
    public void addressSearchTypedOnTheKeysShowsTheResults() throws Throwable {
        start();
        openRow(home(), 2);
        Object form = nearbyPlaceAddress();
        // the form shows the default country and has the focus on its first field
        assertEquals("GB--", field(((Object[]) field(form, "menuItems"))[0], "text"));
        // the country row opens the picker; "3" keeps the countries starting with d, e or f
        key(-1);
        key(-5);
        Object picker = waitFor("unnamed.AlphabetPicker");
        key('3');
        // the typed letter shows in the soft-key bar (it took the third row's name)
        assertEquals("d", field(picker, "statusText"));
        key(-2);
        key(-5);
        waitFor("unnamed.SettingsForm");
        assertEquals("DE--", field(((Object[]) field(form, "menuItems"))[0], "text"));
        // the first field, the one a search cannot do without (MenuHost.submit), is the city
        Object first = ((Object[]) field(form, "menuItems"))[1];
        assertEquals("Ville", MethodHandles.publicLookup().unreflect(first.getClass().getMethod("getText")).invoke(first));
        // the intersection's cross street (SettingsForm's mode 5), the postcode a search can do with alone, the house number
        String[] labels = {"Rue transversale", "Code postal", "Numéro"};
        for (int i = 0; i < 3; i++) {
            Object row = ((Object[]) field(form, "menuItems"))[3 + i];
            assertEquals(labels[i], MethodHandles.publicLookup().unreflect(row.getClass().getMethod("getText")).invoke(row));
        }
        // the options after Search: a field's earlier entries, the country picker, the address and intersection modes, clearing the fields
        Object[] options = (Object[]) field(form, "iconItems");
        String[] names = {"Historique", "Pays", null, "Adresse", "Intersection", "Effacer"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], options[1 + i] == null ? null : field(options[1 + i], "label"));
        }
        for (int k : new int[] {'9', '9', '9', '6', '6', '6', '7', '7', '7', '5', '5'}) {
            // typed at once: a second press of a key within a second is multi-tap
            MethodHandles.publicLookup().unreflect(canvas.getClass().getMethod("keyPressed", int.class)).invoke(canvas, k);
            MethodHandles.publicLookup().unreflect(canvas.getClass().getMethod("keyReleased", int.class)).invoke(canvas, k);
        }
        key(-5);
        assertEquals("York", field(((Object[]) field(form, "menuItems"))[1], "text"));
        Object search = ((Object[]) field(form, "menuItems"))[6];
        int row = ((java.util.Vector) field(form, "items")).indexOf(search);
        for (int i = 0; i < 10 && ((Integer) field(form, "selectedIndex")).intValue() < row; i++) {
            key(-2);
        }
        key(-5);
        Object results = waitFor("unnamed.AddressListScreen");
        java.util.Vector rows = (java.util.Vector) field(results, "items");
        assertTrue(rows.size() > 0);
        assertTrue((String) field(rows.elementAt(0), "text"), ((String) field(rows.elementAt(0), "text")).startsWith("York, Berlin"));
        // back on the form, the street's options (second: its earlier entries) list them once, with Select and Close
        key(-7);
        waitFor("unnamed.SettingsForm");
        for (int i = 0; i < 7; i++) {
            key(-1); // up to the country row, then down to the street
        }
        key(-2);
        for (int pass = 0; pass < 2; pass++) {
            key(-6);
            key(-2);
            key(-6);
            Object history = waitFor("unnamed.OptionListScreen");
            assertEquals(((Object[]) field(history, "options")).length, ((java.util.Vector) field(history, "items")).size());
            assertEquals(2, field(history, "buttonCount"));
            key(-7);
            assertEquals(form, waitFor("unnamed.SettingsForm"));
        }
    }

    /** From the places nearby (open), the place row's choice (screen 600) opens the address form. */
    static Object nearbyPlaceAddress() throws Throwable {
        openRow(waitFor("unnamed.RouteDetailsScreen"), 1);
        openRow(waitFor("unnamed.PlacePickerScreen"), 1);
        return waitFor("unnamed.SettingsForm");
    }

    /** Moves the main menu's focus to a row and selects it. */
    static void openRow(Object menu, int row) throws Throwable {
        for (int i = 0; i < 10 && ((Integer) field(menu, "selectedIndex")).intValue() != row; i++) {
            key(((Integer) field(menu, "selectedIndex")).intValue() < row ? -2 : -1);
        }
        key(-5);
    }

    /** The inbox syncs with the server (type 15), whose answer opens the message list. */
    @Test
    public void inboxSyncsAndShowsTheMessageList() throws Throwable {
        start();
        openRow(home(), 4);
        waitFor("unnamed.MessageListScreen");
    }

    static Object field(Object o, String name) throws Throwable {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // declared higher up
            }
        }
        throw new NoSuchFieldException(name);
    }
}

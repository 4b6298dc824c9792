package midlet;

import static midlet.KeypadStartTest.field;
import static midlet.KeypadStartTest.home;
import static midlet.KeypadStartTest.key;
import static midlet.KeypadStartTest.openRow;
import static midlet.KeypadStartTest.start;
import static midlet.KeypadStartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Keypad screens reached and left with the keys, in the running MIDlet (KeypadStartTest's helper). */
public class KeypadScreenReachTest {

    /**
     * The options list's rows are as tall as their font (the label drawn in a row ended 4 px below it: cut on the
     * highlighted row, overlapping in long lists) and the soft-key bar is as tall as its background images.
     */
    @Test
    public void optionsRowsHoldTheirTextAndTheBarItsImage() throws Throwable {
        start();
        home();
        key(-6);
        Object canvas = KeypadStartTest.canvas; // the GameScreen
        // a row is at least a text row of its font (TextFont.height: the font's height less its trim)
        assertTrue((Integer) field(field(canvas, "altState"), "rowHeight") >= (Integer) field(field(canvas, "textFont"), "height"));
        Object image = ((Object[]) field(canvas, "barImages"))[2];
        assertEquals(image.getClass().getMethod("getHeight").invoke(image), field(field(canvas, "normalState"), "height"));
        key(-7);
        home();
    }

    /** The route settings (preferences, settings) have the standard back and menu commands: the right soft key leaves them. */
    @Test
    public void settingsAreLeftByTheRightSoftKey() throws Throwable {
        start();
        openRow(home(), 5);
        Object preferences = waitFor("unnamed.PreferencesScreen");
        openRow(preferences, 0);
        waitFor("unnamed.SettingsScreen");
        key(-7);
        assertEquals(preferences, waitFor("unnamed.PreferencesScreen"));
        home();
    }

    /** The place menu (600) has the standard Menu command: its right soft key leaves it, back to the places nearby. */
    @Test
    public void placeMenuIsLeftByTheRightSoftKey() throws Throwable {
        start();
        openRow(home(), 2);
        Object nearby = waitFor("unnamed.RouteDetailsScreen");
        openRow(nearby, 1);
        waitFor("unnamed.PlacePickerScreen");
        key(-7);
        assertEquals(nearby, waitFor("unnamed.RouteDetailsScreen"));
        home();
    }

    /** The route planner (300) shows its heading and has the standard commands: its right soft key (Menu) leaves it. */
    @Test
    public void plannerShowsItsHeadingAndIsLeftByTheRightSoftKey() throws Throwable {
        start();
        Object menu = home();
        openRow(menu, 0);
        Object planner = waitFor("unnamed.PlannerScreen");
        assertEquals(KeypadStartTest.loader.loadClass("unnamed.Strings").getMethod("getString", int.class).invoke(null, 230), field(planner, "header"));
        key(-7);
        assertEquals(menu, waitFor("unnamed.NavigationMenuScreen"));
    }

    /** The planner's options each read differently: its sixth (a route from a start asked for) read Save, as its fifth. */
    @Test
    public void plannerOptionsReadDifferently() throws Throwable {
        start();
        openRow(home(), 0);
        waitFor("unnamed.PlannerScreen");
        key(-6); // options
        Object panel = field(KeypadStartTest.canvas, "currentPanel");
        Object[] items = (Object[]) field(panel, "items");
        Vector labels = new Vector();
        for (int i = 0; i < ((Integer) field(panel, "itemCount")).intValue(); i++) {
            Object label = field(items[i], "label");
            assertTrue(label + " listed twice", !labels.contains(label));
            labels.addElement(label);
        }
        key(-7);
        home();
    }

    /**
     * The preferences' subscription row shows the update screen (206): the text of the running update, the name input,
     * its button and its commands (Help, Paste, Back, Close); after Help it asks the name, its input no taller than before.
     */
    @Test
    public void subscriptionScreenShowsItsTextsAndCommands() throws Throwable {
        start();
        openRow(home(), 5);
        openRow(waitFor("unnamed.PreferencesScreen"), 1);
        Object update = waitFor("unnamed.SearchScreen");
        java.lang.reflect.Method text = KeypadStartTest.loader.loadClass("unnamed.Strings").getMethod("getString", int.class);
        assertEquals(text.invoke(null, 184), field(update, "header"));
        assertEquals(text.invoke(null, 363), field(update, "header")); // titled as the row that opens it, not 'Please wait'
        assertEquals(4, field(update, "buttonCount"));
        Object height = field(field(update, "input"), "height");
        key(-6);
        key(-6); // Help
        waitFor("unnamed.MenuScreen");
        key(-6);
        key(-6); // Close
        assertEquals(update, waitFor("unnamed.SearchScreen"));
        assertEquals(text.invoke(null, 185), field(update, "header"));
        assertEquals(height, field(field(update, "input"), "height"));
        home();
    }

    /** The pixels of the colour that a row, painted h high and 240 wide, has between the columns from and to. */
    private static int ink(Object row, int h, int colour, int from, int to) throws Throwable {
        Method paint = KeypadStartTest.loader.loadClass("unnamed.ListItem").getDeclaredMethod("paintItem", Graphics.class, int.class, boolean.class);
        paint.setAccessible(true);
        Image image = Image.createImage(240, h);
        MethodHandles.lookup().unreflect(paint).invoke(row, image.getGraphics(), h, false);
        int[] line = new int[to - from];
        int n = 0;
        for (int y = 0; y < h; y++) {
            image.getRGB(line, 0, to - from, from, y, to - from, 1);
            for (int x = 0; x < line.length; x++) {
                n += (line[x] & 0xFFFFFF) == colour ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * Each row of the route settings shows its text left of its check box (units: the unit, the check rows: their
     * option); the voice and map orientation rows show their label and, at the right, their value.
     */
    @Test
    public void settingsRowsShowTheirTextsAndValues() throws Throwable {
        start();
        openRow(home(), 5);
        openRow(waitFor("unnamed.PreferencesScreen"), 0);
        Object settings = waitFor("unnamed.SettingsScreen");
        Vector rows = (Vector) field(settings, "items");
        for (int i = 0; i < rows.size(); i++) {
            assertTrue("row " + i, ink(rows.elementAt(i), 24, 0, 0, 120) > 0);
        }
        Object[] built = (Object[]) field(settings, "rows");
        assertTrue(ink(built[0], 24, 0, 150, 216) > 0); // the voice's name
        for (int i = 0; i < rows.size(); i++) {
            key(-2); // down to the last row, which is laid out when it is shown
        }
        assertTrue(ink(built[15], 24, 0, 150, 216) > 0); // the orientation
        home();
    }

    /** A check row of the route settings turns its box over as soon as it is chosen (the guidance row: StoredSettings.voiceEnabled). */
    @Test
    public void settingsCheckRowShowsItsNewStateWhenChosen() throws Throwable {
        start();
        openRow(home(), 5);
        openRow(waitFor("unnamed.PreferencesScreen"), 0);
        Object settings = waitFor("unnamed.SettingsScreen");
        Object guidance = ((Object[]) field(settings, "rows"))[8];
        int index = ((Vector) field(settings, "items")).indexOf(guidance);
        Object box = field(guidance, "iconImage");
        openRow(settings, index);
        assertNotSame(box, field(guidance, "iconImage"));
        openRow(settings, index);
        assertSame(box, field(guidance, "iconImage"));
        home();
    }

    /**
     * The route settings' Avoid rows (toll roads, ferries, highways: StoredSettings.avoidFlags bits 1, 4, 2) and the map
     * orientation row each change only their own value, the Avoid highways row also while the map is heading up (2).
     */
    @Test
    public void settingsAvoidAndOrientationRowsChangeOnlyTheirOwnValue() throws Throwable {
        start();
        openRow(home(), 5);
        openRow(waitFor("unnamed.PreferencesScreen"), 0);
        Object settings = waitFor("unnamed.SettingsScreen");
        Class s3 = KeypadStartTest.loader.loadClass("unnamed.StoredSettings");
        Object[] rows = (Object[]) field(settings, "rows");
        Vector items = (Vector) field(settings, "items");
        Object units = s3.getField("distanceUnits").get(null);
        int flags = s3.getField("avoidFlags").getInt(null);
        int orientation = s3.getField("mapOrientation").getInt(null);
        openRow(settings, items.indexOf(rows[15]));
        assertEquals(orientation == 0 ? 2 : 0, s3.getField("mapOrientation").getInt(null));
        assertEquals(flags, s3.getField("avoidFlags").getInt(null));
        int[] bits = {1, 4, 2};
        for (int i = 0; i < 3; i++) {
            openRow(settings, items.indexOf(rows[12 + i]));
            assertEquals("row " + (12 + i), flags ^ bits[i], s3.getField("avoidFlags").getInt(null));
            assertEquals(orientation == 0 ? 2 : 0, s3.getField("mapOrientation").getInt(null));
            assertEquals(units, s3.getField("distanceUnits").get(null));
            openRow(settings, items.indexOf(rows[12 + i]));
        }
        openRow(settings, items.indexOf(rows[15]));
        assertEquals(orientation, s3.getField("mapOrientation").getInt(null));
        home();
    }

    /** Each showing of the subscription screen (206) makes its input 15 px taller than its padded text, where its hint (255) is drawn. */
    @Test
    public void subscriptionInputIsTallerThanItsTextAndShowsItsHint() throws Throwable {
        start();
        openRow(home(), 5);
        openRow(waitFor("unnamed.PreferencesScreen"), 1);
        Object input = field(waitFor("unnamed.SearchScreen"), "input");
        int height = ((Integer) field(input, "height")).intValue();
        int own = ((Integer) MethodHandles.publicLookup().unreflect(input.getClass().getMethod("getPreferredHeight", int.class)).invoke(input, 240)).intValue();
        assertEquals(own + 15, height);
        assertTrue(ink(input, height, 0x2B3B41, 0, 240) > 0);
        home();
    }

    /**
     * The places nearby's category row opens the category list (611), which lists the children of
     * each level; Back goes up one level, from the top level back to the places nearby (610); a leaf
     * is the search's category.
     */
    @Test
    public void categoryListShowsEachLevelAndTheChosenCategory() throws Throwable {
        start();
        openRow(home(), 2);
        Object nearby = waitFor("unnamed.RouteDetailsScreen");
        for (int pass = 0; pass < 2; pass++) {
            openRow(nearby, 0);
            Object list = waitFor("unnamed.CategoryListScreen");
            Vector rows = (Vector) field(list, "items");
            assertEquals(1, rows.size()); // the root's one child, all categories
            key(-5);
            for (long end = System.currentTimeMillis() + 5000; rows.size() != 6 && System.currentTimeMillis() < end; Thread.sleep(50)) {
            }
            assertEquals(6, rows.size());
            assertEquals("Fuel", field(rows.elementAt(1), "text"));
            if (pass == 0) {
                key(-7);
                assertEquals(list, waitFor("unnamed.CategoryListScreen"));
                assertEquals(1, rows.size());
                key(-7);
            } else {
                openRow(list, 1);
            }
            assertEquals(nearby, waitFor("unnamed.RouteDetailsScreen"));
        }
        assertEquals("Fuel", field(((Object[]) field(nearby, "menuItems"))[0], "text"));
        home();
    }

    /** A server page row of action 19 opens the GPS info screen (110) with the fix of its handler; its command leads back. */
    @Test
    public void serverPageRowOpensTheGpsInfo() throws Throwable {
        start();
        home();
        System.setProperty("server.pages", "Services");
        try {
            KeypadServerPagesTest.syncPages();
            openRow(home(), 2);
            Object page = waitFor("unnamed.ScreenForm");
            openRow(page, 5);
            Object info = waitFor("unnamed.GpsInfoScreen");
            assertNotNull(field(info, "latitudeText"));
            key(-7); // Menu, the right soft key, leads back (its one option, Send, sends the position)
            assertEquals(page, waitFor("unnamed.ScreenForm"));
        } finally {
            System.clearProperty("server.pages");
            KeypadServerPagesTest.syncPages();
            home();
        }
    }

    /** The preferences' one option, Select (the canvas's command 12, -16), opens the focused row: it did nothing. */
    @Test
    public void preferencesSelectOptionOpensTheFocusedRow() throws Throwable {
        start();
        openRow(home(), 5);
        Object preferences = waitFor("unnamed.PreferencesScreen");
        for (int i = 0; i < 5 && ((Integer) field(preferences, "selectedIndex")).intValue() != 0; i++) {
            key(-1);
        }
        key(-6); // options
        key(-5); // Select, on the first row (Settings)
        waitFor("unnamed.SettingsScreen");
    }
}

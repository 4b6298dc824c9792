package midlet;

import static midlet.KeypadStartTest.field;
import static midlet.KeypadStartTest.home;
import static midlet.KeypadStartTest.key;
import static midlet.KeypadStartTest.loader;
import static midlet.KeypadStartTest.openRow;
import static midlet.KeypadStartTest.start;
import static midlet.KeypadStartTest.waitFor;
import static org.junit.Assert.assertEquals;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * A found address is kept among the saved places: the results list's Save opens the place's
 * edit screen (651), the name is typed on the keys, and OK sends the place to the server (type 16),
 * whose answer adds it to the saved places; edited again from the address book, the confirmed
 * change replaces it.
 */
public class KeypadPlaceEditTest {

    @Test
    public void aFoundAddressNamedOnTheEditScreenIsSaved() throws Throwable {
        start();
        Class profiles = loader.loadClass("unnamed.ServerProfiles");
        int before = ((Object[]) profiles.getMethod("getAll").invoke(null)).length;
        home();
        Object app = KeypadStartTest.controller.getField("current").get(null);
        MethodHandles.publicLookup().unreflect(KeypadStartTest.controller.getMethod("searchFor", String.class)).invoke(app, "Elm");
        waitFor("unnamed.AddressListScreen");
        key(-2); // a row is chosen
        key(-6); // options: the fifth one, Save (346), keeps the place
        for (int i = 0; i < 4; i++) {
            key(-2);
        }
        key(-5);
        Object edit = waitFor("unnamed.PlaceEditScreen");
        Object name = field(edit, "nameField"); // empty, it shows its label
        assertEquals(loader.loadClass("unnamed.Strings").getMethod("getString", int.class).invoke(null, 257),
                MethodHandles.publicLookup().unreflect(name.getClass().getMethod("getText")).invoke(name));
        for (int k : new int[] {'5', '5', '5'}) { // multi-tap: "l"
            MethodHandles.publicLookup().unreflect(KeypadStartTest.canvas.getClass().getMethod("keyPressed", int.class)).invoke(KeypadStartTest.canvas, k);
            MethodHandles.publicLookup().unreflect(KeypadStartTest.canvas.getClass().getMethod("keyReleased", int.class)).invoke(KeypadStartTest.canvas, k);
        }
        key(-5);
        assertEquals("L", field(field(edit, "nameField"), "text"));
        key(-6); // options: OK
        key(-5);
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && ((Object[]) profiles.getMethod("getAll").invoke(null)).length == before; ) {
            Thread.sleep(100);
        }
        Object[] saved = (Object[]) profiles.getMethod("getAll").invoke(null);
        assertEquals(before + 1, saved.length);
        assertEquals("L", field(saved[before], "name"));
        // the address book's sixth option edits the place again; the change, once confirmed, is kept
        openRow(home(), 3);
        waitFor("unnamed.SettingsMenu");
        key(-6);
        for (int i = 0; i < 5; i++) {
            key(-2);
        }
        key(-5);
        waitFor("unnamed.PlaceEditScreen");
        key('9');
        key(-5);
        key(-6); // options: OK
        key(-5);
        waitFor("unnamed.InfoScreen");
        key(-6); // options: the first is yes
        key(-6);
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && !"Lw".equals(field(saved[before], "name")); ) {
            Thread.sleep(100);
        }
        assertEquals("Lw", field(saved[before], "name"));
        assertEquals(before + 1, ((Object[]) profiles.getMethod("getAll").invoke(null)).length);
        waitFor("unnamed.SettingsMenu"); // the fourth option, Send, opens the SMS send screen
        key(-6);
        for (int i = 0; i < 3; i++) {
            key(-2);
        }
        key(-5);
        waitFor("unnamed.SaveNameDialog");
        profiles.getMethod("release", int.class).invoke(null, before); // the other tests' address book is as it was
        home();
    }

    /** The planner's Save (346) keeps its destination as the results' Save does, back in the planner (it only showed the planner again). */
    @Test
    public void thePlannersSaveKeepsTheDestination() throws Throwable {
        start();
        Class profiles = loader.loadClass("unnamed.ServerProfiles");
        int before = ((Object[]) profiles.getMethod("getAll").invoke(null)).length;
        Object app = KeypadStartTest.controller.getField("current").get(null);
        Object info = app.getClass().getField("routeInfo").get(app);
        Object place = MethodHandles.publicLookup().unreflectConstructor(loader.loadClass("unnamed.AddressItem").getConstructor(byte.class)).invoke((byte) 1);
        MethodHandles.publicLookup().unreflectSetter(place.getClass().getField("displayText")).invoke(place, "York");
        MethodHandles.publicLookup().unreflectSetter(info.getClass().getField("destination")).invoke(info, place);
        openRow(home(), 0);
        Object planner = waitFor("unnamed.PlannerScreen");
        key(-6); // options: the fifth is Save
        for (int i = 0; i < 4; i++) {
            key(-2);
        }
        key(-5);
        Object edit = waitFor("unnamed.PlaceEditScreen");
        assertEquals("York", field(field(edit, "nameField"), "text"));
        key(-6); // options: OK
        key(-5);
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && ((Object[]) profiles.getMethod("getAll").invoke(null)).length == before; ) {
            Thread.sleep(100);
        }
        Object[] saved = (Object[]) profiles.getMethod("getAll").invoke(null);
        assertEquals(before + 1, saved.length);
        assertEquals("York", field(saved[before], "name"));
        assertEquals(planner, waitFor("unnamed.PlannerScreen"));
        profiles.getMethod("release", int.class).invoke(null, before);
        home();
    }
    /** The address book's New place (its fifth option beside a saved place) adds the place chosen; it changed the saved place shown. */
    @Test
    public void theAddressBooksNewPlaceIsAddedBesideASavedOne() throws Throwable {
        start();
        Class profiles = loader.loadClass("unnamed.ServerProfiles");
        int before = ((Object[]) profiles.getMethod("getAll").invoke(null)).length;
        Object app = KeypadStartTest.controller.getField("current").get(null);
        Method search = KeypadStartTest.controller.getMethod("searchFor", String.class);
        for (int n = 0; n < 2; n++) {
            if (n == 0) { // a saved place: the results' Save
                home();
                search.invoke(app, "Elm");
                waitFor("unnamed.AddressListScreen");
                key(-6);
                for (int i = 0; i < 4; i++) {
                    key(-2);
                }
                key(-5);
            } else { // the address book's New place, then the place found
                openRow(home(), 3);
                waitFor("unnamed.SettingsMenu");
                key(-6);
                for (int i = 0; i < 4; i++) {
                    key(-2);
                }
                key(-5);
                search.invoke(app, "Elm");
                waitFor("unnamed.AddressListScreen");
                key(-5);
            }
            waitFor("unnamed.PlaceEditScreen");
            key(n == 0 ? '5' : '6'); // names "j", then "m"
            key(-5);
            key(-6); // options: OK
            key(-5);
            for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                    && ((Object[]) profiles.getMethod("getAll").invoke(null)).length == before + n; ) {
                Thread.sleep(100);
            }
        }
        Object[] saved = (Object[]) profiles.getMethod("getAll").invoke(null);
        assertEquals(before + 2, saved.length);
        assertEquals("J", field(saved[before], "name"));
        profiles.getMethod("release", int.class).invoke(null, before + 1);
        profiles.getMethod("release", int.class).invoke(null, before);
        home();
    }
    /** A name typed and ended with Options > OK is saved alone; the next place's name field starts with its own text (it took 'J' and then 'Jm'). */
    @Test
    public void theOptionsEndTheTypingOfAName() throws Throwable {
        start();
        Class profiles = loader.loadClass("unnamed.ServerProfiles");
        MethodHandle all = MethodHandles.publicLookup().unreflect(profiles.getMethod("getAll"));
        int before = ((Object[]) all.invoke()).length;
        Object app = KeypadStartTest.controller.getField("current").get(null);
        for (int n = 0; n < 2; n++) {
            Object edit = editFoundPlace(app);
            key(n == 0 ? '5' : '6');
            assertEquals(n == 0 ? "J" : "M", field(field(edit, "nameField"), "text"));
            key(-6); // options while typing: Select, OK
            key(-2);
            key(-5);
            for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                    && ((Object[]) all.invoke()).length == before + n; ) {
                Thread.sleep(100);
            }
            assertEquals(n == 0 ? "J" : "M", field(((Object[]) all.invoke())[before + n], "name"));
        }
        profiles.getMethod("release", int.class).invoke(null, before + 1);
        profiles.getMethod("release", int.class).invoke(null, before);
        home();
    }

    /** The edit screen of the first place an address search for Elm finds, opened by the results' Save. */
    private static Object editFoundPlace(Object app) throws Throwable {
        home();
        MethodHandles.publicLookup().unreflect(KeypadStartTest.controller.getMethod("searchFor", String.class)).invoke(app, "Elm");
        waitFor("unnamed.AddressListScreen");
        key(-6); // options: Save
        for (int i = 0; i < 4; i++) {
            key(-2);
        }
        key(-5);
        return waitFor("unnamed.PlaceEditScreen");
    }

    /** The clear key erases a name's text when its typing has ended (moving away and back): it erased only while typing. */
    @Test
    public void theClearKeyErasesANameTypedBefore() throws Throwable {
        start();
        Object edit = editFoundPlace(KeypadStartTest.controller.getField("current").get(null));
        key('5');
        key(-2); // down and up end the typing
        key(-1);
        key(-8);
        assertEquals("", field(field(edit, "nameField"), "text"));
        home();
    }
    /** New place, the current place with a fix: the edit screen opens with the place at the fix (the progress screen stayed); its Back shows the place menu (it showed the progress screen, which no key left). */
    @Test
    public void theAddressBooksNewPlaceTakesTheOwnPosition() throws Throwable {
        KeypadMapTest.fix("51.5074", "-0.1278");
        openRow(home(), 3);
        waitFor("unnamed.SettingsMenu");
        key(-6); // options: New place, third from the end (before 123 and Back)
        for (int i = 0; i < 3; i++) {
            key(-1);
        }
        key(-5);
        openRow(waitFor("unnamed.PlacePickerScreen"), 0);
        Object edit = waitFor("unnamed.PlaceEditScreen");
        assertEquals(51507400, field(field(field(field(edit, "share"), "currentEntry"), "profile"), "tag"));
        key(-7);
        waitFor("unnamed.PlacePickerScreen");
        home();
    }

    /**
     * A place nearby saved from the address book keeps its point after the next places-nearby search, and Navigate names it by
     * the saved name (the entry held the list's row, which the next answer refilled; the planner read the row's name).
     */
    @Test
    public void aSavedPlaceNearbyKeepsItsPointAndNameAfterTheNextSearch() throws Throwable {
        KeypadMapTest.fix("51.5074", "-0.1278");
        Class profiles = loader.loadClass("unnamed.ServerProfiles");
        MethodHandle all = MethodHandles.publicLookup().unreflect(profiles.getMethod("getAll"));
        int before = ((Object[]) all.invoke()).length;
        openRow(home(), 3);
        waitFor("unnamed.SettingsMenu");
        key(-6); // options: New place, third from the end
        for (int i = 0; i < 3; i++) {
            key(-1);
        }
        key(-5);
        openRow(waitFor("unnamed.PlacePickerScreen"), 3); // points of interest
        Object[] rows = nearbySearch(null);
        Object saved = rows[1];
        int lat = (Integer) field(saved, "tag");
        key(-2); // the second row
        key(-5);
        waitFor("unnamed.PlaceEditScreen");
        key(-6); // options: OK
        key(-5);
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && ((Object[]) all.invoke()).length == before; ) {
            Thread.sleep(100);
        }
        Object place = ((Object[]) all.invoke())[before];
        place.getClass().getField("name").set(place, "Oak");
        KeypadMapTest.fix("51.6", "-0.2");
        openRow(home(), 2); // the next search of the places nearby, elsewhere
        nearbySearch(lat);
        openRow(home(), 3);
        Object book = waitFor("unnamed.SettingsMenu");
        for (int i = 0; i < 10 && ((Integer) field(book, "selectedIndex")).intValue() != before; i++) {
            key(-2);
        }
        key(-6); // options: Navigate
        key(-2);
        key(-5);
        Object planner = waitFor("unnamed.PlannerScreen");
        assertEquals("Oak", field(((Object[]) field(planner, "rows"))[0], "text"));
        Object app = KeypadStartTest.controller.getField("current").get(null);
        assertEquals(lat, field(field(app.getClass().getField("routeInfo").get(app), "destination"), "tag"));
        profiles.getMethod("release", int.class).invoke(null, before);
        home();
    }

    /** Searches the places nearby (610) for any name, its rows once the answer's second has come (its row refilled in place, when one at a latitude is given). */
    private static Object[] nearbySearch(Integer lat) throws Throwable {
        Object nearby = field(waitFor("unnamed.RouteDetailsScreen"), "route");
        Object[] rows = (Object[]) field(nearby, "items");
        if (lat == null) {
            rows[1] = null; // an earlier search's
        }
        key(-2); // Search
        key(-5);
        waitFor("unnamed.AddressResultsScreen");
        for (long end = System.currentTimeMillis() + 5000; (rows[1] == null || field(rows[1], "tag").equals(lat)) && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        return rows;
    }
}

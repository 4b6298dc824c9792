package midlet;

import static midlet.KeypadStartTest.field;
import static midlet.KeypadStartTest.home;
import static midlet.KeypadStartTest.key;
import static midlet.KeypadStartTest.openRow;
import static midlet.KeypadStartTest.start;
import static midlet.KeypadStartTest.waitFor;
import static org.junit.Assert.assertEquals;

import java.lang.invoke.MethodHandles;

import org.junit.Test;

/**
 * The main menu's Help (first of its options) shows the help screen with the texts of the main
 * menu's rows; its Close leads back to the main menu.
 */
public class KeypadHelpCloseTest {

    @Test
    public void helpListsTheMenuRowsAndCloseLeadsBack() throws Throwable {
        start();
        Object menu = home();
        key(-6);
        key(-6); // select the first option
        Object help = waitFor("unnamed.MenuScreen");
        assertEquals(100, field(help, "lastMode"));
        assertEquals(7, field(help, "count"));
        // the first row names the program (<app_name>, the descriptor's Application-Name)
        assertEquals("Navigator vous guide pas à pas.", new String((char[]) field(((Object[]) field(help, "values"))[0], "chars")));
        key(-6);
        key(-6); // its one option, Close
        assertEquals(menu, waitFor("unnamed.NavigationMenuScreen"));
    }

    /**
     * The help of a screen is titled with the screen's name: the address results list (602, text 590), the address
     * form (601, its title 154), the route planner (300), the map (499), the place edit screen (651, its title 284),
     * the places-nearby search (610, its title 162).
     */
    @Test
    public void eachHelpNamesItsScreen() throws Throwable {
        start();
        int[] screens = {602, 601, 300, 499, 651, 610};
        String[] titles = {"Recherche d'adresse", "Saisir l'adresse", "Planificateur", "Carte", "Lieu", "Rechercher à proximité"};
        for (int i = 0; i < screens.length; i++) {
            home();
            Object app = KeypadStartTest.controller.getField("current").get(null);
            MethodHandles.publicLookup().unreflect(KeypadStartTest.controller.getMethod("openScreen", int.class, int.class)).invoke(app, screens[i], 0);
            Object help = waitFor("unnamed.MenuScreen");
            assertEquals(screens[i], field(help, "lastMode"));
            assertEquals(titles[i], new String((char[]) field(field(help, "title"), "chars")));
        }
        home();
    }

    /** The settings' Help (second of their options) shows the same help; its Close leads back to the settings. */
    @Test
    public void settingsHelpShowsTheHelpAndCloseLeadsBack() throws Throwable {
        start();
        openRow(home(), 5);
        openRow(waitFor("unnamed.PreferencesScreen"), 0);
        Object settings = waitFor("unnamed.SettingsScreen");
        key(-6);
        key(-2);
        key(-6); // Help
        assertEquals(100, field(waitFor("unnamed.MenuScreen"), "lastMode"));
        key(-6);
        key(-6); // Close
        assertEquals(settings, waitFor("unnamed.SettingsScreen"));
    }
}

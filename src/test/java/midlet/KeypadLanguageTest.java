package midlet;

import static midlet.KeypadStartTest.controller;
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
import java.util.Vector;

import org.junit.Test;

/**
 * The language menu of the keypad program (screen 214, opened by the settings' voice row through
 * the settings handler 5): a language row chosen with the keys switches the program's strings.
 */
public class KeypadLanguageTest {

    private static String text(int id) throws Throwable {
        return (String) loader.loadClass("unnamed.Strings").getMethod("get", int.class).invoke(null, id);
    }

    @Test
    public void choosingALanguageSwitchesTheStrings() throws Throwable {
        start();
        home();
        // preferences, settings, the voice row (the language's name)
        openRow(home(), 5);
        openRow(waitFor("unnamed.PreferencesScreen"), 0);
        openRow(waitFor("unnamed.SettingsScreen"), 0);
        Object menu = waitFor("unnamed.LanguageMenu");
        assertEquals("Planifier", text(445));
        // rows: the title row, then enuk and fr; the focus starts on the current language (fr)
        key(-1);
        key(-5);
        assertEquals("Plan route", text(445));
        // the menu and the screens under it show the texts of the language chosen (they kept the other's), the focus on it
        menu = waitFor("unnamed.LanguageMenu");
        assertEquals("Language", field(((Vector) field(menu, "items")).elementAt(0), "text"));
        assertEquals("Plan route", field(((Vector) field(home(), "items")).elementAt(0), "text"));
        openRow(home(), 5);
        openRow(waitFor("unnamed.PreferencesScreen"), 0);
        openRow(waitFor("unnamed.SettingsScreen"), 0);
        assertEquals(1, field(waitFor("unnamed.LanguageMenu"), "selectedIndex"));
        key(-2);
        key(-5);
        assertEquals("Planifier", text(445));
        assertEquals("Langue", field(((Vector) field(waitFor("unnamed.LanguageMenu"), "items")).elementAt(0), "text"));
        home();
    }

    /** The screens a handler keeps (places nearby, 610; the place menu, 600) and the message screen (2) show the language chosen after they were made. */
    @Test
    public void theLanguageChosenReachesPlacesNearbyAndThePlaceMenu() throws Throwable {
        start();
        Object app = controller.getField("current").get(null);
        MethodHandle message = MethodHandles.publicLookup().unreflect(controller.getMethod("showMessage", Object.class, String.class, int.class));
        message.invoke(app, null, "Message sent", 1);
        waitFor("unnamed.DetailScreen");
        openRow(home(), 2);
        openRow(waitFor("unnamed.RouteDetailsScreen"), 1);
        waitFor("unnamed.PlacePickerScreen");
        openRow(home(), 5);
        openRow(waitFor("unnamed.PreferencesScreen"), 0);
        openRow(waitFor("unnamed.SettingsScreen"), 0);
        waitFor("unnamed.LanguageMenu");
        key(-1);
        key(-5); // English (UK)
        openRow(home(), 2);
        Object nearby = waitFor("unnamed.RouteDetailsScreen");
        assertEquals("Name", field(((Object[]) field(nearby, "menuItems"))[2], "hint"));
        openRow(nearby, 1);
        assertEquals("Points of interest", field(waitFor("unnamed.PlacePickerScreen"), "title"));
        message.invoke(app, null, "Message sent", 1);
        assertEquals(text(352), field(field(waitFor("unnamed.DetailScreen"), "closeCommand"), "label"));
        openRow(home(), 5);
        openRow(waitFor("unnamed.PreferencesScreen"), 0);
        openRow(waitFor("unnamed.SettingsScreen"), 0);
        waitFor("unnamed.LanguageMenu");
        key(-2);
        key(-5); // back to Français
        home();
    }

    /** The settings' voice row names the language (its value was always English (UK), StoredSettings.voiceIndex never set): at a French start and after English is chosen. */
    @Test
    public void theVoiceRowNamesTheLanguage() throws Throwable {
        start();
        openRow(home(), 5);
        openRow(waitFor("unnamed.PreferencesScreen"), 0);
        Object settings = waitFor("unnamed.SettingsScreen");
        assertEquals("Français", field(((Object[]) field(settings, "rows"))[0], "text"));
        openRow(settings, 0);
        waitFor("unnamed.LanguageMenu");
        key(-1);
        key(-5); // English (UK)
        key(-7); // Menu: back to the settings
        assertEquals("English (UK)", field(((Object[]) field(waitFor("unnamed.SettingsScreen"), "rows"))[0], "text"));
        openRow(waitFor("unnamed.SettingsScreen"), 0);
        waitFor("unnamed.LanguageMenu");
        key(-2);
        key(-5); // back to Français
        home();
    }
}

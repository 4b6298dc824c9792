package midlet;

import static midlet.KeypadStartTest.controller;
import static midlet.KeypadStartTest.field;
import static midlet.KeypadStartTest.home;
import static midlet.KeypadStartTest.key;
import static midlet.KeypadStartTest.loader;
import static midlet.KeypadStartTest.start;
import static midlet.KeypadStartTest.waitFor;
import static org.junit.Assert.assertEquals;

import java.lang.invoke.MethodHandles;

import org.junit.Test;

/**
 * The language menu of the keypad program (screen 214, opened by the settings handler 5): a
 * language row chosen with the keys switches the program's strings.
 */
public class KeypadLanguageTest {

    private static String text(int id) throws Throwable {
        return (String) loader.loadClass("unnamed.Strings").getMethod("get", int.class).invoke(null, id);
    }

    @Test
    public void choosingALanguageSwitchesTheStrings() throws Throwable {
        start();
        home();
        Object app = controller.getField("current").get(null);
        Object settings = MethodHandles.publicLookup().unreflect(controller.getMethod("getComponent", int.class)).invoke(app, 5);
        MethodHandles.publicLookup().unreflect(settings.getClass().getMethod("openSection214")).invoke(settings);
        Object menu = waitFor("unnamed.LanguageMenu");
        assertEquals("Planifier", text(445));
        // rows: the title row, then enuk and fr; the focus starts on the current language (fr)
        key(-1);
        key(-5);
        assertEquals("Plan route", text(445));
        key(-2);
        key(-5);
        assertEquals("Planifier", text(445));
        home();
    }
}

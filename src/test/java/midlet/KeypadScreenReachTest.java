package midlet;

import static midlet.KeypadStartTest.home;
import static midlet.KeypadStartTest.key;
import static midlet.KeypadStartTest.openRow;
import static midlet.KeypadStartTest.start;
import static midlet.KeypadStartTest.waitFor;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Keypad screens reached and left with the keys, in the running MIDlet (KeypadStartTest's helper). */
public class KeypadScreenReachTest {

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
}

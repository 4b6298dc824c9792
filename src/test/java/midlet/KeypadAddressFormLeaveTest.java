package midlet;

import static midlet.KeypadStartTest.home;
import static midlet.KeypadStartTest.key;
import static midlet.KeypadStartTest.openRow;
import static midlet.KeypadStartTest.start;
import static midlet.KeypadStartTest.waitFor;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The address form (601) has the standard commands: its right soft key ("menu") leads back to the place choice. */
public class KeypadAddressFormLeaveTest {

    @Test
    public void addressFormIsLeftByTheRightSoftKey() throws Throwable {
        start();
        openRow(home(), 2);
        openRow(waitFor("unnamed.RouteDetailsScreen"), 1);
        Object choice = waitFor("unnamed.MainMenuScreen3");
        openRow(choice, 1);
        waitFor("unnamed.SettingsForm");
        key(-7);
        assertEquals(choice, waitFor("unnamed.MainMenuScreen3"));
    }
}

package midlet;

import static midlet.KeypadStartTest.canvas;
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

import org.junit.Test;

/**
 * Places and SMS of the keypad program, driven with its keys in the running MIDlet (started by
 * KeypadStartTest's helper).
 */
public class KeypadPlacesTest {

    /** The number of messages in the inbox. */
    private static int messages() throws Throwable {
        java.lang.reflect.Field count = loader.loadClass("unnamed.SmsListScreen").getDeclaredField("itemCount");
        count.setAccessible(true);
        return count.getInt(null);
    }

    /** The address book row of the main menu opens the saved places. */
    @Test
    public void addressBookOpensTheSavedPlaces() throws Throwable {
        start();
        openRow(home(), 3);
        waitFor("unnamed.SettingsMenu");
    }

    /**
     * A found address is sent by SMS from the results list's options: the send screen takes the
     * number on the keys, its OK row sends, and the message (through the SMS stand-in to this program's own port)
     * arrives in the inbox as a place; the send screen closes when it is sent.
     */
    @Test
    public void aFoundAddressSentBySmsArrivesInTheInbox() throws Throwable {
        start();
        int before = messages();
        home();
        // the address search (handler 601) asked for a name, as a server page asks it
        Object app = KeypadStartTest.controller.getField("current").get(null);
        MethodHandles.publicLookup().unreflect(KeypadStartTest.controller.getMethod("searchFor", String.class)).invoke(app, "York");
        waitFor("unnamed.AddressListScreen");
        key(-6); // options: Open, Navigate, Show on map, Send
        key(-2);
        key(-2);
        key(-2);
        key(-5);
        Object send = waitFor("unnamed.SaveNameDialog");
        for (int k : new int[] {'0', '7', '7', '0', '0', '9'}) {
            key(k);
        }
        key(-5);
        assertEquals("077009", field(field(send, "inputField"), "text"));
        assertTrue(((String) field(field(send, "titleLabel"), "text")).startsWith("York"));
        key(-2); // the OK row sends it
        key(-2);
        key(-5);
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && messages() == before; ) {
            Thread.sleep(100);
        }
        assertEquals(before + 1, messages());
        // the message screen's Close goes back to the list the place was sent from
        waitFor("unnamed.DetailScreen");
        key(-7);
        waitFor("unnamed.AddressListScreen");
        // the main menu's inbox row shows its unread picture where the other rows have theirs (left)
        Object menu = home();
        assertEquals(false, field(((Object[]) field(menu, "menuItems"))[5], "iconRight"));
        // the inbox lists it
        openRow(menu, 4);
        Object inbox = waitFor("unnamed.MessageListScreen");
        Thread.sleep(2000); // the sync's answer shows the list again
        assertEquals(before + 1, ((java.util.Vector) field(inbox, "items")).size());
        home();
    }

    /** The SMS send screen's fields keep their own labels: the number field 256 (the number), the name field 257. */
    @Test
    public void theSmsSendScreenShowsEachFieldsLabel() throws Throwable {
        start();
        home();
        Object app = KeypadStartTest.controller.getField("current").get(null);
        MethodHandles.publicLookup().unreflect(KeypadStartTest.controller.getMethod("searchFor", String.class)).invoke(app, "York");
        waitFor("unnamed.AddressListScreen");
        key(-6); // options: the fourth, Send
        key(-2);
        key(-2);
        key(-2);
        key(-5);
        Object send = waitFor("unnamed.SaveNameDialog");
        // the fields' texts (the last number sent, the place) leave their labels, which an empty field shows
        assertEquals("Numéro de téléphone", new String((char[]) field(field(send, "inputField"), "label")));
        assertEquals("Nom", new String((char[]) field(field(send, "titleLabel"), "label")));
        home();
    }
}

package inca.app.addressbook;

import static org.junit.Assert.assertEquals;

import app.location2.LocationItem;
import app.ui.widget.EmulatedDevice;
import inca.app.PolarisApp;

import org.junit.Test;

/**
 * The contact list as getContactEntries hands it out: contacts without a display name are left
 * out, and the list holds no empty slots for them.
 */
public class ContactEntriesTest {
    private static LocationItem contact(String key, String name) {
        LocationItem contact = new LocationItem();
        contact.attributes.put("CL", key);
        contact.attributes.put("SN", name);
        contact.resolved = true;
        return contact;
    }

    @Test(timeout = 60000)
    public void namelessContactsLeaveNoSlots() throws Exception {
        EmulatedDevice.loadGuidanceStart();
        AddressBook book = new AddressBook(new PolarisApp(EmulatedDevice.inertContext()));
        book.storeEntry(contact("k1", "Bea"), (byte) 60);
        book.storeEntry(contact("k2", ""), (byte) 60);
        book.storeEntry(contact("k3", "Al"), (byte) 60);

        LocationItem[] items = book.getContactEntries((byte) 0);
        assertEquals(2, items.length);
        assertEquals("Al", items[0].getDisplayName());
        assertEquals("Bea", items[1].getDisplayName());
    }
}

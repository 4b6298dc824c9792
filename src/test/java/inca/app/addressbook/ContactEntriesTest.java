package inca.app.addressbook;

import static org.junit.Assert.assertEquals;

import app.location2.LocationItem;
import app.ui.widget.EmulatedDevice;
import inca.app.PolarisApp;
import inca.app.flow.UdmChannel;
import inca.app.gui.messaging.SmsSender;
import inca.app.message.ListMessage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.Test;

/**
 * The contact list as getContactEntries hands it out: contacts without a display name are left
 * out, and the list holds no empty slots for them. A sync reply's removed ids take the contacts
 * out, also when the reply carries the SMS id (kind 7) after them.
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

    @Test(timeout = 60000)
    public void syncReplyRemovesContactsAlsoWhenTheSmsIdFollows() throws Exception {
        EmulatedDevice.loadGuidanceStart();
        PolarisApp app = new PolarisApp(EmulatedDevice.inertContext());
        AddressBook book = new AddressBook(app);
        LocationItem gone = contact("k1", "Bea");
        gone.attributes.put("ID", "11");
        book.storeEntry(gone, (byte) 60);
        book.storeEntry(contact("k2", "Al"), (byte) 60);
        // the sync as sent: the channel holds the address book as the message's sender
        ListMessage sync = new ListMessage();
        Field senders = UdmChannel.class.getDeclaredField("senders");
        senders.setAccessible(true);
        ((Hashtable) senders.get(app.getUdmChannel())).put(sync, book);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream reply = new DataOutputStream(bytes);
        reply.writeByte(2);
        reply.writeByte(1);
        reply.writeInt(AddressBook.revision);
        reply.writeByte(1);
        reply.writeLong(11);
        reply.writeByte(0);
        reply.writeByte(7);
        reply.writeInt(SmsSender.lastSmsId);
        reply.writeByte(0);
        reply.writeByte(0);
        app.getUdmChannel().onResponse(sync, (byte) 0, bytes.toByteArray());

        LocationItem[] items = book.getContactEntries((byte) 0);
        assertEquals(1, items.length);
        assertEquals("Al", items[0].getDisplayName());
    }
}

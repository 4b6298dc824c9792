/*
 * Persists a Hashtable that maps String keys to StoredEntry values in a record store named
 * "user_entries". The store holds two records: record 1 is a header containing a version int, and
 * record 2 holds every entry. save writes only while the dirty flag is set. load replaces the map
 * contents with what is stored, provided the header version is 0.
 */
package inca.app.cache;

import app.core.io.Buffer;
import app.core.io.Bundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public final class UserEntryStore {
    private Bundle recordStore;
    private Hashtable entries;
    private boolean dirty;

    public UserEntryStore(Bundle store) {
        this.recordStore = store;
        this.entries = new Hashtable();
    }

    /**
     * Returns false without touching storage when the entries are not dirty. Otherwise it returns
     * true even when writing throws, because the exception is swallowed.
     */
    public final boolean save() {
        if (!this.dirty) {
            return false;
        } else {
            try {
                Buffer store;
                // A freshly created store is empty, so two blank records are added to give
                // setRecord(1) and setRecord(2) something to overwrite.
                if ((store = this.recordStore.openStore("user_entries", true)).size() == 0) {
                    // reserve record 1 (header) and record 2 (entries)
                    store.addRecord((byte[])null, 0, 0);
                    store.addRecord((byte[])null, 0, 0);
                }

                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out;
                (out = new DataOutputStream(bytes)).writeInt(0);
                byte[] data = bytes.toByteArray();
                store.setRecord(1, data, 0, data.length);
                out.close();
                bytes = new ByteArrayOutputStream();
                out = new DataOutputStream(bytes);
                // The lock keeps the written size and the enumeration consistent with each other,
                // and dirty is cleared only once the whole map has been serialized.
                synchronized(this.entries) {
                    out.writeInt(this.entries.size());
                    Enumeration keys = this.entries.keys();

                    while(keys.hasMoreElements()) {
                        String key = (String)keys.nextElement();
                        out.writeUTF(key);
                        StoredEntry entry;
                        // The layout per entry is the key as UTF, then count as an int, then
                        // exactly count UTF names. Slots beyond count are not written.
                        int count = (entry = (StoredEntry)this.entries.get(key)).count;
                        String[] names = entry.names;
                        out.writeInt(count);

                        for(int i = 0; i < count; ++i) {
                            out.writeUTF(names[i]);
                        }
                    }

                    this.dirty = false;
                }

                data = bytes.toByteArray();
                store.setRecord(2, data, 0, data.length);
                out.close();
                store.close();
            } catch (Exception e) {
            }

            return true;
        }
    }

    /**
     * Returns silently when the store, the header or a matching version is absent, and the current
     * entries are then left untouched. Any exception is swallowed.
     */
    public final void load() {
        try {
            Buffer store;
            if ((store = this.recordStore.openStore("user_entries", false)) == null) {
                return;
            }

            byte[] header;
            if ((header = store.read(1)) == null) {
                store.close();
                return;
            }

            ByteArrayInputStream headerBytes = new ByteArrayInputStream(header);
            DataInputStream headerIn;
            int version = (headerIn = new DataInputStream(headerBytes)).readInt();
            headerIn.close();
            // A version other than 0 is ignored, so the map keeps whatever it held before.
            if (version != 0) {
                store.close();
                return;
            }

            try {
            byte[] body = store.read(2);
            ByteArrayInputStream bodyBytes = new ByteArrayInputStream(body);
            DataInputStream in = new DataInputStream(bodyBytes);
            synchronized(this.entries) {
                // The map is cleared before parsing, so an exception partway through leaves only
                // the entries read so far.
                this.entries.clear();
                int entryCount = in.readInt();

                for(int i = 0; i < entryCount; ++i) {
                    String key = in.readUTF();
                    StoredEntry entry = new StoredEntry();
                    int nameCount = in.readInt();

                    // names has 15 slots, so a stored count above 15 throws here. The outer catch
                    // then ends the load with the earlier entries already in place.
                    for(int j = 0; j < nameCount; ++j) {
                        entry.names[j] = in.readUTF();
                    }

                    entry.count = nameCount;
                    this.entries.put(key, entry);
                }
            }

            in.close();
            } finally {
                store.close();
            }
        } catch (Exception e) {
        }

    }
}

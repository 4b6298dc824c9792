/*
 * A form item of type 8 carrying a title and a string-to-string table, with no label. Entries are
 * read as key and value pairs into a Hashtable and written back by enumerating it.
 */
package inca.app.form.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class MapItem extends Item {
    private Hashtable entries = null;
    private String title = null;

    public MapItem(DataInputStream in) throws IOException {
        this((byte) 8, in);
    }

    /**
     * The type argument is not used; the item is always built with type 8.
     */
    private MapItem(byte type, DataInputStream in) throws IOException {
        super((byte) 8, in);
        this.title = in.readUTF();
        int count = in.readInt();
        if (count < 0) {
            throw new IOException("Negative entry count: " + count);
        }
        this.entries = new Hashtable();
        String str = null;
        String str2 = null;
        for (int i = 0; i < count; i++) {
            String k = in.readUTF();
            String v = in.readUTF();
            // A repeated key keeps the last value, so write may later emit fewer pairs than were
            // read.
            this.entries.put(k, v);
        }
    }

    public final String getLabel() {
        return null;
    }

    public final void write(DataOutputStream out) throws IOException {
        super.write(out);
        out.writeUTF(this.title);
        out.writeInt(this.entries.size());
        String str = null;
        String str2 = null;
        // Pairs come out in Hashtable enumeration order, not necessarily the order in which they
        // were read.
        Enumeration en = this.entries.keys();
        while (en.hasMoreElements()) {
            String k = (String) en.nextElement();
            String v = (String) this.entries.get(k);
            out.writeUTF(k);
            out.writeUTF(v);
        }
    }
}

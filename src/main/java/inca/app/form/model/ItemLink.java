/*
 * A reference to a document or item by name, tagged with a kind byte: 0 for a document, 1 for an
 * item under an explicit name, 2 for an item under its own name. Only kind and name are written;
 * the item object stays in memory only.
 */
package inca.app.form.model;

import java.io.DataOutputStream;
import java.io.IOException;

public final class ItemLink {
    public final byte kind;
    public final String name;
    public final Item item;

    public ItemLink(Document doc) {
        this((byte) 0, doc.name, null);
    }

    public ItemLink(Item item) {
        this((byte) 2, item.name, item);
    }

    public ItemLink(String name, Item item) {
        this((byte) 1, name, item);
    }

    public ItemLink(byte kind, String name, Item item) {
        this.kind = kind;
        this.name = name;
        this.item = item;
    }

    /**
     * Writes the link as a request reference: kind, then the document or item name.
     */
    public final void write(DataOutputStream out) throws IOException {
        out.writeByte(this.kind);
        out.writeUTF(this.name);
    }
}

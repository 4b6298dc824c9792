/*
 * One page of a Document: title, code, subtitle, SharedElement attributes and a list of items read
 * through Item.read. selectableCount is the number of SeparatorItem entries, counted while reading
 * and again whenever setItems replaces the list. visibleCount, truncated and selectableCount are
 * not written by write, so Document.deepCopy copies the first two by hand and takes the count from
 * the re-read page.
 */
package inca.app.form.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Page {
    public final String title;
    private String subtitle;
    public final Vector attributes;
    public Vector items;
    public int visibleCount;
    public boolean truncated;
    public int selectableCount;
    private int code;

    /**
     * In-memory page with no attributes or items yet; setItems supplies the list.
     */
    public Page(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
        this.attributes = null;
        this.selectableCount = 0;
    }

    public Page(DataInputStream in) throws IOException {
        this.title = in.readUTF();
        this.code = in.readInt();
        this.subtitle = in.readUTF();
        int attrCount = in.readInt();
        // Negative counts are rejected; zero gives an empty vector, not null, so write can size
        // it.
        if (attrCount < 0) {
            throw new IOException("Negative attribute count: " + attrCount);
        }
        this.attributes = new Vector();
        for (int i = 0; i < attrCount; i++) {
            this.attributes.addElement(new SharedElement(in));
        }
        int itemCount = in.readInt();
        if (itemCount < 0) {
            throw new IOException("Negative item count: " + itemCount);
        }
        this.items = new Vector();
        for (int i = 0; i < itemCount; i++) {
            Item item = Item.read(in);
            if (item instanceof SeparatorItem) {
                this.selectableCount++;
            }
            this.items.addElement(item);
        }
    }

    public final void write(DataOutputStream out) throws IOException {
        out.writeUTF(this.title);
        out.writeInt(this.code);
        out.writeUTF(this.subtitle);
        int attrCount = this.attributes.size();
        out.writeInt(attrCount);
        for (int i = 0; i < attrCount; i++) {
            ((SharedElement) this.attributes.elementAt(i)).write(out);
        }
        int itemCount = this.items.size();
        out.writeInt(itemCount);
        for (int i = 0; i < itemCount; i++) {
            ((Item) this.items.elementAt(i)).write(out);
        }
    }

    /**
     * Replaces the item list and recounts SeparatorItem entries; for example, a list of five items
     * with two separators sets selectableCount to 2.
     */
    public final void setItems(Vector displayed, int visible, boolean truncated) {
        this.items = displayed;
        this.selectableCount = 0;
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.elementAt(i) instanceof SeparatorItem) {
                this.selectableCount++;
            }
        }
        this.visibleCount = visible;
        this.truncated = truncated;
    }
}

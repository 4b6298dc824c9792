/*
 * An attribute entry attached to items, pages and containers, with flags, kind, group and name
 * plus a payload chosen by kind: a nested Item for 13, text for 14, extra for 6, none otherwise.
 * It is read either as a fresh instance or through readShared, which interns equal elements in a
 * static pool that clearPool empties. Pooled instances are returned to every caller that reads an
 * equal element through readShared.
 */
package inca.app.form.model;

import inca.app.resources.AppConfigProvider;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class SharedElement {
    public byte flags;
    public byte kind;
    public String name;
    public String group;
    public Item item;
    public String text;
    public String extra;
    public String displayName;
    /**
     * Scratch instance that readShared fills; it is replaced only when it becomes a pool entry.
     */
    private static SharedElement template = new SharedElement();
    private static Hashtable pool = new Hashtable(100);

    SharedElement() {
    }

    public SharedElement(byte flags, byte kind, String name, Item item, String text, String extra, String group) {
        this.flags = flags;
        this.kind = kind;
        this.name = name;
        this.displayName = name;
        this.item = item;
        this.text = text;
        this.extra = extra;
        this.group = group;
    }

    public static void clearPool() {
        pool.clear();
    }

    // Reads into a scratch instance and returns an equal pooled instance when one already exists.
    public static SharedElement readShared(DataInputStream in) throws IOException {
        // When an equal element is already pooled, the template is kept and overwritten by the
        // next read, so the returned object is the pooled one, never the scratch.
        SharedElement.template.readFields(in);
        SharedElement existing = (SharedElement) pool.get(SharedElement.template);
        if (existing == null) {
            existing = SharedElement.template;
            pool.put(SharedElement.template, SharedElement.template);
            SharedElement.template = new SharedElement();
        }
        return existing;
    }

    public SharedElement(DataInputStream in) throws IOException {
        readFields(in);
    }

    private void readFields(DataInputStream in) throws IOException {
        this.flags = in.readByte();
        this.kind = in.readByte();
        this.group = in.readUTF();
        this.name = in.readUTF();
        this.displayName = this.name;
        if (this.kind == 13) {
            this.text = null;
            this.item = Item.read(in);
            // Types 5 and 9 are ResourceItem and ChoiceItem, whose names are localized for
            // display.
            if (this.item.type == 5 || this.item.type == 9) {
                this.displayName = AppConfigProvider.getInstance().getLocalizer().localize(this.name);
            }
            this.extra = null;
        } else if (this.kind == 14) {
            this.item = null;
            this.text = in.readUTF();
            this.extra = null;
        } else if (this.kind == 6) {
            this.item = null;
            this.text = null;
            this.extra = in.readUTF();
        } else {
            this.extra = null;
            this.item = null;
            this.text = null;
        }
    }

    public final void write(DataOutputStream out) throws IOException {
        out.writeByte(this.flags);
        out.writeByte(this.kind);
        out.writeUTF(this.group);
        out.writeUTF(this.name);
        if (this.kind == 13) {
            this.item.write(out);
        } else if (this.kind == 14) {
            out.writeUTF(this.text);
        } else if (this.kind == 6) {
            out.writeUTF(this.extra);
        }
    }

    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        SharedElement other = (SharedElement) obj;
        // Elements of kind 13 never compare equal, so those with a nested item are each stored as
        // a separate pool entry.
        return other.kind == this.kind && this.kind != 13 && this.flags == other.flags && this.group.equals(other.group) && (this.text == other.text || this.text.equals(other.text)) && ((this.extra == other.extra || this.extra.equals(other.extra)) && this.name.equals(other.name));
    }

    public final int hashCode() {
        // Uses only fields that equals also compares, so equal elements hash alike.
        return this.flags + this.kind + this.group.hashCode() + this.name.hashCode();
    }
}

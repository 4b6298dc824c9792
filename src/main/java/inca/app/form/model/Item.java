/*
 * Base of the form item types: holds the common header of type, name, hint, level, optional
 * SharedElement attributes and suffix, and serializes it. Item.read takes the leading type byte
 * and hands the rest of the stream to the matching subclass constructor. That constructor reads
 * the header through the stream constructor here, then its own fields. write emits the type byte
 * first so the same dispatch works on re-read, and getParams lazily builds a parameter table keyed
 * by SID.
 */
package inca.app.form.model;

import app.location2.LocationItem;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public abstract class Item {
    public final byte type;
    public final String name;
    private String hint;
    public String suffix;
    public final byte level;
    public final Vector attributes;
    protected Hashtable params = null;
    /**
     * Location payload set by the location-based subclasses; the other item types leave it null.
     */
    public LocationItem data = null;

    /**
     * In-memory construction: empty hint and suffix, level 3 and no attributes.
     */
    protected Item(byte type, String name) {
        this.type = type;
        this.name = name;
        this.hint = "";
        this.level = (byte) 3;
        this.attributes = null;
        this.suffix = "";
    }

    protected Item(byte type) {
        this((byte) 0, "");
    }

    /**
     * Copies the header; attributes become new SharedElement objects with the same field values,
     * but an attached item is shared, and params and data start out null.
     */
    protected Item(Item src) {
        this.type = src.type;
        this.name = src.name;
        this.hint = src.hint;
        this.level = src.level;
        if (src.attributes != null) {
            int size = src.attributes.size();
            this.attributes = new Vector(size);
            for (int i = 0; i < size; i++) {
                SharedElement attr = (SharedElement) src.attributes.elementAt(i);
                this.attributes.addElement(new SharedElement(attr.flags, attr.kind, attr.name, attr.item, attr.text, attr.extra, attr.group));
            }
        } else {
            this.attributes = null;
        }
        this.suffix = src.suffix;
    }

    /**
     * The type is passed in because Item.read has already consumed it; attributes read here are
     * fresh, not pooled, and a count of zero or less leaves them null.
     */
    protected Item(byte type, DataInputStream in) throws IOException {
        this.type = type;
        this.name = in.readUTF();
        this.hint = in.readUTF();
        this.level = in.readByte();
        int count = in.readInt();
        if (count > 0) {
            this.attributes = new Vector();
            for (int i = 0; i < count; i++) {
                this.attributes.addElement(new SharedElement(in));
            }
        } else {
            this.attributes = null;
        }
        this.suffix = in.readUTF();
    }

    public abstract String getLabel();

    // Reads the type byte and builds the matching item; unknown types yield null.
    public static Item read(DataInputStream in) throws IOException {
        int typeId = in.readByte();
        switch (typeId) {
            case 0:
                return new SelectItem(in);
            case 1:
                return new InputItem(in);
            case 2:
                return new ContainerItem(in);
            case 3:
            default:
                return null;
            case 4:
                return new SeparatorItem(in);
            case 5:
                return new ResourceItem(in);
            case 6:
                return new SelectVariantItem(in);
            case 7:
                return new ListItem(in);
            case 8:
                return new MapItem(in);
            case 9:
                return new ChoiceItem(in);
        }
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeByte(this.type);
        out.writeUTF(this.name);
        out.writeUTF(this.hint);
        out.writeByte(this.level);
        if (this.attributes != null) {
            out.writeInt(this.attributes.size());
            for (int i = 0; i < this.attributes.size(); i++) {
                ((SharedElement) this.attributes.elementAt(i)).write(out);
            }
        } else {
            out.writeInt(0);
        }
        out.writeUTF(this.suffix);
    }

    public String toString() {
        return getLabel();
    }

    public Hashtable getParams() {
        // Built once on first call with SID set to the current label; later label changes do not
        // update the cached table.
        if (this.params == null) {
            this.params = new Hashtable();
            this.params.put("SID", getLabel());
        }
        return this.params;
    }
}

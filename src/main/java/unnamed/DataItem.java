/*
 * Base type for typed items: text fields, numeric fields set to an unset mark, a state byte and an
 * enabled flag, with subclasses supplying description, comparison, copying and icon. Construction
 * calls reset for most types, and copyTo lets subclasses clone the shared fields. writeAll writes
 * the type byte first and then the fields, and read reads them back in the same order. read starts
 * at label, so the caller must read the type byte before calling it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public abstract class DataItem {

    protected static StringBuffer buffer = new StringBuffer(50);

    /**
     * Type 13 skips reset, so its strings stay null and its numbers stay zero. Types 11, 12 and 16
     * start disabled.
     */
    protected DataItem(byte type) {
        this.type = type;
        flags = 0;
        if (type != 13) reset();
        if ((type == 11) ||
             (type == 12) ||
                 (type == 16)) enabled = false;
    }

    /**
     * Copies every field except flags, sharing the string references. It returns dst so the call
     * can be used as an expression.
     */
    public final DataItem copyTo(DataItem dst) {
        dst.type = type;
        dst.label = label;
        dst.hint = hint;
        dst.title = title;
        dst.url = url;
        dst.path = path;
        dst.sound = sound;
        dst.icon = icon;
        dst.value = value;
        dst.tag = tag;
        dst.x = x;
        dst.y = y;
        dst.width = width;
        dst.height = height;
        dst.state = state;
        dst.enabled = enabled;
        dst.displayText = displayText;

        return dst;
    }

    public abstract boolean isSameAs(DataItem oi);

    public abstract DataItem duplicate();

    // presentation methods
    public void reset() {
        label = "";
        hint = "";
        title = "";
        url = "";
        path = "";
        sound = "";
        icon = "";
        // Integer.MIN_VALUE marks a number as not set; isSet checks tag and value against it.
        value = Integer.MIN_VALUE;
        tag = Integer.MIN_VALUE;
        x = Integer.MIN_VALUE;
        y = Integer.MIN_VALUE;
        width = Integer.MIN_VALUE;
        height = Integer.MIN_VALUE;
        displayText = "";
        state = 2;
        enabled = true;
    }

    /** Whether a position has been set since reset: both tag and value differ from the unset mark. */
    public final boolean isSet() {
        // Both fields must be set: tag 5 with value still at MIN_VALUE gives false.
        return tag != Integer.MIN_VALUE && value != Integer.MIN_VALUE;
    }

    /**
     * Returns the display text if one is set, otherwise the item's description.
     *
     * @param       wantLabel boolean   passed on to describe
     * @return      String the displayable text for the field
     */
    public String getDisplayText(boolean wantLabel) {
        // An empty displayText falls back to describe, so setting it to "" restores the generated
        // text.
        return ((displayText.length() > 0) ? displayText : describe(wantLabel));
    }

    public String toString() {
        return describe(true);
    }

    public abstract String describe(boolean wantLabel);

    // storage methods
    public void read(DataInputStream dis, boolean asRecord, int version) throws IOException {
        // The field order must match writeAll exactly, with the type byte already consumed.
        label = dis.readUTF();
        hint = dis.readUTF();
        title = dis.readUTF();
        url = dis.readUTF();
        path = dis.readUTF();
        sound = dis.readUTF();
        icon = dis.readUTF();
        tag = dis.readInt();
        value = dis.readInt();
        // asRecord must have the same value the writer used, or every later field is read from the
        // wrong offset.
        if (asRecord) displayText = dis.readUTF();
        x = dis.readInt();
        y = dis.readInt();
        width = dis.readInt();
        height = dis.readInt();
        state = dis.readByte();
        if (asRecord) enabled = dis.readBoolean();
    }

    public final void write(DataOutputStream dos, boolean asRecord) throws IOException {
        writeAll(dos, asRecord, false);
    }

    /**
     * Writes the item's type followed by its fields.
     * The display text and enabled flag are only written when asRecord is set.
     */
    public void writeAll(DataOutputStream dos, boolean asRecord, boolean asBytes) throws IOException {
        // The type comes first so a reader can pick the subclass before calling read.
        dos.writeByte(type);
        dos.writeUTF(label);
        dos.writeUTF(hint);
        dos.writeUTF(title);
        dos.writeUTF(url);
        dos.writeUTF(path);
        dos.writeUTF(sound);
        dos.writeUTF(icon);
        dos.writeInt(tag);
        dos.writeInt(value);
        if (asRecord) dos.writeUTF(displayText);
        dos.writeInt(x);
        dos.writeInt(y);
        dos.writeInt(width);
        dos.writeInt(height);
        dos.writeByte(state);
        if (asRecord) dos.writeBoolean(enabled);
    }

    public String getHint() {
        return("");
    }

    public String getTitle() {
        return("");
    }

    public abstract Image getIcon(boolean ignored);

    public byte type;
    public String label;
    public String hint;
    public String title;
    public String url;
    public String path;
    public String sound;
    public String icon;
    public int tag;
    public int value;
    public int x, y;
    public int width;
    public int height;
    public byte state;
    public boolean enabled;
    public String displayText;

    /**
     * Not serialized and not copied by copyTo; the constructor sets it to 0.
     */
    public byte flags;
}

/*
 * A form item holding two lists of SharedElement values plus wrap, header, footer and mode
 * settings; ListItem reuses it with a different type byte. The lists are read through
 * SharedElement.readShared, so equal elements are pooled instances that other containers may hold
 * too. A list whose count is zero or less is stored as null, and write emits 0 for null, so an
 * empty list and a missing one look the same in the stream.
 */
package inca.app.form.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class ContainerItem extends Item {
    /**
     * Named values for mode; the stream may carry any byte, since reading does not check it.
     */
    public static byte MODE_SINGLE = 0;
    public static byte MODE_MULTI = 1;
    private boolean wrap;
    private String header;
    private String footer;
    public byte mode;
    public final Vector primary;
    public final Vector secondary;

    public ContainerItem(DataInputStream in) throws IOException {
        this((byte) 2, in);
    }

    /**
     * Subclasses pass their own type byte; fields are read in the same order write emits them
     * after the Item header.
     */
    protected ContainerItem(byte type, DataInputStream in) throws IOException {
        super(type, in);
        this.wrap = in.readBoolean();
        this.header = in.readUTF();
        this.footer = in.readUTF();
        this.mode = in.readByte();
        int primaryCount = in.readInt();
        if (primaryCount > 0) {
            this.primary = new Vector();
            for (int i = 0; i < primaryCount; i++) {
                this.primary.addElement(SharedElement.readShared(in));
            }
        } else {
            this.primary = null;
        }
        int secondaryCount = in.readInt();
        if (secondaryCount > 0) {
            this.secondary = new Vector();
            for (int i = 0; i < secondaryCount; i++) {
                this.secondary.addElement(SharedElement.readShared(in));
            }
            return;
        }
        this.secondary = null;
    }

    public void write(DataOutputStream out) throws IOException {
        super.write(out);
        out.writeBoolean(this.wrap);
        out.writeUTF(this.header);
        out.writeUTF(this.footer);
        out.writeByte(this.mode);
        if (this.primary != null) {
            out.writeInt(this.primary.size());
            for (int i = 0; i < this.primary.size(); i++) {
                ((SharedElement) this.primary.elementAt(i)).write(out);
            }
        } else {
            out.writeInt(0);
        }
        if (this.secondary != null) {
            out.writeInt(this.secondary.size());
            for (int i = 0; i < this.secondary.size(); i++) {
                ((SharedElement) this.secondary.elementAt(i)).write(out);
            }
            return;
        }
        out.writeInt(0);
    }

    public String getLabel() {
        return "";
    }
}

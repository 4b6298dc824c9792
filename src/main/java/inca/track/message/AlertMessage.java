/*
 * An outgoing server message with type code 27 and version 30. Its writeTo method serializes the
 * public fields in a fixed binary order.
 */
package inca.track.message;

import app.core.io.ServerMessage;

import java.io.DataOutputStream;
import java.io.IOException;

public final class AlertMessage extends ServerMessage {
    private byte typeCode = 27;
    public byte subtype;
    public String text;
    public int itemCount;
    public int sequence;
    public long timestamp;
    public int durationMinutes;
    public int count;
    public byte priority = 0;
    public boolean hasNote;

    public final byte getTypeCode() {
        return this.typeCode;
    }

    public final byte getVersion() {
        return 30;
    }

    /**
     * The write order here is the wire layout: subtype byte, text, four ints with the long
     * timestamp placed after the second int, then the priority byte and the hasNote boolean.
     * Reordering these calls changes the bytes that are sent. It always returns true.
     */
    public final boolean writeTo(DataOutputStream out) throws IOException {
        out.writeByte(this.subtype);
        // A null text is written as an empty UTF string, so the layout never loses a field.
        if (this.text != null) {
            out.writeUTF(this.text);
        } else {
            out.writeUTF("");
        }

        out.writeInt(this.itemCount);
        out.writeInt(this.sequence);
        out.writeLong(this.timestamp);
        out.writeInt(this.durationMinutes);
        out.writeInt(this.count);
        out.writeByte(this.priority);
        out.writeBoolean(this.hasNote);
        return true;
    }
}

/*
 * Serialises a fixed six-byte body: distance and duration as shorts, then priority and
 * trafficLevel as bytes; flags and hasTraffic are not written. writeRoutes instead emits a
 * constant sample reply that ignores the fields.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Record of type 14 carrying route values.
 */
public final class RouteRecord extends Record {

    public short distance;
    public short duration;

    public byte priority;
    public byte trafficLevel;
    public byte flags;

    public boolean hasTraffic = false;
    
    /**
     * The write order fixes the byte layout, 2+2+1+1 = 6 bytes, so a reader must match this
     * sequence.
     */
    public final void writeTo(DataOutputStream d) throws IOException {
        d.writeShort(distance);
        d.writeShort(duration);
        d.writeByte(priority);
        d.writeByte(trafficLevel);
    }

    public final byte getType() {
        return 14;
    }

    public final byte getVersion() {
        return 8;
    }

    // Writes a fixed sample reply with two routes.
    public final boolean writeRoutes(DataOutputStream outputStream) throws IOException {
        // Every value written below is a constant, so the output is the same on each call.
        outputStream.writeByte(33);

        outputStream.writeInt(30);

        outputStream.writeShort((short) 0);

        outputStream.writeInt(20);
        outputStream.writeInt(300);
        outputStream.writeByte(2);
        outputStream.writeByte(0);
        outputStream.writeByte(0);

        outputStream.writeInt(0);
        outputStream.writeUTF("Route A: 50 Km, 20 Min, no traffic events on route");

        outputStream.writeByte(1);
        outputStream.writeShort(0);

        outputStream.writeByte(1);
        outputStream.writeByte(1);

        outputStream.writeInt(1);
        outputStream.writeUTF("Route B: 40 Km, 30 Min, 3 traffic events on route");
        outputStream.writeByte(0);

        // Number of traffic events on route B
        outputStream.writeShort(3);

        // Traffic events on route B.
        for (int i = 0; i < 3; i++) {
            // Each of the three events is a byte 3 followed by a UTF label numbered 0 to 2.
            outputStream.writeByte(3);
            outputStream.writeUTF("Traffic event # " + i);
        }

        // Returns false even after writing the whole reply.
        return false;
    }
}

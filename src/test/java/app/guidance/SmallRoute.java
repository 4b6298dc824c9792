package app.guidance;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Route sections (server format) of a three-link route: link 1 straight on, a right turn at link
 * 2, destination 80 m into link 3.
 */
public final class SmallRoute {

    static void u24(DataOutputStream out, int v) throws IOException {
        out.writeByte(v >> 16);
        out.writeByte(v >> 8);
        out.writeByte(v);
    }

    public static byte[] header() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(16000000);
        out.writeInt(11000000);
        out.writeInt(1);
        out.writeByte(0);
        out.writeShort(1);          // start link
        out.writeInt(30);           // start offset
        out.writeShort(1);
        out.writeInt(0);
        out.writeShort(0);
        out.writeInt(0);
        out.writeByte(1);
        out.writeInt(1000);
        out.writeShort(10);
        out.writeInt(100);
        out.writeShort(100);        // splitId
        out.writeShort(10);
        out.writeShort(100);
        out.writeShort(100);
        out.writeShort(100);
        out.writeShort(0);
        out.writeShort(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(1000);
        out.writeInt(1000);
        out.writeByte(4);
        out.writeInt(64);
        out.writeShort(0);
        out.writeInt(1000);
        out.writeShort(0);
        return bytes.toByteArray();
    }

    static byte[] link(int x, int y, int dx, int dy, int next, int remaining, int length, boolean locked, boolean selected, int turnKind, int turnClass, int rightType, int destOffset) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        u24(out, x);
        u24(out, y);
        out.writeByte(3 << 1 | 1 << 4);
        out.writeShort(-1);
        out.writeShort(1);
        out.writeByte(dx);
        out.writeByte(dy);
        out.writeByte((next == 0 ? 0 : 1) << 3 | (locked ? 1 : 0));
        out.writeByte((next == 0 ? 31 : 0) << 3 | (selected ? 2 : 0));
        if (next != 0) {
            out.writeShort(next);
            out.writeByte(3);
        }
        u24(out, remaining);
        u24(out, remaining / 10);
        out.writeShort(length);
        out.writeByte(turnKind << 4 | turnClass);
        out.writeByte(3);           // road class
        out.writeByte(2);           // segments
        out.writeByte(45);
        out.writeByte(90);
        out.writeByte(destOffset >= 0 ? 16 : 0);
        out.writeByte(rightType);
        out.writeShort(destOffset);
        return bytes.toByteArray();
    }

    public static byte[] data() throws IOException {
        byte[][] links = {
            link(100, 100, 100, 0, 2, 300, 100, true, false, 0, 0, 0, -1),
            link(200, 100, 0, 120, 3, 200, 120, true, true, 1, 2, 2, -1),
            link(200, 220, -80, 0, 0, 80, 80, false, false, 5, 0, 0, 80),
        };
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        int[] at = new int[links.length];
        for (int i = 0; i < links.length; i++) {
            at[i] = chunk.size();
            chunk.write(links[i]);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1);
        out.writeShort(links.length);
        out.writeShort(-1);
        out.writeShort(0);
        out.writeInt(0);
        out.writeShort(chunk.size());
        out.writeInt(0);
        out.writeShort(0);
        for (int k = 0; k < 3; k++) {
            out.writeShort(0);
            out.writeShort(0);
        }
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeByte(0);
        for (int i = 0; i < links.length; i++) {
            u24(out, at[i]);
        }
        out.write(chunk.toByteArray());
        return bytes.toByteArray();
    }
}

package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The sound table (/s/sound.bin, loaded by AppState when the server sends it): a count followed by
 * one entry per sound, its file name and the id of the control (feature) it belongs to. AppState
 * stores each sound file in the slot after its index here; Cursor maps control codes to ids.
 */
public final class ResourceTable {
    private static String[] names = new String[0];
    private static int[] ids = new int[0];

    private ResourceTable() {
    }

    /** Reads the table: short count, then count times (UTF name, short id). */
    public static void load(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int count = in.readShort();
            String[] newNames = new String[count];
            int[] newIds = new int[count];
            for (int i = 0; i < count; i++) {
                newNames[i] = in.readUTF();
                newIds[i] = in.readShort();
            }
            names = newNames;
            ids = newIds;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static int size() {
        return names.length;
    }

    /** The index of the sound with this file name, or -1. */
    public static int indexOf(String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The id the table gives the code (an index into it); codes outside the table stay as they are. */
    public static int idOf(int code) {
        return code >= 0 && code < ids.length ? ids[code] : code;
    }
}

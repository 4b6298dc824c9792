package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Byte data (category images) of the POI database by name: read as an int count, then count
 * entries of (UTF name, int length, bytes).
 */
public final class TextIndex {
  private final Hashtable entries = new Hashtable();

  final void read(DataInputStream in) throws IOException {
    int n = in.readInt();
    for (int i = 0; i < n; i++) {
      String name = in.readUTF();
      byte[] data = new byte[in.readInt()];
      in.readFully(data);
      this.entries.put(name, data);
    }
  }

  /** The bytes stored under the name, or null. */
  public final byte[] lookupBytes(String name) {
    return (byte[]) this.entries.get(name);
  }
}

/*
 * Record of type 15 and version 1 that writes its count, then count pairs of a tag byte and an int
 * value, and then a fixed seven-byte trailer.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public final class StateRecord extends Record {
   public byte[] tags = new byte[2];
   public int[] values = new int[2];
   public int[] extras = new int[2];
   public int[] counts = new int[2];
   public long[] timestamps = null;
   public long[] ids = null;
   public ServerProfile[] children = null;
   public ServerProfile[] parents = null;
   public byte count = 0;

   public final byte getType() {
      return 15;
   }

   public final byte getVersion() {
      return 1;
   }

   public final void writeTo(DataOutputStream stream) throws IOException {
      // count must not exceed the length of tags or values, which is two as created.
      stream.writeByte(this.count);

      for(int idx = 0; idx < this.count; ++idx) {
         stream.writeByte(this.tags[idx]);
         stream.writeInt(this.values[idx]);
      }

      // The trailer bytes do not change with the record's contents, and extras, counts,
      // timestamps, ids, children and parents are never written.
      stream.writeByte(3);
      stream.writeByte(1);
      stream.writeByte(3);
      stream.writeByte(13);
      stream.writeByte(4);
      stream.writeByte(15);
      stream.writeByte(0);
   }
}

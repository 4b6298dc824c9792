/*
 * Record of type 16, version 1, that writes a tag and three counts, then that many longs, B items
 * and A items, in that order. Each array starts with room for one element and every count starts
 * at zero, so an array must be replaced before its count goes above one. timestamps is not
 * written.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public final class StateMessage extends Record {
   public byte tag;
   public byte longCount;
   public byte bCount;
   public byte aCount;
   public long[] longs;
   public long[] timestamps;
   public ServerProfile[] itemsA;
   public ServerProfile[] itemsB;

   public StateMessage() {
      this.initArrays();
   }

   public final byte getType() {
      return 16;
   }

   public final byte getVersion() {
      return 1;
   }

   public final void writeTo(DataOutputStream stream) throws IOException {
      stream.writeByte(this.tag);
      stream.writeByte(this.longCount);
      stream.writeByte(this.bCount);
      stream.writeByte(this.aCount);

      int i;
      for(i = 0; i < this.longCount; ++i) {
         stream.writeLong(this.longs[i]);
      }

      for(i = 0; i < this.bCount; ++i) {
         this.itemsB[i].writeTo(stream, false);
      }

      for(i = 0; i < this.aCount; ++i) {
         this.itemsA[i].writeTo(stream, false);
      }

   }

   public final void initArrays() {
      this.longs = new long[1];
      this.itemsA = new ServerProfile[1];
      this.itemsB = new ServerProfile[1];
      this.timestamps = new long[1];
      this.longCount = 0;
      this.aCount = 0;
      this.bCount = 0;
   }
}

/*
 * Holds a type-23 record in one of two layouts chosen by format. Format 1 stores five numeric
 * values under ids 100 to 104 and three names under ids 105 to 107; any other format stores
 * thirteen levels under ids 1 to 13. Each entry is written as an int id followed by its text as
 * UTF, after a leading count. readFrom reads the same layout, and the setters map ids to slots
 * while ignoring ids out of range.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SaveData extends Record {
   public int format;
   private int[] levels = new int[13];
   private int[] values = new int[5];
   public String playerName;
   public String guildName;
   public String ownerName;

   public SaveData() {
      this.reset();

      for(int i = 0; i < 5; ++i) {
         this.values[i] = 0;
      }

      // Value id 102 maps to slot 2, which starts at 1.
      this.setValue(102, 1);
      this.playerName = "";
      this.guildName = "";
      this.ownerName = "";
   }

   public final byte getType() {
      return 23;
   }

   public final byte getVersion() {
      return 0;
   }

   public final void writeTo(DataOutputStream out) throws IOException {
      out.writeInt(this.format);
      if (this.format == 1) {
         // 8 is the entry count: five values plus three names.
         out.writeInt(8);

         for(int i = 0; i < 5; ++i) {
            out.writeInt(i + 100);
            new String();
            out.writeUTF(Integer.toString(this.values[i]));
         }

         out.writeInt(105);
         out.writeUTF(this.playerName);
         out.writeInt(106);
         out.writeUTF(this.guildName);
         out.writeInt(107);
         out.writeUTF(this.ownerName);
      } else {
         out.writeInt(13);

         for(int i = 0; i < 13; ++i) {
            out.writeInt(i + 1);
            out.writeUTF(Integer.toString(this.levels[i]));
         }
      }

   }

   public final void readFrom(DataInputStream in) throws IOException {
      this.format = in.readInt();
      if (this.format == 1) {
         int count;
         // A count other than the expected one returns early, after format has already been
         // replaced but with the other fields untouched.
         if ((count = in.readInt()) != 8) {
            return;
         }

         for(int i = 0; i < 5; ++i) {
            String text;
            // Ids are read and discarded, so entries must come in the written order; a non-numeric
            // text makes parseInt throw NumberFormatException.
            in.readInt();
            text = in.readUTF();
            this.values[i] = Integer.parseInt(text);
         }

         in.readInt();
         this.playerName = in.readUTF();
         in.readInt();
         this.guildName = in.readUTF();
         in.readInt();
         this.ownerName = in.readUTF();
      } else {
         int count;
         if ((count = in.readInt()) != 13) {
            return;
         }

         for(int i = 0; i < 13; ++i) {
            String text;
            in.readInt();
            text = in.readUTF();
            this.levels[i] = Integer.parseInt(text);
         }
      }

   }

   /**
    * Clears format and levels only; values and names keep their contents.
    */
   public final void reset() {
      this.format = 0;

      for(int i = 0; i < 13; ++i) {
         this.levels[i] = 0;
      }

   }

   public final void setLevel(int id, int value) {
      // Ids 1 to 13 map to slots 0 to 12, so setLevel(13, v) writes slot 12 and setLevel(0, v) is
      // ignored.
      --id;
      if (id >= 0 && id < 13) {
         this.levels[id] = value;
      }

   }

   public final void incrementLevel(int id) {
      --id;
      if (id >= 0 && id < 13) {
         this.levels[id]++;
      }

   }

   public final void setValue(int id, int value) {
      // Ids 100 to 104 map to slots 0 to 4; for example id 105 gives 5 and is ignored.
      id -= 100;
      if (id >= 0 && id < 5) {
         this.values[id] = value;
      }

   }

   public final void incrementValue(int id) {
      id -= 100;
      if (id >= 0 && id < 5) {
         this.values[id]++;
      }

   }
}

/*
 * A record of type 3, version 4, that writes three score ints, a fixed marker string, an optional
 * item preceded by a presence flag, the comment, the rank and a trailing zero byte.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public final class SyncRecordPacket extends Record
{
  public int score;
  public int level;
  public int total;
  public DataItem item;
  public String comment;
  public int rank;
  private byte tag;
  
  public SyncRecordPacket() {
    super();
    this.score = 0;
    this.level = 0;
    this.total = 0;
    this.item = null;
    this.comment = "";
    this.rank = 0;
    this.tag = 0;
  }
  
  public final byte getType() {
    return 3;
  }
  
  public final byte getVersion() {
    return 4;
  }
  
  public final void writeTo(final DataOutputStream dataOutputStream) throws IOException {
    dataOutputStream.writeInt(this.score);
    dataOutputStream.writeInt(this.level);
    dataOutputStream.writeInt(this.total);
    // A constant four-character string written the same way in every packet.
    dataOutputStream.writeUTF("GB--");
    if (this.item == null) {
      dataOutputStream.writeBoolean(false);
    }
    else {
      dataOutputStream.writeBoolean(true);
      // The item is written in the non-full plain form, so a DetailedAddressItem goes out as a
      // type-3 base item.
      this.item.writeAll(dataOutputStream, false, true);
    }
    // The comment must not be null for writeUTF; the constructor starts it as an empty string.
    dataOutputStream.writeUTF(this.comment);
    dataOutputStream.writeInt(this.rank);
    dataOutputStream.writeByte(0);
  }
}

/*
 * A record of type 11 that holds connection strings and copies of preference stores, and
 * serialises them with the client version code.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public final class ChannelInfoPacket extends Record
{
  private byte version;
  public String address;
  public String login;
  public String token;
  public String label;
  private PreferenceStore[] entries;
  
  public ChannelInfoPacket(final PreferenceStore[] stores) {
    super();
    this.version = 2;
    // Each store is taken through its copy() method at construction, so writeTo works on the array
    // built here.
    this.entries = new PreferenceStore[stores.length];
    for (int i = 0; i < stores.length; ++i) {
      this.entries[i] = stores[i].copy();
    }
  }
  
  public final byte getType() {
    return 11;
  }
  
  public final byte getVersion() {
    return 3;
  }
  
  public final void writeTo(final DataOutputStream dataOutputStream) throws IOException {
    dataOutputStream.writeByte(this.version);
    // writeUTF needs non-null strings, so address, login, token and label must be set before
    // writeTo.
    dataOutputStream.writeUTF(this.address);
    dataOutputStream.writeUTF(this.login);
    dataOutputStream.writeUTF(this.token);
    dataOutputStream.writeUTF(this.label);
    dataOutputStream.writeInt(ClientInfo.versionCode);
    // The entry count is written as a 16-bit short before the name/value pairs.
    dataOutputStream.writeShort(this.entries.length);
    for (int i = 0; i < this.entries.length; ++i) {
      dataOutputStream.writeUTF(this.entries[i].getName());
      dataOutputStream.writeUTF(this.entries[i].getValue());
      // The constructor always sets version 2, so every entry is followed by a zero short.
      if (this.version == 2) {
        dataOutputStream.writeShort(0);
      }
    }
  }
}

/*
 * A record with type code 22 and version 0 whose payload is the single byte value, which defaults
 * to -1.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public final class SaveRecord extends Record {
  private byte code = 22;
  public byte value = -1;

  public final byte getType() {
    return code;
  }

  public final byte getVersion() {
    return 0;
  }

  public final void writeTo(DataOutputStream stream) throws IOException {
    stream.writeByte(value);
  }
}

package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Record with code 22 and no flags. Its payload is the single byte in value, which is -1 until it
 * is set.
 */
public final class SaveRecord extends Record {
  private byte code = 22;
  public byte value = -1;

  public final byte getCode() {
    return code;
  }

  public final byte getFlags() {
    return 0;
  }

  public final void writeData(DataOutputStream stream) throws IOException {
    stream.writeByte(value);
  }
}

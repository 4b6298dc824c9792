package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A message sent to the server: a type byte, a version byte and a body written by the subclass.
 * The transport (NetworkManager) frames it with toBytes().
 */
public abstract class Record {
  /** Set when a response to this record has been handled. */
  public boolean handled;

  /** The message type code. */
  public abstract byte getType();

  /** The version of the message layout. */
  public abstract byte getVersion();

  /** Writes the body of the message. */
  public abstract void writeTo(DataOutputStream out) throws IOException;

  /** The message as sent: type byte, version byte, then the body. */
  public byte[] toBytes() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(this.getType());
    out.writeByte(this.getVersion());
    this.writeTo(out);
    out.flush();
    return bytes.toByteArray();
  }
}

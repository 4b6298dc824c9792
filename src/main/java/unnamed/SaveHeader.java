/*
 * Holds one header read from a stream by readFields, whose values are read through static
 * accessors that take the instance. The constructors ignore their arguments, so every field stays
 * at its Java default until readFields runs.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

final class SaveHeader
{
  private int length;
  private String name;
  private boolean enabled;
  private int count;
  private int offset;
  
  private SaveHeader(final ItemListScreen itemListScreen, final byte marker) {
    super();
  }
  
  SaveHeader(final ItemListScreen itemListScreen) {
    this(itemListScreen, (byte)0);
  }
  
  static int getCount(final SaveHeader saveHeader) {
    return saveHeader.count;
  }
  
  static String getName(final SaveHeader saveHeader) {
    return saveHeader.name;
  }
  
  static boolean isEnabled(final SaveHeader saveHeader) {
    return saveHeader.enabled;
  }
  
  static int getLength(final SaveHeader saveHeader) {
    return saveHeader.length;
  }
  
  static int getOffset(final SaveHeader saveHeader) {
    return saveHeader.offset;
  }
  
  /**
   * The order is: a skipped short, the name, an enabled byte, then the count, offset and length
   * ints. The header is enabled only when the byte equals exactly 1.
   */
  static void readFields(final SaveHeader saveHeader, final DataInputStream dataInputStream) throws IOException {
    final DataInputStream input = dataInputStream;
    final SaveHeader header = saveHeader;
    input.readShort();
    header.name = input.readUTF();
    header.enabled = (input.readByte() == 1);
    header.count = input.readInt();
    header.offset = input.readInt();
    header.length = input.readInt();
  }
}

/*
 * Holds position, padding, size, size limit and font data for a component, decoded from a tagged
 * binary record. Component reads one when its tag 6 appears, and ContainerComponent reads one per
 * named style. A field whose tag is absent keeps Integer.MIN_VALUE, and any tag outside the
 * handled set aborts the read.
 */
package app.ui.component;

import java.io.DataInputStream;
import java.io.IOException;

public final class LayoutInfo {

  public int left;
  public int top;
  public int right;
  public int bottom;
  public int paddingLeft;
  public int paddingTop;
  public int paddingRight;
  public int paddingBottom;
  public int width;
  public int height;
  public int maxWidth;
  public int maxHeight;
  public String fontName;

  /**
   * Every int starts at Integer.MIN_VALUE and fontName at null, so after a read a caller can tell
   * which values the record supplied.
   */
  public LayoutInfo()
  {
    this.left = -2147483648;

    this.top = -2147483648;

    this.right = -2147483648;

    this.bottom = -2147483648;

    this.paddingLeft = -2147483648;

    this.paddingTop = -2147483648;

    this.paddingRight = -2147483648;

    this.paddingBottom = -2147483648;

    this.width = -2147483648;

    this.height = -2147483648;

    this.maxWidth = -2147483648;

    this.maxHeight = -2147483648;

    this.fontName = null;
  }

  /**
   * Sets the same defaults as the no-argument constructor, then reads one record from data at
   * once.
   */
  public LayoutInfo(DataInputStream data)
  {
    this.left = -2147483648;

    this.top = -2147483648;

    this.right = -2147483648;

    this.bottom = -2147483648;

    this.paddingLeft = -2147483648;

    this.paddingTop = -2147483648;

    this.paddingRight = -2147483648;

    this.paddingBottom = -2147483648;

    this.width = -2147483648;

    this.height = -2147483648;

    this.maxWidth = -2147483648;

    this.maxHeight = -2147483648;

    this.fontName = null;

    readFrom(data);
  }

  public final void readFrom( DataInputStream data )
  {
    try {
      // A leading int is read and discarded.
      data.readInt();
      // Signed-byte count of tagged entries; a value over 127 reads as negative and no entries are
      // read.
      int k = data.readByte();

      for (int i = 0; i < k; i++) {
        int j;
        // Tags 6 to 9 map to left, top, right and bottom; 10 to 13 to padding; 14 to 17 to width,
        // height and their maxima; 19 to the font. For example, count 2, then tag 6 with 10 and
        // tag 19 with "a", sets left to 10 and fontName to "a".
        switch( (j = data.readByte()) ) {
          case 6:
            this.left = data.readInt();
            break;
          case 7:
            this.top = data.readInt();
            break;
          case 8:
            this.right = data.readInt();
            break;
          case 9:
            this.bottom = data.readInt();
            break;
          case 14:
            this.width = data.readInt();
            break;
          case 15:
            this.height = data.readInt();
            break;
          case 16:
            this.maxWidth = data.readInt();
            break;
          case 17:
            this.maxHeight = data.readInt();
            break;
          case 19:
            this.fontName = data.readUTF();
            break;
          case 10:
            this.paddingLeft = data.readInt();
            break;
          case 11:
            this.paddingTop = data.readInt();
            break;
          case 12:
            this.paddingRight = data.readInt();
            break;
          case 13:
            this.paddingBottom = data.readInt();
            break;
          case 2:
            // Tags 2, 4, 5 and 18 are consumed to keep the stream aligned, but their values are
            // dropped.
            data.readByte();
            break;
          case 4:
            data.readInt();
            break;
          case 5:
            data.readInt();
            break;
          case 18:
            data.readUTF();
            break;
          case 3:
          default:
            // Tag 3, like any unknown tag, fails the read.
            throw new java.io.IOException(new StringBuffer().append("Illegal field type of the component node: ").append(j).append(".").toString());
        }
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  // rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}

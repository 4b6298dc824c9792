/*
 * Icon node, read from a stream as an index and a path after the shared base fields.
 */
package app.ui.component;

import java.io.DataInputStream;

public final class IconComponent extends Component {

  public int iconIndex;
  public String iconPath;

  public IconComponent()
  {
    this.iconIndex = 2;
    this.iconPath = null;
    this.type = 4;
  }

  public final void readFrom(DataInputStream data)
  {
    readFrom(data, true);
  }

  public final void readFrom(DataInputStream data, boolean readBase)
  {
    try {
      if (readBase)
        super.readFrom(data);
      // The index int comes before the path string and both are always read, so an empty path is
      // stored as an empty string, not null.
      this.iconIndex = data.readInt();
      this.iconPath = data.readUTF();
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  // rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}

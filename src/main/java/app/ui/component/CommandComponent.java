/*
 * Focusable command component decoded from a stream: optional base fields, then a tagged list of
 * command properties, then a key/value table of extras. The container reads the base separately
 * and calls readFrom(data, false) for the remaining parts.
 */
package app.ui.component;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class CommandComponent extends Component {

  public byte mode;
  public int timeout;
  public String command;
  public String target;
  public String action;
  public boolean visited;
  public boolean confirm;
  public int maxWidth;
  public Hashtable extras;
  private static boolean loaded;
  private static boolean ready;

  static
  {
    byte[] commandIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26,
        27, 28, 29};
    String[] commandNames = {"none", "fullImageScrn", "url", "drive", "walk", "map", "search", "email", "newDetailsScreen",
        "call", "findNearBy", "save", "share", "switch", "help", "about", "exit", "driveToNearest",
        "walkToNearest", "showOnMap", "callExternal", "generalSubmit", "back", "routePlan", "delete", "edit",
        "trafficAlt", "clientExternal", "upgradePackage", "urlNoConfirm"};

    loaded = false;

    ready = false;
  }

  /**
   * A default stays in place for any tag absent from the stream; extras stays null unless the
   * stream holds at least one pair.
   */
  public CommandComponent()
  {
    this.mode = 0;

    this.timeout = 2;

    this.command = null;

    this.target = null;

    this.action = null;

    this.confirm = false;

    this.maxWidth = 8;

    this.visited = false;

    this.extras = null;

    this.type = 3;
    this.focusable = true;
  }

  public final void readFrom( DataInputStream data )
  {
    readFrom( data, true );
  }

  public final void readFrom( DataInputStream data, boolean readBase )
  {
    try {
      if (readBase)
        super.readFrom( data );
      // The count is a signed byte, so a value above 127 reads as negative and the loop runs zero
      // times.
      int fieldCount = data.readByte();
      // Each entry is a tag byte followed by its value, and tags may come in any order. A repeated
      // tag overwrites the earlier value. For example, count 2, then tag 4 with "go" and tag 7
      // with true, sets command to "go" and confirm to true.
      for (int i = 0; i < fieldCount; i++) {
        int fieldType = data.readByte();
        switch (fieldType) {
        case 2:
          this.mode = data.readByte();
          break;
        case 3:
          this.timeout = data.readInt();
          break;
        case 4:
          this.command = data.readUTF();
          break;
        case 5:
          this.target = data.readUTF();
          break;
        case 6:
          this.action = data.readUTF();
          break;
        case 7:
          this.confirm = data.readBoolean();
          break;
        case 8:
          this.visited = data.readBoolean();
          break;
        case 9:
          this.maxWidth = data.readInt();
          break;
        default:
          // An unknown tag aborts the read because the length of its value cannot be known, so the
          // stream would be misaligned for anything read after it.
          throw new IOException(new StringBuffer().append("Illegal field type of the component node: ").append(fieldType).append(".").toString());
        }
      }
      int extraCount;
      // Zero or a negative count leaves extras null; a duplicate key keeps the last value read.
      if ((extraCount = data.readInt()) > 0) {
        this.extras = new Hashtable();
        for (int i = 0; i < extraCount; i++) {
          String key = data.readUTF();
          String value = data.readUTF();
          this.extras.put(key, value);
        }
      }
    } catch (Throwable thrown) {
      // sneakyThrow never returns a value; writing throw here only tells the compiler that this
      // branch ends.
      throw sneakyThrow(thrown);
    }
  }

  // rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}

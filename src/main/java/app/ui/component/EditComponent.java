/*
 * Editable text field, read from a stream as fixed, untagged fields after the shared base fields.
 */
package app.ui.component;

import java.io.DataInputStream;

public final class EditComponent extends Component {

  public int maxLength;
  public String label2;
  public String defaultValue;
  public boolean multiline;

  public EditComponent()
  {
    // These defaults hold until readFrom runs; when the container builds this object, copyFrom
    // replaces type with the streamed type.
    this.maxLength = 2;

    this.label2 = null;

    this.defaultValue = null;

    this.multiline = false;

    this.type = 3;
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
      // The order is fixed: max length as an int, the second label and the default value as UTF
      // strings, then the multiline flag. A short stream rethrows EOFException unchecked.
      this.maxLength = data.readInt();
      this.label2 = data.readUTF();
      this.defaultValue = data.readUTF();
      this.multiline = data.readBoolean();
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  // rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}

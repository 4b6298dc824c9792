package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The data of a server form being sent (a C-Deck request): the target URL and the field values
 * (ScreenParam by key) with their count. CDeckController sends it through the request queue; the
 * server answers with a type 26 screen.
 */
public final class FormSubmission extends Record {
  public String url;
  public final Hashtable fields = new Hashtable();
  public short fieldCount;

  public final byte getType() {
    return 25;
  }

  public final byte getVersion() {
    return 1;
  }

  /** The URL, the number of fields that have a value, then each field (name, type, value). */
  public final void writeTo(DataOutputStream out) throws IOException {
    out.writeUTF(this.url);
    short n = 0;
    for (Enumeration e = this.fields.elements(); e.hasMoreElements(); ) {
      if (((ScreenParam) e.nextElement()).value != null) {
        n++;
      }
    }
    out.writeShort(n);
    for (Enumeration e = this.fields.elements(); e.hasMoreElements(); ) {
      ((ScreenParam) e.nextElement()).writeValue(out, false);
    }
  }
}

package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Address-search record sent by MenuHost.submit: the map server and region of the chosen country,
 * the query fields of the search form and the page of results wanted (offset, count). The server
 * answers with reply 4 (a list of places).
 */
public final class SubmitRequest extends Record {
  public String server;
  public String region;
  public String queryText;
  public String queryHint;
  public String title;
  public String originalTitle;
  public String original;
  public String secondaryOriginal;
  public String destinationHint;
  public boolean exactMatch;
  public int offset;
  public int count;

  /** Record type of the address search (not confirmed by any other code in the tree). */
  public final byte getType() {
    return 5;
  }

  public final byte getVersion() {
    return 1;
  }

  /** Writes the fields in declaration order; the strings are never null (submit fills them). */
  public final void writeTo(DataOutputStream out) throws IOException {
    out.writeUTF(this.server);
    out.writeUTF(this.region);
    out.writeUTF(this.queryText);
    out.writeUTF(this.queryHint);
    out.writeUTF(this.title);
    out.writeUTF(this.originalTitle);
    out.writeUTF(this.original);
    out.writeUTF(this.secondaryOriginal);
    out.writeUTF(this.destinationHint);
    out.writeBoolean(this.exactMatch);
    out.writeInt(this.offset);
    out.writeInt(this.count);
  }
}

package unnamed;

import java.util.Hashtable;

/**
 * The data of a server form being sent: the target URL, the field values (ScreenParam by
 * key), their count, and optional content text.
 */
public final class FormSubmission {
  public String url;
  public final Hashtable fields = new Hashtable();
  public short fieldCount;
  public String content;
}

package unnamed;

import java.util.Hashtable;

/**
 * The action of a server form element ("action" element or a command's attributes): a type
 * (1 = back, 5 = item action, 6 = send the selected item, others go to the server) and a
 * target (the URL or screen name the form data goes to).
 */
public final class ActionInfo {
  public int type;
  public String target;

  public final void parseAttributes(String tag, Hashtable values) {
    String v = (String) values.get("actiontype");
    if (v == null) {
      v = (String) values.get("type");
    }
    if (v != null) {
      try {
        this.type = Integer.parseInt(v.trim());
      } catch (NumberFormatException e) {
        this.type = 0;
      }
    }
    v = (String) values.get("target");
    if (v == null) {
      v = (String) values.get("url");
    }
    this.target = v;
  }
}

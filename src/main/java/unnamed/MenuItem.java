package unnamed;

import java.util.Hashtable;

/**
 * A soft-key command of the keypad UI: a label (a text id of Strings or a string), a type (the
 * soft-key slot or menu kind), a command code that the canvas switches on (negative codes are
 * canvas actions: -99 close, -97 back) and, for server forms, an ActionInfo.
 */
public class MenuItem {
  public String label;
  public char[] labelChars;
  public short textId = -1;
  public int type;
  public short code;
  public ActionInfo action;
  public boolean enabled = true;
  public int flags;
  public byte mode;
  public int alignment;
  public int index;

  public MenuItem(short textId) {
    this(textId, 0, 0);
  }

  public MenuItem(short textId, int type) {
    this(textId, type, 0);
  }

  public MenuItem(short textId, int type, int code) {
    this(Strings.get(textId), type, code);
    this.textId = textId;
  }

  public MenuItem(String label) {
    this(label, 0, 0);
  }

  public MenuItem(String label, int type) {
    this(label, type, 0);
  }

  public MenuItem(String label, int type, int code) {
    this.label = label;
    this.type = type;
    this.code = (short) code;
  }

  public void setEnabled(boolean on) {
    this.enabled = on;
  }

  public boolean isEnabled() {
    return this.enabled;
  }

  /** The position of the command among the soft keys / menu entries. */
  public void setIndex(int i) {
    this.index = i;
  }

  /** A new label is wrapped anew when the menu opens; the same one (the guidance screens set theirs each beat) keeps the wrapped text that an open menu draws. */
  public void setLabel(String text) {
    if (text == null || !text.equals(this.label)) {
      this.labelChars = null;
    }
    this.label = text;
  }

  public String getLabel() {
    return this.label;
  }

  /**
   * Reads a "command" element of a server form: label, type and position; the command's action
   * comes from the same attributes.
   */
  public void parseCommand(String tag, Hashtable values) {
    String v;
    if ((v = (String) values.get("label")) != null) {
      this.setLabel(v);
    }
    if ((v = (String) values.get("type")) != null) {
      try {
        this.type = Integer.parseInt(v);
      } catch (NumberFormatException e) {
      }
    }
    if ((v = (String) values.get("index")) != null) {
      try {
        this.index = Integer.parseInt(v);
      } catch (NumberFormatException e) {
      }
    }
    this.action = new ActionInfo();
    this.action.parseAttributes(tag, values);
  }
}

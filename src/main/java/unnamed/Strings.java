package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The string table of the keypad program: UI texts by numeric id, loaded from
 * "/text_&lt;lang&gt;.bin" (TextLoader). Layout: an int count, then count strings in DataInput UTF
 * form; the string at position n is the text of id n. Texts may hold tags such as
 * "&lt;app_name&gt;" that the format methods replace with a value.
 */
public final class Strings {
  private static String[] texts = new String[0];

  private Strings() {
  }

  /** Replaces the table with the strings in data; a truncated resource keeps the old table. */
  public static void load(byte[] data) {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
    try {
      int count = in.readInt();
      String[] table = new String[count];
      for (int i = 0; i < count; i++) {
        table[i] = in.readUTF();
      }
      texts = table;
    } catch (IOException e) {
    }
  }

  /** The text of an id ("" for an id the table does not hold). */
  public static String get(int id) {
    return id >= 0 && id < texts.length ? texts[id] : "";
  }

  /** The text of an id followed by a suffix. */
  public static String get(int id, String suffix) {
    return get(id) + suffix;
  }

  /** The text of an id with each occurrence of tag replaced by value. */
  public static String get(int id, String tag, String value) {
    return replace(get(id), tag, value);
  }

  public static String getString(int id) {
    return get(id);
  }

  public static String getString(int id, String tag, String value) {
    return get(id, tag, value);
  }

  public static String getString(int id, String tag, char[] value) {
    return get(id, tag, value == null ? null : new String(value));
  }

  public static String getText(int id) {
    return get(id);
  }

  public static String getHint(int id) {
    return get(id);
  }

  public static String format(int id, String tag, String value) {
    return get(id, tag, value);
  }

  public static char[] getChars(int id) {
    return get(id).toCharArray();
  }

  public static char[] getChars(int id, String suffix) {
    return get(id, suffix).toCharArray();
  }

  public static char[] getLabel(int id) {
    return getChars(id);
  }

  public static char[] getCharArray(int id) {
    return getChars(id);
  }

  public static char[] getCharArray(int id, String tag, String value) {
    return get(id, tag, value).toCharArray();
  }

  public static char[] getWithSuffix(int id, String suffix) {
    return getChars(id, suffix);
  }

  public static char[] getWithSuffix(int id, char suffix) {
    return (get(id) + suffix).toCharArray();
  }

  public static char[] getFormatted(int id, String tag, String value) {
    return getCharArray(id, tag, value);
  }

  public static char[] formatString(int id, String tag, String value) {
    return getCharArray(id, tag, value);
  }

  public static char[] formatChars(int id, String tag, String value) {
    return getCharArray(id, tag, value);
  }

  public static char[] formatChars(int id, String tag, int value) {
    return getCharArray(id, tag, String.valueOf(value));
  }

  /** Replaces every occurrence of tag in text with value. */
  public static String replace(String text, String tag, String value) {
    if (text == null || tag == null || tag.length() == 0) {
      return text;
    }
    String v = value == null ? "" : value;
    StringBuffer out = new StringBuffer();
    int from = 0;
    int at;
    while ((at = text.indexOf(tag, from)) >= 0) {
      out.append(text.substring(from, at)).append(v);
      from = at + tag.length();
    }
    out.append(text.substring(from));
    return out.toString();
  }
}

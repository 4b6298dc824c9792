package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Reads a C-Deck form document (XML, UTF-8) and hands its elements to one listener at a time:
 * the screen being built (the ParserRegistry listener, a ScreenForm, set from its "screen"
 * element until that element ends) or else the controller (CDeckController); the text of an
 * open screen parameter (ScreenManager) goes to that parameter. At the end of the document the
 * controller shows the screen it built.
 */
final class FormParser {
  private final CDeckController controller;
  private final String text;
  private int pos;
  /** Names of the open elements, innermost last. */
  private final java.util.Vector open = new java.util.Vector();

  private FormParser(CDeckController controller, String text) {
    this.controller = controller;
    this.text = text;
  }

  static void parse(CDeckController controller, DataInputStream in) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buf = new byte[512];
    int n;
    while ((n = in.read(buf)) > 0) {
      bytes.write(buf, 0, n);
    }
    new FormParser(controller, new String(bytes.toByteArray(), "UTF-8")).run();
  }

  private void run() throws IOException {
    int len = text.length();
    while (pos < len) {
      int lt = text.indexOf('<', pos);
      if (lt < 0) {
        onText(text.substring(pos));
        break;
      }
      if (lt > pos) {
        onText(text.substring(pos, lt));
      }
      pos = lt;
      if (text.startsWith("<!--", pos)) {
        pos = skipPast("-->");
      } else if (text.startsWith("<![CDATA[", pos)) {
        int end = text.indexOf("]]>", pos);
        if (end < 0) {
          throw new IOException("unterminated CDATA");
        }
        deliverText(text.substring(pos + 9, end));
        pos = end + 3;
      } else if (text.startsWith("<?", pos) || text.startsWith("<!", pos)) {
        pos = skipPast(">");
      } else if (text.startsWith("</", pos)) {
        int end = text.indexOf('>', pos);
        if (end < 0) {
          throw new IOException("unterminated end tag");
        }
        endElement(text.substring(pos + 2, end).trim());
        pos = end + 1;
      } else {
        startTag();
      }
    }
    controller.flushPending();
  }

  private int skipPast(String end) throws IOException {
    int i = text.indexOf(end, pos);
    if (i < 0) {
      throw new IOException("unterminated markup");
    }
    return i + end.length();
  }

  private void startTag() throws IOException {
    int len = text.length();
    int i = pos + 1;
    int start = i;
    while (i < len && " \t\r\n/>".indexOf(text.charAt(i)) < 0) {
      i++;
    }
    String name = text.substring(start, i);
    Hashtable attributes = new Hashtable();
    boolean empty = false;
    while (true) {
      while (i < len && " \t\r\n".indexOf(text.charAt(i)) >= 0) {
        i++;
      }
      if (i >= len) {
        throw new IOException("unterminated tag " + name);
      }
      char c = text.charAt(i);
      if (c == '>') {
        i++;
        break;
      }
      if (c == '/') {
        empty = true;
        i++;
        continue;
      }
      int eq = text.indexOf('=', i);
      if (eq < 0) {
        throw new IOException("bad attribute in " + name);
      }
      String key = text.substring(i, eq).trim();
      int q = eq + 1;
      while (q < len && " \t\r\n".indexOf(text.charAt(q)) >= 0) {
        q++;
      }
      if (q >= len) {
        throw new IOException("bad attribute in " + name);
      }
      char quote = text.charAt(q);
      int close = text.indexOf(quote, q + 1);
      if ((quote != '"' && quote != '\'') || close < 0) {
        throw new IOException("bad attribute in " + name);
      }
      attributes.put(key, decode(text.substring(q + 1, close)));
      i = close + 1;
    }
    pos = i;
    startElement(name, attributes);
    if (empty) {
      endElement(name);
    }
  }

  private void startElement(String name, Hashtable attributes) {
    open.addElement(name);
    Listener screen = ParserRegistry.getListener();
    if (screen instanceof ScreenForm) {
      ((ScreenForm) screen).handleElement(name, attributes);
    } else {
      controller.onElement(name, attributes);
    }
  }

  private void endElement(String name) {
    if (!open.isEmpty()) {
      open.removeElementAt(open.size() - 1);
    }
    ScreenParam param = ScreenManager.currentParameter();
    if (param != null) {
      param.onParameterChanged(name);
    }
    Listener screen = ParserRegistry.getListener();
    if (screen instanceof ScreenForm) {
      ((ScreenForm) screen).onBlockEnd(name);
    } else {
      controller.onElementEnd(name);
    }
  }

  /** Text between tags: white space alone is layout, not content. */
  private void onText(String raw) {
    if (raw.trim().length() > 0) {
      deliverText(decode(raw.trim()));
    }
  }

  private void deliverText(String value) {
    if (open.isEmpty()) {
      return;
    }
    String name = (String) open.lastElement();
    ScreenParam param = ScreenManager.currentParameter();
    Listener screen = ParserRegistry.getListener();
    if (param != null) {
      param.setValueFromText(name, value);
    } else if (screen instanceof ScreenForm) {
      ((ScreenForm) screen).setAttribute(name, value);
    } else {
      controller.onText(name, value);
    }
  }

  /** Replaces the XML entities (&amp;lt; &amp;gt; &amp;amp; &amp;quot; &amp;apos; and numeric ones). */
  private static String decode(String s) {
    if (s.indexOf('&') < 0) {
      return s;
    }
    StringBuffer out = new StringBuffer(s.length());
    int i = 0;
    while (i < s.length()) {
      char c = s.charAt(i);
      int semi = c == '&' ? s.indexOf(';', i) : -1;
      if (semi < 0) {
        out.append(c);
        i++;
        continue;
      }
      String e = s.substring(i + 1, semi);
      if (e.equals("lt")) {
        out.append('<');
      } else if (e.equals("gt")) {
        out.append('>');
      } else if (e.equals("amp")) {
        out.append('&');
      } else if (e.equals("quot")) {
        out.append('"');
      } else if (e.equals("apos")) {
        out.append('\'');
      } else if (e.startsWith("#x") || e.startsWith("#X")) {
        out.append((char) Integer.parseInt(e.substring(2), 16));
      } else if (e.startsWith("#")) {
        out.append((char) Integer.parseInt(e.substring(1)));
      } else {
        out.append(s.substring(i, semi + 1));
      }
      i = semi + 1;
    }
    return out.toString();
  }
}

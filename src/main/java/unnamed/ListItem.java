package unnamed;

import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A row of a keypad list screen (BaseScreen): an icon, a text (or char[] label), a type (1 list
 * item, 2 button, 3 text box, 17 select, 19 location, 20 toggle, 21 text, 22 check box,
 * 23 radio button), flags, attached data and tree links (parent, firstChild, next) for select
 * and radio groups.
 */
public class ListItem {
  public BaseScreen screen;
  public short id;
  public int type;
  public int kind;
  /** The entry the row stands for (its id unless set): a result, a country, a page row (-1, -2). */
  public int index = -1;
  public short position;
  public int flags;
  public DataItem data;
  public String key;
  public String defaultKey;
  public String address;
  public String imageKey;
  public String textKey;
  public boolean saved;
  public boolean dynamic;
  public boolean compact;
  public boolean enabled = true;
  /** The server-form action of the row (null = use the screen's action). */
  public ActionInfo action;
  /** The local action id of the row. */
  public int actionId;

  public ListItem parent;
  public ListItem firstChild;
  public ListItem next;
  public ListItem selected;
  /** The chosen child of a select or radio group. */
  public ListItem selectedChild;

  public int padding;
  /** Left edge and width of the row inside the list, set by the screen's layout. */
  public short x;
  public int top;
  public int width;
  public int height;
  public int frameColor = Widget.NO_COLOR;
  public int focusFrameColor = 0x0000C0;
  public int focusBgColor = Widget.NO_COLOR;
  public int focusTextColor = Widget.NO_COLOR;
  public int textColor = 0x000000;

  protected Image iconImage;
  protected boolean iconRight;
  protected String text;
  protected char[] label;
  protected int commandTextId = -1;
  protected int commandType;
  protected int textAlign;
  protected int textSize;
  private boolean checked;
  private final Hashtable attributes = new Hashtable();

  public ListItem(BaseScreen screen, int id) {
    this.screen = screen;
    this.id = (short) id;
    this.index = id;
    this.actionId = id;
    this.type = 1;
  }

  /** A row with an icon and a text; kind is the list's row kind (0 place rows, 1 text rows, 3 message rows), not a flag: flag 1 hides a row. */
  public ListItem(BaseScreen screen, int id, Image icon, String text, int kind) {
    this(screen, id);
    this.iconImage = icon;
    this.text = text;
    this.kind = kind;
  }

  // ---- type and flags -----------------------------------------------------------------------

  /** The row's type, or a type number the server forms give it as a flag. */
  public boolean isType(int t) {
    return this.type == t || this.hasFlag(t);
  }

  /** A flag is a bit number (InputItem clears flag 4, the hidden row, and sets flag 16). */
  public boolean hasFlag(int f) {
    return (this.flags & (1 << f)) != 0;
  }

  public void setFlag(int f, boolean on) {
    if (on) {
      this.flags |= 1 << f;
    } else {
      this.flags &= ~(1 << f);
    }
  }

  /** The flags used when painting the row's content (alignment and the given extra bits). */
  public int getRenderFlags(int extra) {
    return this.textAlign | extra;
  }

  public void setEnabled(boolean on) {
    this.enabled = on;
  }

  public boolean isSelected() {
    return this.screen != null && this.screen.currentItem() == this;
  }

  // ---- content ------------------------------------------------------------------------------

  public void setText(String s) {
    this.text = s;
    this.label = null;
  }

  public void setText(char[] chars, int align) {
    this.setText(chars == null ? null : new String(chars), align, 0);
  }

  public void setText(String s, int align, int size) {
    this.setText(s);
    this.textAlign = align;
    this.textSize = size;
  }

  public String getText() {
    if (this.text == null && this.label != null) {
      return new String(this.label);
    }
    return this.text;
  }

  public void setLabel(char[] chars, int align, int size) {
    this.label = chars;
    this.text = null;
    this.textAlign = align;
    this.textSize = size;
  }

  public void setLabel(String s, int align, int size) {
    this.setText(s, align, size);
  }

  public void setIcon(Image img) {
    this.iconImage = img;
  }

  /** The side is chosen with the row's first icon; a new picture (the main menu's unread inbox) keeps it. */
  public void setIcon(Image img, boolean right) {
    if (this.iconImage == null) {
      this.iconRight = right;
    }
    this.iconImage = img;
  }

  public Image getIcon() {
    return this.iconImage;
  }

  public void setContent(Image img, String s, int renderFlags) {
    this.iconImage = img;
    this.setText(s);
    this.textAlign = renderFlags;
  }

  /** A command shown for the row: a text id of Strings, a command type and a position. */
  public void setCommand(int textId, int type, int pos) {
    this.commandTextId = textId;
    this.commandType = type;
  }

  public void setAttribute(int key, int value) {
    this.attributes.put(new Integer(key), new Integer(value));
  }

  public void setAttribute(int key, boolean value) {
    this.attributes.put(new Integer(key), value ? Boolean.TRUE : Boolean.FALSE);
  }

  public Object getAttribute(int key) {
    return this.attributes.get(new Integer(key));
  }

  /** Reads the attributes of a server-form "item" element. */
  public void parseAttributes(String tag, Hashtable values) {
    String v;
    if ((v = (String) values.get("key")) != null) {
      this.key = v;
    }
    if ((v = (String) values.get("text")) != null) {
      this.setText(v);
    }
    if ((v = (String) values.get("textkey")) != null) {
      this.textKey = v;
    }
    if ((v = (String) values.get("imagekey")) != null) {
      this.imageKey = v;
    }
    if ((v = (String) values.get("default")) != null) {
      this.defaultKey = v;
    }
    if ((v = (String) values.get("dynamic")) != null) {
      this.dynamic = v.equalsIgnoreCase("true");
    }
    if ((v = (String) values.get("compact")) != null) {
      this.compact = v.equalsIgnoreCase("true");
    }
    if (values.get("actiontype") != null || values.get("target") != null) {
      this.action = new ActionInfo();
      this.action.parseAttributes(tag, values);
    }
  }

  // ---- check state --------------------------------------------------------------------------

  public boolean isChecked() {
    return this.checked;
  }

  public void setChecked(boolean on) {
    this.checked = on;
    if (on && this.parent != null && (this.type == 23 || this.parent.isType(17))) {
      // radio and select groups: one checked child
      for (ListItem c = this.parent.firstChild; c != null; c = c.next) {
        if (c != this) {
          c.checked = false;
        }
      }
      this.parent.selected = this;
    }
  }

  public void toggle() {
    this.setChecked(!this.checked);
  }

  // ---- tree ---------------------------------------------------------------------------------

  public ListItem createChild() {
    ListItem child = new ListItem(this.screen, this.id);
    this.appendChild(child);
    return child;
  }

  public void appendChild(ListItem child) {
    child.parent = this;
    child.next = null;
    if (this.firstChild == null) {
      this.firstChild = child;
    } else {
      ListItem last = this.firstChild;
      while (last.next != null) {
        last = last.next;
      }
      last.next = child;
    }
  }

  // ---- layout and painting ------------------------------------------------------------------

  protected TextFont font() {
    return AppSettings.quinaryIcon;
  }

  public int getPreferredHeight(int width) {
    TextFont f = this.font();
    int h = f == null ? 16 : f.lineHeight;
    if (this.iconImage != null && this.iconImage.getHeight() > h) {
      h = this.iconImage.getHeight();
    }
    return h + 2 * this.padding + 4;
  }

  /** Copies the row into a new row of the same screen. */
  public ListItem duplicate() {
    ListItem copy = new ListItem(this.screen, this.id);
    this.copyTo(copy);
    return copy;
  }

  public void copyTo(ListItem other) {
    other.type = this.type;
    other.kind = this.kind;
    other.flags = this.flags;
    other.data = this.data;
    other.key = this.key;
    other.text = this.text;
    other.label = this.label;
    other.iconImage = this.iconImage;
    other.iconRight = this.iconRight;
    other.textAlign = this.textAlign;
    other.action = this.action;
    other.actionId = this.actionId;
  }

  /** Paints the row at (x, 0) with the given height; the screen has translated to the row top. */
  protected void paintItem(Graphics g, int h, boolean focused) {
    int w = this.width;
    int x = this.x;
    int y = 0;
    if (focused) {
      if (this.focusBgColor != Widget.NO_COLOR) {
        g.setColor(this.focusBgColor);
        g.fillRect(x, y, w, h);
      }
      if (this.focusFrameColor != Widget.NO_COLOR) {
        g.setColor(this.focusFrameColor);
        g.drawRect(x, y, w - 1, h - 1);
      }
    } else if (this.frameColor != Widget.NO_COLOR) {
      g.setColor(this.frameColor);
      g.drawRect(x, y, w - 1, h - 1);
    }
    int tx = x + 2 + this.padding;
    int cy = y + (h >> 1);
    if (this.iconImage != null) {
      if (this.iconRight) {
        g.drawImage(this.iconImage, x + w - 2 - this.padding, cy, Graphics.RIGHT | Graphics.VCENTER);
      } else {
        g.drawImage(this.iconImage, tx, cy, Graphics.LEFT | Graphics.VCENTER);
        tx += this.iconImage.getWidth() + 4;
      }
    }
    TextFont f = this.font();
    if (f == null) {
      return;
    }
    g.setColor(focused && this.focusTextColor != Widget.NO_COLOR ? this.focusTextColor : this.textColor);
    char[] chars = this.label;
    // the row's value (the command's text, or a text set beside the label): at the right, before a right icon
    String value = this.commandTextId >= 0 ? Strings.get(this.commandTextId) : null;
    if (chars == null && this.text != null) {
      chars = this.text.toCharArray();
    } else if (this.text != null) {
      value = this.text;
    }
    if (chars == null && value != null) {
      chars = value.toCharArray();
      value = null;
    }
    if (chars != null) {
      f.drawChars(chars, g, tx, y + ((h - f.height) >> 1), Graphics.LEFT | Graphics.TOP);
    }
    if (value != null) {
      int right = x + w - 2 - this.padding - (this.iconImage != null && this.iconRight ? this.iconImage.getWidth() + 4 : 0);
      f.drawString(value, g, right, y + ((h - f.height) >> 1), Graphics.RIGHT | Graphics.TOP);
    }
  }
}

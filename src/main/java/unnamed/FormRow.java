package unnamed;

import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A row of a BaseScreen form or menu: on top of ListItem it has margins, padding, a layout
 * (alignment per part), an image, a caption/hint, a value and options, and the per-state modes
 * of its label and icon (0 normal, 1 focused, 2 disabled).
 */
public class FormRow extends ListItem {
  public int spacing;
  public int margin = 2;
  public int depth;
  public int span;
  public int style;
  public int backgroundColor = Widget.NO_COLOR;
  /** An input field's bevel colours (TextUtil.drawBevel style 3); -16777216, none, leaves the bevel's own, darker when focused. */
  public int lightColor = -16777216;
  public int darkColor = -16777216;
  /** Number of text rows the item shows. */
  public int rows = 1;
  /** Target (URL or screen name) and target item of a link row in a server form. */
  public String target;
  public DataItem targetItem;
  /** Name of the target item as the form gives it (the item itself is set by whoever resolves it). */
  public String targetItemName;
  /** Text and icon of the row per state (0 normal, 1 focused, 2 disabled); null = unchanged. */
  public String labelMode0;
  public String labelMode1;
  public String labelMode2;
  public Image iconMode0;
  public Image iconMode1;
  public Image iconMode2;

  protected int marginTop;
  protected int marginLeft;
  protected int marginBottom;
  protected int marginRight;
  protected int padTop;
  protected int padLeft;
  protected int padBottom;
  protected int padRight;
  protected int layoutH;
  protected int layoutV;
  protected int layoutText;
  protected int layoutIcon;
  protected int minWidth;
  protected int maxWidth;
  protected String caption;
  protected String hint;
  protected String value;
  protected char[] header;
  private String[] options = new String[0];
  private int optionIndex = -1;

  /** The id is also the row's kind, which the route planner's rows are told apart by. */
  public FormRow(BaseScreen owner, int id) {
    super(owner, id);
    this.kind = id;
  }

  // ---- geometry -----------------------------------------------------------------------------

  /** Padding sets the row to its own padded size again (the update screen 206 adds 15 px to it each time it is shown). */
  public void setPadding(int t, int l, int b, int r) {
    this.padTop = t;
    this.padLeft = l;
    this.padBottom = b;
    this.padRight = r;
    this.padding = l;
    this.height = this.getPreferredHeight(this.width);
  }

  public void setMargins(int t, int l, int b, int r) {
    this.marginTop = t;
    this.marginLeft = l;
    this.marginBottom = b;
    this.marginRight = r;
  }

  public void setLayout(int h, int v, int textAlign, int iconAlign) {
    this.layoutH = h;
    this.layoutV = v;
    this.layoutText = textAlign;
    this.layoutIcon = iconAlign;
  }

  /** The caption by its text id (a form's Search row), as setCaption. */
  public void setBounds(int textId, int align, int size) {
    this.setCaption(Strings.getString(textId), align, size);
  }

  public void setBounds(int h, int v, int textAlign, int iconAlign) {
    this.setLayout(h, v, textAlign, iconAlign);
  }

  public void setMinWidth(int min, int max) {
    this.minWidth = min;
    this.maxWidth = max;
  }

  /** Moves the row's content right by x (y is unused by the list layout). */
  public void setOffset(int x, int y) {
    this.marginLeft = x;
  }

  public void setMaxWidth(int max) {
    this.maxWidth = max;
  }

  public void setMaxWidth(int max, int min) {
    this.maxWidth = max;
    this.minWidth = min;
  }

  public void setSize(int w, int h) {
    this.width = w;
    this.height = h;
  }

  public int getPreferredWidth() {
    TextFont f = this.font();
    int w = this.marginLeft + this.marginRight + this.padLeft + this.padRight + 4;
    String s = this.getText();
    if (f != null && s != null) {
      w += f.stringWidth(s);
    }
    if (this.iconImage != null) {
      w += this.iconImage.getWidth() + 4;
    }
    if (this.minWidth > 0 && w < this.minWidth) {
      w = this.minWidth;
    }
    if (this.maxWidth > 0 && w > this.maxWidth) {
      w = this.maxWidth;
    }
    return w;
  }

  public int getPreferredHeight(int width) {
    return super.getPreferredHeight(width) + this.padTop + this.padBottom + this.marginTop
        + this.marginBottom;
  }

  // ---- content ------------------------------------------------------------------------------

  /** An icon row: the image and the text with the id (the menus' rows). */
  public void setImage(Image img, int textId, int align) {
    this.iconImage = img;
    this.setTextId(textId, align, 0);
  }

  public void setImage(Image img, boolean right) {
    this.setIcon(img, right);
  }

  /** The label stays beside the text: a setting row shows its label and its value, an empty input row its label. */
  public void setText(String s) {
    char[] name = this.label;
    super.setText(s);
    this.label = name;
  }

  public void setLabel(char[] chars, int align) {
    this.setLabel(chars, align, 0);
  }

  public void setLabel(String s, int align) {
    this.setText(s, align, 0);
  }

  public void setTextId(int textId, int align, int size) {
    this.setText(Strings.get(textId), align, size);
  }

  public void setHeader(char[] chars, int align, boolean wrap) {
    this.header = chars;
  }

  public void setCaption(String s, int align, int size) {
    this.caption = this.hint = s;
    this.setText(s, align, size);
  }

  public void setCaption(String s, int align) {
    this.setCaption(s, align, 0);
  }

  public void setHint(String s, int align) {
    this.hint = s;
  }

  public void setStyle(int bit, boolean on) {
    if (on) {
      this.style |= bit;
    } else {
      this.style &= ~bit;
    }
  }

  public void setStyle(byte s) {
    this.style = s;
  }

  /** Sets the item's minimum width (e.g. a quarter of the screen). */
  public void setItem(int width, int pos) {
    this.minWidth = width;
  }

  public void setItem(int textId, int type, int pos) {
    this.setCommand(textId, type, pos);
  }

  public void setValue(String v, int pos) {
    this.value = v;
  }

  public String getValue() {
    return this.value;
  }

  public void addOption(String option) {
    String[] o = new String[this.options.length + 1];
    System.arraycopy(this.options, 0, o, 0, this.options.length);
    o[this.options.length] = option;
    this.options = o;
    if (this.optionIndex < 0) {
      this.optionIndex = 0;
    }
  }

  public void setOption(int index) {
    if (index >= 0 && index < this.options.length) {
      this.optionIndex = index;
      this.value = this.options[index];
    }
  }

  /** Adds a child option row with its label and check state (select and radio groups). */
  public void addOption(FormRow child, String label, boolean checked) {
    child.setText(label);
    this.appendChild(child);
    if (checked) {
      child.setChecked(true);
      this.selectedChild = child;
    }
  }

  /** Makes the row an option of the given type with its label and check state. */
  public void setOption(byte type, String label, boolean checked) {
    if (type != 0) {
      this.type = type;
    }
    this.setText(label);
    this.setChecked(checked);
  }

  /** Chooses the row as the selected option of its group. */
  public void choose() {
    this.setChecked(true);
    if (this.parent != null) {
      this.parent.selectedChild = this;
    }
  }

  /** Runs the row: a check box or toggle flips, a radio button is checked. */
  public void activate() {
    if (this.type == 22 || this.type == 20) {
      this.toggle();
    } else if (this.type == 23) {
      this.setChecked(true);
    }
  }

  public void copyTo(ListItem other) {
    super.copyTo(other);
    if (other instanceof FormRow) {
      FormRow o = (FormRow) other;
      o.spacing = this.spacing;
      o.margin = this.margin;
      o.style = this.style;
      o.target = this.target;
      o.targetItem = this.targetItem;
      o.value = this.value;
    }
  }

  // ---- server form attributes ---------------------------------------------------------------

  public void applyAttributes(String tag, Hashtable values) {
    this.parseAttributes(tag, values);
  }

  /** Applies one attribute of a server-form item. */
  public void applyAttribute(String tag, String key, String val) {
    if (key.equals("target")) {
      this.target = val;
    } else if (key.equals("targetitem")) {
      this.targetItemName = val;
    } else if (key.equals("value")) {
      this.value = val;
    } else if (key.equals("hint")) {
      this.hint = val;
    } else if (key.equals("text")) {
      this.setText(val);
    }
  }

  // ---- painting -----------------------------------------------------------------------------

  protected void paintItem(Graphics g, int h, boolean focused) {
    if (this.backgroundColor != Widget.NO_COLOR) {
      g.setColor(this.backgroundColor);
      g.fillRect(this.x, 0, this.width, h);
    }
    super.paintItem(g, h, focused);
    this.paintBase(g);
  }

  /** Paints the value (or the text, else the label, else the hint) between left and right, vertically inside top..bottom. */
  protected void paintLabel(Graphics g, int top, int bottom, int left, int right) {
    TextFont f = this.font();
    String s = this.value != null ? this.value : this.text != null && this.text.length() > 0 ? this.text : this.label != null ? new String(this.label) : this.hint;
    if (f == null || s == null) {
      return;
    }
    f.drawString(s, g, left, top + ((bottom - top - f.height) >> 1), Graphics.LEFT | Graphics.TOP);
  }

  /** Paints the parts shared by all rows (the header line). */
  protected void paintBase(Graphics g) {
    if (this.header != null) {
      TextFont f = this.font();
      if (f != null) {
        f.drawChars(this.header, g, this.x + this.margin, 0, Graphics.LEFT | Graphics.TOP);
      }
    }
  }
}

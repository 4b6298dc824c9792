/*
 * Models a single-line input field inside a form. The constructor fixes its kind, flags and
 * default colour. applyAttributes reads an "isnumeric" attribute into inputMode and hands every
 * other attribute to the base row. paintItem draws a bevelled box and then either the attached
 * icon or the label, and duplicate and copyTo clone the input-specific fields on top of the base
 * copy.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class InputItem extends FormRow
{
  public int inputMode;
  public String text;
  private short style;
  public short padding;
  Icon icon;
  boolean hasIcon;

  /**
   * pad is kept as padding and is passed on again by duplicate.
   */
  public InputItem(BaseScreen owner, int itemId, int pad)
  {
    super(owner, itemId);
    this.type = 3;
    this.depth += 1;
    margin += 1;
    this.flags &= ~(1 << 4);
    this.flags |= 1 << 16;
    this.padding = ((short)pad);
    this.inputMode = 1;
    this.hasIcon = false;
    this.span = 1;
    this.backgroundColor = 16711386;
  }

  /**
   * The clone gets id -1 and the same padding; icon and hasIcon keep the defaults the constructor
   * sets.
   */
  public final ListItem duplicate()
  {
    InputItem copy = new InputItem(screen, -1, padding);
    copyTo(copy);
    return copy;
  }

  public final void copyTo(ListItem other)
  {
    InputItem dest = (InputItem) other;
    super.copyTo(dest);

    dest.inputMode = inputMode;
    dest.text = text;
    dest.style = style;
    dest.padding = padding;
  }

  public final void setText(String newText)
  {
    text = newText;
    super.setText(newText);
  }

  protected final void paintItem(Graphics g, int h, boolean focused)
  {
    short left = x;
    g.setColor(backgroundColor);
    // Fills inside the one-pixel bevel so the border drawn next is not overpainted.
    g.fillRect(left + 1, 1, width - 3, h - 3);
    int right = left + width - 1;
    int bottom = h - 1;
    int bevelState = 0;
    // The focused bevel state (2) is used only when no icon is shown; with an icon the box stays
    // in state 0.
    if ((focused) && (!hasIcon))
      bevelState = 2;
    TextUtil.drawBevel(g, left, 0, right, bottom, 3, bevelState, lightColor, darkColor);
    if (hasIcon)
    {
      icon.paint(g);
    }
    else
    {
      int labelLeft = left + margin;
      int labelRight = left + width - margin - 1;
      g.setColor(2833217);
      super.paintLabel(g, 0, h, labelLeft, labelRight);
    }

    super.paintBase(g);
  }

  public final void applyAttributes(String tag, Hashtable values)
  {
    // Bounds are reset before the attributes are read, so an attribute handled by the base row can
    // still override them.
    setBounds(1, 2, 1, 0);

    Enumeration names = values.keys();
    while (names.hasMoreElements())
    {
      String attrName = (String)names.nextElement();
      String attrValue = (String)values.get(attrName);
      if (attrName.equals("isnumeric"))
      {
        // Only a case-insensitive "true" switches the field to mode 11; any other value leaves the
        // current mode.
        if (attrValue.equalsIgnoreCase("true"))
          this.inputMode = 11;
      }
      else
        super.applyAttribute(tag, attrName, attrValue);
    }
  }
}

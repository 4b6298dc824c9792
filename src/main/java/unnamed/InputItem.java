package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class InputItem extends MenuItem2
{
  public int inputMode;
  public String text;
  private short style;
  public short padding;
  Icon icon;
  boolean hasIcon;

  /**
   * paramInt2 is kept as padding and is passed on again by duplicate.
   */
  public InputItem(BaseScreen paramBaseScreen, int paramInt1, int paramInt2)
  {
    super(paramBaseScreen, paramInt1);
    this.type = 3;
    this.depth += 1;
    margin += 1;
    // Clears flag bit 4 and sets bit 16 for input fields.
    this.flags &= ~(1 << 4);
    this.flags |= 1 << 16;
    this.padding = ((short)paramInt2);
    this.inputMode = 1;
    this.hasIcon = false;
    this.span = 1;
    this.backgroundColor = 16711386;
  }

  public final ListItem duplicate()
  {
    InputItem localInputItem = new InputItem(screen, -1, padding);
    copyTo(localInputItem);
    return localInputItem;
  }

  public final void copyTo(ListItem paramListItem)
  {
    InputItem localInputItem = (InputItem) paramListItem;
    super.copyTo(localInputItem);

    localInputItem.inputMode = inputMode;
    localInputItem.text = text;
    localInputItem.style = style;
    localInputItem.padding = padding;
  }

  public final void setText(String paramString)
  {
    text = paramString;
    super.setText(paramString);
  }

  protected final void paintItem(Graphics paramGraphics, int paramInt, boolean paramBoolean)
  {
    short s = x;
    paramGraphics.setColor(backgroundColor);
    paramGraphics.fillRect(s + 1, 1, width - 3, paramInt - 3);
    int i = s + width - 1;
    int j = paramInt - 1;
    int k = 0;
    // The focus bevel is drawn only without an icon; an icon is drawn in place of the label.
    if ((paramBoolean) && (!hasIcon))
      k = 2;
    TextUtil.drawBevel(paramGraphics, s, 0, i, j, 3, k, lightColor, darkColor);
    if (hasIcon)
    {
      icon.paint(paramGraphics);
    }
    else
    {
      int m = s + margin;
      int n = s + width - margin - 1;
      paramGraphics.setColor(2833217);
      super.paintLabel(paramGraphics, 0, paramInt, m, n);
    }

    super.paintBase(paramGraphics);
  }

  /**
   * Only "isnumeric" is handled here; when it is "true" the input mode becomes 11. Any other key
   * goes to the superclass.
   */
  public final void applyAttributes(String paramString, Hashtable paramHashtable)
  {
    setBounds(1, 2, 1, 0);

    Enumeration localEnumeration = paramHashtable.keys();
    while (localEnumeration.hasMoreElements())
    {
      String str1 = (String)localEnumeration.nextElement();
      String str2 = (String)paramHashtable.get(str1);
      if (str1.equals("isnumeric"))
      {
        if (str2.equalsIgnoreCase("true"))
          this.inputMode = 11;
      }
      else
        super.applyAttribute(paramString, str1, str2);
    }
  }
}

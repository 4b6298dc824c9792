package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuPanel
  implements Navigable
{
  private final int MENU_MAXITEMS = 30;

  private GameScreen display = GameScreen.instance;
  private KeyRepeater listener;

  private int selectedIndex;
  private int availHeight;

  protected int boxX;
  protected int boxRight;
  protected int boxTop;
  protected int boxBottom;

  private int scrollIndex;
  private int topPadding;
  private int visibleRows;

  private int animOffset;
  private int animStep;

  private MenuItem[] items = new MenuItem[MENU_MAXITEMS];

  private ItemMenu popup;
  private ItemMenu activePopup;
  private int highlightColor;

  private int rowHeight;
  private int contentHeight;
  private int itemCount;
  private int firstVisible;
  private int selectedRow;

  private boolean anchorTop;
  private boolean fullWidth;

  protected boolean layoutDone;
  protected boolean shown;
  protected boolean animating;

  // one bit per row: a separator line is drawn above that row
  private int flagBits;

  private LayoutBox upArrow;
  private LayoutBox downArrow;

  public MenuPanel()
  {
    anchorTop = false;
    fullWidth = false;

    activePopup = null;
    shown = false;
    layoutDone = false;
    animating = false;
    animOffset = 0;
    selectedRow = 0;
    firstVisible = 0;
    itemCount = 0;
    scrollIndex = 0;
    topPadding = 6;
    flagBits = 0;
  }

  public final void reset(boolean paramBoolean1, boolean paramBoolean2)
  {
    anchorTop = paramBoolean1;
    fullWidth = paramBoolean2;

    animating = false;
    animOffset = 0;
    rowHeight = display.textFont.lineHeight;
    highlightColor = 2833217;
    if (AppSettings.debugMode)
    {
      popup = new ItemMenu(display);
      popup.init(2);
      MenuItem localMenuItem1 = new MenuItem(TextUtil.getRouteName(true), 2, -3);
      popup.setItem(localMenuItem1, 0);
      MenuItem localMenuItem2 = new MenuItem(TextUtil.getRouteName(false), 2, -4);
      popup.setItem(localMenuItem2, 1);
    }
    upArrow = new LayoutBox(0);
    downArrow = new LayoutBox(1);
  }

  protected final void layout(Widget paramGameListener, PageView paramPageView)
  {
    rowHeight = display.textFont.lineHeight;
    activePopup = null;
    layoutDone = false;
    // Clears the row state before the next loadItems; layoutDone stays false until a successful
    // load.
    selectedRow = (this.firstVisible = this.itemCount = 0);
    // availHeight is taken from the canvas width and is later the box width, not a height.
    availHeight = display.canvasWidth;
    // Landscape screens, screens wider than 300 or full-width menus use 80% of the width, e.g. 320
    // becomes 256.
    if ((display.canvasHeight < availHeight) || (availHeight > 300) || (fullWidth))
      availHeight = availHeight * 80 / 100;
    // -1 makes showMenu measure the labels again on the next show.
    selectedIndex = -1;
    if (paramPageView.kind == 2)
    {
      boxTop = (paramPageView.top + 1);
      boxBottom = display.canvasHeight;
    }
    else
    {
      boxTop = (display.getRowHeight() + topPadding);
      boxBottom = (display.canvasHeight - paramPageView.top - 1);
    }
    if (popup != null)
    {
      popup.minY = boxTop;
      popup.maxY = boxBottom;
    }
    // 26 covers the top and bottom margins (13 each) and 2 the border; e.g. a 200-pixel space with
    // 16-pixel rows gives 10 visible rows.
    visibleRows = ((boxBottom - boxTop - 26 - 2) / rowHeight);
  }

  final void setListener(KeyRepeater paramKeyRepeater)
  {
    listener = paramKeyRepeater;
    listener.start(this);
  }

  protected final boolean loadItems(int paramInt1, MenuItem[] paramArrayOfMenuItem, MenuItem paramMenuItem, int paramInt2)
  {
    // Extra entries are dropped so the items array and the 32-bit flagBits mask cannot overflow.
    if (paramInt1 > MENU_MAXITEMS)
      paramInt1 = MENU_MAXITEMS;
    selectedIndex = -1;
    itemCount = 0;
    flagBits = 0;
    // Mode 2 puts a fixed first entry ahead of the list, only when something else will follow it.
    if ((paramInt2 == 2) && (
      (paramInt1 > 0) || (paramMenuItem != null)))
    {
      items[itemCount++] = display.items[12];
    }
    for (int j = 0; (j < paramInt1) && (itemCount < MENU_MAXITEMS); j++)
    {
      MenuItem localObject;
      if (((localObject = paramArrayOfMenuItem[j]) != null) && (localObject.enabled))
      {
        // An item with an empty label is disabled for good, because the flag is written back to
        // the shared item.
        if ((localObject.label == null) || (localObject.label.length() <= 0))
          localObject.enabled = false;
        if (localObject.enabled)
        {
          // Flag 0x1 marks a separator above this item's row.
          int k = 1 << itemCount;
          if (((this.flagBits & k) == 0) && ((localObject.flags & 0x1) != 0))
            this.flagBits |= k;
          items[(this.itemCount++)] = localObject;
          // Flag 0x2 marks a separator above the next row, so the bit is set after the count goes
          // up.
          int m = 1 << this.itemCount;
          if (((this.flagBits & m) == 0) && ((localObject.flags & 0x2) != 0))
            this.flagBits |= m;
        }
      }
    }
    int i;
    if ((paramMenuItem != null) && (itemCount < MENU_MAXITEMS) && (paramMenuItem.enabled) && (paramMenuItem.label != null) && (paramMenuItem.label.length() > 0))
    {
      i = (1 << itemCount);
      if (((this.flagBits & i) == 0) && ((paramMenuItem.flags & 0x1) != 0))
        this.flagBits |= i;
      items[(this.itemCount++)] = paramMenuItem;
    }
    if (itemCount <= 0)
    {
      contentHeight = 0;
      return false;
    }
    // In mode 0, a single item with alignment 9 is treated as an empty menu.
    if ((paramInt2 == 0) && (itemCount == 1) && (items[0].alignment == 9))
    {
      itemCount = 0;
      items[0] = null;
      return false;
    }
    // The box grows with the item count up to visibleRows; e.g. 3 rows of 16 give 3*16+28 = 76.
    contentHeight = ((itemCount > visibleRows ? visibleRows : itemCount) * rowHeight + 26 + 2);
    // The menu grows downward from boxTop or upward from boxBottom, whichever edge is anchored.
    if (anchorTop)
      boxBottom = (boxTop + contentHeight);
    else
      boxTop = (boxBottom - contentHeight);
    if (popup != null)
    {
      popup.minY = boxTop;
      popup.maxY = boxBottom;
    }
    firstVisible = 0;
    selectedRow = firstVisible;
    layoutDone = true;

    // The arrow column sits 19 pixels in from the side that AppSettings chooses.
    i = (AppSettings.arrowsOnRight ? boxRight - 13 - 6 : boxX + 13 + 6);
    if (upArrow != null)
    {
      int j = boxTop + 6;
      upArrow.width = 14;
      upArrow.height = 7;
      upArrow.setAligned(j, 10);
      upArrow.setAligned(i, -1);
    }
    if (downArrow != null)
    {
      int j = boxBottom - 13 + 3;
      downArrow.width = 14;
      downArrow.height = 7;
      downArrow.setAligned(j, 10);
      downArrow.setAligned(i, -1);
    }
    return true;
  }

  protected final void showMenu()
  {
    if (shown)
      return;
    for (int i = 0; i < itemCount; i++)
    {
      if (items[i].labelChars != null)
        continue;
      selectedIndex = -1;
      break;
    }
    if (selectedIndex < 0)
    {
      // measure the wrapped labels to size the box
      MenuPanel self = this;
      // 16 pixels of horizontal padding; a menu that is not full width loses 2 more for its
      // border.
      int i3 = availHeight - 16;
      if (!self.fullWidth)
        i3 -= 2;
      // While measuring, selectedIndex holds the widest label; afterwards it holds the box width.
      self.selectedIndex = 0;
      for (int i1 = 0; i1 < self.itemCount; i1++)
      {
        MenuItem localMenuItem;
        if ((localMenuItem = self.items[i1]).labelChars == null)
          if (localMenuItem.label != null)
            localMenuItem.labelChars = TextUtil.wrapStringText(localMenuItem.label, self.display.textFont, i3);
        int i2;
        if ((i2 = self.display.textFont.stringWidth(localMenuItem.labelChars)) > self.selectedIndex)
          self.selectedIndex = i2;
      }

      // A full-width menu shrinks to its widest label, but never below half the room, plus
      // padding; otherwise it takes availHeight.
      if ((!self.fullWidth) || (self.selectedIndex >= i3))
      {
        self.selectedIndex = self.availHeight;
      }
      else
      {
        if (self.selectedIndex < i3 >> 1)
          self.selectedIndex = (i3 >> 1);
        self.selectedIndex += 16;
      }

      if (self.fullWidth)
      {
        self.boxRight = self.display.canvasWidth;
        self.boxX = (self.boxRight - self.selectedIndex);
      }
      else
      {
        self.boxX = 0;
        self.boxRight = (self.boxX + self.availHeight);
      }

      // The horizontal arrow position is recomputed here because boxX and the width are only known
      // now.
      int i2 = AppSettings.arrowsOnRight ? self.boxX + self.selectedIndex - 13 - 6 : self.boxX + 13 + 6;
      if (self.upArrow != null)
      {
        self.upArrow.width = 14;
        self.upArrow.setAligned(i2, -1);
      }
      if (self.downArrow != null)
      {
        self.downArrow.width = 14;
        self.downArrow.setAligned(i2, -1);
      }
    }

    shown = true;
    firstVisible = 0;
    selectedRow = 0;
    activePopup = null;
    animating = true;
    // The opening animation starts part way in: a quarter of the width for full-width menus,
    // otherwise two rows plus the top margin.
    if (fullWidth)
    {
      animOffset = (selectedIndex >> 2);
      animStep = 60;
    }
    else
    {
      animOffset = ((rowHeight << 1) + 13 + 1);
      animStep = (rowHeight << 1);
    }
    // Starts the key repeater that drives the animation frames.
    listener.press(327681, 25, 25);
  }

  protected final MenuItem getCurrentItem()
  {
    MenuItem localMenuItem;
    // The index is checked against the array size only; rows at or past itemCount may be null.
    if ((selectedRow >= 0) && (selectedRow < MENU_MAXITEMS))
      localMenuItem = items[selectedRow];
    else
      localMenuItem = null;
    return localMenuItem;
  }

  final void openPopup()
  {
    if ((selectedRow >= 0) && (selectedRow < MENU_MAXITEMS) && (popup != null))
    {
      // Centres the popup vertically on the selected row, offset by the 14-pixel header.
      int i = (selectedRow - firstVisible) * rowHeight + (rowHeight >> 1);
      int j;
      boolean flag;
      // display.enabled picks the side the popup opens on and which way it grows.
      if (display.enabled)
      {
        j = boxRight - 6;
        flag = false;
      }
      else
      {
        j = boxX + 6;
        flag = true;
      }
      i += 14;
      activePopup = popup;
      activePopup.show(j, boxTop + i, flag);
    }
  }

  protected final MenuItem itemForRelease(int paramInt)
  {
    if (animating)
      return null;
    MenuItem localObject = null;
    if (activePopup != null)
    {
      // Keys are passed to the open popup instead of the list.
      localObject = activePopup.select(paramInt);
    }
    else
    {
      if ((selectedRow >= 0) && (selectedRow < MENU_MAXITEMS))
      {
        localObject = items[selectedRow];
        // the sideways key opens an item that has a submenu
        if (localObject.code == -2)
          if (display.enabled)
          {
            if (paramInt == 262144)
              paramInt = 327680;
          }
          else if (paramInt == 131072)
            paramInt = 327680;
      }
      else
      {
        paramInt = 0;
      }
      // Only the two select codes return the item; any other key releases the repeater and returns
      // null.
      switch (paramInt)
      {
      case 327680:
      case 3145728:
        break;
      default:
        localObject = null;
        listener.release();
      }
    }
    return localObject;
  }

  protected final MenuItem itemForPress(int paramInt)
  {
    if (animating)
      return null;
    if (activePopup != null)
    {
      int i = 0;
      // The key pointing away from the popup's side closes it, and the whole box is repainted.
      if (paramInt == 131072)
      {
        if (display.enabled)
          i = 1;
      }
      else if ((paramInt == 262144) && (!display.enabled))
        i = 1;
      if (i != 0)
      {
        activePopup = null;
        display.expandClip(boxX, boxTop, selectedIndex, contentHeight);
      }
      else
      {
        activePopup.navigate(paramInt);
      }
    }
    else
    {
      int i = this.firstVisible;
      int j = selectedRow;
      switch (paramInt)
      {
      // Down wraps from the last row to the top; Up wraps to the bottom and scrolls so the last
      // page fills the view.
      case 196608:
        selectedRow += 1;
        if (selectedRow >= itemCount)
        {
          selectedRow = 0;
          firstVisible = 0;
        }
        else if (selectedRow - firstVisible >= visibleRows)
        {
          firstVisible += 1;
        }
        // Re-arms auto-repeat: 500 ms before the first repeat, then every 200 ms.
        listener.press(196608, 500, 200);
        break;
      case 65536:
        selectedRow -= 1;
        if (selectedRow < 0)
        {
          selectedRow = (itemCount - 1);
          if (itemCount <= visibleRows)
            firstVisible = 0;
          else
            firstVisible = (itemCount - visibleRows);
        }
        else if (selectedRow < firstVisible)
        {
          firstVisible = selectedRow;
        }
        listener.press(65536, 500, 200);
        break;
      }
      updateHighlight(j, i);
    }
    return null;
  }

  /**
   * Marks what needs repainting after a move: the whole box if the list scrolled, else only the
   * band between the old and new rows. Returns false if nothing changed.
   */
  private boolean updateHighlight(int paramInt1, int paramInt2)
  {
    boolean flag = true;
    if (paramInt2 != firstVisible)
    {
      display.expandClip(boxX, boxTop, selectedIndex, contentHeight);
    }
    else if (paramInt1 != selectedRow)
    {
      int i;
      int j;
      if (paramInt1 > selectedRow)
      {
        i = selectedRow;
        j = paramInt1;
      }
      else
      {
        i = paramInt1;
        j = selectedRow;
      }
      // The band is widened 3 pixels up and 4 down to cover the bevel, then kept inside the box
      // border.
      int k = boxTop + 13 + (i - firstVisible) * rowHeight - 3;
      int m = boxTop + 13 + (j - firstVisible + 1) * rowHeight + 4;
      if (k <= boxTop)
        k = boxTop + 1;
      if (m >= boxBottom)
        m = boxBottom - 1;
      display.expandClip(boxX, k, selectedIndex, m - k);
    }
    else
    {
      flag = false;
    }
    return flag;
  }

  /**
   * Unlike handleKey, this stops at the ends instead of wrapping, and returns -1 if nothing moved.
   */
  public final int tryKey(int paramInt)
  {
    int i = firstVisible;
    int j = selectedRow;
    switch (paramInt)
    {
    case 65536:
      if (selectedRow > 0)
      {
        selectedRow -= 1;
        if (selectedRow < firstVisible)
          firstVisible = selectedRow;
      }
      break;
    case 196608:
      if (selectedRow < itemCount - 1)
      {
        selectedRow += 1;
        if (selectedRow - firstVisible >= visibleRows)
          firstVisible += 1;
      }
      break;
    }
    if (updateHighlight(j, i))
      return 0;
    return -1;
  }

  public final int checkAll()
  {
    // Each frame widens (full width) or lengthens the box by animStep until it reaches its final
    // size.
    animOffset += animStep;
    if (fullWidth)
      animating = (animOffset < selectedIndex);
    else
      animating = (animOffset < contentHeight);
    drawMenu(display.graphics);
    int i = display.right - display.x;
    display.flushFrame(i);
    if (animating)
      return 1;
    return -1;
  }

  public final void onEvent(int paramInt)
  {
  }

  /** Held-key repeats need nothing extra from the menu: the key was used. */
  public final int handleKey(int key)
  {
    onEvent(key);
    return 0;
  }

  protected final void drawMenu(Graphics paramGraphics)
  {
    int n;
    int i2;
    int i3;
    if (animating)
    {
      if (fullWidth)
      {
        n = boxRight - animOffset;
        i2 = animOffset;
        i3 = contentHeight;
      }
      else
      {
        n = boxX;
        i2 = selectedIndex;
        i3 = animOffset;
      }
    }
    else
    {
      n = boxX;
      i2 = selectedIndex;
      i3 = contentHeight;
    }
    int m = anchorTop ? boxTop : boxBottom - i3;
    int i1 = m + i3;

    // Widens the display's dirty rectangle so flushFrame copies this menu's area.
    int k;
    if ((k = n + i2) > display.right)
      display.right = k;
    if (n < display.x)
      display.x = n;
    if ((k = m + i3) > display.bottom)
      display.bottom = k;
    if (m < display.y)
      display.y = m;
    paramGraphics.setClip(n, m, i2 + 1, i3 + 1);
    paramGraphics.setColor(16777215);
    paramGraphics.fillRect(n + 1, m + 1, i2 - 1, i3 - 1);
    int i4 = n + 4 + 1;
    int i5 = n + i2 - 4 - 2 - 1;
    int i6 = 0;
    int i7;
    int i8;
    if (display.enabled)
    {
      i7 = i4 + 4;
      i8 = 20;
    }
    else
    {
      i7 = i5 - 4;
      i8 = 24;
    }
    paramGraphics.setColor(0);
    // No row is highlighted while the box is still opening.
    int i9 = animating ? -1 : selectedRow;
    int i10 = boxTop + 13 + 1;
    int i11 = firstVisible;
    MenuItem localObject1;
    while (i11 < itemCount)
    {
      int i12 = 1 << i11;
      // Rows above the visible top of the box are skipped while it is opening.
      if (i10 >= m)
      {
        localObject1 = items[i11];
        if ((flagBits & i12) != 0)
        {
          int i13 = i10;
          // The separator is moved 2 pixels clear of the highlighted row's bevel.
          if (i11 == i9)
            i13 -= 2;
          if (i11 - 1 == i9)
            i13 += 2;
          paramGraphics.setColor(9410199);
          paramGraphics.drawLine(i4 + 4, i13, i5 - 4, i13);
        }
        int i13 = i10 + rowHeight;
        // Stops before a row that would overflow the box's lower edge.
        if (i13 > i1)
          break;
        if (i11 == i9)
        {
          paramGraphics.setColor(16737792);
          paramGraphics.fillRect(i4 + 1, i10 + 1, i5 - i4 - 1, rowHeight - 1);
          TextUtil.drawBevel(paramGraphics, i4, i10, i5, i13, 1, 1);
          paramGraphics.setColor(16777215);
          display.textFont.drawChars(localObject1.labelChars, paramGraphics, i7, i10, i8);
        }
        else
        {
          paramGraphics.setColor(0);
          display.textFont.drawChars(localObject1.labelChars, paramGraphics, i7, i10, i8);
        }
        int i20;
        if (localObject1.code == -2)
        {
          int i14 = i10 + i13 >> 1;
          int i15;
          if (display.enabled)
          {
            i15 = i5 - 13 - 1;
            i20 = 4;
          }
          else
          {
            i15 = i4 + 13;
            i20 = 3;
          }
          paramGraphics.setColor(highlightColor);
          TextUtil.drawArrow(paramGraphics, i15, i14, 13, i20);
        }
      }
      i10 += rowHeight;
      i11++;
    }
    // While opening, only a plain outline is drawn; the bevel, arrows and popup wait until the box
    // reaches full size.
    if (animating)
    {
      paramGraphics.setColor(2833217);
      paramGraphics.drawRect(n, m, i2, i3);
      return;
    }
    else
    {
      TextUtil.drawBevel(paramGraphics, boxX, boxTop, boxRight, boxBottom, 0, anchorTop ? -1 : 1);
      int i12;
      if (firstVisible > 0)
      {
        paramGraphics.setColor(highlightColor);
        i12 = upArrow.bottom;
        TextUtil.drawArrow(paramGraphics, upArrow.left + upArrow.width / 2, i12, 13, 1);
      }
      if (itemCount - firstVisible > visibleRows)
      {
        paramGraphics.setColor(highlightColor);
        i12 = downArrow.top;
        TextUtil.drawArrow(paramGraphics, downArrow.left + downArrow.width / 2, i12, 13, 2);
      }
    }
    if (activePopup != null)
      activePopup.paint(paramGraphics);
  }
}

/*
 * Draws and drives a scrollable pop-up menu of at most 30 items over the shared GameScreen. reset
 * builds the scroll arrows and, in debug mode, a two-entry side popup. layout then fixes the
 * vertical limits and visibleRows. loadItems fills the rows and their separator bits and sizes the
 * box height, and showMenu measures the labels for the width and starts the opening animation.
 * checkAll advances that animation one frame per call, while itemForPress, tryKey and
 * itemForRelease move the selection, scroll, open or close the popup and return the chosen item.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuPanel
  implements Navigable
{
  private final int MENU_MAXITEMS = 30;

  private GameScreen display = GameScreen.instance;
  /**
   * Set by setListener before showMenu; showMenu and the key handlers call it without a null
   * check.
   */
  private KeyRepeater listener;

  /**
   * Starts each load as -1 to request measurement; showMenu then stores the measured box width
   * here, and drawing and clipping use it as the width.
   */
  private int selectedIndex;
  /**
   * Taken from the canvas width in layout and used as the width limit for wrapping labels and for
   * the box.
   */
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

  public final void reset(boolean anchorAtTop, boolean useFullWidth)
  {
    anchorTop = anchorAtTop;
    fullWidth = useFullWidth;

    animating = false;
    animOffset = 0;
    rowHeight = display.textFont.lineHeight;
    highlightColor = 2833217;
    if (AppSettings.debugMode)
    {
      popup = new ItemMenu(display);
      popup.init(2);
      MenuItem currentRouteItem = new MenuItem(TextUtil.getRouteName(true), 2, -3);
      popup.setItem(currentRouteItem, 0);
      MenuItem nextRouteItem = new MenuItem(TextUtil.getRouteName(false), 2, -4);
      popup.setItem(nextRouteItem, 1);
    }
    upArrow = new LayoutBox(0);
    downArrow = new LayoutBox(1);
  }

  protected final void layout(Widget document, PageView page)
  {
    rowHeight = display.textFont.lineHeight;
    activePopup = null;
    layoutDone = false;
    selectedRow = (this.firstVisible = this.itemCount = 0);
    // Example: a canvas width of 320 exceeds 300, so the limit becomes 320 * 80 / 100 = 256.
    availHeight = display.canvasWidth;
    if ((display.canvasHeight < availHeight) || (availHeight > 300) || (fullWidth))
      availHeight = availHeight * 80 / 100;
    selectedIndex = -1;
    // A kind-2 page puts the menu just below page.top down to the canvas bottom; any other page
    // starts below a screen row plus padding and ends page.top above the bottom.
    if (page.kind == 2)
    {
      boxTop = (page.top + 1);
      boxBottom = display.canvasHeight;
    }
    else
    {
      boxTop = (display.getRowHeight() + topPadding);
      boxBottom = (display.canvasHeight - page.top - 1);
    }
    if (popup != null)
    {
      popup.minY = boxTop;
      popup.maxY = boxBottom;
    }
    // The 26 + 2 pixels are the frame above and below the rows. Example: boxTop 30, boxBottom 200,
    // rowHeight 16 gives (200 - 30 - 28) / 16 = 8 rows.
    visibleRows = ((boxBottom - boxTop - 26 - 2) / rowHeight);
  }

  final void setListener(KeyRepeater repeater)
  {
    listener = repeater;
    listener.start(this);
  }

  /**
   * Returns false when no row survives, or when mode 0 leaves a single row with alignment 9; in
   * both cases nothing is laid out for display.
   */
  protected final boolean loadItems(int count, MenuItem[] menuItems, MenuItem extraItem, int mode)
  {
    if (count > MENU_MAXITEMS)
      count = MENU_MAXITEMS;
    selectedIndex = -1;
    itemCount = 0;
    flagBits = 0;
    if ((mode == 2) && (
      (count > 0) || (extraItem != null)))
    {
      // In mode 2 a fixed screen item (items[12]) is put first, but only if there is at least one
      // candidate row.
      items[itemCount++] = display.items[12];
    }
    for (int j = 0; (j < count) && (itemCount < MENU_MAXITEMS); j++)
    {
      MenuItem item;
      if (((item = menuItems[j]) != null) && (item.enabled))
      {
        // An enabled item with a null or empty label is switched off here, so it stays disabled
        // for later loads too.
        if ((item.label == null) || (item.label.length() <= 0))
          item.enabled = false;
        if (item.enabled)
        {
          int bit = 1 << itemCount;
          // Flag 0x1 draws a separator above this item's own row, and flag 0x2 draws one above the
          // row that follows it. Both bits are indexed by row number, so the 30-row cap keeps
          // every shift inside the int.
          if (((this.flagBits & bit) == 0) && ((item.flags & 0x1) != 0))
            this.flagBits |= bit;
          items[(this.itemCount++)] = item;
          int nextBit = 1 << this.itemCount;
          if (((this.flagBits & nextBit) == 0) && ((item.flags & 0x2) != 0))
            this.flagBits |= nextBit;
        }
      }
    }
    int i;
    // The extra item is added last and honours only flag 0x1; its 0x2 flag is not read.
    if ((extraItem != null) && (itemCount < MENU_MAXITEMS) && (extraItem.enabled) && (extraItem.label != null) && (extraItem.label.length() > 0))
    {
      i = (1 << itemCount);
      if (((this.flagBits & i) == 0) && ((extraItem.flags & 0x1) != 0))
        this.flagBits |= i;
      items[(this.itemCount++)] = extraItem;
    }
    if (itemCount <= 0)
    {
      contentHeight = 0;
      return false;
    }
    if ((mode == 0) && (itemCount == 1) && (items[0].alignment == 9))
    {
      itemCount = 0;
      items[0] = null;
      return false;
    }
    // Height shows at most visibleRows rows plus the 28-pixel frame. Example: 8 rows, visibleRows
    // 5, rowHeight 16 gives 5 * 16 + 28 = 108.
    contentHeight = ((itemCount > visibleRows ? visibleRows : itemCount) * rowHeight + 26 + 2);
    // Only one edge moves: an anchored-top menu grows downward from boxTop, any other menu grows
    // upward from boxBottom.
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

    // Arrow x sits 19 pixels in from the right or left box edge, depending on
    // AppSettings.arrowsOnRight. At this point boxX and boxRight may still hold the previous
    // menu's values; showMenu sets the x again once the width is measured.
    i = (AppSettings.arrowsOnRight ? boxRight - 13 - 6 : boxX + 13 + 6);
    if (upArrow != null)
    {
      int arrowY = boxTop + 6;
      upArrow.width = 14;
      upArrow.height = 7;
      upArrow.setAligned(arrowY, 10);
      upArrow.setAligned(i, -1);
    }
    if (downArrow != null)
    {
      int arrowY = boxBottom - 13 + 3;
      downArrow.width = 14;
      downArrow.height = 7;
      downArrow.setAligned(arrowY, 10);
      downArrow.setAligned(i, -1);
    }
    return true;
  }

  protected final void showMenu()
  {
    if (shown)
      return;
    // Any row without wrapped text forces a new measurement, even if a width was kept from before.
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
      // Wrap width example: availHeight 200 and fullWidth give 184; without fullWidth it is 182.
      int wrapWidth = availHeight - 16;
      if (!self.fullWidth)
        wrapWidth -= 2;
      self.selectedIndex = 0;
      for (int i1 = 0; i1 < self.itemCount; i1++)
      {
        MenuItem item;
        if ((item = self.items[i1]).labelChars == null)
          if (item.label != null)
            item.labelChars = TextUtil.wrapStringText(item.label, self.display.textFont, wrapWidth);
        int labelWidth;
        if ((labelWidth = self.display.textFont.stringWidth(item.labelChars)) > self.selectedIndex)
          self.selectedIndex = labelWidth;
      }

      // A menu that is not full width, or whose widest label reaches the wrap width, takes the
      // whole availHeight. Otherwise the width is at least half the wrap width plus 16. Example:
      // wrap 184 and widest label 60 give max(60, 92) + 16 = 108.
      if ((!self.fullWidth) || (self.selectedIndex >= wrapWidth))
      {
        self.selectedIndex = self.availHeight;
      }
      else
      {
        if (self.selectedIndex < wrapWidth >> 1)
          self.selectedIndex = (wrapWidth >> 1);
        self.selectedIndex += 16;
      }

      // A full-width menu is pinned to the right canvas edge; any other menu starts at x 0.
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

      int arrowX = AppSettings.arrowsOnRight ? self.boxX + self.selectedIndex - 13 - 6 : self.boxX + 13 + 6;
      if (self.upArrow != null)
      {
        self.upArrow.width = 14;
        self.upArrow.setAligned(arrowX, -1);
      }
      if (self.downArrow != null)
      {
        self.downArrow.width = 14;
        self.downArrow.setAligned(arrowX, -1);
      }
    }

    shown = true;
    firstVisible = 0;
    selectedRow = 0;
    activePopup = null;
    animating = true;
    // A full-width menu slides in from the right, starting at a quarter of its width and growing
    // 60 pixels a frame. Any other menu unrolls vertically, starting at two rows plus 14 pixels
    // and growing two rows a frame.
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
    listener.press(327681, 25, 25);
  }

  protected final MenuItem getCurrentItem()
  {
    MenuItem item;
    // Checks only the array bounds, so a row at or past itemCount yields null.
    if ((selectedRow >= 0) && (selectedRow < MENU_MAXITEMS))
      item = items[selectedRow];
    else
      item = null;
    return item;
  }

  final void openPopup()
  {
    if ((selectedRow >= 0) && (selectedRow < MENU_MAXITEMS) && (popup != null))
    {
      // The popup is anchored at the vertical middle of the selected row, offset 14 pixels for the
      // top frame. It opens from the right edge when display.enabled is set and from the left edge
      // otherwise.
      int popupY = (selectedRow - firstVisible) * rowHeight + (rowHeight >> 1);
      int popupX;
      boolean alignLeft;
      if (display.enabled)
      {
        popupX = boxRight - 6;
        alignLeft = false;
      }
      else
      {
        popupX = boxX + 6;
        alignLeft = true;
      }
      popupY += 14;
      activePopup = popup;
      activePopup.show(popupX, boxTop + popupY, alignLeft);
    }
  }

  /**
   * Presses are ignored while the box is still animating.
   */
  protected final MenuItem itemForRelease(int key)
  {
    if (animating)
      return null;
    MenuItem item = null;
    if (activePopup != null)
    {
      item = activePopup.select(key);
    }
    else
    {
      if ((selectedRow >= 0) && (selectedRow < MENU_MAXITEMS))
      {
        item = items[selectedRow];
        // the sideways key opens an item that has a submenu
        if (item.code == -2)
          if (display.enabled)
          {
            if (key == 262144)
              key = 327680;
          }
          else if (key == 131072)
            key = 327680;
      }
      else
      {
        key = 0;
      }
      // Only the two activation codes return the row; any other release returns null and stops the
      // key repeat.
      switch (key)
      {
      case 327680:
      case 3145728:
        break;
      default:
        item = null;
        listener.release();
      }
    }
    return item;
  }

  /**
   * Always returns null; selection is reported only on release.
   */
  protected final MenuItem itemForPress(int key)
  {
    if (animating)
      return null;
    if (activePopup != null)
    {
      int closePopup = 0;
      // With the popup open, the sideways key opposite the one that opened it closes the popup and
      // repaints the whole box. Every other key goes to the popup.
      if (key == 131072)
      {
        if (display.enabled)
          closePopup = 1;
      }
      else if ((key == 262144) && (!display.enabled))
        closePopup = 1;
      if (closePopup != 0)
      {
        activePopup = null;
        display.expandClip(boxX, boxTop, selectedIndex, contentHeight);
      }
      else
      {
        activePopup.navigate(key);
      }
    }
    else
    {
      int oldFirstVisible = this.firstVisible;
      int oldRow = selectedRow;
      switch (key)
      {
      case 196608:
        // Moving down past the last row wraps to the top and resets the scroll. The press call
        // arms a repeat with a 500 delay and a 200 period.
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
        listener.press(196608, 500, 200);
        break;
      case 65536:
        selectedRow -= 1;
        // Moving up from row 0 wraps to the last row and scrolls so it is visible. Example: 8
        // items and visibleRows 5 give selectedRow 7 and firstVisible 3.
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
      updateHighlight(oldRow, oldFirstVisible);
    }
    return null;
  }

  /**
   * Returns false when neither the scroll nor the row changed, so the caller knows nothing needs
   * repainting.
   */
  private boolean updateHighlight(int oldRow, int oldFirstVisible)
  {
    boolean changed = true;
    if (oldFirstVisible != firstVisible)
    {
      display.expandClip(boxX, boxTop, selectedIndex, contentHeight);
    }
    else if (oldRow != selectedRow)
    {
      // Only the strip spanning the old and new rows is repainted. Example: boxTop 30, rowHeight
      // 16, firstVisible 0, rows 1 and 2: top 30+13+16-3 = 56, bottom 30+13+48+4 = 95.
      int upperRow;
      int lowerRow;
      if (oldRow > selectedRow)
      {
        upperRow = selectedRow;
        lowerRow = oldRow;
      }
      else
      {
        upperRow = oldRow;
        lowerRow = selectedRow;
      }
      int clipTop = boxTop + 13 + (upperRow - firstVisible) * rowHeight - 3;
      int clipBottom = boxTop + 13 + (lowerRow - firstVisible + 1) * rowHeight + 4;
      // Clamped inside the frame so the bevel lines are not counted as dirty.
      if (clipTop <= boxTop)
        clipTop = boxTop + 1;
      if (clipBottom >= boxBottom)
        clipBottom = boxBottom - 1;
      display.expandClip(boxX, clipTop, selectedIndex, clipBottom - clipTop);
    }
    else
    {
      changed = false;
    }
    return changed;
  }

  /**
   * Repeat step: unlike itemForPress it stops at the first and last rows instead of wrapping. It
   * returns -1 once a move changes nothing.
   */
  public final int tryKey(int key)
  {
    int oldFirstVisible = firstVisible;
    int oldRow = selectedRow;
    switch (key)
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
    if (updateHighlight(oldRow, oldFirstVisible))
      return 0;
    return -1;
  }

  public final int checkAll()
  {
    // Each call grows the visible part by animStep and redraws it. The result is 1 while the
    // target size (the width for full width, otherwise contentHeight) is not reached, and -1 on
    // the final frame.
    animOffset += animStep;
    if (fullWidth)
      animating = (animOffset < selectedIndex);
    else
      animating = (animOffset < contentHeight);
    drawMenu(display.graphics);
    // Only the dirty span that drawMenu widened in the display is flushed.
    int dirtyWidth = display.right - display.x;
    display.flushFrame(dirtyWidth);
    if (animating)
      return 1;
    return -1;
  }

  public final void onEvent(int key)
  {
  }

  /** Held-key repeats need nothing extra from the menu: the key was used. */
  public final int handleKey(int key)
  {
    onEvent(key);
    return 0;
  }

  /**
   * While animating, the box is drawn at its partial size: full-width menus grow leftward from
   * boxRight, others grow in height from the anchored edge. The final frame uses the full box.
   */
  protected final void drawMenu(Graphics g)
  {
    int left;
    int width;
    int height;
    if (animating)
    {
      if (fullWidth)
      {
        left = boxRight - animOffset;
        width = animOffset;
        height = contentHeight;
      }
      else
      {
        left = boxX;
        width = selectedIndex;
        height = animOffset;
      }
    }
    else
    {
      left = boxX;
      width = selectedIndex;
      height = contentHeight;
    }
    int top = anchorTop ? boxTop : boxBottom - height;
    int bottom = top + height;

    // Grows the display's dirty rectangle to cover this box before drawing.
    int edge;
    if ((edge = left + width) > display.right)
      display.right = edge;
    if (left < display.x)
      display.x = left;
    if ((edge = top + height) > display.bottom)
      display.bottom = edge;
    if (top < display.y)
      display.y = top;
    g.setClip(left, top, width + 1, height + 1);
    g.setColor(16777215);
    g.fillRect(left + 1, top + 1, width - 1, height - 1);
    int rowLeft = left + 4 + 1;
    int rowRight = left + width - 4 - 2 - 1;
    int i6 = 0;
    int textX;
    int textAnchor;
    // display.enabled selects left-anchored text (anchor 20) at the left edge; otherwise the text
    // is right-anchored (24) at the right edge.
    if (display.enabled)
    {
      textX = rowLeft + 4;
      textAnchor = 20;
    }
    else
    {
      textX = rowRight - 4;
      textAnchor = 24;
    }
    g.setColor(0);
    // No row is highlighted during the animation.
    int highlightRow = animating ? -1 : selectedRow;
    int rowY = boxTop + 13 + 1;
    int row = firstVisible;
    MenuItem item;
    while (row < itemCount)
    {
      int rowBit = 1 << row;
      // Rows are laid from the fixed boxTop position, so rows above the partly unrolled top are
      // skipped. The loop ends at the first row that would cross the bottom.
      if (rowY >= top)
      {
        item = items[row];
        if ((flagBits & rowBit) != 0)
        {
          int separatorY = rowY;
          // The separator shifts 2 pixels away from a highlighted row below or above it, so it is
          // not covered by the highlight fill.
          if (row == highlightRow)
            separatorY -= 2;
          if (row - 1 == highlightRow)
            separatorY += 2;
          g.setColor(9410199);
          g.drawLine(rowLeft + 4, separatorY, rowRight - 4, separatorY);
        }
        int rowBottom = rowY + rowHeight;
        if (rowBottom > bottom)
          break;
        if (row == highlightRow)
        {
          g.setColor(16737792);
          g.fillRect(rowLeft + 1, rowY + 1, rowRight - rowLeft - 1, rowHeight - 1);
          TextUtil.drawBevel(g, rowLeft, rowY, rowRight, rowBottom, 1, 1);
          g.setColor(16777215);
          display.textFont.drawChars(item.labelChars, g, textX, rowY, textAnchor);
        }
        else
        {
          g.setColor(0);
          display.textFont.drawChars(item.labelChars, g, textX, rowY, textAnchor);
        }
        int arrowDirection;
        if (item.code == -2)
        {
          // The shift binds weaker than the addition, so this is the midpoint of the row.
          int arrowY = rowY + rowBottom >> 1;
          int arrowX;
          if (display.enabled)
          {
            arrowX = rowRight - 13 - 1;
            arrowDirection = 4;
          }
          else
          {
            arrowX = rowLeft + 13;
            arrowDirection = 3;
          }
          g.setColor(highlightColor);
          TextUtil.drawArrow(g, arrowX, arrowY, 13, arrowDirection);
        }
      }
      rowY += rowHeight;
      row++;
    }
    // During the animation only a plain outline is drawn; the bevel, scroll arrows and popup
    // appear on the final frame.
    if (animating)
    {
      g.setColor(2833217);
      g.drawRect(left, top, width, height);
      return;
    }
    else
    {
      TextUtil.drawBevel(g, boxX, boxTop, boxRight, boxBottom, 0, anchorTop ? -1 : 1);
      int arrowY;
      // The up arrow shows when rows are scrolled off the top, and the down arrow when more than
      // visibleRows rows remain from firstVisible.
      if (firstVisible > 0)
      {
        g.setColor(highlightColor);
        arrowY = upArrow.bottom;
        TextUtil.drawArrow(g, upArrow.left + upArrow.width / 2, arrowY, 13, 1);
      }
      if (itemCount - firstVisible > visibleRows)
      {
        g.setColor(highlightColor);
        arrowY = downArrow.top;
        TextUtil.drawArrow(g, downArrow.left + downArrow.width / 2, arrowY, 13, 2);
      }
    }
    if (activePopup != null)
      activePopup.paint(g);
  }
}

/*
 * Base for a framed, vertically scrolling list of up to three LayoutBox slots inside a widget. The
 * visible window runs from firstRowY to lastRowY, inset 9 pixels plus a 6-pixel frame margin from
 * the widget's top and bottom. scrollOffset is how far the content has moved up, and
 * scrollPosition is the content height recorded by the last paint. Subclasses paint by calling
 * beginPaint, which clips and translates to content coordinates, then drawing with drawText or
 * drawRows, then calling paintItems to undo the translation and draw arrows, borders and slots. Up
 * and down move focus between non-null slots; with no slot focused they scroll instead, and the
 * repeater starts with the key codes that handleScroll tests.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class ScrollableList
    extends Widget
    implements Navigable
{
    /**
     * Colour for the fill behind the list and for the inner border line; NO_COLOR turns both off.
     */
    protected int highlightColor;
    /**
     * Taken from the owner at construction. true draws text left-anchored; false draws it
     * right-anchored with x mirrored across the list width.
     */
    private boolean compactMode;
    protected boolean showBorders;
    /**
     * Index of the focused slot, or -1 when no slot is focused and the keys scroll the content.
     */
    private int selectedIndex;
    private int firstRowY;
    private int lastRowY;
    /**
     * Pixels moved per scroll step: one less than the height of the quinaryIcon font.
     */
    private int scrollStep;
    /**
     * Total content height recorded by the last paintItems; scrolling down stops once the window
     * reaches it.
     */
    private int scrollPosition;
    private int scrollOffset;
    /**
     * Offset applied by beginPaint and undone by paintItems; drawText and drawRows use translateY
     * to find the visible range.
     */
    private int translateX;
    private int translateY;
    private LayoutBox[] slots;
    /**
     * Graphics from the most recent beginPaint, used by drawText and drawRows.
     */
    private Graphics graphics;

    public ScrollableList(int  id, String  title)
    {
	super(id, title);
        this.slots = new LayoutBox[3];
        this.highlightColor = NO_COLOR;
        this.compactMode = super.owner.enabled;
        this.showBorders = true;
        this.resetLayout();
    }

    /**
     * Sets the list's commands anew each time it is shown; lists whose buttons depend on their
     * handler's state (DetailPanel) override it.
     */
    public void updateButtons()
    {
    }

    /**
     * Rebuilds the buttons before the base attach so they match the current state when the list is
     * shown.
     */
    protected void attach(KeyRepeater repeater, Object input, Object bar)
    {
        this.updateButtons();
        super.attach(repeater, input, bar);
    }

    /** The first layout places the list area for the size the widget now has. */
    protected void initialize()
    {
        this.resetLayout();
        super.initialize();
    }

    /**
     * For example, top 0 and bottom 200 give rows from y 15 to 184, a 170-pixel window. Focus and
     * scrolling return to the start.
     */
    protected final void resetLayout()
    {
        this.selectedIndex = -1;
        this.firstRowY = ((Widget)this).top + 9 + 6;
        this.lastRowY = ((Widget)this).bottom - 9 - 6 - 1;
        this.scrollStep = settings.quinaryIcon.height - 1;
        this.scrollPosition = 0;
        this.scrollOffset = 0;
    }

    /** Drops the focused row and scrolls back to the top (the rows themselves are the subclass's). */
    protected void clearItems()
    {
        this.selectedIndex = -1;
        this.scrollPosition = 0;
        this.scrollOffset = 0;
    }

    protected final void resetScroll()
    {
        this.scrollOffset = 0;
    }

    protected final void onResize(int  newWidth, int  newHeight)
    {
        super.onResize(newWidth, newHeight);
        this.resetLayout();
    }

    /**
     * Called with a repeated key code while no slot is focused: 65536 scrolls up and 196608
     * scrolls down, by at most scrollStep. Returns 0 after a full step, else -1. For example,
     * scrollPosition 400, offset 200 and a 170-pixel window leave 30 pixels: a step of 20 moves 20
     * and returns 0, and the next call moves 10 and returns -1.
     */
    public final int handleScroll(int  keyCode)
    {
        int  result = -1;
        if (this.selectedIndex < 0) {
            if (keyCode == 65536) {
                if (this.scrollOffset > 0) {
                    this.scrollOffset -= this.scrollStep;
                    if (this.scrollOffset < 0)
                        this.scrollOffset = 0;
                    else
                        result = 0;
                    super.owner.repaint();
                }
            } else {
                int  remaining;
                if (keyCode == 196608 && (remaining = this.scrollPosition - (this.scrollOffset + this.lastRowY - this.firstRowY + 1)) > 0) {
                    if (remaining > this.scrollStep) {
                        remaining = this.scrollStep;
                        result = 0;
                    }
                    this.scrollOffset += remaining;
                    super.owner.repaint();
                }
            }
        }
        return result;
    }

    /**
     * State 1 moves focus to the previous non-null slot. Moving above slot 0 unfocuses the list
     * and scrolls up one step, starting the 65536 repeat unless the top was reached; any other
     * state stops the repeater.
     */
    protected final void moveSelectionUp(int  state)
    {
        if (state == 1) {
            int  previous = this.selectedIndex;
            while (--this.selectedIndex >= 0) {
                if (this.slots[this.selectedIndex] != null) {
                    super.owner.repaintRegion(0, this.lastRowY + 1, this.width, this.bottom - this.lastRowY);
                    break;
                }
            }
            if (this.selectedIndex < 0) {
                this.selectedIndex = -1;
                if (this.scrollOffset > 0) {
                    this.scrollOffset -= this.scrollStep;
                    if (this.scrollOffset < 0)
                        this.scrollOffset = 0;
                    else
                        keyRepeater.start(65536, 500, 100);
                    super.owner.repaint();
                } else if (this.selectedIndex != previous) {
                    super.owner.repaint();
                }
            }
        } else {
            keyRepeater.stop();
        }
    }

    /**
     * With nothing focused, down first scrolls the content, and focus moves to the first non-null
     * slot only once the bottom is in view. With a slot focused, down moves to the next non-null
     * slot and stays put when none follows.
     */
    protected final void moveSelectionDown(int  state)
    {
        if (state == 1) {
            int  next;
            if ((next = this.selectedIndex) < 0) {
                int  remaining;
                if ((remaining = this.scrollPosition - (this.scrollOffset + this.lastRowY - this.firstRowY + 1)) > 0) {
                    if (remaining > this.scrollStep)
                        remaining = this.scrollStep;
                    this.scrollOffset += remaining;
                    super.owner.repaint();
                    keyRepeater.start(196608, 500, 100);
                } else {
                    next = 0;
                }
            } else {
                next++;
            }
            if (next >= 0 && next < this.slots.length)
                for (int  slot = next; slot < this.slots.length; slot++) {
                    if (this.slots[slot] != null) {
                        this.selectedIndex = slot;
                        super.owner.repaint();
                        break;
                    }
                }
        } else {
            keyRepeater.stop();
        }
    }

    protected void onFire(int  state)
    {
    }

    /**
     * Draws background and frame, then clips to the window and translates by 9 and firstRowY -
     * scrollOffset, so content at y 0 sits at the window top when unscrolled. Returns false when
     * the clip is empty; paintItems must follow to undo the translation.
     */
    protected final boolean beginPaint(Graphics target)
    {
        super.paintBackground(target);
        int  frameTop = this.firstRowY - 6;
        int  frameBottom = this.lastRowY + 6;
        int  frameWidth = ((Widget)this).width - 2 * 9;
        // showIcons draws a frame; otherwise highlightColor, if set, fills the window.
        if (settings.showIcons) {
            super.drawFrame(target, 1, 9, this.firstRowY - 2, frameWidth, frameBottom - frameTop - 1);
        } else if (this.highlightColor != NO_COLOR) {
            target.setColor(this.highlightColor);
            target.fillRect(1 + 9, frameTop + 6 / 2, frameWidth - 1, frameBottom - frameTop - 5);
        }
        target.clipRect(9, this.firstRowY, frameWidth, this.lastRowY - this.firstRowY + 1);
        boolean  visible = target.getClipHeight() > 0;
        this.translateX = 9;
        this.translateY = this.firstRowY - this.scrollOffset;
        target.translate(this.translateX, this.translateY);
        this.graphics = target;
        return visible;
    }

    protected final void paintItems(Graphics target, int  contentHeight)
    {
        target.translate(-this.translateX, -this.translateY);
        this.paintOverlay(target);
        // True while the content reaches past the bottom of the window; it decides the down arrow
        // and the gap in the bottom border.
        boolean  moreBelow = contentHeight > this.scrollOffset + this.lastRowY - this.firstRowY + 1;
        // Stored for handleScroll and moveSelectionDown, so scroll limits use the height from the
        // previous paint.
        this.scrollPosition = contentHeight;
        target.setColor(super.arrowColor);
        int  frameTop = this.firstRowY - 6;
        int  frameBottom = this.lastRowY + 6;
        int  centerX = ((Widget)this).width >> 1;
        if (this.scrollOffset > 0) {
            target.setColor(super.arrowColor);
            TextUtil.drawArrow(target, centerX, frameTop, 12 + 1, 1);
        }
        if (moreBelow) {
            target.setColor(super.arrowColor);
            TextUtil.drawArrow(target, centerX, frameBottom, 12 + 1, 2);
        }
        if (this.showBorders) {
            // Borders use the focused colour only while a slot has focus.
            target.setColor(this.selectedIndex < 0 ? super.unfocusedColor : super.focusedColor);
            target.drawLine(9, frameTop, 9, frameBottom);
            target.drawLine(((Widget)this).width - 9 - 1, frameTop, ((Widget)this).width - 9 - 1, frameBottom);
            int  topRight = ((Widget)this).width - 9 - 1;
            if (this.scrollOffset > 0) {
                // leave a gap in the border for the scroll arrow
                target.drawLine(9, frameTop, (((Widget)this).width >> 1) - 13, frameTop);
                target.drawLine((((Widget)this).width >> 1) + 13, frameTop, topRight, frameTop);
                // The inner line two pixels inside the border is drawn in highlightColor, leaving
                // the same arrow gap.
                if (this.highlightColor != NO_COLOR) {
                    target.setColor(this.highlightColor);
                    topRight--;
                    target.drawLine(1 + 9, frameTop + 2, (((Widget)this).width >> 1) - 13, frameTop + 2);
                    target.drawLine((((Widget)this).width >> 1) + 13, frameTop + 2, topRight, frameTop + 2);
                }
            } else {
                target.drawLine(9, frameTop, topRight, frameTop);
                if (this.highlightColor != NO_COLOR) {
                    target.setColor(this.highlightColor);
                    topRight--;
                    target.drawLine(1 + 9, frameTop + 2, topRight, frameTop + 2);
                }
            }
            target.setColor(this.selectedIndex < 0 ? super.unfocusedColor : super.focusedColor);
            int  bottomRight = ((Widget)this).width - 9 - 1;
            if (moreBelow) {
                target.drawLine(9, frameBottom, (((Widget)this).width >> 1) - 13, frameBottom);
                target.drawLine((((Widget)this).width >> 1) + 13, frameBottom, bottomRight, frameBottom);
                if (this.highlightColor != NO_COLOR) {
                    target.setColor(this.highlightColor);
                    bottomRight--;
                    target.drawLine(1 + 9, frameBottom - 2, (((Widget)this).width >> 1) - 13, frameBottom - 2);
                    target.drawLine((((Widget)this).width >> 1) + 13, frameBottom - 2, bottomRight, frameBottom - 2);
                }
            } else {
                target.drawLine(9, frameBottom, bottomRight, frameBottom);
                if (this.highlightColor != NO_COLOR) {
                    target.setColor(this.highlightColor);
                    bottomRight--;
                    target.drawLine(1 + 9, frameBottom - 2, bottomRight, frameBottom - 2);
                }
            }
        }
        // Slots are painted last, in untranslated coordinates, and each is told whether it is
        // focused.
        for (int  slot = 0; slot < this.slots.length; slot++) {
            LayoutBox  box;
            if ((box = this.slots[slot]) != null)
                box.paint(target, this.selectedIndex == slot);
        }
    }

    protected final int getVisibleHeight()
    {
        return this.lastRowY - this.firstRowY + 1;
    }

    /**
     * Draws one line only if y falls in the visible range. With compactMode off, x is mirrored: x
     * 10 on a 200-wide list draws right-anchored at 200 - 18 - 10 = 172.
     */
    protected final void drawText(char[] chars, TextFont font, int  x, int  y)
    {
        int  visibleTop;
        // visibleTop equals scrollOffset, because translateY is firstRowY - scrollOffset.
        int  visibleBottom = (visibleTop = this.firstRowY - this.translateY) + this.lastRowY - (font.height >> 2);
        if (chars != null && y >= visibleTop - font.height && y <= visibleBottom) {
            int  anchor;
            if (this.compactMode) {
                anchor = 4 | 16;
            } else {
                anchor = 8 | 16;
                x = ((Widget)this).width - 9 - 9 - x;
            }
            font.drawChars(chars, this.graphics, 0, chars.length, x, y, anchor);
        }
    }

    protected final int drawRowsAt(TextLayout layout, TextFont font, int  x, int  y, int  lineHeight)
    {
        return this.drawRows(layout, font, x, y, lineHeight, false);
    }

    /**
     * Draws each line of the layout and returns the y below the last one. Lines outside the
     * visible range are skipped but still advance y, so the returned height stays correct for
     * scroll limits. A line that draws nothing advances half a line, a lineHeight of zero or less
     * means the font height, and centered anchors text at the list's middle.
     */
    protected final int drawRows(TextLayout layout, TextFont font, int  x, int  y, int  lineHeight, boolean  centered)
    {
        // An empty layout draws nothing and returns y unchanged.
        if (!layout.rewind())
            return y;
        if (lineHeight <= 0)
            lineHeight = font.height;
        int  anchor;
        if (centered) {
            anchor = 1 | 16;
            x = (((Widget)this).width >> 1) - 9;
        } else if (this.compactMode) {
            anchor = 4 | 16;
        } else {
            anchor = 8 | 16;
            x = ((Widget)this).width - 9 - 9 - x;
        }
        int  visibleTop;
        int  visibleBottom = (visibleTop = this.firstRowY - this.translateY) + this.lastRowY - (font.height >> 2);
        do {
            int  drawn;
            // rows outside the visible area are skipped without drawing
            if (y >= visibleTop - lineHeight && y <= visibleBottom)
                drawn = layout.drawLine(this.graphics, font, x, y, anchor);
            else
                drawn = layout.skipLine();
            y += drawn == 0 ? lineHeight >> 1 : lineHeight;
        } while (layout.hasMore());
        return y;
    }
}

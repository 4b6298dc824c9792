/*
 * Draws a vertical zoom bar of 13 rows, indices 0 to 12, beside a RouteScreen. It has a plus cap
 * on top, a minus cap at the bottom, a filled block on the screen's current zoom level, and a
 * frame and pointer on the row the user is moving to. activate snapshots the screen's zoom index,
 * move shifts the pending selection within range, and isChanged tells whether the selection
 * differs from the snapshot. layout must run before paint because it computes every size paint
 * uses. Three text labels sit beside rows 1, 5 and 11.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ListMenu {
    private char[] firstLabel;

    private char[] secondLabel;

    private char[] thirdLabel;

    private RouteScreen screen;

    private int topOffset;

    private int baseY;

    private int labelHeight;

    private int barWidth;

    private int barHeight;

    private int labelWidth;

    private int rowHeight;

    /**
     * Zoom index captured by activate and compared with selected to detect a change; reset sets
     * both to -1.
     */
    private int fixdSelected;

    /**
     * Pending row from 0 to 12, or -1 until activation or the first paint.
     */
    private int selected;

    private boolean active;

    public ListMenu(RouteScreen screen) {
        this.screen = screen;
        this.reset();
    }

    public final void activate() {
        this.active = true;
        this.fixdSelected = screen.zoomIndex();
        this.selected = this.fixdSelected;
    }

    public final void reset() {
        this.active = false;
        this.fixdSelected = -1;
        this.selected = -1;
    }

    /**
     * Up decrements and down increments. At either end the value is clamped to 0 or 12 and false
     * is returned, so the caller can tell the key had no effect.
     */
    public final boolean move(boolean up) {
        boolean moved = true;
        if (up) {
            --this.selected;
            if (this.selected < 0) {
                this.selected = 0;
                moved = false;
            }
        } else {
            ++this.selected;
            if (this.selected > 12) {
                this.selected = 12;
                moved = false;
            }
        }

        return moved;
    }

    public final boolean isChanged() {
        return this.fixdSelected != this.selected;
    }

    public final int getSelected() {
        return this.selected;
    }

    public final void layout(int y, int height) {
        this.barWidth = 22;
        // An odd width gives the bar a true center column, so 22 becomes 23.
        if (this.barWidth % 2 == 0) {
            ++this.barWidth;
        }

        // Leaves 10 pixels above and below, then fits 13 rows between two 15-pixel caps; a row is
        // never taller than the bar is wide.
        this.barHeight = height - 10 - 10;
        this.rowHeight = (this.barHeight - 15 - 15) / 13;
        if (this.rowHeight > this.barWidth) {
            this.rowHeight = this.barWidth;
        }

        // Recomputed so the bar fits the rows exactly. For example, height 300 gives 280,
        // rowHeight 250/13 = 19, bar 19*13+30 = 277 and topOffset (300-277)/2 = 11.
        this.barHeight = this.rowHeight * 13 + 15 + 15;
        this.topOffset = (height - this.barHeight) / 2;
        this.baseY = y;
        String text = Strings.getString(330);
        int maxWidth = AppSettings.quinaryIcon.stringWidth(text.toCharArray(), 0, text.length());
        int width;
        text = Strings.getString(331);
        if (((width = AppSettings.quinaryIcon.stringWidth(text.toCharArray(), 0, text.length())) > maxWidth)) {
            maxWidth = width;
        }

        text = Strings.getString(332);
        if (((width = AppSettings.quinaryIcon.stringWidth(text.toCharArray(), 0, text.length())) > maxWidth)) {
            maxWidth = width;
        }

        // All labels share one width: the widest of strings 330 to 332 plus 2 pixels of border,
        // with 1 pixel of margin above and below the text line.
        this.labelWidth = maxWidth + 2;
        this.labelHeight = 1 + AppSettings.quinaryIcon.lineHeight + 1;
        this.firstLabel = TextUtil.loadText(330);
        this.secondLabel = TextUtil.loadText(331);
        this.thirdLabel = TextUtil.loadText(332);
    }

    // Draws a right-pointing triangle, one column at a time.
    private static void drawVerticalLines(Graphics graphics, int x, int top, int bottom, boolean solid) {
        // Each column is one pixel shorter at both ends than the last, and drawing stops once the
        // span drops below 1; a span of 19 draws 10 columns.
        while ((bottom - top) >= 1) {
            graphics.drawLine(x, top, x, bottom);
            ++x;
            ++top;
            --bottom;
        }

    }

    private void drawLabel(Graphics graphics, int row, char[] text, int selectedRow) {
        // Labels start 10 pixels right of the bar, past the pointer, and are centered vertically
        // on their row.
        int x = this.barWidth + 7 + 3;
        int centerY = 15 + this.rowHeight * row + this.rowHeight / 2;
        int top = centerY - this.labelHeight / 2;
        // The label on the selected row is inverted, with a black fill and white text.
        if (row != selectedRow) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(0);
        }

        graphics.fillRect(1 + x, 1 + top, this.labelWidth - 1, this.labelHeight - 1);
        graphics.setColor(0);
        graphics.drawRect(x, top, this.labelWidth, this.labelHeight);
        if (row != selectedRow) {
            graphics.setColor(0);
        } else {
            graphics.setColor(16777215);
        }

        // With autoConnect the text is anchored TOP|LEFT (20) at the left edge; otherwise it is
        // anchored TOP|RIGHT (24) at the right edge.
        AppSettings.quinaryIcon.drawChars(text, graphics, AppSettings.autoConnect ? x + 1 : x + this.labelWidth - 1, top + 1, AppSettings.autoConnect ? 20 : 24);
    }

    public final void paint(Graphics graphics) {
        if (!this.active) {
            return;
        }

        int zoomIndex = this.screen.zoomIndex();
        int top = this.baseY + this.topOffset;
        // Everything below is drawn relative to the bar's corner. The closing translate must undo
        // exactly this offset, or later painting on the same Graphics is shifted.
        graphics.translate(5, top);
        graphics.setColor(0);
        graphics.drawLine(0, 1, 0, this.barHeight - 1);
        graphics.drawLine(this.barWidth, 1, this.barWidth, this.barHeight - 1);
        graphics.setColor(0);
        graphics.fillRect(1, 0, this.barWidth - 1, 16);
        graphics.setColor(16777215);
        // Centers a 7-pixel-wide plus sign in the top cap; its vertical stroke is two pixels wide,
        // at center and center+1.
        int inset = this.barWidth - 7 >> 1;
        graphics.drawLine(inset, 7, this.barWidth - inset, 7);
        graphics.drawLine(inset, 8, this.barWidth - inset, 8);
        int center = this.barWidth >> 1;
        graphics.drawLine(center, 4, center, 11);
        graphics.drawLine(center + 1, 4, center + 1, 11);
        graphics.setColor(0);
        // The bottom cap mirrors the top one but carries only the horizontal minus stroke.
        graphics.fillRect(1, this.barHeight - 15, this.barWidth - 1, 16);
        graphics.setColor(16777215);
        inset = this.barWidth - 7 >> 1;
        int minusY = this.barHeight - 7 - 1;
        graphics.drawLine(inset, minusY, this.barWidth - inset, minusY);
        graphics.drawLine(inset, minusY + 1, this.barWidth - inset, minusY + 1);
        graphics.setColor(16777215);
        graphics.fillRect(1, 16, this.barWidth - 1, this.barHeight - 15 - 15 - 1);
        graphics.setColor(0);

        // Row separators stop before the bottom cap.
        for (int lineY = 15 + this.rowHeight; lineY < this.barHeight - 15 - 1; lineY += this.rowHeight) {
            graphics.drawLine(1, lineY, this.barWidth - 1, lineY);
        }

        // The filled block marks the zoom level currently in effect, apart from the pending
        // selection.
        int rowY = 15 + this.rowHeight * zoomIndex;
        graphics.setColor(0);
        graphics.fillRect(3, 1 + rowY + 2, this.barWidth - 1 - 2 - 2, this.rowHeight - 2 - 2 - 1);
        // Takes the current zoom level when paint runs before any selection exists.
        if (this.selected == -1) {
            this.selected = zoomIndex;
        }

        graphics.setColor(0);
        graphics.drawRect(-1, 15 + this.rowHeight * this.selected - 1, this.barWidth + 2, this.rowHeight + 2);
        graphics.drawRect(1, 15 + this.rowHeight * this.selected + 1, this.barWidth - 2, this.rowHeight - 2);
        rowY = 15 + this.rowHeight * this.selected;
        graphics.setColor(0);
        // A black triangle with a smaller white one inset 3 pixels inside it leaves an outlined
        // pointer next to the selected row.
        drawVerticalLines(graphics, this.barWidth + 2, rowY, rowY + this.rowHeight, true);
        graphics.setColor(16777215);
        drawVerticalLines(graphics, this.barWidth + 2, rowY + 3, rowY + this.rowHeight - 3, true);
        drawLabel(graphics, 1, this.firstLabel, this.selected);
        drawLabel(graphics, 5, this.secondLabel, this.selected);
        drawLabel(graphics, 11, this.thirdLabel, this.selected);
        graphics.translate(-5, -top);
    }
}

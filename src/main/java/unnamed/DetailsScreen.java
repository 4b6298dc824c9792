/*
 * Shows the details of the trip held by the host list screen: the origin's text, the destination's
 * text, a distance and a time, each under its own label, stacked in one scrollable column. onShow
 * builds the labels once. onUpdate refreshes both texts and formats the distance from the host
 * page's pageWidth and the time from its pageHeight. paint lays everything out through one shared
 * TextLayout and passes the resulting content height to paintItems.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Displays trip details: two text fields of the trip followed by a formatted
 * distance and a formatted time, each under its label.
 */
public final class DetailsScreen extends ScrollableList {

    private ItemListScreen host;
    private RouteInfo trip;
    private char[] labelTitle;
    private char[] labelSpeed;
    private char[] labelDate;
    private char[] labelTime;
    private String titleText;
    private String speedText;
    private char[] valueTitle;
    private char[] valueSpeed;
    private TextLayout textBuffer;
    private int lastWidth;
    private int lastHeight;


    public DetailsScreen(int id, ScreenContext context) {
        super(id, Strings.get(170));
        // The context must be an ItemListScreen or the cast throws; the trip is read from its
        // state only here, so a later reassignment of host.state is not seen.
        this.host = (ItemListScreen) context;
        this.trip = this.host.state;
    }

    /**
     * Loads detail labels.
     */
    public final void onShow() {
        super.onShow();
        this.textBuffer = new TextLayout();
        // Three labels get a trailing colon and are converted for display; string 219, drawn
        // first, is taken as chars unchanged.
        this.labelTitle = TextUtil.toDisplay(Strings.get(282, ":"));
        this.labelSpeed = TextUtil.toDisplay(Strings.get(283, ":"));
        this.labelDate = Strings.getChars(219);
        this.labelTime = TextUtil.toDisplay(Strings.get(230, ":"));
        this.setColumns(6);
    }

    public final void onUpdate() {
        // An origin of type 12 (the own position) shows a fixed string instead of its own label.
        if (this.trip.origin.type == 12) {
            this.titleText = Strings.get(250);
        } else {
            this.titleText = this.trip.origin.getDisplayText(false);
        }

        this.speedText = this.trip.destination.getDisplayText(false);
        // The distance and time are reformatted only when pageWidth or pageHeight differs from the
        // last values seen, so repeated updates on the same page size reuse the cached chars.
        if (this.lastWidth != this.host.currentPage.pageWidth || this.lastHeight != this.host.currentPage.pageHeight) {
            this.lastWidth = this.host.currentPage.pageWidth;
            this.lastHeight = this.host.currentPage.pageHeight;
            this.valueTitle = TextUtil.formatDistance(StoredSettings.isMetric(), this.lastWidth, (byte) 1, '\u001a', false);
            this.valueSpeed = TextUtil.formatTime(this.lastHeight, false, (byte) 2);
        }
    }

    /**
     * Renders the labelled trip fields one below another, with separator lines
     * before the distance and the time.
     */
    protected final void paint(Graphics graphics) {
        int contentHeight = 0;
        if (super.beginPaint(graphics)) {
            int maxWidth = this.width - 18;
            TextFont labelFont = AppSettings.quinaryIcon;
            TextFont valueFont = AppSettings.secondaryIcon;
            int gap;
            // + binds tighter than <<, so this is height/3 minus twice the sum of both line
            // heights; e.g. height 300 with line heights 12 and 16 gives 100 - 56 = 44 and a gap
            // of 22, while a result of 0 or less falls back to a gap of 3.
            int tempHeight = this.height / 3 - (labelFont.lineHeight + valueFont.lineHeight << 1);
            if (tempHeight > 0) {
                gap = tempHeight >> 1;
            } else {
                gap = 3;
            }

            graphics.setColor(this.foreground);
            int y = 0;
            super.drawText(this.labelDate, labelFont, 4, y);
            y += labelFont.lineHeight;
            this.textBuffer.setText(this.titleText);
            TextUtil.layoutText(this.textBuffer, valueFont, 4, maxWidth - 30);
            // y is taken from drawRowsAt's result rather than advanced by a fixed step, so the
            // wrapped height of the origin text decides where the next label goes.
            y = super.drawRowsAt(this.textBuffer, valueFont, 15, y, valueFont.lineHeight);
            y += gap;
            super.drawText(this.labelTime, labelFont, 4, y);
            y += labelFont.lineHeight;
            this.textBuffer.setText(this.speedText);
            TextUtil.layoutText(this.textBuffer, valueFont, 4, maxWidth - 30);
            y = super.drawRowsAt(this.textBuffer, valueFont, 15, y, valueFont.lineHeight);
            y += gap;
            graphics.setColor(this.separatorColor);
            // The separator runs from the left edge to width - 18, matching the 18 pixels kept out
            // of maxWidth, and sits one pixel above y; the 3 added next leaves room below it.
            graphics.drawLine(0, y - 1, this.width - 18, y - 1);
            graphics.setColor(this.foreground);
            y += 3;
            labelFont.drawChars(this.labelTitle, graphics, 0, this.labelTitle.length, 4, y, 20);
            y += labelFont.lineHeight + 3;
            // Distance and time are laid out as a single line (mode 1 rather than 4) and drawn at
            // x 15 like the texts above.
            this.textBuffer.setCharsCopy(this.valueTitle, true);
            TextUtil.layoutText(this.textBuffer, valueFont, 1, maxWidth - 30);
            this.textBuffer.drawLine(graphics, valueFont, 15, y, 20);
            y += valueFont.lineHeight + 3;
            graphics.setColor(this.separatorColor);
            graphics.drawLine(0, y - 1, this.width - 18, y - 1);
            graphics.setColor(this.foreground);
            y += 3;
            labelFont.drawChars(this.labelSpeed, graphics, 0, this.labelSpeed.length, 4, y, 20);
            y += labelFont.lineHeight + 3;
            this.textBuffer.setCharsCopy(this.valueSpeed, true);
            TextUtil.layoutText(this.textBuffer, valueFont, 1, maxWidth - 30);
            this.textBuffer.drawLine(graphics, valueFont, 15, y, 20);
            // Two value line heights are left as bottom padding before y becomes the content
            // height.
            y += valueFont.lineHeight << 1;
            contentHeight = y;
        }

        // Runs even when beginPaint returned false, and then gets a content height of 0.
        super.paintItems(graphics, contentHeight);
    }
}

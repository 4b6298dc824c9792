/*
 * Shows a scrollable list of traffic events taken from a Route model: each row has an icon chosen
 * from the event's length, wrapped description text and an optional updated marker. onShow builds
 * the labels and menu items and then calls onModelChanged, which, if the model is valid, runs
 * refresh to rebuild the parallel rows, images and flags arrays and the update-time text.
 * paintContent draws an optional minutes header, then the rows divided by rules, or titleLabel
 * when there are no events, and finally the menu items below them. When the model's enabled field
 * is set, the model is also cast to Cursor for the Updated command, key 2 and Back.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrafficScreen extends ScrollableList implements ProgressOwner
{
    private String title;
    /**
     * Number of filled entries in rows, images and flags; clearRows and paintContent count up to
     * it rather than to the array lengths.
     */
    private int itemCount;
    private TextLayout[] rows;
    private Image[] images;
    private boolean[] flags;
    private TextLayout titleLabel;
    /**
     * Set when the first event has a positive speedLimit; then the footer and minutes labels are
     * drawn above the rows.
     */
    private boolean hasMinutes;
    private char[] minutesChars;
    private char[] footerChars;
    private TextLayout minutesLabel;
    private TextLayout footerLabel;
    private Date date;
    private Calendar calendar;
    private char[] timeChars;
    private TextFont font;
    private Route model;
    private MenuItem updatedCommand;
    private MenuItem closeCommand;
    private Image updatedIcon;

    public TrafficScreen(final int id, final ScreenContext model) {
        super(id, null);
        this.model = (Route)model;
        this.minutesLabel = new TextLayout();
        this.footerLabel = new TextLayout();
    }
    
    /**
     * Rebuilds per-show state: the row arrays are cleared and filled again from the model (refresh);
     * without events paintContent shows titleLabel.
     */
    public final void onShow() {
        super.onShow();
        this.clearButtons();
        this.statusText = null; // Updated's message is of the moment it was chosen
        this.addTitle(Strings.getString(this.model.getCount()), -1);
        this.font = AppSettings.quinaryIcon;
        // Each row is the font's line height plus 3 pixels.
        this.setRowHeight(this.font.lineHeight + 2 + 1);
        this.resetLayout();
        this.title = this.model.getLabel();
        this.calendar = Calendar.getInstance();
        this.date = new Date();
        this.itemCount = 0;
        this.minutesChars = null;
        this.rows = null;
        this.images = null;
        this.flags = null;
        this.titleLabel = new TextLayout();
        this.titleLabel.setText(this.title);
        // The title wraps to a width 30 pixels less than h.
        TextUtil.layoutText(this.titleLabel, this.font, 20, this.h - 18 - 12);
        this.footerChars = Strings.getCharArray(310);
        this.footerLabel.setCharsCopy(this.footerChars, true);
        TextUtil.layoutText(this.footerLabel, AppSettings.quinaryIcon, 1, this.h - 18 - 12);
        if (this.model.enabled) {
            // The Updated command exists only while model.enabled holds, the same test onCommand
            // makes before acting on it.
            this.updatedCommand = new MenuItem((short)420, 9);
            this.addItem(this.updatedCommand);
        }
        this.setVisibleRows(6);
        this.closeCommand = new MenuItem((short)441, -1, -15);
        this.addItem(this.closeCommand);
        this.updatedIcon = ImageCache.getImage("/i/general/updated_traffic_event_ind.png");
        // the rows of the model's events as it holds them now
        this.onModelChanged();
    }
    
    public final void onHide() {
        super.onHide();
        // Rebuilds the rows from the model's current events before the relayout.
        this.refresh();
        this.relayout();
    }
    
    /**
     * Empties the existing entries without shrinking the arrays; when itemCount is 0 the loop does
     * nothing, even if the arrays are null.
     */
    public final void clearRows() {
        for (int i = 0; i < this.itemCount; ++i) {
            this.rows[i].setCharsCopy(null, false);
            this.images[i] = null;
            this.flags[i] = false;
        }
    }
    
    protected final void onCommand(final MenuItem menuItem) {
        if (menuItem == this.updatedCommand && this.model.enabled) {
            ((Cursor)this.model).resume();
            // After the model resumes, a menu opens with string 143 and the close command.
            this.showMenu(this, Strings.getString(143), this.closeCommand, 0);
        }
    }
    
    protected final void onKeyPressed(final int keyCode) {
        // Key code 2, with vibration on and the model enabled, starts a drag on the selected row;
        // onKeyReleased ends it under the same conditions, so starts and ends pair up.
        if (AppSettings.enableVibration && this.model.enabled && keyCode == 2) {
            ((Cursor)this.model).startDrag(this.getSelectedIndex());
        }
    }
    
    protected final void onKeyReleased(final int keyCode) {
        if (AppSettings.enableVibration && this.model.enabled && keyCode == 2) {
            ((Cursor)this.model).endDrag(this.getSelectedIndex());
        }
    }
    
    public final void onModelChanged() {
        if (this.model.isValid()) {
            this.refresh();
            this.refreshLayout(true);
        }
    }
    
    protected final void onBack() {
        // When the model is enabled, Back goes to the model with the stored option, and the
        // screen's own back handling is skipped.
        if (this.model.enabled) {
            ((Cursor)this.model).selectOption(StoredSettings.getOption());
            return;
        }
        super.onBack();
    }
    
    private void refresh() {
        Image image = null;
        final TrafficEvent[] segments = this.model.getSegments();
        // Allows 18 pixels on each side; each row's wrap width then also loses its icon's width.
        final int textWidth = this.h - 18 - 18;
        this.date.setTime(unnamed.TimeUtil.toMillis(this.model.getDuration()));
        this.calendar.setTime(this.date);
        // Calendar fields 11 and 12 are HOUR_OF_DAY and MINUTE, so 2:05 pm gives 14 and 5; the
        // AM_PM value read next is discarded.
        final int hour = this.calendar.get(11);
        final int minute = this.calendar.get(12);
        this.calendar.get(9);
        this.timeChars = TextUtil.wrapStringText(Strings.getString(291, "<update-time>", TextUtil.formatHourMinute(hour, minute)), this.font, this.h - 6);
        this.itemCount = 0;
        this.minutesChars = null;
        // The arrays are allocated again at the event count on every call, so earlier rows are
        // dropped rather than reused.
        this.rows = new TextLayout[segments.length];
        this.images = new Image[segments.length];
        this.flags = new boolean[segments.length];
        for (int i = 0; i < segments.length; ++i) {
            image = ImageCache.getImage(TrafficEvent.getIconPath(segments[i].lengthMeters), true);
            this.images[i] = image;
            this.rows[i] = new TextLayout();
            this.rows[i].setText(segments[i].description);
            TextUtil.layoutText(this.rows[i], this.font, 20, textWidth - image.getWidth());
            // Bit 0x1 of severity marks an updated event, which later gets updatedIcon drawn
            // beside its icon.
            this.flags[i] = ((segments[i]).severity & 0x1) != 0x0;
        }
        this.itemCount = segments.length;
        // Only the first event's speedLimit is shown, put into message 311 in place of <minutes>.
        this.hasMinutes = (this.itemCount > 0 && segments[0].speedLimit > 0);
        if (this.hasMinutes) {
            this.minutesChars = Strings.formatString(311, "<minutes>", String.valueOf(segments[0].speedLimit));
            this.minutesLabel.setCharsCopy(this.minutesChars, true);
            TextUtil.layoutText(this.minutesLabel, AppSettings.quinaryIcon, 1, this.h - 18 - 12);
        }
    }
    
    protected final void paintTimeBar(final Graphics graphics) {
        graphics.drawLine(0, 0, this.h, 0);
        // Anchor 17 is Graphics.TOP|HCENTER, so the text is centred on x = h/2 at y 2.
        this.font.drawChars(this.timeChars, graphics, this.h >> 1, 2, 17);
    }
    
    protected final void paintContent(final Graphics graphics) {
        int rowY = 0;
        int iconX;
        int iconAnchor;
        int markerAnchor;
        // With autoConnect, icons sit at x 6 anchored TOP|LEFT (20); otherwise they sit at h - 24
        // anchored TOP|RIGHT (24). The marker takes the opposite anchor one icon width away, so it
        // lines up with the icon's other edge.
        if (AppSettings.autoConnect) {
            iconX = 6;
            iconAnchor = 20;
            markerAnchor = 24;
        }
        else {
            iconX = this.h - 18 - 6;
            iconAnchor = 24;
            markerAnchor = 20;
        }
        if (super.beginPaint(graphics)) {
            if (this.itemCount > 0) {
                graphics.setColor(2833217);
                final TextFont quinaryIcon = AppSettings.quinaryIcon;
                if (this.hasMinutes) {
                    // The footer and minutes labels stack from y = 0, and rowY carries the running y
                    // position down through the rows.
                    rowY = super.drawRowsAt(this.footerLabel, quinaryIcon, 12, 0, 0);
                    rowY = super.drawRowsAt(this.minutesLabel, quinaryIcon, 12, rowY, 0);
                    rowY += 3;
                }
                for (int i = 0; i < this.itemCount; ++i) {
                    if (this.rows.length >= this.itemCount && this.images.length >= this.itemCount) {
                        final TextLayout textLayout = this.rows[i];
                        final Image image = this.images[i];
                        final boolean updated = this.flags[i];
                        final int textX = 12 + image.getWidth();
                        graphics.setColor(2833217);
                        // A 1-pixel rule above each row, followed by a 3-pixel gap.
                        graphics.fillRect(6, rowY, this.h - 18 - 12, 1);
                        rowY += 3;
                        graphics.drawImage(image, iconX, rowY, iconAnchor);
                        if (updated && this.updatedIcon != null) {
                            final int width = image.getWidth();
                            int markerX;
                            if (AppSettings.autoConnect) {
                                markerX = iconX + width;
                            }
                            else {
                                markerX = iconX - width;
                            }
                            graphics.drawImage(this.updatedIcon, markerX, rowY, markerAnchor);
                        }
                        graphics.setColor(2833217);
                        final int textBottom = super.drawRowsAt(textLayout, this.font, textX, rowY, 0);
                        final int height = image.getHeight();
                        // The next row starts below the taller of icon and text: with an icon 16
                        // high at rowY 40, text ending at 50 gives 56 and text ending at 60 gives
                        // 63, because the 3-pixel gap is added only after text.
                        if (rowY + height > textBottom) {
                            rowY += height;
                        }
                        else {
                            rowY = textBottom + 3;
                        }
                    }
                }
                graphics.setColor(2833217);
                // A closing rule under the last row; rowY then sits just past it, so paintItems
                // starts below.
                graphics.fillRect(6, rowY, this.h - 18 - 12, 1);
                ++rowY;
            }
            else {
                graphics.setColor(2833217);
                // With no events, only the title laid out in onShow is drawn, at x 6.
                rowY = super.drawRows(this.titleLabel, this.font, 6, 0, 0, true);
            }
        }
        // Runs even when beginPaint declines, with rowY still 0.
        super.paintItems(graphics, rowY);
    }
    
    public final void onVisibility(final boolean visible) {
        // Any visibility change, shown or hidden, forces a full relayout, whatever the argument
        // is.
        this.refreshLayout(true);
    }
}

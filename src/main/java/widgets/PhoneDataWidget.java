/*
 * Draws a status strip with up to four slots (battery gauge, reception bars, GPS state icon and
 * the time) and keeps the cached readings that drive it. loadProperties binds the app data and
 * takes a first reading. onTransitionStart loads the day or night bitmaps, sizes the strip from
 * the tallest icon, gives each slot a position code and marks the layout dirty. refreshStatus
 * polls the context and position engine and invalidates only when a shown value changed. paint
 * first runs computeLayout, which turns position codes into coordinates once per dirty flag, then
 * draws each slot at its stored offset; onSlideComplete drops the bitmaps until the next
 * transition.
 */
package widgets;

import app.lookup.DistanceFormat;
import app.lookup.BitmapCache;
import app.lookup.StringTable;

import app.ui.widget.text.ArrayGuard;
import app.ui.widget.style.Style;
import app.ui.widget.style.ConfigStore;
import app.ui.widget.Surface;
import app.ui.widget.ToolkitImage;
import app.ui.widget.geom.Dimension;
import app.ui.layout.Widget;
import app.text.font.BitmapFontBase;

import inca.app.PolarisApp;
import inca.app.resources.AppConfigProvider;

import java.util.Hashtable;
import java.util.Vector;

public class PhoneDataWidget extends Widget {
    /**
     * Source of the live readings: context gives battery, time and signal, and positionEngine
     * gives the GPS state.
     */
    private PolarisApp widgetData;
    /**
     * Fixed at load: true when the context reported a battery level other than -1. It picks the
     * icon set, whether a battery slot exists and whether the description shows battery or time.
     */
    private boolean hasSource;

    // Position per slot (0 battery, 1 reception, 2 gps, 3 time): 0 hidden, 1 left,
    // 2 after the left slot, 3 centred, 4 before the right slot, 5 right
    private int[] slotLayout;
    /**
     * Top-left offsets of each slot inside the widget, indexed like slotLayout and filled by
     * computeLayout.
     */
    private int[] slotX;
    private int[] slotY;
    /**
     * Holds the strip height, not a width: the tallest of the battery, reception and GPS-fix
     * images plus insets padding entries 0 and 2. It centres each slot vertically and is the
     * height getSize returns.
     */
    private int contentWidth;
    /**
     * Set when positions must be recomputed; computeLayout clears it after one pass, so later
     * paints reuse slotX and slotY.
     */
    private boolean layoutDirty;

    /**
     * The -1 starts make the first refreshStatus see a change and build the texts; signalLevel
     * stays -1 while the context reports no signal, which hides the reception bars.
     */
    private int batteryLevel = -1;
    private int signalLevel = -1;
    private int lastHour = -1;
    /**
     * Returned by getDescription: the battery percentage when hasSource, otherwise the time text.
     */
    private String displayText;
    private String timeText;

    private ToolkitImage batteryImage;
    private ToolkitImage batteryFillStart;
    private ToolkitImage batteryFillEnd;
    /**
     * Fill area inside the battery outline. batteryBarLeft comes from the day or night config
     * section, and batteryBarWidth is derived in onTransitionStart.
     */
    private int batteryBarLeft;
    private int batteryBarWidth;
    /**
     * Static and read once in the class initializer, so every instance and both image sets share
     * these geometry values.
     */
    private static int batteryBarRight;
    private static int batteryBarY;

    private ToolkitImage receptionImage;
    private ToolkitImage receptionFill;
    private static int signalBarsCount;
    private static int signalBarWidth;
    private static int signalBarsInternalRightPad;

    private ToolkitImage gpsOffImage;
    private ToolkitImage gpsAcqImage;
    private ToolkitImage gpsFixImage;
    /**
     * The GPS image refreshStatus last picked; compared by reference to detect a change, and
     * measured and drawn as the GPS slot.
     */
    private ToolkitImage currentGpsImage;

    private ToolkitImage iconEnabled;
    private ToolkitImage iconDisabled;
    private String iconBase;

    /**
     * Remembered so onTransitionStart reloads the matching bitmap set after onSlideComplete
     * released it.
     */
    private boolean dayMode = true;

    static {
        ConfigStore config = ConfigStore.getInstance();
        batteryBarRight = config.getInt("PhoneDataWidget", "BATTERY_BAR_RIGHT");
        batteryBarY = config.getInt("PhoneDataWidget", "BATTERY_BAR_Y");
        signalBarsCount = config.getInt("PhoneDataWidget", "SIGNAL_BARS");
        signalBarWidth = config.getInt("PhoneDataWidget", "SIGNAL_BAR_WIDTH");
        signalBarsInternalRightPad = config.getInt("PhoneDataWidget", "SIGNAL_BARS_INTERNAL_RIGHT_PAD");
    }

    public final boolean loadProperties(Object data, Hashtable properties) {
        widgetData = (PolarisApp) data;
        // Battery support is decided once here; later battery readings do not change the slot
        // arrangement.
        hasSource = widgetData.context.getBatteryLevel() != -1;
        slotX = new int[4];
        slotY = new int[4];
        slotLayout = new int[4];
        iconBase = hasSource ? "/i/carousel/carousel_common/pd_cicon" : "/i/carousel/carousel_common/pd_alt_cicon";
        iconEnabled = loadImage((new StringBuffer()).append(iconBase).append(".png").toString(), true);
        iconDisabled = loadImage((new StringBuffer()).append(iconBase).append("_dis.png").toString(), true);

        setReversible(true);
        BitmapFontBase font = BitmapFontBase.getFont("size=exsmall,style=rich");
        setStyle(font);
        // No bitmaps are loaded yet, so the GPS pick here only compares unloaded images;
        // onTransitionStart repeats the refresh after loading them.
        refreshStatus();
        return true;
    }

    public final void onTransitionStart() {
        // Bitmaps are loaded per transition and released in onSlideComplete, so every size below
        // must be read after this call.
        loadImages(dayMode);
        // Fill width is the outline width minus both insets; for example, a 40 wide outline with
        // left 3 and right 5 leaves 32.
        batteryBarWidth = batteryImage.getWidth() - batteryBarLeft - batteryBarRight;
        contentWidth = 0;
        contentWidth = Math.max(contentWidth, batteryImage.getHeight());
        contentWidth = Math.max(contentWidth, receptionImage.getHeight());
        contentWidth = Math.max(contentWidth, gpsFixImage.getHeight());
        Style insets = getInsets();
        contentWidth += insets.padding(0) + insets.padding(2);

        PhoneDataWidget widget = this;
        // Codes follow the slotLayout legend. With a battery: battery left; when a signal is
        // known, GPS after it, time before the right slot and reception right; otherwise GPS
        // centred and time right. Without a battery GPS takes the left edge instead.
        if (widget.hasSource) {
            widget.slotLayout[0] = 1;
            if (widget.signalLevel != -1) {
                widget.slotLayout[2] = 2;
                widget.slotLayout[3] = 4;
                widget.slotLayout[1] = 5;
            } else {
                widget.slotLayout[2] = 3;
                widget.slotLayout[3] = 5;
            }
        } else if (widget.signalLevel != -1) {
            widget.slotLayout[2] = 1;
            widget.slotLayout[3] = 4;
            widget.slotLayout[1] = 5;
        } else {
            widget.slotLayout[2] = 1;
            widget.slotLayout[3] = 5;
        }

        // Runs after loadImages so currentGpsImage points at a bitmap from the set just loaded.
        refreshStatus();
        layoutDirty = true;
    }

    public final void onSlideComplete() {
        // paint and computeLayout dereference these images, so they depend on onTransitionStart
        // having run since the last call here.
        batteryImage = null;
        batteryFillStart = null;
        batteryFillEnd = null;
        receptionImage = null;
        receptionFill = null;
        gpsAcqImage = null;
        gpsOffImage = null;
        gpsFixImage = null;
    }

    private void refreshStatus() {
        // Each reading is compared with its cached copy, and invalidate runs only once, at the
        // end, if any of them changed.
        boolean changed = false;
        int rawValue;
        int percent;
        
        if (hasSource) {
            rawValue = widgetData.context.getBatteryLevel();
            if (batteryLevel != rawValue) {
                batteryLevel = rawValue;
                percent = batteryLevel * 100 / 100;
                // Clamps to 0..100 before formatting, so 130 shows as 100% and -5 as 0%.
                if (percent > 100) {
                    percent = 100;
                } else if (percent < 0) {
                    percent = 0;
                }
                displayText = (new StringBuffer()).append(percent).append("%").toString();
                markMeasured(true);
                changed = true;
            }
        }

        // Quotient of the context time by 60, multiplied back by 60 for formatting. The text is
        // rebuilt only when the quotient changes and drops the remainder: 605 and 659 both give 10
        // and format 600.
        rawValue = widgetData.context.getTimeOfDay() / 60;
        if (lastHour != rawValue) {
            lastHour = rawValue;
            boolean use12h = AppConfigProvider.getInstance().getConfig().isEnabled("TIME_FORMAT_AM_PM");
            // Format flag passed to formatTime: 3 when TIME_FORMAT_AM_PM is enabled, else 0.
            percent = use12h ? 3 : 0;
            timeText = ArrayGuard.wrap(DistanceFormat.formatTime(lastHour * 60, true, (byte) percent));
            // Without a battery the time text doubles as the description.
            if (!hasSource) {
                displayText = timeText;
                markMeasured(true);
            }
            changed = true;
        }

        // Only the upper bound is capped; -1 passes through unchanged and hides the bars in paint.
        percent = widgetData.context.getSignalLevel();
        if (percent > 100) {
            percent = 100;
        }
        if (signalLevel != percent) {
            signalLevel = percent;
            changed = true;
        }

        ToolkitImage gpsImage;
        // An idle engine shows the off icon, a non-null result from getFixWithin(2000, false) the
        // fix icon, anything else the acquiring icon.
        if (widgetData.positionEngine.isIdle()) {
            gpsImage = gpsOffImage;
        } else if (widgetData.positionEngine.getFixWithin(2000, false) != null) {
            gpsImage = gpsFixImage;
        } else {
            gpsImage = gpsAcqImage;
        }

        if (currentGpsImage != gpsImage) {
            currentGpsImage = gpsImage;
            changed = true;
        }

        if (changed) {
            invalidate();
        }
    }

    public final void onDetach() {
        refreshStatus();
    }

    /**
     * Activating forces a fresh layout on the next paint; deactivating clears any pending one.
     */
    public final void setActive(boolean active) {
        layoutDirty = active;
        super.setActive(active);
    }

    /**
     * Runs on each paint; super.layout() always runs, the slot math only while layoutDirty is set.
     */
    public final void computeLayout() {
        super.layout();
        if (layoutDirty) {
            layoutDirty = false;
            BitmapFontBase font = (BitmapFontBase) getInsets().getTextFont();
            Style insets = getInsets();
            int[] widths = new int[4];
            // Hidden slots (code 0) count as zero width and height, so they drop out of the
            // free-width sum.
            widths[0] = slotLayout[0] == 0 ? 0 : batteryImage.getWidth();
            widths[1] = slotLayout[1] == 0 ? 0 : receptionFill.getWidth();
            widths[3] = slotLayout[3] == 0 ? 0 : font.getStringWidth(timeText);
            widths[2] = slotLayout[2] == 0 ? 0 : currentGpsImage.getWidth();
            int[] heights = new int[4];
            heights[0] = slotLayout[0] == 0 ? 0 : batteryImage.getHeight();
            heights[1] = slotLayout[1] == 0 ? 0 : receptionFill.getHeight();
            heights[3] = slotLayout[3] == 0 ? 0 : font.getTextHeight();
            heights[2] = slotLayout[2] == 0 ? 0 : currentGpsImage.getHeight();
            // Together the two sums count the visible slots; the gap below divides by that count
            // minus one.
            int leftSlots = (slotLayout[0] == 0 ? 0 : 1) + (slotLayout[1] == 0 ? 0 : 1) + (slotLayout[3] == 0 ? 0 : 1);
            int rightSlots = slotLayout[2] == 0 ? 0 : 1;
            int managerWidth = getWidth();
            // Gap between neighbouring visible slots: the free width divided by the number of
            // visible slots minus one. For example, a 240 widget width with slot widths 30, 20,
            // 40 and 16 and side insets of 4 and 4 gives (240 - 106 - 8) / 3 = 42.
            int totalWidth = (managerWidth - widths[0] - widths[1] - widths[3] - widths[2] - insets.sideSize(false, 1) - insets.sideSize(false, 3)) / (leftSlots + rightSlots - 1);
            // Battery is placed only for code 1 and reception only for code 5, the codes
            // onTransitionStart gives them.
            if (slotLayout[0] == 1) {
                slotX[0] = insets.sideSize(false, 1);
                slotY[0] = (contentWidth - heights[0]) / 2;
            }
            if (slotLayout[1] == 5) {
                slotX[1] = managerWidth - insets.sideSize(false, 3) - widths[1];
                slotY[1] = (contentWidth - heights[1]) / 2;
            }
            switch (slotLayout[3]) {
                case 4:
                    // Code 4 sits one gap left of the slot found by findSlot(5); with the example
                    // widths, 240 - 4 - 20 - 42 - 40 = 134.
                    slotX[3] = managerWidth - insets.sideSize(false, 3) - widths[findSlot(5)] - totalWidth - widths[3];
                    // Top of the text: half of what remains after the font leading, rounded up for
                    // odd values.
                    slotY[3] = (contentWidth - font.getLeading() + 1) / 2;
                    break;
                case 5:
                    slotX[3] = managerWidth - insets.sideSize(false, 3) - widths[3];
                    slotY[3] = (contentWidth - font.getLeading() + 1) / 2;
                    break;
                case 3:
                    // Code 3 centres on the whole widget width, ignoring the side insets.
                    slotX[3] = (managerWidth - widths[3]) / 2;
                    slotY[3] = (contentWidth - font.getLeading() + 1) / 2;
            }
            switch (slotLayout[2]) {
                case 1:
                    slotX[2] = insets.sideSize(false, 1);
                    slotY[2] = (contentWidth - heights[2]) / 2;
                    break;
                case 3:
                    slotX[2] = (managerWidth - widths[2]) / 2;
                    slotY[2] = (contentWidth - heights[2]) / 2;
                    break;
                case 2:
                    // Code 2 sits one gap right of the left-edge slot; with the example, 4 + 30 +
                    // 42 = 76.
                    slotX[2] = insets.sideSize(false, 1) + widths[findSlot(1)] + totalWidth;
                    slotY[2] = (contentWidth - heights[2]) / 2;
            }
        }
    }

    /**
     * Returns the first slot index holding the given code, or 0 when none does, in which case slot
     * 0's width is used.
     */
    private int findSlot(int slotType) {
        for (int i = 0; i < slotLayout.length; ++i) {
            if (slotLayout[i] == slotType) {
                return i;
            }
        }
        return 0;
    }

    public final void paint(Surface canvas) {
        // Brings positions up to date before drawing; drawing then uses local coordinates until
        // the translate is undone at the end.
        computeLayout();
        canvas.translate(getX(), getY());
        
        int batteryWidth;
        int batteryWidth2;
        if (hasSource) {
            canvas.drawImage(batteryImage, slotX[0], slotY[0]);
            // Fill length in proportion to the level, capped at the bar width: a 32 wide bar at 55
            // gives 17.
            batteryWidth = batteryBarWidth * batteryLevel / 100;
            if (batteryWidth > batteryBarWidth) {
                batteryWidth = batteryBarWidth;
            }
            // End of the tiled part, leaving room for the end cap: with left 3 and a 2 wide cap, 3
            // + 17 - 2 = 18.
            batteryWidth2 = batteryBarLeft + batteryWidth - batteryFillEnd.getWidth();

            int fillPad = batteryFillStart.getWidth();
            int used = batteryBarLeft;
            // Fills a tile-high rectangle from the slot's left edge to one tile past the tiled
            // end, underneath the tiles.
            canvas.fillRect(slotX[0], slotY[0] + batteryBarY, batteryWidth2 + fillPad, batteryFillStart.getHeight());
            // Repeats the start tile from batteryBarLeft in steps of its width; a 1 wide tile is
            // drawn at 3 through 17, so the cap lands at 18 and ends at 20, which is left plus
            // fill.
            while (used < batteryWidth2) {
                canvas.drawImage(batteryFillStart, slotX[0] + used, slotY[0] + batteryBarY);
                used += fillPad;
            }

            canvas.drawImage(batteryFillEnd, slotX[0] + used, slotY[0] + batteryBarY);
            // Resets the clip to the whole widget in local coordinates.
            canvas.setClip(0, 0, getWidth(), getHeight());
        }

        canvas.setFill(getInsets().getBackground());
        canvas.setFont(getInsets().getTextFont());
        canvas.drawString(timeText, slotX[3], slotY[3]);
        canvas.drawImage(currentGpsImage, slotX[2], slotY[2]);

        if (signalLevel != -1) {
            // Lit bars: the proportional count rounded down, plus one for any level strictly
            // between 0 and 100; 5 bars at 30 give 1 + 1 = 2, while 0 and 100 give 0 and 5.
            int signalSteps = signalBarsCount * signalLevel / 100;
            if (signalLevel > 0 && signalLevel < 100) {
                ++signalSteps;
            }
            int signalHeight = receptionFill.getHeight();
            int signalWidth = receptionFill.getWidth();
            canvas.drawImage(receptionFill, slotX[1], slotY[1]);

            int oldClipX = canvas.getClipX();
            int oldClipY = canvas.getClipY();
            int oldClipWidth = canvas.getClipWidth();
            int oldClipHeight = canvas.getClipHeight();
            // Clip the reception image so only the bars above the current level are covered
            batteryWidth2 = signalBarsInternalRightPad + (signalBarsCount - signalSteps) * signalBarWidth;
            canvas.setClip(slotX[1] + signalWidth - batteryWidth2, slotY[1], batteryWidth2, signalHeight);
            canvas.drawImage(receptionImage, slotX[1], slotY[1]);
            canvas.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        }

        canvas.translate(-getX(), -getY());
    }

    public final Dimension getSize() {
        // Width follows the layout manager; height is the strip height from onTransitionStart, 0
        // before the first transition.
        return new Dimension(manager.getWidth(), contentWidth);
    }

    public final String getLabel() {
        return StringTable.get(91);
    }

    public final ToolkitImage getNormalImage() {
        return iconEnabled;
    }

    public final ToolkitImage getSelectedImage() {
        return iconDisabled;
    }

    public final int getAnchor() {
        return 194;
    }

    public final Vector getSelectionFrames() {
        return null;
    }

    public final String getDescription() {
        return displayText;
    }

    /**
     * Day and night sets use separate config sections and file names; batteryBarLeft is reloaded
     * here because it differs per section.
     */
    private void loadImages(boolean day) {
        ConfigStore config = ConfigStore.getInstance();
        if (day) {
            setName("PhoneDataWidget");
            batteryBarLeft = config.getInt("PhoneDataWidget", "BATTERY_BAR_LEFT");
            batteryImage = BitmapCache.loadBitmap("/i/widgets/phonedata/pd_battery.png");
            batteryFillStart = BitmapCache.loadBitmap("/i/widgets/phonedata/pd_battery_fill1.png");
            batteryFillEnd = BitmapCache.loadBitmap("/i/widgets/phonedata/pd_battery_fill2.png");
            receptionImage = BitmapCache.loadBitmap("/i/widgets/phonedata/pd_reception.png");
            receptionFill = BitmapCache.loadBitmap("/i/widgets/phonedata/pd_reception_fill.png");
            gpsOffImage = BitmapCache.loadBitmap("/i/widgets/phonedata/pd_gps_off.png");
            gpsAcqImage = BitmapCache.loadBitmap("/i/widgets/phonedata/pd_gps_acq.png");
            gpsFixImage = BitmapCache.loadBitmap("/i/widgets/phonedata/pd_gps_fix.png");
        } else {
            setName("PhoneDataWidgetNight");
            batteryBarLeft = config.getInt("PhoneDataWidgetNight", "BATTERY_BAR_LEFT");
            batteryImage = BitmapCache.loadBitmap("/i/widgets/phonedata/pd_battery_night.png");
            batteryFillStart = BitmapCache.loadBitmap("/i/widgets/phonedata/pd_battery_fill1_night.png");
            batteryFillEnd = BitmapCache.loadBitmap("/i/widgets/phonedata/pd_battery_fill2_night.png");
            receptionImage = BitmapCache.loadBitmap("/i/widgets/phonedata/pd_reception_night.png");
            receptionFill = BitmapCache.loadBitmap("/i/widgets/phonedata/pd_reception_fill_night.png");
            gpsOffImage = BitmapCache.loadBitmap("/i/widgets/phonedata/pd_gps_off_night.png");
            gpsAcqImage = BitmapCache.loadBitmap("/i/widgets/phonedata/pd_gps_acq_night.png");
            gpsFixImage = BitmapCache.loadBitmap("/i/widgets/phonedata/pd_gps_fix_night.png");
        }
    }

    /**
     * Reloads bitmaps only while attached to a parent; otherwise onTransitionStart applies the
     * stored mode next time.
     */
    public final void setPressed(boolean dayMode) {
        this.dayMode = dayMode;
        if (getParent() != null) {
            loadImages(dayMode);
        }
    }
}

/*
 * Draws a map zoom slider with a distance scale bar, and slides it in and out with animations.
 * show loads the images, computes the layout fields that paint reads, and must run before paint;
 * hide discards them, so the next show rebuilds them. stepZoom moves the thumb and restarts two
 * timers: the repeat timer pushes the level to the map listener, and the idle timer triggers
 * commitZoom, which slides the bar out. update advances both animations and decides, when a slide
 * ends, whether to arm the idle timer or deactivate. updateLabel divides by the unit fields that
 * initScale sets, so initScale must run first.
 */
package inca.app.gui.map;

import app.core.io.Filter;
import app.core.io.IncaTimer;
import app.core.io.TimerNode;
import app.location2.LocationItem;
import app.lookup.BitmapCache;
import app.lookup.SegmentMath;
import app.lookup.StringTable;
import app.screen.SkinRenderer;
import app.ui.layout.ScreenStack;
import app.ui.widget.Surface;
import app.ui.widget.FontBase;
import app.ui.widget.ToolkitImage;
import app.ui.widget.Toolkit;
import app.ui.widget.anim.Animation;
import app.ui.widget.anim.Animated;
import app.ui.widget.text.ArrayGuard;
import inca.app.addressbook.AppSettings;

/**
 * On-screen zoom level indicator with a map scale bar.
 * It slides in when the zoom level changes and slides out again
 * after a period without zoom changes.
 */
public class ZoomBar implements Filter, Animated {

    /**
     * Image paths, indexed by the icon constants below; show loads all ten in this order into
     * images.
     */
    private static String zoomImagePaths[] = {"/i/map/zoom/zoom_e.png",
            "/i/map/zoom/zoom_e_right.png",
            "/i/map/zoom/zoom_f.png",
            "/i/map/zoom/zoom_f_edge.png",
            "/i/map/zoom/zoom_f_left.png",
            "/i/map/zoom/zoom_f_right.png",
            "/i/map/zoom/zoom_in.png",
            "/i/map/zoom/zoom_in_sel.png",
            "/i/map/zoom/zoom_out.png",
            "/i/map/zoom/zoom_out_sel.png"
    };
    private static int iconZoomE = 0;
    private static int iconZoomERight = 1;
    private static int iconZoomF = 2;
    private static int iconZoomFEdge = 3;
    private static int iconZoomFLeft = 4;
    private static int iconZoomFRight = 5;
    private static int iconZoomIn = 6;
    private static int iconZoomInSel = 7;
    private static int iconZoomOut = 8;
    private static int iconZoomOutSel = 9;

    /**
     * Number of zoom levels
     */
    public static int levelCount = 17;
    private Animation zoomAnimation;
    private Animation moveAnimation;
    /**
     * Vertical slide offset, from -rowHeight (fully hidden) to 0 (fully shown), taken from
     * zoomAnimation on each update.
     */
    private int animOffset;
    /**
     * When this fires, isAccepted calls commitZoom; it is rescheduled for 3000 after each step and
     * after each slide-in ends.
     */
    private TimerNode idleTimer;
    /**
     * When this fires, isAccepted pushes the current level to the listener, so the map catches up
     * about 1000 after the last step even while the bar stays open.
     */
    protected TimerNode repeatTimer;
    private int rowHeight;
    private int labelHeight;
    private boolean visible = true;
    /**
     * Level 0 is the most zoomed in; stepZoom keeps the value between 0 and levelCount - 1.
     */
    protected int level = -1;
    private boolean active = false;
    protected MapView listener = null;
    private FontBase titleFont = null;
    private FontBase valueFont = null;
    private String cachedLabel = null;
    /**
     * Pixel width of one scale segment for the rounded distance in label; set by updateLabel and
     * used as a divisor in paint.
     */
    private int tickSpacing = 0;
    private String label = null;
    private static int pixelsPerUnitScale;
    private static int unitThreshold;
    private static int unitLabelLong;
    private static int unitLabelShort;
    /**
     * Mantissa bounds for rounding the scale distance; the intervals (0,1], (1,2] and (2,5] are
     * tried, each times the current power of ten.
     */
    private static final int[] mantissaSteps = {0, 1, 2, 5};
    private ToolkitImage[] images = null;
    private ToolkitImage background;
    private int stripHeight;
    private int labelYOffset;
    private int startX;
    private int endX;
    private int trackLength;
    private int margin;
    private int stepWidth;
    /**
     * Filled length of the track in pixels, always snapped down to a multiple of stepWidth.
     */
    private int thumbX;
    /**
     * Set while the slide-out started by commitZoom runs; update then deactivates the bar at the
     * end instead of arming the idle timer.
     */
    private boolean zoomPending = false;
    private boolean zoomingIn = false;
    private int lightPen;
    private int darkPen;

    
    public ZoomBar() {
        // levelCount is static, so creating any instance changes it to 16 for all of them.
        levelCount = 16;
    }
    
    /**
     * Picks the unit divisor, the threshold for switching to the larger unit, and the StringTable
     * keys for both unit names according to the display mode.
     */
    public void initScale() {
        if (AppSettings.isDisplayModeDay()) {
            ZoomBar.unitThreshold = 1000;
            ZoomBar.pixelsPerUnitScale = 10000;
            ZoomBar.unitLabelLong = 234;
            ZoomBar.unitLabelShort = 232;
        } else if (AppSettings.isDisplayModeNight()) {
            ZoomBar.unitThreshold = 1760;
            ZoomBar.pixelsPerUnitScale = 9144;
            ZoomBar.unitLabelLong = 238;
            ZoomBar.unitLabelShort = 236;
        } else {
            ZoomBar.unitThreshold = 5280;
            ZoomBar.pixelsPerUnitScale = 3048;
            ZoomBar.unitLabelLong = 238;
            ZoomBar.unitLabelShort = 240;
        }
    }

    public void paint(Surface g)
    {
        // Nothing is drawn before show has activated the bar, or while setVisible(false) is in
        // effect.
        if (!active || !visible) 
        {
            return;
        }
        /* paint background */

        int topOffset = 0;
        topOffset -= labelHeight;

        g.drawImage(background, 0, topOffset + animOffset);

        int scaleTop = animOffset + 15;
        // The track row sits 5 pixels above the bottom of the content pane, measured with the
        // height of the empty-track image.
        int y = ScreenStack.getCurrent().getContentPane().getY() + ScreenStack.getCurrent().getContentPane().getHeight() - (images[0].getHeight() + 5);
        /* images should be drawn relative to the contentPane */
        int x;
        
        // zoom out button
        if (moveAnimation != null && !zoomingIn) 
        {
            // The zoom-out button shows as pressed only while a thumb move is running in the
            // zoom-out direction.
            g.drawImage(images[iconZoomOutSel], margin, labelYOffset + y);
        } else 
        {
            g.drawImage(images[iconZoomOut], margin, labelYOffset + y);
        }

        /* track edge */
        g.drawImage(images[iconZoomFLeft], startX, y);
        x = startX + images[iconZoomFLeft].getWidth();
        /* draw full intervals */
        while (x < startX + thumbX) 
        {
            g.drawImage(images[iconZoomF], x, y);
            x += stepWidth;
        }
        // At level 0 the thumb covers the whole track, so the track is closed with a filled right
        // edge instead of the slider edge and the empty segments.
        if (level == 0) 
        {
            g.drawImage(images[iconZoomF], x, y);
            x += stepWidth;
            g.drawImage(images[iconZoomFRight], x, y);
        } else 
        {
            /* slider left edge */
            g.drawImage(images[iconZoomFEdge], x, y);
            /* empty intervals */
            x += images[iconZoomFEdge].getWidth();
            while (x < startX + trackLength + images[iconZoomFEdge].getWidth()) 
            {
                g.drawImage(images[0], x, y);
                x += stepWidth;
            }
            /* empty track right edge */
            g.drawImage(images[iconZoomERight], x, y);
        }
        /* zoom in button */
        if (moveAnimation != null && zoomingIn) 
        {
            g.drawImage(images[iconZoomInSel], endX, labelYOffset + y);
        } else 
        {
            g.drawImage(images[iconZoomIn], endX, labelYOffset + y);
        }

        /* draw scale length indicator */
        int labelTop = scaleTop;
        int analogScaleWidth = Toolkit.getInstance().getWidth(null);
        // The scale box leaves 12 pixels for margins plus two 2-pixel borders; e.g. width 240 with
        // tickSpacing 30 gives 7 ticks, a length of 210 and a start of (240 - 210 - 4) / 2 = 13.
        int tickBoxWidth = analogScaleWidth - 12 - 2 - 2;
        int ticks = tickBoxWidth / tickSpacing;
        int tickBoxLength = ticks * tickSpacing;
        int tickBoxStart = (analogScaleWidth - tickBoxLength - 2 - 2) / 2;

        g.setFont(valueFont);
        g.setColor(lightPen);
        g.drawString(label, tickBoxStart + 1 + 1, labelTop);
        int fromY = labelTop + valueFont.getHeight() + 2;

        g.setColor(darkPen);
        // A 5-pixel dark frame, then a 3-pixel light fill inset by one pixel, then alternating
        // dark and light segments one pixel further in.
        g.fillRect(tickBoxStart, fromY, tickBoxLength + 2 + 2 - 1, 5);
        tickBoxStart++;

        fromY++;

        g.setColor(lightPen);
        g.fillRect(tickBoxStart, fromY, tickBoxLength + 2 - 1, 3);
        tickBoxStart++;

        fromY++;
        int x2 = tickBoxStart;
        boolean toggle = false;
        while (x2 < tickBoxStart + tickBoxLength) 
        {
            if (toggle) 
            {
                g.setColor(lightPen);
            } else 
            {
                g.setColor(darkPen);
            }
            toggle = !toggle;
            g.drawRect(x2, fromY, tickSpacing, 2);
            x2 += tickSpacing;
        }
    }

    /**
     * Clears the cached label and shows the zoom bar for the current zoom level.
     */
    public final void refresh() 
    {
        // Then reopens the bar through show.
        cachedLabel = null;
        show(true);
    }

    /**
     * This method must initialise the components of the zoom bar,
     * size and position them, and display the control
     */
    protected void show(boolean animate) 
    {
        if (images == null) 
        {
            images = new ToolkitImage[10];
            for (int i = 0; i < images.length; i++) 
            {
                // Images are loaded here and not in the constructor, because hide sets images to
                // null and the next show must reload them.
                images[i] = BitmapCache.loadBitmap(zoomImagePaths[i]);
            }            
            
            rowHeight = images[0].getHeight() + 30;
            labelHeight = (15 + titleFont.getHeight());
            final int totalHeight = labelHeight + rowHeight;
            int analogScaleWidth = Toolkit.getInstance().getWidth(null);
            background = SkinRenderer.createGradientImage(analogScaleWidth, totalHeight, darkPen, totalHeight, totalHeight << 2, 0);            
            stepWidth = images[iconZoomF].getWidth();
            margin = 15;
            labelYOffset = (images[iconZoomF].getHeight() - images[iconZoomOut].getHeight()) / 2;
            startX = margin + images[iconZoomOut].getWidth() + margin;
            endX = analogScaleWidth - margin - images[iconZoomIn].getWidth();
            // Track length is what remains between the two buttons after the margins, two edge
            // widths and the slider edge.
            trackLength = endX - margin - startX - (images[iconZoomFLeft].getWidth() << 1) - images[iconZoomFEdge].getWidth();
        }
        active = true;

        level = listener.zoom;
        
        // The fill shrinks as the level rises: e.g. trackLength 150, 16 levels and level 4 give
        // 150 * 12 / 16 = 112, which snaps to 110 with stepWidth 10.
        thumbX = trackLength * (levelCount - level) / levelCount;
        thumbX = (thumbX / stepWidth) * stepWidth;
        updateLabel();
        // Registers for animation updates; update unregisters once no animation is left.
        ScreenStack.getCurrent().register(this);
        zoomAnimation = Animation.create(-rowHeight, 0, 200);
        zoomAnimation.start();

        // Takes the start value right away, so a paint before the first update already uses the
        // hidden position.
        animOffset = zoomAnimation.getValue();
    }

    /**
     * Slides the zoom bar out and commits the current zoom level to the map
     */
    public void commitZoom() 
    {
        if (idleTimer != null) 
        {
            IncaTimer.cancel(idleTimer);
        }
        if (repeatTimer != null) 
        {
            IncaTimer.cancel(repeatTimer);
        }

        ScreenStack.getCurrent().register(this);
        int value = 0;
        int duration = 200;
        if (zoomAnimation != null) 
        {
            value = zoomAnimation.getValue();
            // Scales the slide-out time by the distance still to travel: with rowHeight 60 and the
            // bar at -15, 45 of 60 pixels remain, which gives 150 instead of 200.
            duration = (200 * (rowHeight + value)) / rowHeight;
        }
        zoomAnimation = Animation.create(value, -rowHeight, duration);
        zoomAnimation.start();
        zoomPending = true;
        // The chosen level reaches the map as soon as the slide-out starts, not when it ends.
        listener.setZoomLevel(level);
        ScreenStack.getCurrent().getContentPane().invalidate();
    }

    /**
     * Steps the zoom level by one and moves the slider to the new level
     * @param zoomIn true to zoom in
     */
    public void stepZoom(boolean zoomIn) 
    {
        boolean propagate = false;
        if (zoomIn) 
        {
            // Zooming in lowers the level, so it stops at 0; zooming out stops at levelCount - 1.
            // At either end nothing changes and no timer is touched.
            if (level > 0) 
            {
                --level;
                propagate = true;
            }
        } else 
        {
            if (level < levelCount - 1) 
            {
                ++level;
                propagate = true;
            }
        }
        if (propagate) 
        {
            listener.setBusyState(zoomIn);
            // Uses the same formula and snapping as show, so the thumb ends on a segment boundary.
            int unmodaledX = trackLength * (levelCount - level) / levelCount;
            int snapped = (unmodaledX / stepWidth) * stepWidth;
            moveAnimation = Animation.create(thumbX, snapped, 100);
            moveAnimation.start();
            if (zoomIn) 
            {
                zoomingIn = true;
            } else 
            {
                zoomingIn = false;
            }
            ScreenStack.getCurrent().register(this);

            updateLabel();
            IncaTimer.cancel(idleTimer);
            idleTimer = IncaTimer.schedule(idleTimer, this, 3000);
            if (repeatTimer != null) 
            {
                IncaTimer.cancel(repeatTimer);
            }
            repeatTimer = IncaTimer.schedule(repeatTimer, this, 1000);
            // A step during the slide-out turns it back into a slide-in from the current offset;
            // e.g. at -30 with rowHeight 60 the duration is 200 * -30 / -60 = 100.
            if (zoomPending) 
            {
                int value = zoomAnimation.getValue();
                int duration = (200 * zoomAnimation.getValue()) / -rowHeight;
                zoomAnimation = Animation.create(value, 0, duration);
                zoomAnimation.start();
                // With zoomPending cleared, the end of this slide-in arms the idle timer again
                // instead of deactivating the bar.
                zoomPending = false;
            }
            ScreenStack.getCurrent().invalidate();
        }
    }

    public boolean isActive() 
    {
        return active;
    }

    /**
     * Computes the scale label and the tick spacing for the current zoom level
     */
    public void updateLabel() 
    {
        // The reference segment is 30 pixels wide before rounding.
        int DPI = 30;
        LocationItem it = listener.pickItem(true);
        it.updateLatLon();
        long latitude = it.latitude;
        long segmentLength = SegmentMath.pixelScale((int) latitude, level);
        long distance = segmentLength * DPI;
        // Converts the 30-pixel distance with the mode's divisor, rounding to nearest by adding
        // half the divisor first.
        long d = (distance * 10000L + (pixelsPerUnitScale >> 1)) / pixelsPerUnitScale;
        if (d <= 0) 
        {
            // Keeps d at least 1; with d at 0 no rounding interval could match and the loop below
            // would raise the power of ten forever.
            d = 1;
        }
        long dFS = d;

        int spacePx = DPI;
        int unitId = unitThreshold;
        char unit[];
        
        if (d < unitId) 
        {
            // use the smaller unit
            unit = StringTable.get(unitLabelShort).toCharArray();
            
        } else 
        {
            // use the larger unit
            unit = StringTable.get(unitLabelLong).toCharArray();
            // For the larger unit, spacePx becomes the pixels that span the whole larger units:
            // threshold 1000 and d 2500 give whole 2000, spacePx 30 * 2000 / 2500 = 24 and d = 2.
            int whole = (int) (d - (d % unitId));
            if (whole > 0) 
            {
                spacePx = (int) ((((long) DPI * whole) / dFS));
            }
            d = d / unitId;
            if (d <= 0) 
            {
                d = 1;
            }
        }

        int rank = 1;
        boolean done = false;
        int mantissa = 1;
        while (!done) 
        {
            // First finds the power of ten at or below d, then tests each mantissa interval at
            // that rank.
            if (d >= rank * 10) 
            {
                rank *= 10;
            } else 
            {
                int lbound = rank * mantissaSteps[mantissa - 1];
                int ubound = rank * mantissaSteps[mantissa];
                // Rounds to the nearer bound, and from the midpoint upwards to the upper one; e.g.
                // d 3 in (2,5] has mid 3 and becomes 5, with tickSpacing 30 * 5 / 3 = 50.
                if (d <= ubound && d > lbound) 
                {
                    int mid = lbound + (ubound - lbound) / 2;
                    if (d < mid) 
                    {
                        tickSpacing = (int) (((long)spacePx * lbound) / d);
                        d = lbound;
                    } else 
                    {
                        tickSpacing = (int) ( ((long)spacePx * ubound) / d);
                        d = ubound;
                    }
                    done = true;
                }
                mantissa++;
                // No interval above 5 exists, so a d such as 7 wraps to rank 10 and interval
                // (0,10]; 7 is past mid 5 and becomes 10, with tickSpacing 30 * 10 / 7 = 42.
                if (mantissa == mantissaSteps.length) 
                {
                    rank *= 10;
                    mantissa = 1;
                }
            }
        }
        label = ArrayGuard.protect(d + " " + String.valueOf(unit));
    }

    public boolean isAccepted(int eventType) 
    {
        // Timer events arrive here; the idle timer commits and closes the bar, and the repeat
        // timer only updates the map.
        if (idleTimer != null && eventType == idleTimer.id) 
        {
            commitZoom();
        } else if (repeatTimer != null && eventType == repeatTimer.id) 
        {
            listener.setZoomLevel(level);
        }
        /* the event is not consumed */
        return false;
    }

    public final boolean update() 
    {
        if (moveAnimation != null) 
        {
            // The done state is read before the value, so the final position is still applied in
            // the tick that clears the animation.
            boolean finished = moveAnimation.isDone();
            ScreenStack.getCurrent().getContentPane().repaint(0, 0, ScreenStack.getCurrent().getContentPane().getWidth(), rowHeight);
            thumbX = moveAnimation.getValue();
            if (finished) 
            {
                moveAnimation = null;
                if (zoomAnimation == null) 
                {
                    ScreenStack.getCurrent().unregister(this);
                }
            }
        }
        // Captured before the zoom block, so the bar unregisters only when neither animation is
        // left.
        final boolean moveNull = (moveAnimation == null);
        if (zoomAnimation != null) 
        {
            boolean finished = zoomAnimation.isDone();
            ScreenStack.getCurrent().getContentPane().repaint(0, 0, ScreenStack.getCurrent().getContentPane().getWidth(), rowHeight);
            ScreenStack.getCurrent().getContentPane().repaint(0, ScreenStack.getCurrent().getContentPane().getHeight() - stripHeight, ScreenStack.getCurrent().getContentPane().getWidth(), stripHeight);
            animOffset = zoomAnimation.getValue();
            // Floating offset 0 runs from 0 when hidden to rowHeight when shown, and offset 2 runs
            // from 0 to stripHeight in proportion to the slide.
            ScreenStack.getCurrent().setFloatingOffset(0, animOffset + rowHeight);
            int width2 = stripHeight + (animOffset * stripHeight) / rowHeight;
            ScreenStack.getCurrent().setFloatingOffset(2, width2);
            if (finished) 
            {
                zoomAnimation = null;
                if (moveNull) 
                {
                    ScreenStack.getCurrent().unregister(this);
                }
                
                // A finished slide-in arms the idle timer; a finished slide-out from commitZoom
                // deactivates the bar and lets the listener reset its overlay.
                if (!zoomPending) 
                {
                    idleTimer = IncaTimer.schedule(idleTimer, this, 3000);
                } else 
                {
                    active = false;
                    zoomPending = false;
                    listener.resetOverlay();
                }
            }
        }
        return false;
    }

    /**
     * This method must return the zoom Bar to it's initial state, or erase it from the UI.
     */
    public void hide() 
    {
        // Drops both animations and timers at once, without a slide-out, and resets the floating
        // offsets to 0.
        ScreenStack.getCurrent().unregister(this);
        zoomAnimation = null;
        moveAnimation = null;

        if (idleTimer != null) 
        {
            IncaTimer.cancel(idleTimer);
        }

        if (repeatTimer != null) 
        {
            IncaTimer.cancel(repeatTimer);
        }

        active = false;
        animOffset = -rowHeight;
        zoomPending = false;
        ScreenStack.getCurrent().setFloatingOffset(0, 0);
        ScreenStack.getCurrent().setFloatingOffset(2, 0);
        // Clearing images makes the next show reload them and recompute the layout.
        images = null;
        background = null;

    }

    public final boolean isVisible() 
    {
        return visible;
    }

    /** A hidden bar is not painted (see paint). */
    public final void setVisible(boolean visible) 
    {
        this.visible = visible;
    }

}

/*
 * Draws turn-by-turn guidance in a look chosen by the type read from navData: a flashing arrow
 * panel, two arrow views, a background view or a plain arrow view, plus the next-turn icon, a
 * distance or hint label and status icons. onShow derives every position from the screen size and
 * the arrow image's height. buildItems reads navData under its lock and feeds the frame and the
 * sound controller. updateView turns the remaining distance into the label and arms the flash
 * countdown, and paintGuidance draws the current mode. The SoundController created in onShow
 * paints alone while its state is 1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main navigation display screen showing route guidance with maneuver icons,
 * distance countdown, and next-turn preview.
 */
public final class NavigationScreen extends GuidanceScreen {

    private ScreenTimer ticker;
    private char[] hint;
    private int centerX;
    private int textY2;
    private int textSize;
    private int iconX2;
    private int iconY;
    private int iconSize;
    private ArrowPainter arrowPainter;

    public NavigationScreen(int id, ScreenContext context) {
        super(id, context);
        this.arrowPainter = null;
    }

    /**
     * Updates ui elements; stops the sound controller once the context's
     * started flag is set and clears that flag.
     */
    public final void updateItems() {
        super.updateItems();
        if (gameContext.timedOut) {
            if (soundController != null) {
                soundController.stop();
            }
            gameContext.timedOut = false;
        }
    }

    /**
     * Initializes display layout, loads icons, and sets positions for traffic
     * indicator, direction arrow, and distance text.
     */
    public final void onShow() {
        // Set before super.onShow runs; titleBottom below uses it, giving a title bar one font
        // line plus 4 pixels tall.
        lineIndex = 1;
        super.labelFont = AppSettings.septenaryIcon;
        hint = TextUtil.loadText(305);
        super.onShow();
        bottomY = this.height - 9 - 1;
        int titleBottom = lineIndex * font.lineHeight + 4;
        overlayImage = ImageCache.getImage("/i/general/traffic.png");
        bitmapX = 3;
        bitmapY = titleBottom + 3;
        bitmapAnchor = 20;
        // The straight-arrow image is loaded only for its height, which sets the band for the
        // arrow and label and where the layout box starts.
        Image arrowImage = ImageCache.getImage("/i/simple_nav/next_straight.png");
        int arrowHeight = arrowImage.getHeight();
        iconX2 = ((Widget) this).width - 3;
        iconY = bitmapY;
        // Passed as the drawImage anchor in paintArrowIcon, where 24 is TOP|RIGHT, so the
        // next-turn icon hangs from its top-right corner at width - 3.
        iconSize = 24;
        centerX = ((Widget) this).width / 2;
        // Centers the label vertically within the arrow image's height; e.g. arrow height 40 and
        // line height 16 put it 12 pixels below bitmapY.
        textY2 = bitmapY + (arrowHeight - super.labelFont.lineHeight) / 2;
        textSize = 17;
        int distY = textFont.lineHeight;
        int layoutTop = bitmapY + arrowHeight + 3;
        int layoutBottom = bottomY - 4 - distY;
        // The layout box fills the space between the arrow band plus 3 and a bottom strip holding
        // one text line, a 4-pixel margin and the bar that starts at height - 10.
        layout = new LayoutBox(0, layoutTop, ((Widget) this).width - 1, layoutBottom, 2);
        layout.setFlag(1, true);
        dataY = ((Widget) this).width - 6;
        textX = dataY / 2 + 3;
        // Centers the distance text in the strip between the layout's bottom and bottomY; textX is
        // half of width - 6 plus 3, e.g. 120 for a width of 240.
        textY = layout.bottom + (bottomY - layout.bottom) / 2 - textFont.lineHeight / 2;
        arrowPainter = new ArrowPainter(layout.left, layout.top, layout.width, layout.height, navData);
        soundController = new SoundController(session, this, ((Widget) this).width);
        ticker = new ScreenTimer(1);
        // -2 means no flash pending; updateView moves it to 2 when the maneuver comes within 10.
        keyPressCount = -2;
        iconX = 3;
        maxX = ((Widget) this).width - iconX - 3;
        scrollOffset = maxX;
        panelWidth = ((Widget) this).width;
        contentY = 0;
        cursorX = layout.right - 3;
        cursorY = layout.bottom - 3;
        gameContext.updateLimits(120, titleBottom - 2);
        super.initLayout();
    }

    /**
     * Updates view and resets timers when navigation screen becomes active.
     */
    public final void onStart() {
        super.onStart();
        resetTimers();
        initItems();
        // soundController, created in onShow, must exist here; if either item's command type is 2
        // and the controller is paused in state 2, it resumes on start.
        onSecondAction(super.items[8]);
        onSecondAction(super.items[7]);
    }

    /**
     * Refreshes navigation state from navData and updates ui frame.
     */
    protected final void buildItems() {
        // Type and flags are read under navData's lock so both come from the same update.
        synchronized (navData) {
            byte state = navData.getType();
            int distance;
            if (mode != state) {
                // On a type change the stored flags are ignored: 65535, with all low 16 bits set,
                // goes to updateFrame and the sound controller, and the new type becomes the mode.
                distance = 65535;
                mode = state;
            } else {
                distance = navData.getFlags();
            }
            super.updateFrame(distance);
            if (soundController != null) {
                soundController.update(distance);
            }
        }
    }

    /**
     * Renders navigation screen content based on current display mode.
     */
    protected final void paintGuidance(Graphics graphics) {
        // While the sound controller is in state 1 it paints alone and the guidance below is
        // skipped, except in mode 2.
        if (soundController != null && soundController.state == 1 && mode != 2) {
            soundController.paint(graphics);
        } else {
            graphics.setColor(screenBackground);
            graphics.fillRect(0, 0, ((Widget) this).width, this.height);
            switch (this.mode) {
            case 0:
                drawArrowPanel(graphics);
                break;
            case 1:
                paintArrow(graphics, false);
                break;
            case 2:
                paintArrow(graphics, true);
                break;
            case 3:
                paintBackground(graphics);
                break;
            case 4:
                graphics.setColor(4477012);
                graphics.fillRect(0, layout.top, ((Widget) this).width, layout.height);
                arrowPainter.paint(graphics);
                // + binds tighter than >>, so the icon is centered in the layout box; anchor 3 is
                // HCENTER|VCENTER.
                graphics.drawImage(NavController.getSimpleNavIcon(0), layout.left + layout.right >> 1, layout.top + layout.bottom >> 1, 3);
                if (headerColor != -16777216) {
                    graphics.setColor(headerColor);
                } else {
                    graphics.setColor(4477012);
                }
                graphics.fillRect(0, 0, ((Widget) this).width, lineIndex * font.lineHeight + 4);
                this.paintHeading(graphics, textColor);
                this.paintInfoPanel(graphics);
                break;
            default:
                break;
            }

            // Only modes 0 and 4 get the next-turn icon, the distance label, the overlay and the
            // title panel drawn on top.
            if (mode == 4 || mode == 0) {
                this.paintArrowIcon(graphics);
                graphics.setColor(foreground);
                if (labelText != null) {
                    super.labelFont.drawChars(labelText, graphics, 0, labelText.length, centerX - 3, textY2 + 3, textSize);
                }
                if (StoredSettings.debugMode || gameContext.viewMode == 1) {
                    graphics.drawImage(soundOffIcon, cursorX, cursorY, 40);
                }

                paintOverlay(graphics);
                paintTitlePanel(graphics);
            }

            // In mode 2 the sound controller never paints.
            if (soundController != null && mode != 2) {
                soundController.paint(graphics);
            }

            if (navData.selected) {
                // Status icons sit in corners of the layout box: anchor 36 (BOTTOM|LEFT) puts this
                // one at the bottom-left, and anchor 20 (TOP|LEFT) puts the next at the top-left.
                graphics.drawImage(gpsOffIcon, layout.left + 3, layout.bottom - 3, 36);
            }

            if (navData.enabled) {
                graphics.drawImage(ImageCache.getImage("/i/general/data_unavailable.png", true), layout.left + 5, layout.top + 5, 20);
            }

        }
    }

    protected final void onFirstAction(int action) {
        if (action == 2) {
            soundController.pause();
        }

    }

    /** Passes a menu item's command type on as the action. */
    private void onSecondAction(MenuItem item) {
        onSecondAction(item.type);
    }

    protected final void onSecondAction(int action) {
        if (action == 2 && soundController.state == 2) {
            soundController.resume();
            requestRedraw();
        }

    }

    /**
     * Draws the arrow panel, flashing its background while keyPressCount counts
     * down, with the remaining count and the header bar.
     */
    private void drawArrowPanel(Graphics graphics) {
        int darkColor = 4477012;
        // A negative count gives a steady dark fill; from 0 upward the fill alternates, dark on
        // odd and light on even, and the ticker is cancelled and rescheduled 500 ms out on each
        // paint, so at most one tick is pending.
        if (keyPressCount < 0) {
            graphics.setColor(darkColor);
        } else {
            if ((keyPressCount & 1) == 1) {
                graphics.setColor(darkColor);
            } else {
                graphics.setColor(16185336);
            }

            Scheduler.cancel(this.ticker);
            Scheduler.schedule(this.ticker, this, 500);
        }

        graphics.fillRect(0, layout.top, ((Widget) this).width, layout.height);
        int iconId = navData.getPointX();
        // -1 means no maneuver icon; then neither the arrows nor the count are drawn.
        if (iconId != -1) {
            arrowPainter.paint(graphics);
            graphics.drawImage(NavController.getSimpleNavIcon(iconId), layout.left + layout.right >> 1, layout.top + layout.bottom >> 1, 3);
            int remaining = navData.getPointY();
            if (remaining > 0) {
                graphics.setColor(darkColor);
                AppSettings.septenaryIcon.drawChars(Integer.toString(remaining).toCharArray(), graphics, (layout.right + layout.left) / 2, (layout.bottom + layout.top) / 2, 33);
            }
        }

        if (headerColor != -16777216) {
            graphics.setColor(headerColor);
        } else {
            graphics.setColor(darkColor);
        }

        graphics.fillRect(0, 0, ((Widget) this).width, lineIndex * font.lineHeight + 4);
        this.paintHeading(graphics, textColor);
        this.paintInfoPanel(graphics);
    }

    /**
     * Draws the next-turn icon unless the current icon id is 23; in mode 4 the
     * current icon is used and id 0 draws nothing.
     */
    private void paintArrowIcon(Graphics graphics) {
        if (navData.getPointX() != 23) {
            Image image = null;
            int iconId = navData.getStateIndex();
            if (mode == 4 && (iconId = navData.getPointX()) == 0) {
                iconId = -1;
            }
            if (iconId != -1) {
                image = NavController.getNextSimpleNavIcon(iconId);
            }
            if (image != null) {
                graphics.drawImage(image, iconX2, iconY, iconSize);
            }
        }
    }

    /**
     * Updates the distance label text based on remaining distance to maneuver.
     */
    protected final void updateView(int flags) {
        if ((flags & 32) != 0) {
            int remaining = this.navData.getLineSpacing();
            // Below 10 the label becomes the hint text, or nothing when the point id is 23;
            // otherwise a value such as 250 is formatted as a distance with ' ' as separator and
            // converted for display.
            if (remaining < 10) {
                if (this.navData.getPointX() != 23) {
                    this.labelText = this.hint;
                } else {
                    this.labelText = null;
                }
            } else {
                this.labelText = TextUtil.toDisplay(TextUtil.formatDistance(StoredSettings.isMetric(), remaining, (byte) 1, ' ', false));
            }

            // The flash is armed once per approach: -2 becomes 2 only here, and the count goes
            // back to -2 only once the distance is 10 or more again with the count at -1.
            if (remaining < 10) {
                if (this.keyPressCount == -2) {
                    this.keyPressCount = 2;
                    this.requestRedraw();
                }
            } else if (this.keyPressCount == -1) {
                this.keyPressCount = -2;
            }

        }
    }
}

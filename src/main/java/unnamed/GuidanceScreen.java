/*
 * Draws the guidance view for the active route from a RouteCalculator's session: a maneuver box, a
 * title line beside a heading icon, a direction arrow, a framed text panel, a traffic overlay and
 * a route title panel. The constructor takes the session and fonts, and initLayout must run once
 * layout is set, because box and panel positions come from it and from the turn icon size.
 * Subclasses call updateFrame with flag bits to refresh the text layouts, turn icon, traffic and
 * GPS state, route state and arrow points, and the paint methods then draw that state. Each menu
 * slot index 0 to 12 is also the runCommand id it triggers, and several keypad keys reach the same
 * commands.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GuidanceScreen extends ButtonGroup implements ScreenListener {
    /**
     * Null until initItems fills it. Slots 5 and 6 stay null when GPS is disabled, and the slot
     * index doubles as the runCommand id in handleItemAction.
     */
    protected MenuItem[] items;
    protected RouteCalculator gameContext;
    protected RouteInfo session;
    protected ListItemState navData;
    /**
     * Number of lines reserved for the title: the line limit in layoutTrail, and the height that
     * paintHeading centres the icon and text within.
     */
    protected int lineIndex;
    /**
     * Height of the header bar painted by paintArrow, and the upper bound of the arrow's vertical
     * centre in updateFrame.
     */
    private int headerHeight;
    /**
     * Bottom edge of the framed panel in paintBackground, and the lower bound of the arrow's
     * vertical centre.
     */
    protected int bottomY;
    protected LayoutBox layout;
    protected SoundController soundController;
    protected TextFont font;
    protected TextFont textFont;
    protected TextFont labelFont;
    private TextFont iconFont;
    private TextFont titleFont;
    protected int iconX = 0;
    protected int maxX = 0;
    /**
     * Width given to the title layout: maxX minus room for the heading icon on both sides.
     * paintHeading also starts the text half of it to the right, so the text is centred in that
     * width.
     */
    protected int scrollOffset = 0;
    protected int textX;
    protected int textY;
    protected int dataY;
    protected int contentY;

    // Sound Off icon (drawn directly on the map)
    protected Image soundOffIcon = ImageCache.getImage("/i/general/sound_off.png", true);

    /**
     * cursorX and cursorY are the bottom-right corner of the area repainted when the sound item
     * toggles.
     */
    protected int cursorX;
    protected int cursorY;

    /**
     * Decremented on screen event 1 in accepts.
     */
    protected int keyPressCount;

    /**
     * Chooses the updateFrame branch: 1 or 2 lays out the title and computes the arrow, 3 lays out
     * the description. updateItems resets it to -1 before buildItems.
     */
    protected byte mode;
    private int margin;
    private boolean darkTheme;
    private int borderColor;
    private int backgroundColor;
    protected int textColor;
    private int highlightColor;
    private int accentColor;
    /**
     * Four vertices in drawing order: tip, first wing, tail notch, second wing. paintArrow shifts
     * them in place while drawing the outline.
     */
    private int[][] arrowPoints;
    private int arrowColor;
    private int arrowEdgeColor;
    private int arrowAltColor;
    private int arrowAltEdgeColor;
    /**
     * Multi-line centred text: the title in modes 1 and 2 or the description in mode 3, drawn by
     * paintBackground and paintArrow.
     */
    private TextLayout waypointList;
    /**
     * The title laid out for the line beside the heading icon.
     */
    private TextLayout trailLayer;
    /**
     * The subtitle, laid out to one line and drawn by paintInfoPanel.
     */
    private TextLayout gridLayer;
    private Image headingIcon;
    protected Image overlayImage;

    // Turn icon (drawn on the map)
    private Image turnIcon = ImageCache.getImage("/i/maneuver/D11.png", true);

    // GPS Off icon (drawn directly on the map)
    protected Image gpsOffIcon = ImageCache.getImage("/i/general/gps_off.png", true);

    /**
     * A single TrafficEvent reused for every readEvent call, so its fields hold the last
     * successful read.
     */
    private TrafficEvent positionRecord;
    /**
     * True while the last traffic read in updateFrame succeeded. Each change forces a title
     * relayout.
     */
    private boolean gpsActive = false;
    protected int bitmapX;
    protected int bitmapY;
    protected int bitmapAnchor;
    protected char[] labelText;
    protected char[] valueText;
    /**
     * boxWidth and boxHeight are the size of the maneuver box. The icon, label and value positions
     * below are derived from them in initLayout.
     */
    private short boxWidth;
    private short boxHeight;
    private int iconLeft;
    private int iconTop;
    private int iconCenterX;
    private int iconCenterY;
    private int labelX;
    private int labelY;
    private int valueX;
    private int valueY;

    // Active turn icon background (drawn on the map)
    private Image activeBackground;

    // Inactive turn icon background (drawn on the map)
    private Image inactiveBackground;

    /**
     * Set in updateFrame when the data handler holds segments that have not expired. It gates the
     * title panel and the # key.
     */
    private boolean routeActive = false;
    private char[] titleText;
    private char[] subtitleText;
    /**
     * Static, so every guidance screen shares one panel image. It is rebuilt lazily whenever a
     * path sets it to null.
     */
    private static Image cachedPanelImage = null;
    private int panelX;
    private int panelY;
    protected int panelWidth;
    private int panelHeight;

    /**
     * Checks if is gps active.
     *
     * @return true, if is gps active
     */
    public final boolean isGpsActive() {
        return gpsActive;
    }

    /**
     * Instantiates a new guidance screen.
     *
     * @param screenId the screen id
     * @param context the screen context
     */
    public GuidanceScreen(int screenId, ScreenContext context) {
        // No title is given to the parent.
        super(screenId, (String) null);

        // Get the Route Calculator
        this.gameContext = (RouteCalculator) context;
        this.session = this.gameContext.getSession();
        this.navData = this.session.navInfo;

        // Create components
        this.arrowPoints = new int[4][2];

        // Font and Layout
        font = AppSettings.senaryIcon;
        textFont = font;
        labelFont = AppSettings.senaryIcon;
        iconFont = AppSettings.quaternaryIcon;

        // Header height
        headerHeight = (font.lineHeight + 4) << 1;

        // Events
        positionRecord = new TrafficEvent();

        // Theme
        darkTheme = false;
        titleFont = AppSettings.quinaryIcon;
    }

    /**
     * Inits the layout.
     */
    protected final void initLayout() {
        // Needs layout to be set before the call. Every position below is measured from its edges.
        int availableWidth = layout.right - layout.left - 2;
        TextUtil.wrapResource(542, font, 2, availableWidth);

        waypointList = new TextLayout();
        trailLayer = new TextLayout();
        gridLayer = new TextLayout();

        headingIcon = null;

        // Margin
        margin = (screenWidth << 3) / 100;

        // Effective Layout
        int iconRightX = layout.right - 3 - 1;
        int iconBottomY = layout.top + 3;
        // The turn icon plus the width of the sample string "88.8", each with 6 px padding. For
        // example, a 40 px icon and a 30 px sample give 82.
        boxWidth = (short) (turnIcon.getWidth() + 6 + labelFont.stringWidth("88.8") + 6);

        int boxHeightCalc = labelFont.getHeight();

        // Handsets whose type starts with either of these two prefixes get 14 extra pixels of
        // label height.
        if (client.handset.getHandsetType().startsWith("SonyEricssonX123")
                || client.handset.getHandsetType().startsWith("SonyEricssonC90")) {
            boxHeightCalc += 14;
        }

        boxHeight = (short) (boxHeightCalc + iconFont.lineHeight + 6);

        // The box is at least tall enough for the turn icon plus 7 px, even when the text lines
        // are shorter.
        if (boxHeight < (short) (turnIcon.getHeight() + 6 + 1)) {
            boxHeight = (short) (turnIcon.getHeight() + 6 + 1);
        }

        int paddingWidth = 6;

        int turnIconPaddedWidth = turnIcon.getWidth() + paddingWidth;
        int labelIconPaddedWidth = labelFont.stringWidth("88.8") + paddingWidth;
        int boxWidthCalculated = boxWidth;
        int boxHeightCalculated = boxHeight;

        // The two backgrounds differ in color and in their last argument (200 against 100), the
        // same pair that paintTitlePanel uses for the dark and light themes.
        activeBackground = TextUtil.createSolidImage(boxWidth, boxHeight, 0xF6F7F8, 200);

        // Inactive background
        inactiveBackground = TextUtil.createSolidImage(boxWidth, boxHeight, 0x000000, 100);

        // The box spans from iconLeft to iconRightX, and its left part holds the turn icon.
        iconLeft = iconRightX - boxWidthCalculated;
        iconTop = iconBottomY;

        // The icon is centred in the left part of the box. With a 40 px icon that part is 46 px
        // wide, so the centre is iconLeft + 23.
        iconCenterX = iconLeft + (turnIconPaddedWidth / 2);
        iconCenterY = iconTop + (boxHeightCalculated / 2);

        // Label and value are centred in the right part of the box. With a 30 px sample string the
        // centre is iconRightX - 18.
        labelX = iconRightX - (labelIconPaddedWidth / 2);
        labelY = iconBottomY;

        valueX = labelX;

        // The value line starts 3 px below the label line.
        valueY = labelY + labelFont.getHeight() + 3;

        // Overlay image position
        bitmapX = layout.left + 3;
        bitmapY = layout.top + 3;
        bitmapAnchor = Graphics.TOP | Graphics.LEFT;

        // Strings
        titleText = TextUtil.toDisplay(Strings.getText(322));
        subtitleText = TextUtil.toDisplay(Strings.getText(323));

        // Wide enough for the wider of the two strings plus 15 px on each side.
        panelWidth = Math.max(titleFont.stringWidth(titleText), titleFont.stringWidth(subtitleText));
        panelWidth += 30;

        // Two lines plus 6 px above, 6 px between and 6 px below, matching the steps in
        // paintTitlePanel.
        panelHeight = 2 * titleFont.lineHeight + 18;

        // Centred horizontally and placed 6 px above the layout bottom.
        panelX = (screenWidth - panelWidth) / 2;
        panelY = layout.bottom - 6 - panelHeight;

        // Colors
        applyTheme(true);
    }

    /** The first layout leaves the layout to onShow, which makes the layout box that initLayout needs. */
    protected void setupLayout() {
    }

    /** Shown: the items (its options, made the first time, as onStart makes them) with their labels, before the canvas lists them. */
    protected void onEnter() {
        // updateItems indexes items directly, so the start-up path runs first while the array is
        // still null.
        if (this.items == null) {
            this.onStart();
        }
        updateItems();
    }

    /** The canvas paints the content: the guidance screen's painter. */
    protected void paintContent(Graphics graphics) {
        paintGuidance(graphics);
    }

    protected abstract void paintGuidance(Graphics graphics);

    /** Each beat of the navigator's loop (the map 400 and the arrows 401): the guidance state and the options' labels anew. */
    public void onTick() {
        updateItems();
    }

    /** An option chosen: the guidance item's command. */
    protected void handleCommand(MenuItem item) {
        handleItemAction(item);
    }

    /**
     * Inits the items.
     */
    protected final void initItems() {
        // Create the menu items
        items = new MenuItem[13];
        // Slots 0, 7 and 10 get their labels from updateItems, because their text depends on a
        // stored setting.
        items[0] = new MenuItem(null, 0);
        items[1] = new MenuItem((short) 466);

        // Slots 6 and 5 exist only with GPS enabled. updateItems and runCommand both allow for
        // this.
        if (StoredSettings.gpsEnabled) {
            items[6] = new MenuItem((short) 394);
        }
        items[3] = new MenuItem((short) 467);
        items[8] = new MenuItem((short) 491);
        items[9] = new MenuItem((short) 492);
        items[7] = new MenuItem(null);

        if (StoredSettings.gpsEnabled) {
            items[5] = new MenuItem((short) 395);
        }
        items[4] = new MenuItem((short) 403);
        items[2] = new MenuItem((short) 401);
        items[12] = new MenuItem((short) 405);
        items[10] = new MenuItem(null);
        items[11] = new MenuItem((short) 342);

        // Items are added in index order, not creation order, and null slots are skipped, so the
        // menu order follows the slot numbers.
        for (int itemIndex = 0; itemIndex < 13; itemIndex++) {
            if (items[itemIndex] != null) {
                addMenuItem(items[itemIndex]);
            }
        }

        // Make sure the selected item is the first thing
        setSelectedIndex(0);
    }

    /** The guidance view (400 map, 401 arrows) that the guidance items and StoredSettings.getRouteId name: the one shown again when guidance starts anew. */
    protected int getMode() {
        // widgetId is inherited state, so a subclass's mode is the id it was created with.
        return widgetId;
    }

    /** Update the menu items labels */
    public void updateItems() {
        // The theme is brought up to date before the labels are chosen from the same stored flags.
        applyTheme(StoredSettings.darkTheme);

        // buildItems is expected to set mode. If it does not, the switch in updateFrame matches no
        // case.
        this.mode = (byte) -1;
        buildItems();
        StoredSettings.setMode(getMode());

        // Slots 5 and 6 are created together under the same GPS check, so a non-null slot 5 means
        // slot 6 exists too.
        if (items[5] != null) {
            // Both traffic items are enabled only while the sender is valid and the session
            // reports traffic available.
            if (this.gameContext.sender.isValid() && session.trafficAvailable) {
                items[5].setEnabled(true);
                items[6].setEnabled(true);
            } else {
                items[5].setEnabled(false);
                items[6].setEnabled(false);
            }
        }

        if (items[10] != null) {
            int index = 469;
            
            if (!StoredSettings.darkTheme) {
                index = 468;
            }
            
            items[10].setLabel(Strings.getString(index));
            items[10].setIndex(2);
        }

        if (items[0] != null) {
            int index = 476;
            
            if (!StoredSettings.soundOn) {
                index = 475;
            }
            
            items[0].setLabel(Strings.getString(index));
        }

        if (items[7] != null) {
            int index = 494;
            
            if (!StoredSettings.avoidHighways) {
                index = 493;
            }
            
            items[7].setLabel(Strings.getString(index));
        }
    }

    /**
     * Handle item action.
     *
     * @param item the item
     */
    protected final void handleItemAction(MenuItem item) {
        // Finds the chosen item by identity. Its slot index is the command id, and an item in no
        // slot does nothing.
        for (int itemIndex = 0; itemIndex < 13; itemIndex++) {
            if (item == items[itemIndex]) {
                // The command runs before the label update, so each toggle label shows the new
                // setting.
                runCommand(itemIndex);

                // Special case handling for updating the Theme menu item
                if (itemIndex == 10) {
                    int index = 469;
                    
                    if (!StoredSettings.darkTheme) {
                        index = 468;
                    }
                    
                    item.setLabel(Strings.getString(index));
                }

                // Special case handling for updating the Sound menu item
                if (itemIndex == 0) {
                    int index = 476;
                    
                    if (!StoredSettings.soundOn) {
                        index = 475;
                    }
                    
                    items[0].setLabel(Strings.getString(index));
                    // The layout is refreshed after the label change and before the repaint.
                    refreshLayout();
                    
                    // Repaint the area of the sound off icon
                    int padding = 2;
                    int fontWidth = soundOffIcon.getWidth() + padding;
                    int fontHeight = soundOffIcon.getHeight() + padding;
                    // Repaints a rectangle ending at cursorX and cursorY. For example, a 16x16
                    // icon gives an 18x18 region at (cursorX - 18, cursorY - 18).
                    repaintRegion(cursorX - fontWidth, cursorY - fontHeight, fontWidth, fontHeight);
                }

                // Special case handling for updating the Highways menu item
                if (itemIndex == 7) {
                    int index = 494;
                    
                    if (!StoredSettings.avoidHighways) {
                        index = 493;
                    }
                    
                    item.setLabel(Strings.getString(index));
                }

                return;
            }
        }
    }

    /**
     * Handle key event.
     *
     * @param eventType the event type
     * @param keyCode the key code
     */
    protected final void handleKeyEvent(int eventType, int keyCode) {
        // Only event type 2 is handled. Every other type is ignored.
        if (eventType != 2) {
            return;
        }

        // Key codes are the character codes of the keypad keys: '#' is 35 and '0' to '9' are 48 to
        // 57. Key 5 runs command 4, key 7 runs 5 and key 9 runs 6.
        switch (keyCode) {
            case 35:
                // #
                if (routeActive) {
                    // The # key only acts while a route is active.
                    this.gameContext.sender.dataHandler.cancelRequest();
                }
                break;

            case 48:
                // 0
                this.gameContext.sender.dataHandler.consumeSegments();
                break;

            case 49:
                // 1
                runCommand(1);
                break;

            case 50:
                // 2
                runCommand(2);
                break;

            case 52:
                // 4
                break;

            case 53:
                // 5
                runCommand(4);
                break;

            case 54:
                // 6
                if (super.screenId == 400) {
                    return;
                }
                break;

            case 55:
                // 7
                runCommand(5);
                break;

            case 56:
                // 8
                break;

            case 57:
                // 9
                runCommand(6);
                break;
        }
    }

    /**
     * Run command.
     *
     * @param commandId the command id
     */
    private void runCommand(int commandId) {
        // Ids match the slots of items, so menu items and keys reach the same actions.
        switch (commandId) {
            case 0:
                // Sound On
                client.setSoundEnabled(!StoredSettings.soundOn);
                break;

            case 1:
                this.gameContext.sender.pause();
                break;

            case 2:
                this.gameContext.sender.sendCommand(403);
                break;

            case 3:
                this.gameContext.sender.repeatRoute();
                break;

            case 4:
                this.gameContext.sender.sendCommand(404);
                break;

            case 5:
                // Keys can reach this even when the traffic items are disabled, so the GPS and
                // traffic conditions are checked again here.
                if (StoredSettings.gpsEnabled && session.trafficAvailable) {
                    this.gameContext.sender.sendCommand(800);
                }
                break;

            case 6:
                if (StoredSettings.gpsEnabled && session.trafficAvailable) {
                    this.gameContext.sender.toggleMute();
                }
                break;

            case 7:
                // Avoid Highways
                StoredSettings.avoidHighways = !StoredSettings.avoidHighways;
                // The flipped value is pushed to the route record and marked dirty, so it is saved
                // with the other settings.
                this.gameContext.routeRecord.setAvoidHighways(StoredSettings.avoidHighways);
                StoredSettings.settingsDirty = true;
                break;

            case 8:
                this.gameContext.sender.sendCommand(401);
                break;

            case 9:
                this.gameContext.sender.sendCommand(400);
                break;

            case 10:
                this.gameContext.sender.resetRoute();

                // Clears the shared panel image so that paintTitlePanel rebuilds it on its next
                // active paint.
                cachedPanelImage = null;
                break;

            case 11:
                this.gameContext.sender.sendCommand(101);
                break;

            case 12:
                this.gameContext.sender.showMain();
                break;
        }
    }

    /**
     * Passes the current mode to the sender.
     *
     * @param state the state code
     */
    protected final void syncMode(int state) {
        // Only state 2 passes the mode on, and only when a sender exists. syncDetailMode follows
        // the same rule.
        if (state == 2) {
            if (this.gameContext.sender != null) {
                this.gameContext.sender.setMode(getMode());
            }
        }
    }

    /**
     * Passes the current mode to the sender as detail mode.
     *
     * @param state the state code
     */
    protected final void syncDetailMode(int state) {
        if (state == 2) {
            if (this.gameContext.sender != null) {
                this.gameContext.sender.setDetailMode(getMode());
            }
        }
    }

    /**
     * On update.
     */
    public final void onUpdate() {
        super.onUpdate();

        applyTheme(StoredSettings.darkTheme);

        loadTurnIcon();

        // View mode 1 disables the sound item and 0 enables it. Any other value leaves it
        // unchanged.
        if (gameContext.viewMode == 1) {
            if (items != null && items[0] != null) {
                items[0].setEnabled(false);

                refreshLayout();
            }
        } else if (gameContext.viewMode == 0) {
            if (items != null && items[0] != null) {
                items[0].setEnabled(true);

                refreshLayout();
            }
        }
    }

    /**
     * Apply theme.
     *
     * @param dark the dark
     */
    private void applyTheme(boolean dark) {
        // Returns early when the requested theme is already applied, so repeated calls from
        // updateItems and onUpdate cost nothing.
        if (darkTheme == dark) {
            return;
        }

        if (soundController != null) {
            soundController.setSoundEnabled(dark);
        }

        if (dark) {
            screenBackground = 0xF6F7F8;
            screenSecondaryColor = 0x92AABF;
            screenForeground = 0x1D3749;

            arrowColor = 0xFFDD00;
            arrowEdgeColor = 0x000000;
            arrowAltColor = 0x6F88C0;
            arrowAltEdgeColor = 0x3A5183;

            backgroundColor = 0xF9F5EF;
            textColor = 0x000000;
            borderColor = 0xBAD5EC;
            highlightColor = 0xECF0F3;
            accentColor = 0xDB0000;
        } else {
            screenBackground = 0x000000;
            screenSecondaryColor = 0xA7A7A7;
            screenForeground = 0xFFFFFF;

            arrowColor = 0xFFDD00;
            arrowEdgeColor = 0x45A7D9;
            arrowAltColor = 0x8AD1F5;
            arrowAltEdgeColor = 0x45A7D9;

            backgroundColor = 0x05284E;
            textColor = 0xFFFFFF;
            borderColor = 0xA7A7A7;
            highlightColor = 0x000000;
            accentColor = 0xFFFFFF;
        }
        // the canvas's foreground (Widget.foreground, the arrow screen's distance) follows the theme
        foreground = screenForeground;
        // and the arrow screen's heading band (Widget.headerColor) its backgroundColor
        headerColor = backgroundColor;

        darkTheme = dark;
    }

    /**
     * Builds the items.
     */
    protected abstract void buildItems();

    /**
     * Gets the heading.
     */
    public final int getHeading() {
        // Returns positionRecord.speedLimit only while GPS is enabled and the last traffic read
        // succeeded. Otherwise it returns 0.
        boolean gpsFlag = StoredSettings.gpsEnabled;
        if (gpsFlag && gpsActive) {
            return positionRecord.speedLimit;
        }
        return 0;
    }

    /**
     * Update frame.
     *
     * @param flags the update flags
     */
    protected final void updateFrame(int flags) {
        // The subclass updates its own state first. The flag bits used below are 0x1000 for the
        // icon, 0x2 for the title line, 0x4 for the subtitle and 0x400 for the mode 3 description.
        updateView(flags);

        if ((flags & 0x1000) != 0) {
            headingIcon = navData.getIcon();
        }

        layoutTrail(flags, false);

        if ((flags & 0x4) != 0) {
            gridLayer.setText(navData.getSubtitle());
            TextUtil.layoutText(gridLayer, textFont, 1, dataY);
        }

        loadTurnIcon();
        
        boolean gpsFlag = StoredSettings.gpsEnabled;
        if (gpsFlag) {
            Snapshot snapshot = session.snapshot;

            // Traffic is read only for snapshot types 1 and 4. Any other type counts as no
            // traffic.
            if (snapshot.type == 1 || snapshot.type == 4) {
                RouteCalculator routeCalc = gameContext;

                if (routeCalc.sender.readEvent(positionRecord, snapshot.frame)) {
                    TrafficEvent trafficEvent = positionRecord;

                    // Frames since the event ended. For example, frame 5000 with endOffset 4200
                    // gives 800, which is within 1000, so the icon is shown.
                    int eventId = snapshot.frame - trafficEvent.endOffset;

                    if (eventId <= 1000) {
                        overlayImage = ImageCache.getImage(TrafficEvent.getIconPath(trafficEvent.lengthMeters), true);
                    } else {
                        overlayImage = null;
                    }

                    // The title is relaid out only when gpsActive changes, with force set because
                    // the flags here are 0.
                    if (!gpsActive) {
                        gpsActive = true;
                        layoutTrail(0, true);
                    }
                } else if (gpsActive) {
                    gpsActive = false;
                    layoutTrail(0, true);
                }
            } else if (gpsActive) {
                gpsActive = false;
                layoutTrail(0, true);
            }
        } else if (gpsActive) {
            gpsActive = false;
            layoutTrail(0, true);
        }

        RouteCalculator routeCalculator = gameContext;
        RouteDataHandler dataHandler = routeCalculator.sender.dataHandler;

        // An expiry of -1 means the segments never expire. Otherwise the expiry must still be in
        // the future.
        routeActive = (dataHandler.segments != null)
                && (dataHandler.expiryTime == -1L || dataHandler.expiryTime - System.currentTimeMillis() > 0L);

        // Switch on the mode
        switch (mode) {
            case 1:
            case 2: {
                // The margin plus 6 px is removed on each side. For example, width 240 and margin
                // 19 give 190.
                int textAreaWidth = width - ((margin + 6) << 1);

                // Create layer
                waypointList.setText(this.navData.getTitle());
                TextUtil.layoutText(this.waypointList, this.font, 5, textAreaWidth);

                int centerX = width / 2;
                // The arrow is centred horizontally and halfway between the header bar and
                // bottomY.
                int centerY = (headerHeight + bottomY) / 2;
                int angle = navData.getProgress();

                // The wings reach a third of the smaller layout side, and the tail notch a quarter
                // of that.
                int arrowLength = (Math.min(layout.width, layout.height) / 3);
                int arrowSide = arrowLength / 4;

                // Fixed-point trigonometry, scaled down to 1/100000 units
                int sinA = FixedMath.sin(angle * 1000000) / 1000;
                int cosA = FixedMath.cos(angle * 1000000) / 1000;

                // The tip points at the angle, the wings at angle - 135 and angle + 135, and the
                // notch at angle + 180. For example, angle 90 and length 60 give the tip (cx, cy -
                // 60), wings (cx ± 42, cy + 42) and tail (cx, cy + 15).
                arrowPoints[0][0] = centerX + arrowLength * cosA / 100000;
                arrowPoints[0][1] = centerY - arrowLength * sinA / 100000;
                
                int leftSin = FixedMath.sin((225 - angle) * 1000000) / 1000;
                arrowPoints[1][0] = centerX + leftSin * arrowLength / 100000;
                int leftCos = FixedMath.cos((225 - angle) * 1000000) / 1000;
                arrowPoints[1][1] = centerY - leftCos * arrowLength / 100000;
                
                arrowPoints[2][0] = centerX - arrowSide * cosA / 100000;
                arrowPoints[2][1] = centerY + arrowSide * sinA / 100000;
                
                int rightSin = FixedMath.sin((-45 - angle) * 1000000) / 1000;
                arrowPoints[3][0] = centerX + rightSin * arrowLength / 100000;
                int rightCos = FixedMath.cos((-45 - angle) * 1000000) / 1000;
                arrowPoints[3][1] = centerY - rightCos * arrowLength / 100000;

                break;
            }

            case 3:
                // The description is laid out only when flag 0x400 is set. Otherwise the previous
                // text stays.
                if ((flags & 0x400) != 0) {
                    int textAreaWidth = this.width - ((this.margin + 6) << 1);

                    this.waypointList.setText(this.navData.getDescription());
                    TextUtil.layoutText(this.waypointList, this.font, 5, textAreaWidth);
                }
        }
    }

    /**
     * Update view.
     *
     * @param flags the update flags
     */
    protected abstract void updateView(int flags);

    /**
     * Lays out the title line next to the heading icon.
     * @param updateFlags the update flags
     * @param force true to lay out regardless of the flags
     */
    private void layoutTrail(int updateFlags, boolean force) {
        // Runs only when forced or when flag 0x2 is set.
        if (!force && (updateFlags & 0x2) == 0) {
            return;
        }

        this.scrollOffset = this.maxX;
        
        if (this.headingIcon != null) {
            // Room for the icon and its 6 px gap is removed on both sides. For example, maxX 200
            // and a 24 px icon leave 140.
            this.scrollOffset -= (this.headingIcon.getWidth() + 6) << 1;
        }

        this.trailLayer.setText(this.navData.getTitle());
        TextUtil.layoutText(this.trailLayer, this.font, this.lineIndex, this.scrollOffset);
    }
    
    /**
     * Paints the heading icon and the title line.
     *
     * @param graphics the graphics context
     * @param nameColor the text color
     */
    protected final void paintHeading(Graphics graphics, int nameColor) {
        Graphics g = graphics;
        GuidanceScreen screen = this;
        
        int roadColor = -1;

        if (screen.headingIcon != null) {
            // The icon is vertically centred in the block of lineIndex lines, 2 px down.
            int line0 = 2 + ((screen.lineIndex * screen.font.lineHeight) >> 1);
            int margin0 = screen.iconX;
            // roadColor becomes the x just after the icon and its gap, or stays -1 when there is
            // no icon.
            roadColor = margin0 + screen.headingIcon.getWidth() + 6;

            g.drawImage(screen.headingIcon, margin0, line0, Graphics.LEFT | Graphics.VCENTER);
        }
        
        int unchangedColor = roadColor;        
        
        if (trailLayer.rewind()) {
            g.setColor(nameColor);
            // The text block is moved down by half the unused lines. For example, lineIndex 2,
            // charCount 1 and line height 14 give 2 + 7 = 9.
            int line = 2 + (((lineIndex - trailLayer.charCount) * font.lineHeight) >> 1);
            int currRoad;
            
            if (unchangedColor <= 0) {
                currRoad = iconX + (scrollOffset / 2);
            } else {
                currRoad = unchangedColor + (scrollOffset / 2);
            }
            
            int yPos = line;
            int buffer = font.lineHeight;
            
            // Anchor 0x11 is HCENTER | TOP. Drawing continues until drawLine returns a negative
            // value.
            while (trailLayer.drawLine(g, font, currRoad, yPos, 0x11) >= 0) {
                yPos += buffer;
            }
        }
    }

    
    /**
     * Paints the info text.
     *
     * @param graphics the graphics context
     */
    protected final void paintInfoPanel(Graphics graphics) {
        if (gridLayer.rewind()) {
            graphics.setColor(screenForeground);
            // Draws only one line of the subtitle layout, at textX and textY.
            gridLayer.drawLine(graphics, textFont, textX, textY, 0x11);
        }
    }

    /**
     * Paints the framed text panel.
     *
     * @param graphics the graphics context
     */
    protected final void paintBackground(Graphics graphics) {
        Graphics g = graphics;
        GuidanceScreen screen = this;
        
        int x1 = 0;
        x1 = x1 + screen.margin;
        int x2 = 0;
        x2 = x2 + screen.width - screen.margin;
        int y = screen.margin;
        int y1 = screen.bottomY;

        // Draw text box
        g.setColor(screen.backgroundColor);
        // Fills the panel from margin to bottomY, then paints a 30 px header strip over its top.
        g.fillRect(x1, y, x2 - x1, y1 - y);

        // Draw header strip
        g.setColor(screen.highlightColor);
        g.fillRect(x1, y, x2 - x1, (y + 30) - y);

        // Draw the marker in the header strip
        g.setColor(screen.accentColor);
        // A marker centred in the strip: three stacked 5 px bars narrowing from 8 to 4 px wide, a
        // 2 px gap, then a 6x6 block.
        int x_1 = (x1 + x2) / 2;
        int y1_top = screen.margin + 4;
        g.fillRect(x_1 - 4, y1_top, 8, 5);
        y1_top += 5;
        g.fillRect(x_1 - 3, y1_top, 6, 5);
        y1_top += 5;
        g.fillRect(x_1 - 2, y1_top, 4, 5);
        y1_top += 7;
        g.fillRect(x_1 - 3, y1_top, 6, 6);

        // Draw text
        g.setColor(screen.textColor);
        // Line step and font come from AppSettings.quinaryIcon, not the screen's font. Text starts
        // 5 px below the strip.
        int h = AppSettings.quinaryIcon.lineHeight;
        int y_1 = h + 5;
        int x_2 = screen.width / 2;
        int y_2 = screen.margin + 30 + 5;
        
        if (this.waypointList.rewind()) {
            while (this.waypointList.drawLine(g, AppSettings.quinaryIcon, x_2, y_2, 0x11) >= 0) {
                y_2 += y_1;
            }
        }

        g.setColor(screen.borderColor);
        x1 = 0;
        x1 = x1 + screen.margin;
        x2 = 0;
        x2 = x2 + screen.width - screen.margin;
        y = screen.margin;
        y1 = screen.bottomY;
        // The border ends 4 px above the bottom of the filled area.
        y1 = y1 - 4;

        // Draw the double border and the header separator
        g.drawRect(x1, y, x2 - x1, y1 - y);
        g.drawRect(x1 + 1, y + 1, (x2 - x1) - 2, (y1 - y) - 2);
        y_1 = y + 30;
        g.drawLine(x1, y_1, x2, y_1);
        g.drawLine(x1, y_1 + 1, x2, y_1 + 1);
    }
    
    /**
     * Paints the direction arrow and the header bar.
     *
     * @param graphics the graphics context
     * @param flag the flag
     */
    protected final void paintArrow(Graphics graphics, boolean flag) {
        Graphics g = graphics;
        GuidanceScreen screen = this;
        int color;
        int color2;
        
        // flag selects the alternate fill and edge colors.
        if (flag) {
            color = screen.arrowAltColor;
            color2 = screen.arrowAltEdgeColor;
        } else {
            color = screen.arrowColor;
            color2 = screen.arrowEdgeColor;
        }

        // Fill arrow color and draw edge color
        g.setColor(color);
        // The quadrilateral is filled as two triangles sharing the tip-to-tail edge.
        g.fillTriangle(screen.arrowPoints[0][0], screen.arrowPoints[0][1], screen.arrowPoints[1][0],
                screen.arrowPoints[1][1], screen.arrowPoints[2][0], screen.arrowPoints[2][1]);
        g.fillTriangle(screen.arrowPoints[0][0], screen.arrowPoints[0][1], screen.arrowPoints[2][0],
                screen.arrowPoints[2][1], screen.arrowPoints[3][0], screen.arrowPoints[3][1]);

        // Draw the outline three times, shifted
        g.setColor(color2);
        // Draws the outline at offsets (0, 0), (-1, 0) and (0, +1). The points stay shifted down
        // one pixel until updateFrame recomputes them in mode 1 or 2.
        screen.drawArrowOutline(g);
        screen.translateArrow(-1, 0);
        screen.drawArrowOutline(g);
        screen.translateArrow(1, 1);
        screen.drawArrowOutline(g);

        // Draw the header bar
        graphics.setColor(backgroundColor);
        // The header bar is painted after the arrow, so it covers any part of the arrow that
        // reaches into it.
        graphics.fillRect(0, 0, screenWidth, headerHeight);

        graphics.setColor(borderColor);
        graphics.drawLine(0, headerHeight, screenWidth, headerHeight);

        graphics.setColor(textColor);

        int y = 4;
        int x = width / 2;

        // Loop through all text
        if (waypointList.rewind()) {
            int lineStep = font.lineHeight;
            while (waypointList.drawLine(graphics, font, x, y, 0x11) >= 0) {
                y += lineStep;
            }
        }
    }

    /**
     * Draw arrow outline.
     *
     * @param g the graphics context
     */
    private void drawArrowOutline(Graphics g) {
        for (int i = 0, len = arrowPoints.length; i < len; i++) {
            // The modulo joins the last vertex back to the first, which closes the outline.
            int j = (i + 1) % len;
            
            g.drawLine(arrowPoints[i][0], arrowPoints[i][1], arrowPoints[j][0], arrowPoints[j][1]);
        }
    }

    /**
     * Translate arrow.
     *
     * @param dx the change in x
     * @param dy the change in y
     */
    private void translateArrow(int dx, int dy) {
        for (int i = 0, len = arrowPoints.length; i < len; i++) {
            arrowPoints[i][0] += dx;
            arrowPoints[i][1] += dy;
        }
    }

    /**
     * On start.
     */
    public void onStart() {
        super.onStart();

        // The cursor is ensured after the parent's start-up.
        gameContext.ensureCursor();
    }

    /**
     * On pause.
     */
    public final void onPause() {
    }

    /**
     * Restart.
     */
    public final void restart() {
        // Items are rebuilt before the screen refresh, so the refresh shows the new state.
        buildItems();
        super.refreshScreen();
    }

    /**
     * On back.
     */
    protected final void onBack() {
        gameContext.sender.showMain();
    }

    /**
     * Handle activity state change.
     *
     * @param stateCode the state code
     */
    protected final void onKey(int stateCode) {
        // Only state 2 acts, showing any pending message. Other codes are ignored.
        switch (stateCode) {
            case 2:
                gameContext.showPendingMessage();
                break;
        }
    }

    /**
     * Load turn icon.
     */
    private void loadTurnIcon() {
        // -1 keeps the current icon. A new icon is centred in the box that initLayout sized from
        // the first icon.
        int eventId = navData.getPointX();
        
        if (eventId != -1) {
            boolean night = StoredSettings.darkTheme;
            
            turnIcon = NavController.getManeuverIcon(eventId, (Hashtable) null, night);
        }
    }

    /**
     * Paints the turn icon box.
     *
     * @param graphics the graphics context
     */
    
    protected final void paintItems(Graphics graphics) {
        Graphics g = graphics;

        // The background image follows the stored theme flag.
        if (StoredSettings.darkTheme) {
            // Active
            g.drawImage(activeBackground, iconLeft, iconTop, Graphics.TOP | Graphics.LEFT);
        } else {
            // Inactive
            g.drawImage(inactiveBackground, iconLeft, iconTop, Graphics.TOP | Graphics.LEFT);
        }

        // Draw bevel
        TextUtil.drawBevel(g, iconLeft - 1, iconTop - 1, iconLeft + boxWidth, iconTop + boxHeight, 0, 0);

        // Draw turn icon
        if (turnIcon != null) {
            g.drawImage(turnIcon, iconCenterX, iconCenterY, Graphics.HCENTER | Graphics.VCENTER);
        }

        // Draw text
        g.setColor(screenForeground);
        // labelText and valueText must be set before painting, because their lengths are read
        // directly. Both are centred on labelX.
        labelFont.drawChars(labelText, g, 0, labelText.length, labelX, labelY, Graphics.TOP | Graphics.HCENTER);
        iconFont.drawChars(valueText, g, 0, valueText.length, valueX, valueY, Graphics.TOP | Graphics.HCENTER);
    }

    
    /**
     * Paints the overlay image while GPS is active.
     *
     * @param graphics the graphics context
     */
    protected final void paintOverlay(Graphics graphics) {
        // The overlay is drawn only while the last traffic read succeeded and an image was chosen
        // for it.
        if (this.gpsActive) {
            if (this.overlayImage != null) {
                graphics.drawImage(this.overlayImage, this.bitmapX, this.bitmapY, this.bitmapAnchor);
            }
        }
    }

    protected final void paintTitlePanel(Graphics graphics) {
        if (this.routeActive) {
            Image bg = cachedPanelImage;
            // The panel image is built at most once while a route stays active and then reused
            // from the shared field.
            if (bg == null) {
                int color = 0x000000;

                // The dark theme uses the light color with 200, and the light theme uses black
                // with 100.
                if (StoredSettings.darkTheme) {
                    color = 0xF6F7F8;
                }

                int alpha = 100;

                if (StoredSettings.darkTheme) {
                    alpha = 200;
                }

                cachedPanelImage = TextUtil.createSolidImage(panelWidth, panelHeight, color, alpha);
                bg = cachedPanelImage;
            }

            graphics.drawImage(bg, panelX, panelY, Graphics.TOP | Graphics.LEFT);
            TextUtil.drawBevel(graphics, panelX - 1, panelY - 1, panelX + panelWidth, panelY + panelHeight, 0, 0);

            // Draw route information
            graphics.setColor(screenForeground);
            // Text is centred on the screen centre, the same centre panelX is measured from.
            int cx = super.screenWidth / 2;
            int y = panelY + 6;
            titleFont.drawChars(titleText, graphics, cx, y, Graphics.HCENTER | Graphics.TOP);
            y += titleFont.lineHeight + 6;
            titleFont.drawChars(subtitleText, graphics, cx, y, Graphics.HCENTER | Graphics.TOP);
            return;
        }

        // With no active route the cached image is dropped, so the next activation rebuilds it
        // with the current theme.
        cachedPanelImage = null;
    }

    /**
     * Accepts.
     *
     * @param screenEvent the screen event
     * @return true, if  done
     */
    public final boolean accepts(int screenEvent) {
        // Event 1 decrements keyPressCount and refreshes the screen. The method always returns
        // false.
        switch (screenEvent) {
            case 1:
                keyPressCount -= 1;
                refreshScreen();
                break;
        }

        return false;
    }

    /**
     * Layout item.
     *
     * @param layout the layout
     * @param index the index
     * @param direction the direction
     */
    protected final void layoutItem(LayoutBox layout, int index, int direction) {
    }

    /**
     * Activate item.
     *
     * @param layout the layout
     */
    protected final void activateItem(LayoutBox layout) {
    }
}

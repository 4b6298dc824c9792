/*
 * Shows a pop-up panel on a MapScreen for one LocationItem. It has an inlay button holding the
 * name lines, an optional distance label and an optional icon, and below it a row of two buttons.
 * The constructor picks a width from the config store by display orientation, builds the inlay,
 * and calls the overridable buildDetails. It then schedules timers with this bubble as their
 * Filter, and isAccepted handles their keys: 3 dismisses the bubble through the parent screen,
 * while 1 and 2 put a placeholder message in place while the location is unresolved. Commands go
 * to the parent screen first, and only unconsumed ones are handled here. setCellInfo keeps the
 * distance text in step with new position fixes.
 */
package inca.app.gui.touch.screens.cameraReport;

import app.core.cell.CellInfo;
import app.core.io.Filter;
import app.core.io.TimerNode;
import app.core.io.IncaTimer;
import app.location2.LocationItem;
import app.lookup.BitmapCache;
import app.lookup.DistanceFormat;
import app.lookup.StringTable;
import app.route.RouteWalker;
import inca.app.PolarisApp;
import inca.app.addressbook.AppSettings;
import inca.app.gui.builder.MenuManager;
import inca.app.gui.touch.screens.MapScreen;
import inca.app.gui.touch.screens.details.WeatherDetailsScreen;
import inca.track.message.MapRecord;
import inca.track.message.RecordHandler;
import app.ui.widget.Command;
import app.ui.widget.ToolkitImage;
import app.ui.widget.Panel;
import app.ui.widget.Toolkit;
import app.ui.widget.style.ConfigStore;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import app.ui.widget.geom.Dimension;
import app.ui.widget.layout.BorderLayout;
import app.ui.widget.layout.FlowLayout;
import app.ui.layout.BaseScreen;
import app.ui.layout.ScreenStack;
import app.ui.AnimatedLabel;
import app.ui.TextArea;
import app.text.font.BitmapFontBase;
import app.ui.layout2.DirectionalItem;
import app.ui.layout2.ListItem;

public class Bubble extends Panel implements Filter, CommandListener {

    /** Bubble widths for portrait and landscape, read from the config store */
    private int narrowStyle;
    private int wideStyle;
    /**
     * Width currently in use, either narrowStyle or wideStyle. It is reapplied by refreshText and
     * getPreferredSize, and updatePosition halves it to centre the bubble.
     */
    public int style;


    /** Vertical offset of the bubble above its anchor point */
    private int offsetY;

    /** Distance compared before the distance text is refreshed; -1 when unknown */
    private int selectedIndex = -1;

    /** The MapScreen owning bubble windows */
    protected MapScreen parentScreen;

    /** The location this bubble window is for. */
    protected LocationItem info;

    /** Button holding the details box and the arrow */
    protected ListItem inlayButton;

    /** the first line of text in details box, indicate the place of interest */
    protected TextArea detailsTopText;

    /** the second line of text in details box, indicate the place of interest */
    protected TextArea detailsMidText;

    /** the arrow image on the right side of inlay button */
    protected AnimatedLabel inlayArrow;

    /** the distance between the location of interest and user's position*/
    private AnimatedLabel distanceText;

    /** the icon image of the place of interest*/
    private AnimatedLabel iconView;

    /**
     * Vertical box in the centre of the inlay button. It holds the top text, the optional middle
     * text and the optional distance label, in that order.
     */
    protected Panel detailsBox;

    /** bottom panel include two button*/
    private Panel buttonRow;

    /** left button in the bottom panel */
    private DirectionalItem leftButton;

    /** right button in the bottom panel */
    private DirectionalItem rightButton;

    /** x position of bubble window to the x coordinate of it's parent screen. */
    public int posX;

    /** y position of bubble window to the y-coordinate of it's parent screen.*/
    public int posY;

    /** timer that dismisses the bubble */
    private TimerNode timeoutTimer;

    /** timer that shows the unknown location text */
    private TimerNode unknownTimeoutTimer;

    /**
     * Scheduled with filter key 1, which puts string 557 in the top line if the location is still
     * unresolved when it fires.
     */
    private TimerNode loadingTimeoutTimer;

    /** whether there is any distance can shown  */
    private boolean hasDistance;
    /**
     * Short name set by buildDetails. When it is non-null, refreshText shows it instead of the
     * display name, and the constructor skips the unresolved-location timers.
     */
    private String subtitle;

    /**
     * Source of the position engine, the record handler and the detail screens used below.
     */
    private PolarisApp app;


    public Bubble(PolarisApp app, LocationItem poi, int offsetY, MapScreen currentScreen) {
        this.app = app;
        info = poi;

        parentScreen = currentScreen;
        this.offsetY = offsetY;

        this.setName("Bubble");

        final ConfigStore config = ConfigStore.getInstance();
        narrowStyle = config.getInt("Bubble", "Pw");
        wideStyle   = config.getInt("Bubble", "Lw");

        // The wide width is used only when the display is strictly wider than tall; for example,
        // 800x480 picks wideStyle and a square display picks narrowStyle.
        style       = Toolkit.getInstance().getDisplayWidth(currentScreen) >
        Toolkit.getInstance().getDisplayHeight(currentScreen) ? wideStyle : narrowStyle;

        this.setWidth(style);
        setLayout(new FlowLayout(FlowLayout.Y_AXIS));

        // Command id 100048 makes a tap on the inlay open the place's details in onCommand.
        inlayButton = new ListItem(new Command(null, 100048), this);
        inlayButton.setName("InlayBtn");
        inlayButton.setLayout(new BorderLayout());

        detailsBox = new Panel(new FlowLayout(FlowLayout.Y_AXIS));
        detailsTopText = new TextArea();
        detailsTopText.setMultiline(false);
        detailsTopText.setMaxHeight(2);
        detailsTopText.setWrapEnabled(false);
        detailsBox.addComponent(detailsTopText);

        inlayArrow = new AnimatedLabel(
                BitmapCache.loadBitmap(":r/i/inlay_btn/inlay_more_icon.png"));
        inlayArrow.setAlignment(AnimatedLabel.CENTER);

        inlayButton.addToLayout("Center", detailsBox);
        inlayButton.addToLayout("East", inlayArrow);
        this.addComponent(inlayButton);

        // Must run after detailsBox, detailsTopText, inlayArrow and inlayButton exist, since both
        // this class and TrafficBubble use them. It must also run before the check below, because
        // it is what sets subtitle.
        buildDetails();

        // Dismiss timer; key 3 reaches isAccepted, which asks the parent screen to dismiss the
        // bubble.
        timeoutTimer = IncaTimer.schedule(
                3, this, config.getInt("BubbleTimeout", null));

        // Only an unresolved location with no short name gets the two message timers. Each of them
        // restarts the dismiss timer when it fires.
        if (!info.resolved && subtitle == null) {
            // not resolved waiting
            unknownTimeoutTimer = IncaTimer.schedule(
                    2, this,
                    config.getInt("BubbleUnknownTimeout", null));

            loadingTimeoutTimer = IncaTimer.schedule(
                    1, this,
                    config.getInt("BubbleLoadingTimeout", null));

        }
    }

    protected void buildDetails() {
        // hasDistance is decided once, here. If no fix is available now, no distance label is made
        // and setCellInfo ignores later cells.
        final CellInfo cell = app.positionEngine.getFix(30000);
        hasDistance         = cell != null;

        detailsTopText.setName("BubbleDetailsTopTA");

        inlayArrow.setName("InlayBtnArrow");

        final String mid = info.getSecondaryName();
        if (mid != null) {
            // With a secondary name, both lines auto-grow up to two rows. The middle line shows
            // string 709 with the secondary name substituted for its <num> placeholder.
            detailsTopText.setAutoGrow(true);

            detailsMidText = new TextArea();
            detailsMidText.setName("BubbleDetailsMidTA");
            detailsMidText.setMultiline(false);
            detailsMidText.setAutoGrow(true);
            detailsMidText.setMaxHeight(2);
            detailsMidText.setWrapEnabled(false);

            detailsBox.addComponent(detailsMidText);

            detailsMidText.setText(StringTable.get(709, "<num>", mid));
        }
        else if (!info.resolved || !hasDistance) {
            // With no secondary name, the top line reserves two rows when the place is unresolved
            // or has no distance.
            detailsTopText.setMinimumRows(2);
        }

        if (hasDistance) {
            // label for the distance to the current cell
            distanceText = new AnimatedLabel();
            distanceText.setName("BubbleDetailsDist");

            detailsBox.addComponent(distanceText);

            // A call for initial setting of the distance information
            refreshDistance(cell);
        }

        iconView = new AnimatedLabel();
        iconView.setName("BubbleIcon");
        // only location types 15 and 18 show an icon
        if ((info.type == 15
                || info.type == 18)) {
            // The icon is added at the west of the inlay only when the item returns one; otherwise
            // iconView stays detached.
            ToolkitImage icon = info.getIcon((byte) 1);
            if (icon != null) {
                iconView.setImage(icon);
                inlayButton.addToLayout("West", iconView);
            }
        }

        // Left (100007) and right (100006) commands both go to MenuManager with this location in
        // onCommand.
        leftButton = new DirectionalItem(
                new Command(null, 100007), this, "BubbleBtn");
        leftButton.addItem(
                2,
                StringTable.get(26), 1);

        rightButton = new DirectionalItem(
                new Command(null, 100006), this, "BubbleBtn");
        rightButton.addItem(
                2,
                StringTable.get(27), 1);

        buttonRow = new Panel(new BorderLayout());
        buttonRow.addToLayout("West", leftButton);
        buttonRow.addToLayout("East", rightButton);
        addComponent(buttonRow);

        // Set last, so the refreshText call below can show the short name.
        subtitle   = info.getShortName();
        refreshText();
    }

    public final void cancelTimeout() {
        if (timeoutTimer != null) {
            IncaTimer.cancel(timeoutTimer);
            timeoutTimer = null;
        }
    }

    /**
     * Starts the dismiss timer (filter key 3) again with the theme's BubbleTimeout, replacing a
     * running one.
     */
    public final void startTimeout() {
        cancelTimeout();
        timeoutTimer = IncaTimer.schedule(
                3, this, ConfigStore.getInstance().getInt("BubbleTimeout", null));
    }

    /**
     * Computes the metre distance from the place to the cell, clamping negative results to 0. The
     * text is rebuilt only when the value differs from the cached selectedIndex; for example, 1500
     * followed by 1500 formats only once. The formatted distance goes into string 627 at <dist>.
     */
    private void refreshDistance(CellInfo cell) {
        int distance  =
            RouteWalker.geoDistanceMeters(info.latitude, info.longitude, cell.latitude, cell.longitude);
        if (distance < 0) { // no valid distance
            distance = 0;
        }
        if (selectedIndex != distance) {
            final String dist =
                DistanceFormat.formatDistance(
                        AppSettings.isDisplayModeDay(), distance, (byte) 1, ' ', false);

            distanceText.setText(BitmapFontBase.normalizeName(
                    StringTable.get(627, "<dist>", dist)));
            selectedIndex = distance;
        }
    }

    /**
     * Refreshes the distance text for a new current cell.
     */
    public final void setCellInfo(CellInfo cell) {
        // Without a distance label nothing happens. A null cell clears the shown text and resets
        // the cache to -1, so the next cell always redraws. If nothing was shown yet, the cache
        // simply stays -1.
        if (hasDistance) {
            if (cell != null) {
                refreshDistance(cell);
            }
            else if (selectedIndex < 0) {
                selectedIndex = -1;
            }
            else {
               distanceText.setText("");
               selectedIndex = -1;
            }
        }
    }

    public final LocationItem getInfo() {
        return this.info;
    }

    public final void onResize(int parentWidth,
                               int parentHeight) {
        // Same orientation rule as the constructor, now using the parent's size; the buttons get
        // the new container size before the text is laid out again.
        style = parentWidth > parentHeight ? wideStyle : narrowStyle;
        setWidth(style);

        if (leftButton != null) {
            leftButton.setContainerSize(parentWidth, parentHeight);
        }
        if (rightButton != null) {
            rightButton.setContainerSize(parentWidth, parentHeight);
        }
        refreshText();
    }

    public final void updatePosition(int parentWidth,
                                     int parentHeight) {
        // Centres the bubble horizontally on the given x and puts its bottom offsetY above the
        // given y. For example, with style 300, x 400, y 400, offsetY 20 and height 150, this
        // gives posX 250 and posY 230.
        posX = parentWidth - (style >> 1);
        posY = parentHeight - offsetY - getSize().getHeight();

        parentScreen.updateComponent(this);
    }

    public final Dimension getPreferredSize() {
        // Two passes: measure at the fixed width, apply that size, and relayout so wrapped text
        // settles. Then measure again, because the height can change after relayout.
        Dimension fixedWidthSize = super.getPreferredSize();
        fixedWidthSize.setWidth(style);

        setSize(fixedWidthSize);

        relayout();

        fixedWidthSize = super.getPreferredSize();
        // the bubble keeps the fixed width that updatePosition centres on the place
        fixedWidthSize.setWidth(style);

        return fixedWidthSize;
    }

    public void refreshText() {
        this.setWidth(style);
        // While unresolved with no short name, this leaves the top line to the timer messages.
        if (!info.resolved && subtitle == null) {
            return;
        }

        updateLayout();
        relayout();
        detailsTopText.setText(subtitle == null? info.getDisplayName() : subtitle);
    }

    public final void stopTimers() {
        // Clears the item's blacklisted flag before cancelling all three timers.
        info.setBlacklisted(false);

        if (timeoutTimer != null) {
            IncaTimer.cancel(timeoutTimer);
        }
        if (unknownTimeoutTimer != null) {
            IncaTimer.cancel(unknownTimeoutTimer);
        }
        if (loadingTimeoutTimer != null) {
            IncaTimer.cancel(loadingTimeoutTimer);
        }
    }

    public void onCommand(CommandEvent evt) {
        // The parent screen gets the first chance; anything it consumes is not handled here.
        parentScreen.onCommand(evt);

        if (evt.isConsumed()) {
            return;
        }

        switch (evt.getCommand().getId()) {
            case 100048: {
                // Marks the item as the current place before leaving for its details, unless
                // updateInfo swaps it for a copy.
                updateInfo(true);

                BaseScreen screen   = null;
                MapRecord current   = RecordHandler.getInstance().current;

                // Type 18 with a current record goes to screen 535. With a single child, if 535 is
                // already on the stack, input is re-enabled and the top screen is popped;
                // otherwise the record is shown on it. With more children, the record is first
                // narrowed with this item.
                if (info.type == 18 && current != null) {
                    if (current.childCount == 1) {
                        screen = ScreenStack.findById(535);
                        if (screen != null) {
                            BaseScreen.setInputEnabled(true);
                            ScreenStack.popScreen(true);
                        }
                        else {
                            ((AdScreen) app.getScreen(
                                    535)).showRecord(current);
                        }
                    }
                    else {
                        current = current.withChild(info);
                        ((AdScreen) app.getScreen(
                                535)).showRecord(current);
                    }
                }
                else {
                     // Every other item, or type 18 with no current record, is handed to details
                     // screen 540.
                     final WeatherDetailsScreen weatherService =
                        (WeatherDetailsScreen)app.getScreen(
                                540);
                    weatherService.setActionListener(info);
                }
                // Both inlay branches end by offering the item to the record handler with code 62.
                app.recordHandler.offer(info,
                        (byte) 62);

                break;
            }
            case 100006:
            case 100007: {
                updateInfo(false);

                MenuManager.getInstance().handleCommand(
                        evt.getCommand().getId(), info);

                break;
            }
            // Unknown ids return without consuming the event.
            default: {
                return;
            }
        }

        evt.consume();
    }

    /**
     * Items of route type 66 are replaced by a copy and never become the current place. Other
     * items become the current place only when the flag is true, which is the inlay case.
     */
    private void updateInfo(boolean updateAddressBook){
        if (info.getRouteType() == 66) {
            info = info.copy();
        } else if (updateAddressBook) {
            parentScreen.setCurrentPlace(info);
        }
    }


    public final boolean isAccepted(int filterKey) {
        switch (filterKey) {
            case 3: {
                // Key 3 comes from the dismiss timer scheduled in the constructor and
                // startTimeout.
                parentScreen.dismissBubble(true, true);

                break;
            }

            // Transitions between unknown messages and location text
            case 2:
            case 1: {
                if (!info.resolved) { //still not resolved
                    updateLayout();
                    relayout();

                    // Key 1 (loading timer) shows string 557 and key 2 (unknown timer) shows
                    // string 534. The dismiss timer is then restarted, so the message stays up for
                    // a full BubbleTimeout.
                    String message =  filterKey == 1
                        ? StringTable.get(557)
                        : StringTable.get(534);

                    detailsTopText.setText(message);

                    startTimeout();
                }

                break;
            }
        }

        return false;
    }
}

/*
 * Shows a notification panel holding a centred animated text label, laid out under a header whose
 * back button carries close command 1008, with the map placed beneath the panel.
 * setNotificationHeight clamps a ratio, asks the app for the matching map height and applies a map
 * placement at the given location before running the inherited attach. onAfterShow keeps the
 * screen only while the session config type is 2. nextIndex positions and sizes the panel after
 * the inherited layout and moves the map top to the panel's height.
 */
package inca.app.gui.touch.screens.itinerary;

import app.location2.LocationItem;
import app.lookup.StringTable;
import inca.app.gui.map.MapPlacement;
import app.ui.layout.ScreenStack;
import app.screen.UiFactory;
import app.ui.AnimatedLabel;
import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.Panel;
import app.ui.widget.Toolkit;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.geom.Dimension;
import app.ui.widget.layout.BorderLayout;
import app.ui.widget.style.Border;
import app.ui.widget.style.Style;

public class NavNotificationScreen extends ItinerarySwitchScreen {
    private Panel notificationPanel;

    public NavNotificationScreen() {
        this.screenId = 546;
        // Id 1008 is the id onCommand matches to put the app in standby; the same command backs
        // the header's back button.
        Command closeCommand = new Command(StringTable.getString(207),
                1008);
        UiFactory styleFactory = UiFactory.getInstance2();
        UiFactory.getInstance2();
        setFocusComponent(closeCommand);

        Panel panel = new Panel();
        panel.setOpaque(false);
        panel.setLayout(new BorderLayout());
        panel.setName("NavNotificationPortrait");
        AnimatedLabel label = new AnimatedLabel(
                StringTable.getString(205));
        label.setAlignment(AnimatedLabel.CENTER);
        label.setName("NavNotificationText");
        Component buffer = label;
        panel.addToCenter("Center", buffer);
        notificationPanel = panel;
        setHeaderComponent(styleFactory.createHeader("",
                UiFactory.createBackButtonFor(closeCommand, this, true), true,
                true, true));
        setCustomLayer(notificationPanel);
        gap = 0;
    }

    public final void setNotificationHeight(final LocationItem origLoc,
            int notificationRatio) {
        // Keeps the ratio within 500 to 2000: 300 becomes 500, 2500 becomes 2000, and 1200 passes
        // unchanged.
        if (notificationRatio < 500) {
            notificationRatio = 500;
        } else if (notificationRatio > 2000) {
            notificationRatio = 2000;
        }
        int top = app.getMapHeight(notificationRatio);
        app.applyPlacement(new MapPlacement(origLoc, top, (byte) 2));
        // The placement is applied before the inherited attach step runs.
        super.onAttach();
    }

    public final void onAfterShow() {
        // Any config type other than 2 pops this screen as soon as it is shown.
        if (app.sessionController.config.getType() != 2) {
            ScreenStack.popScreen(true);
        } else {
            super.onAfterShow();
        }
    }

    public final void onCommand(CommandEvent event) {
        int commandId = event.getCommand().getId();
        // Only the close id is handled here; every other id goes to the superclass.
        if (commandId == 1008) {
            app.setStandby(true);
            event.consume();
        } else {
            super.onCommand(event);
        }
    }

    public final int nextIndex(Panel panel, int minSize, int maxSize) {
        // The inherited layout runs first, and its return value is passed back unchanged.
        int dirty = super.nextIndex(panel, minSize, maxSize);
        Component header = getHeader(false);
        int top = (header == null) ? 0 : header.getHeight();
        // The panel's top is the header height, or 0 with no header, plus the top padding at index
        // 0.
        this.notificationPanel.setY(top
                + notificationPanel.getMargins().getPadding(0));
        mapComponent.setTop(this.notificationPanel.getHeight());

        Style margins = this.notificationPanel.getMargins();

        // Width is the screen width less the left and right padding at indices 1 and 3, so 480
        // with 10 and 10 gives 460.
        int paddedWidth = Toolkit.getInstance().getWidthFor(this)
                - margins.getPadding(1)
                - margins.getPadding(3);
        Panel panel2 = notificationPanel;

        Style panelMargins = panel2.getMargins();
        // Height starts as the top plus bottom margins; when the border has both of its first two
        // images it is raised to at least their summed heights, so margins 4 and 4 with images 12
        // and 10 give 22.
        int height = panelMargins.getMargin(0)
                + panelMargins.getMargin(2);
        Border notificationBorder = panelMargins.getBorder();
        if (notificationBorder != null && notificationBorder.images != null
                && notificationBorder.images[0] != null
                && notificationBorder.images[1] != null) {
            height = Math.max(
                    height,
                    notificationBorder.images[1].getHeight()
                            + notificationBorder.images[0].getHeight());
        }
        // With zero margins and no qualifying border images, the preferred height is used instead.
        if (height == 0) {
            Panel panel3 = notificationPanel;
            height = panel3.getPreferredSize().getHeight();
        }
        this.notificationPanel
                .setSize(new Dimension(paddedWidth, height));
        // X is the left padding, the same amount the width subtraction took off on that side.
        this.notificationPanel.setX(margins.getPadding(1));

        return dirty;
    }
}

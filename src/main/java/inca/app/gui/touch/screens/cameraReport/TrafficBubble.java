/*
 * Builds a Bubble variant for traffic items that shows a description line and a second text line
 * from the item. It adds no distance label, icon or bottom buttons. refreshText always shows the
 * description, and the only command handled is an inlay tap, which asks the parent screen to build
 * a traffic bubble.
 */
package inca.app.gui.touch.screens.cameraReport;

import app.location2.LocationItem;
import inca.app.PolarisApp;
import inca.app.gui.touch.screens.MapScreen;
import app.ui.widget.style.ConfigStore;
import app.ui.widget.event.CommandEvent;
import app.ui.TextArea;

public final class TrafficBubble extends Bubble {
    private static int detailsRows;

    static {
        final ConfigStore config = ConfigStore.getInstance();
        final int number = config.getInt("TrafficBubble", "TRAFFIC_DETAILS_ROWS_NUMBER");

        // Uses the configured row count for the second line, or 2 when the value is 0 or less.
        detailsRows = number > 0 ? number : 2;
    }
    public TrafficBubble(PolarisApp app, LocationItem poi, MapScreen currentScreen){
        super(app, poi, 0, currentScreen);
    }
    /**
     * Runs from Bubble's constructor, so only fields set there are usable. subtitle stays null, so
     * an unresolved traffic item still gets the message timers.
     */
    protected final void buildDetails() {
        this.setName("BubbleTraffic");

        inlayArrow.setName("InlayBtnArrowTraffic");

        detailsTopText.setAutoGrow(true);
        detailsTopText.setText(info.getDescription());

        detailsTopText.setName("BubbleDetailsTopTrafficTA");

        detailsMidText = new TextArea();
        detailsMidText.setName("BubbleDetailsMidTrafficTA");
        detailsMidText.setMultiline(false);
        detailsMidText.setAutoGrow(true);
        detailsMidText.setMaxHeight(detailsRows);
        detailsMidText.setWrapEnabled(false);
        detailsMidText.setText(info.getFd());

        detailsBox.addComponent(detailsMidText);

        inlayButton.setName("InlayBtnTraffic");
    }

    public final void refreshText() {
        this.setWidth(style);
        updateLayout();
        relayout();

        detailsTopText.setText(info.getDescription());
    }

    /**
     * Unlike Bubble, this does not pass the event to the parent screen first. Unknown ids stay
     * unconsumed.
     */
    public final void onCommand(CommandEvent evt) {
        if (evt.isConsumed()) {
            return;
        }
        switch (evt.getCommand().getId()) {
            case 100048:
                parentScreen.buildTrafficBubble(info);
                break;
            default:
                return;
        }

        evt.consume();
    }
}

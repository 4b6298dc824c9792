/*
 * Shows a notification for received SMS places and opens the matching screen when it is pressed.
 * createView builds a clickable item with two optional icons and a text chosen from the retry
 * count, the message count and the phone number. State changes and resizes then change that same
 * item in place, so createView must run before onStateChange or onResize. The first press removes
 * the notification and shows the received places, or shows the single place on the itinerary or
 * the map.
 */
package inca.app.notify;

import app.lookup.BitmapCache;
import app.lookup.StringTable;
import app.location2.LocationItem;
import app.screen.UiFactory;
import app.text.font.BitmapFontBase;
import app.ui.layout.AnimationConfig;
import app.ui.layout.Notification;
import app.ui.layout.NotificationManager;
import app.ui.layout.ScreenStack;
import app.ui.layout2.DirectionalItem;
import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.ToolkitImage;
import app.ui.widget.Toolkit;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import app.ui.widget.geom.Dimension;
import app.ui.widget.style.ConfigStore;
import inca.app.PolarisApp;
import inca.app.gui.touch.screens.mainmap.MapScreen;
import inca.app.gui.touch.screens.itinerary.ItineraryInfoScreen;
import inca.app.gui.touch.screens.location.MyPlacesScreen;

public final class SmsNotifier extends Notification implements CommandListener {
    private PolarisApp app;

    /** Incoming message count */
    private int count;

    /** Whether the portrait layout is used; adapted to dialog size changes */
    private boolean isPlural;

    /** Location item shown when the notification is pressed */
    private LocationItem locationItem;

    /** Component added for the dialog */
    private DirectionalItem notification;

    /** Phone number of single message */
    private String phone;

    /** Whether we've been pressed before */
    private boolean notified;

    public SmsNotifier(LocationItem item, int count, PolarisApp app, String phone) {
        super("SMS", 1, 0);
        this.app = app;
        // isPlural is true when the current screen is in portrait; onResize keeps it equal to
        // width < height.
        isPlural = ScreenStack.getCurrent().isPortrait();
        locationItem = item;
        this.count = count;
        this.phone = phone;
        // The sound id is taken from the animation duration configured for "SmsNtfy", and only one
        // retry is allowed.
        defaultSoundId = AnimationConfig.getAnimDuration("SmsNtfy");
        maxRetries = 1;
    }
    
    public void onStateChange(int state) {
        super.onStateChange(state);

        // After one retry, entering state 1 switches to text 646 and redoes the layout; createView
        // chooses the same text when retryCount is 1, so a rebuilt view matches.
        if (state == 1 && retryCount == 1) {
        	String newText = StringTable.get(646);
            setMessageText(newText);
            notification.resetLayout();
            notification.invalidate();
        }
    }
    
    public void onResize(int width, int height) {
        // For example, 480 by 800 gives portrait, so the item is renamed "SmsNotificationP" and
        // resized; nothing changes while the orientation stays the same.
        boolean plural = width < height;

        if (plural != isPlural) {
            isPlural = plural;
            notification.setName(isPlural ? "SmsNotificationP" : "SmsNotificationL"); 
            notification.setContainerSize(width, height);
        }
    }

    /**
     * The item uses command id 100090, which onCommand checks, and takes its style name from the
     * current orientation.
     */
    public Component createView() {
    	// 100090 is the command id checked in onCommand
    	notification = new DirectionalItem(new Command(null, 100090), this, isPlural ? "SmsNotificationP" : "SmsNotificationL"); 
        ToolkitImage image = BitmapCache.loadBitmap(":r/i/notify/notify_day/notify_sms_icon.png");

        // Icons that fail to load are skipped, so the notification still shows its text.
        if (image != null) {
            notification.addImage(3, image);
        }

        image = BitmapCache.loadBitmap("/i/notify/notify_day/notify_icon.png");

        if (image != null) {
            notification.addImage(4, image);
        }

        String messageText = null;

        // The text is chosen in this order: after a retry, text 646; for several messages, text
        // 648 with the count; for one message with a phone number, text 649 with the phone and a
        // colour; otherwise, text 647.
        if (retryCount == 1) {
        	messageText = BitmapFontBase.normalizeName(StringTable.get(646));
        } else if (count > 1) {
        	messageText = StringTable.get(648, "<number>", count+"");
        } else if (phone != null && phone.length() > 0) {
        	ConfigStore cs = ConfigStore.getInstance();
        	// The configured value is written in hex and replaces "phoneCol"; for example,
        	// 0xFF0000 becomes "ff0000".
        	String tmpColor = Integer.toHexString(cs.getValue("SmsNotificationL", null));
        	String ss = StringTable.get(649, "<phone>", phone);
        	
			messageText = StringTable.replace(ss, "phoneCol", tmpColor);
        } else {
        	messageText = StringTable.get(647);
        }

        setMessageText(messageText);

        return notification;
    }

    private void setMessageText(String text) {
    	String newText = BitmapFontBase.normalizeName(text);
        // The text goes into slot 2, with 2 passed in portrait and 1 in landscape.
        notification.addSizedItem(2, newText, isPlural ? 2 : 1, 1);
        // The usable width is the screen width minus margins 1 and 3; for example, 480 - 10 - 10
        // gives 460.
        int insetWidth = Toolkit.getInstance().getWidth(null) - notification.getStyle().getMarginSize(1) -
                         notification.getStyle().getMarginSize(3);
        notification.setPadding(new Dimension(insetWidth, notification.getBounds().getWidth()));
    }

    public void onCommand(CommandEvent event) {
        // The notified flag makes only the first press act, even if the command fires again.
        if (event.getCommand().getId() == 100090 && !notified) {
            notified = true;
            // The notification is removed before the next screen opens.
            NotificationManager.getInstance().removeNotification(this, false);

            // For several messages, the places screen 552 gets a header with a back command
            // (100053) and shows the received list.
            if (count > 1) {
                MyPlacesScreen screen = (MyPlacesScreen) app.getScreen(552);
                UiFactory factory = UiFactory.getInstance();
                String header = StringTable.get(40);
                Command backCmd = new Command(null, 100053);
                screen.setHeaderComponent(factory.createHeader(header, UiFactory.createBackButtonFor(backCmd, app, true), true, false, true));
                screen.showReceived((byte) 3);
                screen.setActive(false);
            } else {
                // For a single place, the itinerary info screen receives it during navigation;
                // otherwise the screen stack is cleared and the map screen holds it as a pending
                // place.
                if (app.navigationStarted) {
                    ItineraryInfoScreen infoScreen = (ItineraryInfoScreen) app.getScreen(566);
                    infoScreen.setLocation(locationItem);
                } else {
                    ScreenStack.clearStack();
                    MapScreen mapScreen = (MapScreen) app.getScreen(501);
                    mapScreen.setPendingPlace(locationItem);
                }
            }
        }
    }
}

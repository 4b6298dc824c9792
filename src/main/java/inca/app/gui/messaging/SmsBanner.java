/*
 * Shows one advertising record as a focusable banner panel and lets the user open it on a full ad
 * screen. The constructor passes the move direction to the record's broadcast, then builds one of
 * two layouts depending on the record kind. When the banner is shown it starts the text animation
 * and offers the record's first child to the RecordHandler singleton. Pressing key '3' or
 * triggering the banner's command opens the ad screen for the same record.
 */
package inca.app.gui.messaging;

import app.location2.LocationItem;
import app.text.font.BitmapFontBase;
import app.ui.AnimatedLabel;
import app.ui.layout2.DirectionalItem;
import app.ui.widget.Command;
import app.ui.widget.ToolkitImage;
import app.ui.widget.Panel;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import app.ui.widget.layout.BorderLayout;
import app.ui.widget.layout.FlowLayout;
import app.ui.widget.style.Style;
import inca.app.PolarisApp;
import inca.app.gui.touch.screens.cameraReport.AdScreen;
import inca.track.message.MapRecord;
import inca.track.message.RecordHandler;

/**
 * Banner that displays an advertise message
 */
public final class SmsBanner extends Panel implements CommandListener {
    /** The message text */
    private AnimatedLabel body;

    /**
     * Create a banner with the specified message
     * @param  message      the message
     * @param  midlet       the application
     * @param  moveDirection value passed to the message record
     */
    public SmsBanner(MapRecord message, PolarisApp midlet, byte moveDirection) {
        // The record is stored before the layout switch because both branches read their image
        // bytes from this field.
        this.data = message;
        this.data.broadcast(moveDirection);

        this.midlet = midlet;
        setFocusable(true);

        // Kind 1 builds an icon with a title and a label; every other kind builds a single image
        // inside a clickable item.
        switch (message.kind) {
            case 1: {
                setLayout(new BorderLayout());
                setName("AdvertiseBannerIconAndText");
                // The icon is decoded from the first dataLength bytes of data.data.
                ToolkitImage image = ToolkitImage.fromBytes(data.data, 0, data.dataLength);
                AnimatedLabel icon = new AnimatedLabel(image);
                icon.getStyle().setAlignment(0);

                addToLayout("West", icon);

                Panel center = new Panel();
                center.setLayout(new FlowLayout(FlowLayout.Y_AXIS));
                // The body label is kept in a field so onShow can start its animation; it stays
                // null in the image-only layout.
                body = new AnimatedLabel(BitmapFontBase.normalizeName(data.title));
                body.getStyle().setFont(BitmapFontBase.getFont("size=medium,style=rich"));
                body.setWrapped(true);
                body.getStyle().setAlignment(0);
                center.addComponent(body);

                AnimatedLabel detail = new AnimatedLabel();
                detail.setText(BitmapFontBase.normalizeName(data.label));
                detail.setSpacing(4);
                Style detailStyle = detail.getStyle();
                detailStyle.setFont(BitmapFontBase.getFont("size=small,style=rich"));
                detailStyle.setAlignment(0);
                center.addComponent(detail);

                addToLayout("Center", center);
            }
            break;

            default: {
                setLayout(new BorderLayout());
                setName("AdvertiseBannerImageOnly");
                // The image-only layout decodes extraData and extraLength, not the bytes used by
                // the icon layout.
                ToolkitImage image = ToolkitImage.fromBytes(data.extraData, 0, data.extraLength);

                AnimatedLabel banner = new AnimatedLabel(image);
                banner.setSpacing(4);
                // This banner is passed as the item's listener, so activating the image reaches
                // onCommand and then openScreen.
                DirectionalItem layout = new DirectionalItem(new Command("Acommand"), this, "");
                layout.addComponent(2, banner);

                addToLayout("Center", layout);
            }
            break;
        }

        // The status value is treated as seconds and stored in milliseconds; for example, a status
        // of 5 gives 5000.
        timeout = RecordHandler.getInstance().status * 1000;
    }

    public void openMessage() {
        // Both the count and the array must be present; only the first child is offered, with a
        // zero byte and no text.
        if (data != null && data.childCount > 0 && data.children != null) {
            LocationItem record = data.children[0];
            RecordHandler.getInstance().offerWithText(record, (byte) 0, null);
        }
    }

   protected void onShow() {
       super.onShow();

       // body is null for image-only banners, so there is no animation to start.
       if(this.body != null) {
         this.body.setTimeOffset(30L, true);
       }
        openMessage();
    }

    /**
     * Key code 51, or any key the application maps to '3', opens the ad screen and keeps focus;
     * every other key gives up focus.
     */
    public void onKey(int code) {
        // 51 is the key code of '3'
        if (code == 51 || midlet.isCharSupported((char) code, '3')) {
            openScreen();
            setFocusable(true);
        } else {
            setFocusable(false);
        }
    }

    public void onCommand(CommandEvent event) {
        openScreen();
    }

    private void openScreen(){
        // Only a negative child count stops the screen from opening; a count of zero still opens
        // it.
        if(data.childCount < 0) {
            return ;
        }
        
        // Screen 535 is cast to AdScreen and shows the same record this banner displays.
        AdScreen adscreen = (AdScreen) midlet.getScreen(535);
        
        adscreen.showRecord( this.data );
    }

    // The data that we store
    private MapRecord data;

    // The application that we use for data access
    private PolarisApp midlet;

    /** Timeout for the message banner */
    public int timeout = 0;
}

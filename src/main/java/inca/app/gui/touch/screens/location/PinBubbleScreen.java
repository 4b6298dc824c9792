/*
 * Shows a map screen with one location pinned and a bubble panel in the center layer named
 * "Bubble". attachBubble lays the bubble out and pushes the screen. onResumed then selects the
 * pinned item, blacklists it until onPause, sizes the view and adds the bubble once. updateSize
 * computes the bubble's position above the pin, scrolling the map if needed, and nextIndex applies
 * it. showBubble swaps the bubble for a tooltip whose timer later pops the screen.
 */
package inca.app.gui.touch.screens.location;

import app.ui.layout.LayersContainer;
import app.ui.layout.ScreenStack;
import app.ui.layout.Tooltip;
import app.ui.widget.Panel;
import app.ui.widget.style.ConfigStore;
import inca.app.PolarisApp;
import inca.app.gui.map.MapPlacement;
import inca.app.gui.touch.screens.MapScreen;
import app.location2.LocationItem;
import app.core.io.TimerNode;
import app.core.io.IncaTimer;

/**
 * Pins one location item on the map and floats a bubble screen above the pin. attachBubble must
 * run before the screen is resumed, because onResumed uses pinItem and bubbleScreen without a null
 * check.
 */
public class PinBubbleScreen extends MapScreen {
    /**
     * Set once the bubble has been added. It also decides whether onShow pops the screen.
     */
    private boolean bubbleShown = false;
    private int pinHeight;
    private LocationItem pinItem;
    private BubbleBaseScreen bubbleScreen;
    private TimerNode hideTimer;
    private boolean  alignmentEnabled = true;
    protected final void onClose2() {
    	
    }
    public final boolean openItem(LocationItem item, boolean forward) {
    	return false;
    }
    public final int nextIndex(Panel container, int currentKeys, int poll) {
    	super.nextIndex(container, currentKeys, poll);
        LayersContainer layers = getCenter();
        // Bubble placement runs only when the bit for the Bubble layer is set in currentKeys.
        boolean touchSet = bubbleScreen != null && ((currentKeys & (1 << layers.getLayerIndex((Object) "Bubble"))) != 0);
        if(touchSet){
        	bubbleScreen.setSize(bubbleScreen.getPreferredSize());
        	bubbleScreen.setX(bubbleScreen.sideMargin);
        	bubbleScreen.setY(bubbleScreen.topOffset);
        }
        // Always returns 0, whatever the base class returned.
        return 0;
    }
    public final void onResumed() {
    	super.onResumed();
        this.app.selectLocation(pinItem, (byte) 1, false);
        // The pinned item stays blacklisted while the screen is resumed. onPause clears it.
        pinItem.setBlacklisted(true);
        updateSize(getScreenWidth(), getScreenHeight());
        if(!bubbleShown){
        	pinItem.setUpdatedTime();
        	addToCenter("Bubble", bubbleScreen);
        	bubbleShown = true;
        }
        if(bubbleScreen != null){
        	bubbleScreen.show();
        }
        app.setMenuVisible(false);
    }
	public final void onPause() {
		super.onPause();
		pinItem.setBlacklisted(false);
	}
    public final void attachBubble(LocationItem item, BubbleBaseScreen bubble) {
        this.pinItem = item;
        this.bubbleScreen = bubble;
        bubbleScreen.attach(app, this);
        bubbleScreen.prepare();
        ScreenStack.push(this);
        ScreenStack.refreshTop();
    }
    public final void updateSize(int width, int height) {
    	super.updateSize(width,  height);
        if(bubbleScreen != null){
	        bubbleScreen.layout(width, height);
	        LocationItem owner = bubbleScreen.getItem();
	        // Each resize centers the map again on the bubble's own item at that item's zoom
	        // level.
	        app.applyPlacement(new MapPlacement(owner, owner.getZoomLevel(), (byte)1), true);
	        int bubbleHeight = bubbleScreen.getPreferredSize().getHeight();
	        int marginY = bubbleScreen.getMarginY();
	        int marginX = bubbleScreen.getMarginX();
	        // Keep the bubble above the pin; scroll the map when it does not fit in the upper half.
	        int total = pinHeight + bubbleHeight + marginY;
	        // With height 800, pin 40, bubble 200 and margin 10, total 250 is under 400, so
	        // topOffset is 400 - 200 - 40 = 160. With a 380 bubble, total is 430, topOffset is 10
	        // and the map scrolls by 400 - 430 = -30.
	        if(total < (height >> 1)){
	        	bubbleScreen.topOffset = (height >> 1) - bubbleHeight - pinHeight;
	        }
	        else {
	        	bubbleScreen.topOffset = marginY;
	        	mapComponent.scrollVertical(0, (height >> 1) - total, true);
	        }
        	bubbleScreen.sideMargin = marginX;
        	revalidate();
        }
    }
    public final void onHide() {
    	super.onHide();
        clearTooltip();
    }
    public final void onShow() {
    	super.onShow();
        IncaTimer.cancel(hideTimer);
        // Its first show (before onResumed adds the bubble) is the one attachBubble asks for.
        if (bubbleShown) ScreenStack.popScreen(true);
    }
    public final boolean isAccepted(int id) {
        // Only the tooltip timer is intercepted. It clears the tooltip, pops the screen unless an
        // overlay is showing, and returns false. Other ids go to the base class.
        if(hideTimer != null && id == hideTimer.id){
        	clearTooltip();
            hideTimer = null;
            if(!ScreenStack.hasOverlay()){
                ScreenStack.popScreen(true);
            }
            return false;
        }
        return super.isAccepted(id);
    }
    /**
     * Replaces the bubble with a tooltip. Clearing bubbleScreen makes updateSize and nextIndex skip
     * bubble placement.
     */
    public final void showBubble(String text) {
        if(bubbleScreen != null){
        	removeFromCenter(bubbleScreen);
        	bubbleScreen = null;
        }
        setNotificationOwner(new Tooltip(this, text, null, false, 1, 0));
        // Passing the old timer node lets a repeated call reuse it. The 2000 value is the delay
        // before isAccepted sees the timer id.
        hideTimer = IncaTimer.schedule(hideTimer, this, 2000);
    }
    public final void deactivate() {
        // After this call getAlignment returns -1 for the rest of the screen's life.
        this.alignmentEnabled = false;
    }
    public final byte getAlignment() {
        if (this.alignmentEnabled) {
            return super.getAlignment();
        }
        return -1;
    }
    public PinBubbleScreen() {
        super(PolarisApp.instance, 515, false);
        gap = 5;
        this.mapComponent.setMode((byte)1, true);
        mapComponent.mode = 0;
        this.stopFollowing();
        ConfigStore conf = ConfigStore.getStore();
        // Pin height comes from the key ShareSavebubblePinH with a null section and feeds the
        // bubble's vertical placement.
        this.pinHeight = conf.getInt("ShareSavebubblePinH", null);
    }
}

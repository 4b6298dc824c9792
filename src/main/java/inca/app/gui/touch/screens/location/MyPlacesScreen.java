/*
 * Lists address-book places under four filters (all, saved, recent, received), chosen by a button
 * bar beside the list. The static tab holds the filter across instances. buildButtons selects the
 * matching button, and reloadItems builds a fresh list model from the entries with the matching
 * type codes. Button commands 1007–1010 switch the tab. Row commands 1012 and 1013 from the cell
 * factory open weather details or place the item on the map. When AppSettings.sequenceNumber is -1
 * the list and buttons are never built, and the list-dependent methods return early.
 */
package inca.app.gui.touch.screens.location;

import app.ui.layout.BaseScreen;
import app.ui.layout.Notification;
import app.ui.layout.ScreenStack;
import app.ui.TextArea;
import app.ui.layout2.DirectionalItem;
import app.ui.layout2.SingleSelectionGroup;
import app.ui.list.widget.VirtualListPanel;
import ui.touch.TouchContainer;
import app.screen.SkinRenderer;
import app.screen.UiFactory;
import app.ui.widget.Command;
import app.ui.widget.Panel;
import app.ui.widget.anim.Animated;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.geom.Dimension;
import app.ui.widget.layout.BorderLayout;
import app.ui.widget.layout.GridLayout;
import app.ui.widget.model.ItemModel;
import inca.app.PolarisApp;
import inca.app.gui.map.MapPlacement;
import inca.app.gui.touch.screens.TouchScreen;
import inca.app.gui.touch.screens.details.WeatherDetailsScreen;
import inca.app.gui.touch.screens.mainmap.MapScreen;
import inca.app.gui.touch.screens.routeplanner.RoutePlannerScreen;
import inca.app.addressbook.AppSettings;
import app.location2.LocationItem;
import app.lookup.StringTable;

public class MyPlacesScreen extends TouchScreen {

	/**
	 * Last notification offset seen by onEvent. Starting at -1 makes the first offset trigger a
	 * relayout.
	 */
	private int lastItemCount = -1;
    private DirectionalItem separator;
    protected VirtualListPanel list;
    /**
     * When true, list, listRenderer and buttonPanel stay null. Every method that touches the list
     * checks this flag first.
     */
    private boolean unavailable;
    private Panel buttonPanel;
    private Panel content;
    private boolean active;
    private LocationItem items[];
    private MyPlacesCellFactory listRenderer;
    /**
     * Static, so the chosen filter survives new instances. 0 is all, 1 saved, 2 recent and 3
     * received.
     */
    private static byte tab = 0;

	public MyPlacesScreen() {
		super(PolarisApp.instance, 552);
		setStyleName("MyPlacesScreen");
		unavailable = AppSettings.sequenceNumber == -1L;
		content = new Panel(new BorderLayout());
		if(!unavailable){
			list = new VirtualListPanel();
			list.setStyleName("MyPlacesList");
			listRenderer = new MyPlacesCellFactory(this);
			list.setCellFactory(listRenderer);
			TouchContainer container = new TouchContainer(list, true);
			content.add("Center", container);
	        buttonPanel = buildButtons();
	        // The button bar sits below the list in portrait and to the right in landscape.
	        content.add(isPortrait() ? "South" : "East", buttonPanel);
			setContent(content);
	        TextArea text = new TextArea();
	        text.setStyleName("MyPlacesEmptyList");
	        text.setAlign(2);
	        text.setAutoGrow(true);
	        text.setText(StringTable.get(591));
	        list.setEmptyView(text);
		}
		// Built even when the screen is unavailable, because nextIndex always uses it.
		separator = new DirectionalItem(null, null, "MyPlacesPortraitBtnSeparator");
	}
	
	/**
	 * Lays the content out again only when the notification's offset changes, not on every
	 * animation event.
	 */
	public final boolean onEvent(Animated animated) {
		boolean retval = super.onEvent(animated);
		Notification multitask = getNotification();
		if(content != null && multitask == animated){
			int count = multitask.offset;
			if(lastItemCount != count){
				relayout(content);
				lastItemCount = count;
			}
		}
		return retval;
	}
	
	private Panel buildButtons() {
        boolean portrait = this.isPortrait();
        final SingleSelectionGroup group = new SingleSelectionGroup();
        // The grid arguments swap between orientations so the four buttons line up along the bar
        // in both.
        Panel panel = new Panel(new GridLayout(portrait ? 1 : 4, portrait ? 4 : 1));
        String name = portrait ? "MyPlacesPortraitBtn" : "MyPlacesLandscapeBtn";
        boolean mirrored = SkinRenderer.getInstance().isMirrored();
        DirectionalItem savedButton = new DirectionalItem((new Command(null, 1007)), this, name);
        savedButton.addItem(2, (StringTable.get(612)), 1);
        savedButton.setSelectionListener(group);
        // Recent and all get edge styles in portrait, and those styles trade sides when the skin
        // is mirrored.
        DirectionalItem recentButton = new DirectionalItem((new Command(null, 1008)),
                                           this,
                                          portrait ? (mirrored ? "MyPlacesPortraitLeftBtn" : "MyPlacesPortraitRightBtn") : "MyPlacesLandscapeBtmBtn");
        recentButton.addItem(2, (StringTable.get(583)), 1);
        recentButton.setSelectionListener(group);
        DirectionalItem receivedButton = new DirectionalItem((new Command(null, 1009)), this, name);
        receivedButton.addItem(2, (StringTable.get(584)), 1);
        receivedButton.setSelectionListener(group);
        DirectionalItem allButton = new DirectionalItem((new Command(null, 1010)),
                                           this,
                                          portrait ? (mirrored ? "MyPlacesPortraitRightBtn" : "MyPlacesPortraitLeftBtn") : "MyPlacesLandscapeTopBtn");
        allButton.addItem(2, (StringTable.get(613)), 1);
        allButton.setSelectionListener(group);

        // Display order is all, received, saved, recent, which differs from the tab numbering.
        panel.append(allButton);
        panel.append(receivedButton);
        panel.append(savedButton);
        panel.append(recentButton);
        // A tab value outside 0–3 leaves no button selected.
        switch (tab) {
	        case 0:
	        	group.select(allButton);
	        	break;
	        case 1:
	        	group.select(savedButton);
	        	break;
	        case 2:
	        	group.select(recentButton);
	        	break;
	        case 3:
	        	group.select(receivedButton);
	        	break;
        }

        return panel;
    }
	
	private void reloadItems() {
		// Place type codes: 60 saved, 62 recent, 64 received.
		byte filter[];
		switch(tab){
		case 0:
			// The all tab asks for recent, saved and received entries in one call.
			filter = new byte[3];
            filter[0] = 62;
            filter[1] = 60;
            filter[2] = 64;
            items = app.addressBook.collectEntries(filter);
			break;
		case 1:
            items = app.addressBook.collectEntries(new byte[] {60});
			break;
		case 2:
            filter = new byte[1];
            filter[0] = 62;
            items = app.addressBook.collectEntries(filter);
			break;
		case 3:
            filter = new byte[1];
            filter[0] = 64;
            items = app.addressBook.collectEntries(filter);
			break;
        // Any other tab gets an empty array, so the list shows its empty view with string 591.
        default:
            items = new LocationItem[0];
            break;
		}

        // Each reload installs a new model rather than changing the old one.
        list.setModel(new ItemModel(items));
        refreshView();
	}
	/** After the list got a new model: the content is laid out again and the screen repainted. */
	private void refreshView() {
		if (content != null) {
			content.revalidate();
		}
		repaint();
	}

	/**
	 * Each call reloads the items and pushes this screen again.
	 */
	public final void setActive(boolean active){
		this.active = active;
		if(!unavailable){
			reloadItems();
		}
		ScreenStack.push(this);
		// Shown as the details screen shows itself after its push.
		ScreenStack.refreshTop();
	}
	
	 public final void onResumed() {
    	if(active){
            // Header is rebuilt on resume only after setActive(true) has run.
            setHeader(UiFactory.getInstance2().updateTitleBar(false, false, !isPortrait()), (byte) 1);
            getHeader(false).setHeaderMode(isPortrait() ? 2 : 8);
    	}
        // Reloads on every resume, so entries added elsewhere appear when returning here.
        reloadTab();		
        super.onResumed();

        setCustomLayer(separator);
    }
    
    /**
     * Navigation keys go to the list only when it has rows. Otherwise false lets the caller handle
     * them.
     */
    public final boolean consumesKey(int rawKey) {
    	if(unavailable){
    		return false;
    	}
        if (list.getModel().getSize() > 0 && ((rawKey == BaseScreen.ORIENT_TOP) || (rawKey == BaseScreen.ORIENT_BOTTOM) || (rawKey == BaseScreen.ORIENT_CENTER) || (rawKey == BaseScreen.ORIENT_RIGHT) || (rawKey == BaseScreen.ORIENT_LEFT))) {
            list.setFocused(true);
            list.handleKey(rawKey);
            return true;
        }

        return false;
    }
 
    /**
     * Releases are taken only for top, bottom and center, not left or right.
     */
    public final boolean consumesKeyRelease(int rawKey) {
    	if(unavailable){
    		return false;
    	}
        if (list.getModel().getSize() > 0 && ((rawKey == BaseScreen.ORIENT_TOP) || (rawKey == BaseScreen.ORIENT_BOTTOM) || (rawKey == BaseScreen.ORIENT_CENTER))) {
            list.setFocused(true);
            list.handlePress(rawKey);
            return true;
        }

        return false;
    }
    public final void reloadTab() {
    	if(unavailable){
    		return;
    	}
        items = null;
        reloadItems();
        setContent(content);
        // Each reload puts the selection back on the first row.
        list.setSelectedIndex(0);
    }
    
	/**
	 * The base class sees the command first. A command it consumes is not handled again here.
	 */
	public final void onCommand(CommandEvent event) {
		super.onCommand(event);
		if(event.isConsumed()){
			return;
		}
		int id = event.getCommand().getId();
		LocationItem item;
		switch(id){
		case 1007:
			// Pressing the already active filter does nothing. Only a change reloads.
			if(tab != 1){
				tab = 1;
				reloadTab();
			}
			break;
		case 1008:
			if(tab != 2){
				tab = 2;
				reloadTab();
			}
			break;
		case 1009:
			if(tab != 3){
				tab = 3;
				reloadTab();
			}
			break;
		case 1010:
			if(tab != 0){
				tab = 0;
				reloadTab();
			}
			break;
		case 1012:
		{
			// Reads the item at the model's selected index and hands it to screen 540.
			item = (LocationItem) list.getModel().getItem(list.getModel().getSelectedIndex());
			((WeatherDetailsScreen) app.getScreen(540)).setActionListener(item);
		}
			break;
		case 1013:
		{
            item = (LocationItem)list.getModel().getItem(list.getModel().getSelectedIndex());
            if(item != null){
                item.getZoomLevel();
				// Centers the map on the item first. Without a place screen, the item replaces the
				// displayed entry, the stack is cleared and map screen 501 gets it as pending.
				// With one, an unresolved item is fetched before the place screen is told.
				app.applyPlacement(new MapPlacement(item, (byte)1, true), true);
                if (app.getPlaceScreen() == null) {
                    app.addressBook.replaceDisplayedEntry(item, false, !app.navigationStarted);
                    ScreenStack.clearStack();
                    ((MapScreen) app.getScreen(501)).setPendingPlace(item);
                } else {
                    if (!item.resolved) {
                        app.fetchLocation(item);
                    }
                    app.getPlaceScreen().onPlaceSelected(item);
                }
            }
		}
			break;
		default:
			// Unknown ids return without consuming, so the event stays open to other handlers.
			return;
		}
		event.consume();
	}
	
    public final void updateSize(int width, int height) {
    	super.updateSize(width, height);
        Panel title = UiFactory.getInstance2().updateTitleBar(false, false, !isPortrait());
        isPortrait();
        setHeader(title, (byte) 1);
        getHeader(false).setHeaderMode(isPortrait() ? 2 : 8);
        if(buttonPanel != null){
            // The old bar is removed and a new one built, so the orientation-specific layout and
            // styles apply after a resize.
            content.remove(buttonPanel);
        }
        buttonPanel = buildButtons();
        content.add(isPortrait() ? "South" : "East", buttonPanel);
        content.revalidate();
        
    }    
    public final void onAfterShow() {
    	super.onAfterShow();
        RoutePlannerScreen.promptRouteSuggestion(this.app);
    }
    /**
     * Switches to the received filter and reloads it.
     */
    public final void showReceived(byte tab) {
    	this.tab = 3;
    	reloadTab();
    }
    public final byte getAlignment() {
        return -1;
    }
	public final int nextIndex(final Panel container, final int currentKeys, final int poll) {
        int retval = super.nextIndex(container,currentKeys,poll);
        
        // In portrait the separator sits directly above the button bar.
        if(isPortrait()){
            separator.setVisible(true);
            int offset = separator.getY();
            int space = separator.getStyle().getBorder().parts[8].getPartHeight();
            // The separator's y is set only while it is still 0, so it keeps its first position.
            // Its size is updated on each call. With screen height 800, bar height 80 and part
            // height 6, y is 714.
            if(0 == offset){
                int top = getScreenHeight() - (buttonPanel != null ? buttonPanel.getPreferredSize().getHeight() : 0) - space;
                separator.setX(0);
                separator.setY(top);                
            }
            separator.setSize(new Dimension(getScreenWidth(), space));
        }else{
            separator.setVisible(false);
        }
        
		return retval;
	}
}

/*
 * Carousel entry that, when asked whether it is focusable, builds its child widgets once from the
 * configured widget set named by the WIDGET_SET parameter. It then saves the action handler's
 * current items and swaps in those children, registers itself as a pen-state listener and sets a
 * timeout. When begin() is called back, it restores the saved items, unregisters itself and resets
 * the timeout. loadProperties must run before isFocusable, because isFocusable reads params and
 * owner.
 */
package widgets;

import app.lookup.ImageCache;
import app.lookup.BitmapCache;

import app.ui.widget.ToolkitImage;
import app.ui.layout.Widget;
import app.text.callback.PenStateListener;
import app.ui.layout.AnimationConfig;

import inca.app.resources.AppConfigProvider;

import java.util.Hashtable;
import java.util.Vector;

public class CarouselWidget extends Widget implements PenStateListener{
	private     Hashtable   params;
	private     Widget[]    carouselWidgets = null;
	private     Widget[]    savedWidgets = null;
	private     String      description;
	private     String      imagePrefix;
	private     ToolkitImage      icon;
	private     ToolkitImage      disabledIcon;
	private     int         carouselWaitId;
	private 	Object		owner;
	private     boolean     carouselActive = false;
	
	/**
	 * Reads DESC and IMAGE_PREFIX from the parameters and derives both icon names from the prefix;
	 * a prefix "p" gives "p.png" and "p_dis.png". The widget starts hidden.
	 */
	public boolean loadProperties(Object obj, Hashtable ht) {
		carouselWaitId = AnimationConfig.getAnimDuration("CarouselWait");
		visible = false;
		params = ht;
		owner = obj;
		description = (String) params.get("DESC");
		imagePrefix = (String) params.get("IMAGE_PREFIX");
		icon = loadImage(imagePrefix+".png", true);
		disabledIcon = loadImage(imagePrefix+"_dis.png", true);
		return true;
	}

	/**
	 * Looks in BitmapCache first and asks ImageCache only when that returns null.
	 */
	protected ToolkitImage loadImage(String fileName, boolean reuse) {
		ToolkitImage image = null;
		image = BitmapCache.loadBitmap(fileName);
		if (image == null) {
			image = ImageCache.getImage(fileName, true);
		}
		return image;
	}
	
	public boolean isFocusable() {
		// The child widgets are created on the first call only and reused on later calls.
		if(carouselWidgets == null) {

			String widgetSetName = (String) params.get("WIDGET_SET");
			
			carouselWidgets = Widget.createWidgets
			   (AppConfigProvider.getInstance().getConfig().getWidgetSet(widgetSetName)
					    ,manager, owner);
		}
    	// The carouselActive flag stops a second call, made while the carousel is open, from
    	// overwriting savedWidgets with the carousel's own items.
    	if (carouselWidgets != null && actionHandler != null && !carouselActive) {
			savedWidgets = actionHandler.getItems();
			carouselActive = true;
			actionHandler.addListener(this);
			actionHandler.replaceItems(carouselWidgets);
			actionHandler.setTimeout( carouselWaitId );
    	}
		// Always returns false, so the entry itself never takes focus; the call only opens the
		// carousel.
		return false;
	}

	public void setDepth(int depth) {
	}

	public String getLabel() {
		return description;
	}

	public ToolkitImage getNormalImage() {
		return icon;
	}

	public ToolkitImage getSelectedImage() {
		return disabledIcon;
	}

	public int getAnchor() {
		return 0;
	}

	public Vector getSelectionFrames() {
		return null;
	}

	public String getDescription() {
		return null;
	}

	public void visit(Widget widget) {
	}

	public void finish() {
	}

	/**
	 * Undoes the swap made in isFocusable by putting back savedWidgets. Clearing carouselActive
	 * lets the next isFocusable call open the carousel again.
	 */
	public void begin() {
    	carouselActive = false;
    	actionHandler.removeListener(this);
  		actionHandler.resetItems(savedWidgets);
  		actionHandler.setTimeout(AnimationConfig.getAnimDuration("CarouselWait"));
	}

	public void enter(Widget widget) {
	}

	public void exit(Widget widget) {
	}    
}

/*
 * Provides the shared base for a bubble panel that floats above a pinned map location. The
 * constructor reads portrait and landscape X/Y margins from the given config section. attach then
 * stores the host and owner and lays the panel out at the owner's size. layout picks the
 * orientation and content width that calcPreferredSize and the margin getters depend on. The
 * owning screen writes sideMargin and topOffset and reads them back to place the panel.
 */
package inca.app.gui.touch.screens.location;

import app.ui.widget.Panel;
import app.ui.widget.Toolkit;
import app.ui.widget.style.ConfigStore;
import app.ui.widget.geom.Dimension;
import inca.app.PolarisApp;
import app.location2.LocationItem;

public abstract class BubbleBaseScreen extends Panel {
	protected PolarisApp host;
	private int portraitMarginX;
	private int landscapeMarginX;
	private int portraitMarginY;
    /**
     * Margins come from the keys L_Xmargin, L_Ymargin, P_Xmargin and P_Ymargin of the section
     * passed to the constructor.
     */
    private int landscapeMarginY;	
	protected boolean landscape;
	private int contentWidth;
	/**
	 * Written by PinBubbleScreen.updateSize and read back in its nextIndex as the panel's x and y.
	 */
	public int sideMargin;
	protected LocationItem item;
	public int topOffset;
	protected PinBubbleScreen owner;
    public BubbleBaseScreen(LocationItem item, String sectionName) {
        this.item = item;
		ConfigStore config = ConfigStore.getStore();
        this.landscapeMarginX = config.getInt(sectionName, "L_Xmargin");
        this.landscapeMarginY = config.getInt(sectionName, "L_Ymargin");
        this.portraitMarginX = config.getInt(sectionName, "P_Xmargin");
        this.portraitMarginY = config.getInt(sectionName, "P_Ymargin");
    }
	public void attach(PolarisApp host, PinBubbleScreen owner) {
		this.host = host;
		this.owner = owner;
		Toolkit toolkit = Toolkit.getDefault();
		layout(toolkit.getWidth(owner), toolkit.getHeight(owner));
	}
	public void show(){
		
	}
	public void prepare(){
		
	}
	public void layout(int width, int height){
		// A square size counts as portrait.
		this.landscape = width > height;
		// The margin is taken off both sides, so with width 480, height 320 and a landscape X
		// margin of 20, contentWidth is 480 - 40 = 440.
		this.contentWidth = landscape ? (width - (landscapeMarginX << 1)) : (width - (portraitMarginX << 1));
	}
	public final int getMarginX(){
		return landscape ? landscapeMarginX : portraitMarginX;
	}
	public final int getMarginY(){
		return landscape ? landscapeMarginY : portraitMarginY;
	}
    public final LocationItem getItem(){
        return item;
    }
	/**
	 * Keeps the height from the inherited calculation and replaces only the width. This gives 0
	 * until layout has run.
	 */
	protected final Dimension calcPreferredSize() {
		Dimension insets = super.calcPreferredSize();
		insets.setWidth(contentWidth);
		return insets;
	}
}

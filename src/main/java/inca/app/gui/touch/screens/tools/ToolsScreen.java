/*
 * Lays out a fixed set of ToolsButtons in a grid sized to the screen width, and rebuilds the
 * layout whenever the size changes. buildButtons creates the buttons once per orientation and
 * caches them. buildLayout works out the number of columns from the available width and the button
 * size, puts the complete rows in buttonGrid and the leftover buttons in overflowGrid. updateSize
 * empties every container before calling buildLayout again, then refreshes the title bar, and
 * onResumed refreshes the title bar the same way.
 */
package inca.app.gui.touch.screens.tools;

import app.lookup.BitmapCache;
import app.lookup.StringTable;
import inca.app.PolarisApp;
import inca.app.addressbook.AppSettings;
import inca.app.resources.AppConfigProvider;
import inca.app.gui.touch.screens.TouchScreen;
import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.Panel;
import app.ui.widget.Toolkit;
import app.ui.widget.geom.Dimension;
import app.ui.widget.layout.BorderLayout;
import app.ui.widget.layout.FlowLayout;
import app.ui.widget.layout.GridLayout;
import app.ui.widget.style.ConfigStore;
import app.ui.widget.style.Style;
import app.screen.UiFactory;
import ui.touch.TouchContainer;

import java.util.Vector;

/**
 * Screen that implements the Tools screen buttons
 *  
 */
public class ToolsScreen
extends TouchScreen {

	/**
	 * A single container is kept for the life of the screen. updateSize releases it and buildLayout
	 * fills it again.
	 */
	private TouchContainer centerContainer = new TouchContainer(
	        new FlowLayout(FlowLayout.Y_AXIS), true);

	/**
	 * buttonGrid is created once in the constructor; overflowGrid is created only when some
	 * buttons do not fill a row, and keeps its last value afterwards.
	 */
	private Panel buttonGrid, overflowGrid;
	
    private Vector portraitButtons, landscapeButtons;

	/**
	 * The first entry of the "size" array for the current orientation's button style.
	 */
	private int buttonSize;

	public ToolsScreen() {
		
		// Create and set the display
		super(PolarisApp.instance, 555);
		buttonGrid = new Panel();
		setLayout(new BorderLayout());
		buildLayout();
	}

	private void buildLayout() {
		
        boolean portrait = isPortrait();
        
		setName(portrait ? "ToolsScreenPortrait" : "ToolsScreenLandscape");

		String containerName = portrait?"ToolsScreenPortraitCenterContainer"
				 : "ToolsScreenLandscapeCenterContainer";		

		centerContainer.setName(containerName);
		
		buttonSize = ConfigStore.getInstance().getIntArray( 
		        portrait?
	                 "ToolsScreenBtnPortrait": "ToolsScreenBtnLandscape",
	                 "size")
	                 [0];
		
		
		// Used only for sizing here; the list always has at least seven buttons, so element 0
		// exists.
		Vector components = buildButtons();
		
		int panelMargins = horizontalPadding(buttonGrid);
		int screenWidth = Toolkit.getInstance().getWidth(this) - panelMargins;

		int buttonMargins = horizontalPadding((ToolsButton)components.elementAt(0));
		int centerMargins = horizontalPadding(this) + horizontalMargin(this) + 
		        horizontalPadding(centerContainer) + horizontalMargin(centerContainer);
		// Example: width 480 with no panel margin, centre margins 20, button size 100 and button
		// margins 10 give 460/110 = 4, capped to 3 in portrait.
		int columns = (screenWidth - centerMargins) / (buttonSize + buttonMargins);
		columns = portrait?Math.min(3, columns) : Math.min(4, columns);
		
		// Integer division keeps only full rows; with 8 buttons and 3 columns, rows is 2 and
		// iListLen is 6, leaving 2 buttons for the overflow grid.
		int rows = components.size() / columns;

		buttonGrid.setLayout(new GridLayout(rows, columns));

		int iListLen = rows * columns;
		
		// Returns the same cached vector as before, so the grids receive the same button instances
		// that were used for sizing.
		components = buildButtons();
		for(int j = 0;j < iListLen;j ++){
			ToolsButton btn = (ToolsButton)components.elementAt(j);
			buttonGrid.addComponent(btn);
		}
		centerContainer.addComponent(buttonGrid);
		
		// Buttons that do not fill a whole row go into a separate grid
		if(components.size() > iListLen) {
			ToolsButton btn = (ToolsButton)components.elementAt(0);
			// Four columns, the full screen width, and one button high plus that button's top and
			// bottom margins.
			overflowGrid = new Panel(new GridLayout(4));
			overflowGrid.setSize(new Dimension(Toolkit.getInstance().getWidth(this), btn.getSize().getHeight() + (btn.getMargins().getMargin(0) + btn.getMargins().getMargin(2))));
			overflowGrid.getMargins().setSide(0, btn.getMargins().getMargin(0));
            for(int j = iListLen; j < components.size(); j++){
            	btn = (ToolsButton)components.elementAt(j);
            	overflowGrid.addComponent(btn);
            }
            centerContainer.addComponent(overflowGrid);
		}

		// Add the center container to the layer
		addComponentToLayer((Object) "Center", centerContainer);
	}
	
    /**
     * Both grids and the centre container are emptied first, so buildLayout can re-add the cached
     * buttons without leaving them in their old parents.
     */
    public final void updateSize(int width, int height) {
        super.updateSize(width, height);
        removeComponent(buttonGrid);
        if(overflowGrid != null) {
        	removeComponent(overflowGrid);
            overflowGrid.removeAll();
        }
        buttonGrid.removeAll();
        
        centerContainer.removeAll();
        removeComponent(centerContainer);
        
        buildLayout();
        // Uses the same title bar update as onResumed, so the header matches the new orientation.
        Panel titlePanel = UiFactory.getInstance2().updateTitleBar(false, false, !isPortrait());
       setHeader(titlePanel, (byte) 1);
       getHeader(false).setAnchor(isPortrait()? 2 : 8); 
    }

	/**
	 * Buttons are built once per orientation: an empty cache slot gets a new vector, which is
	 * filled and stored here.
	 */
	private Vector buildButtons(){
        Vector buttons = null;
        boolean portrait = isPortrait();
        if(portrait){
            if(portraitButtons == null){
                buttons = new Vector();           
            }
            else {
                buttons = portraitButtons;
            }
        } else {
            if(landscapeButtons == null){
                buttons = new Vector();
            }
            else {
                buttons = landscapeButtons;
            }
        }
                
        if(buttons.size() == 0){
            AppConfigProvider appConfigs = AppConfigProvider.getInstance();
            // The config flag adds My Account first; a non-null AppSettings.cachedTileKeys adds
            // the profiles button before About, giving 7 to 9 buttons.
            boolean b = appConfigs.getConfig().getBoolean("SHOW_MY_ACCOUNT_OPTION");
            if(b == true){
                buttons.addElement(new ToolsButton(new Command(StringTable.getString(564),
                        100075), this, 
                        BitmapCache.getBitmap("/i/tools/tools_btn_my_account_icon.png")));
            }
            buttons.addElement(new ToolsButton(new Command(StringTable.getString(16), 
                    100078), this, 
                    BitmapCache.getBitmap("/i/tools/tools_btn_call_icon.png")));
            buttons.addElement(new ToolsButton(new Command(StringTable.getString(32), 
                    100068), this, 
                    BitmapCache.getBitmap("/i/tools/tools_btn_settings_icon.png")));
            buttons.addElement(new ToolsButton(new Command(StringTable.getString(563), 
                    100074), this, 
                    BitmapCache.getBitmap("/i/tools/tools_btn_minimize_icon.png")));
            buttons.addElement(new ToolsButton(new Command(StringTable.getString(19), 
                    100070), this, 
                    BitmapCache.getBitmap("/i/tools/tools_btn_exit_icon.png")));
            buttons.addElement(new ToolsButton(new Command(StringTable.getString(17), 
                    100077), this, 
                    BitmapCache.getBitmap("/i/tools/tools_btn_help_icon.png")));
            if(AppSettings.cachedTileKeys != null){
                buttons.addElement(new ToolsButton(new Command(StringTable.getString(681), 
                        100094),
                        this, BitmapCache.getBitmap("/i/tools/tools_my_profiles.png")));
            }
            buttons.addElement(new ToolsButton(new Command(StringTable.getString(31), 
                    100076), this, 
                    BitmapCache.getBitmap("/i/tools/tools_btn_about_icon.png")));
            buttons.addElement(new ToolsButton(new Command(StringTable.getString(565),
                    100069), this, 
                    BitmapCache.getBitmap("/i/tools/tools_btn_support_icon.png")));
            
            // Caches the list only for the orientation it was built in, since button styles depend
            // on orientation.
            if(portrait){
                portraitButtons = buttons;
            } else {
                landscapeButtons = buttons;
            }
        }
                
        return buttons;
	}
	
	public final void onResumed() {
       Panel titlePanel = UiFactory.getInstance2().updateTitleBar(false, false, !isPortrait());
       setHeader(titlePanel, (byte) 1);
       getHeader(false).setAnchor(isPortrait()? 2 : 8);
       super.onResumed(); 
	}

    /**
     * Sums the margins on sides 1 and 3 of the component's style.
     */
    private static int horizontalPadding(Component comp) {
        Style margins = comp.getMargins();
        return margins.getMargin(1) 
             + margins.getMargin(3);
    }

	
	/**
	 * Sums the paddings on sides 1 and 3 of the same style.
	 */
	private static int horizontalMargin(Component comp) {
		   Style margins = comp.getMargins();
		   return margins.getPadding(1) 
		          +margins.getPadding(3);
		}

}

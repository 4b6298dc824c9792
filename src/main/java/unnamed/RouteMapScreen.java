/*
 * Shows a route on the map with a status bar along the top and thirteen menu buttons that page
 * through items, open menus or lists, or run map commands. setupLayout must run first, because it
 * builds the buttons and the bar geometry and puts the page counter left or right by
 * AppSettings.autoConnect. onStateChanged clears the commands, then adds either the mode-3 back
 * button or the item buttons, enabling each by the model's mode2, its changed flag, the current
 * page and the places. onMapReady moves marker 5 and relays out the hint text only when
 * model.ready is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RouteMapScreen extends MapScreen
{
	private int barHeight;
	private int leftX;
	private int rightX;
	private int labelWidth;
	private TextFont font;
	private TextLayout hintBox;
	private StringBuffer counterBuffer;
	private MenuItem[] itemButtons;
	private MenuItem backButton;
	private char[] titleChars;
	private TextLayout statusText;
	private ItemListScreen model;
	
	public RouteMapScreen(int x, ScreenContext screenContext)
	{
		super(x, screenContext, null);
		this.model = (ItemListScreen)screenContext;
		this.counterBuffer = new StringBuffer(16);
		this.inputLocked = true;
	}
	
	public final void setupLayout()
	{
		this.hintBox = new TextLayout(null, 2);
		this.font = AppSettings.quinaryIcon;
		// The bar holds two text lines plus two pixels, so a 12 px font gives 26.
		this.barHeight = (this.font.height << 1) + 2;
		this.leftX = 4;
		this.rightX = this.width - 4;
		this.leftX = this.leftX;
		this.rightX = this.rightX;
		this.titleChars = TextUtil.wrapResourceText(156, this.font, this.rightX - this.leftX);
		this.statusText = TextUtil.wrapResource(193, this.font, 2, this.rightX - this.leftX);
		// The counter slot is as wide as "888/888" plus 3. With autoConnect, rightX shrinks by
		// that width and labelWidth then holds the old rightX. Otherwise leftX grows and
		// labelWidth holds the old leftX, so labelWidth ends up as the slot's outer edge, not a
		// width.
		this.labelWidth = this.font.stringWidth("888/888") + 3;
		if(AppSettings.autoConnect)
		{
			int origRightX = this.rightX;
			this.rightX -= this.labelWidth;
			this.labelWidth = origRightX;
		}
		else
		{
			int origLeftX = this.leftX;
			this.leftX += this.labelWidth;
			this.labelWidth = origLeftX;
		}
		super.setPosition(this.barHeight, 0);
		// The content area starts below the bar, so its height is the screen's minus barHeight.
		this.setBounds(0, this.barHeight, this.width, this.height - this.barHeight);
		
		itemButtons = new MenuItem[13];
		itemButtons[0] = new MenuItem((short)466);
		itemButtons[1] = new MenuItem((short)409);
		itemButtons[2] = new MenuItem((short)410);
		itemButtons[3] = new MenuItem((short)402);
		itemButtons[4] = new MenuItem((short)404);
		itemButtons[5] = new MenuItem((short)372);
		itemButtons[6] = new MenuItem((short)398);
		itemButtons[7] = new MenuItem((short)436);
		itemButtons[8] = new MenuItem((short)375);
		itemButtons[9] = new MenuItem((short)345);
		itemButtons[10] = new MenuItem((short)346);
		itemButtons[12] = new MenuItem((short)405);
		itemButtons[11] = new MenuItem((short)393);
		backButton = new MenuItem((short)352, -1);
	}

    protected final void onStateChanged()
    {
    	this.updateLayout();
    	// In mode 3 only the back button and command 7 are added, and onItemActivated then handles
    	// presses through its pan branch.
    	if(this.mode == 3)
    	{
    		this.addCommand(7);
            this.addItem(this.backButton);
    		return;
    	}
    	
    	
        for(int i = 0; i < itemButtons.length; ++i)
        {
            if(itemButtons[i] != null)
            {
                this.addItem(itemButtons[i]);
                itemButtons[i].setEnabled(true);
            }
        }
        // Button 5's label is reset every time, then swapped to string 371 when mode2 is 0 or the
        // route has changed.
        itemButtons[5].setLabel(Strings.get(372));
        if(model.mode2 == 0 || ((RouteScreen)model).changed)
        {
            itemButtons[0].setEnabled(false);
            itemButtons[3].setEnabled(false);
            itemButtons[4].setEnabled(false);
            // A changed route turns button 12 off, while mode2 0 with no change leaves it on.
            itemButtons[12].setEnabled(!((RouteScreen)model).changed);
            itemButtons[5].setLabel(Strings.get(371));
            this.addCommand(6);
        }
        // With places, button 11 is enabled and given index 2; without them, button 10 takes index
        // 2 instead.
        if(super.places != null && super.places.length > 0)
        {
            itemButtons[11].setEnabled(true);
            itemButtons[11].setIndex(2);
        }
        else
        {
            itemButtons[11].setEnabled(false);
            itemButtons[10].setIndex(2);
        }
        if(((RouteScreen)model).changed)
        {
            itemButtons[2].setEnabled(false);
            itemButtons[1].setEnabled(false);
            itemButtons[5].setIndex(0);
        }
        else
        {
            // Button 2 needs a page before the current one and button 1 a page after it, so page
            // index 0 of 3 enables only button 1.
            itemButtons[2].setEnabled(model.currentPage.index > 0);
            itemButtons[1].setEnabled(model.currentPage.index < ItemData.count(model.currentPage) - 1);
            itemButtons[5].setIndex(1);
        }
        this.addCommand(11);
        this.addCommand(0);
    }

    /** Clears the commands, which onStateChanged then adds for the mode, as the place map's (499) clearCommands. */
    protected final void updateLayout() {
        this.clearCommands();
    }

    @Override
    public final void onMapStateChanged()
    {
    	// Setting ready means the next onMapReady call moves the marker and rebuilds the hint
    	// text.
    	model.ready = true;
    	this.onStateChanged();
        super.onMapStateChanged();
    }

    public final void onItemActivated(MenuItem item)
    {
        if(mode != 3)
        {
        	int index = -1;
        	for(int n = 0; n < itemButtons.length; ++n)
        	{
        		if(item == itemButtons[n])
        		{
        			index = n;
        			break;
        		}
        	}
        	
            if(index >= 0)
            {
                int r = 0;
                int reload = 0;
                // Every button except 5 turns map follow off before acting.
                if(index != 5)
                	this.setFollow(false);
                
                switch(index)
                {
                case 7:
                	this.showInfo();
                	break;
                case 3:
                	model.showMenu();
                	break;
                case 0:
                	r = model.nextPage();
	                reload = 1;
	                break;
                case 2:
	                if((r=model.navigate(false, false)) == 0)
	                    reload = 1;
	                break;
                case 1:
	                if((r=model.navigate(true, false)) == 0)
	                    reload = 1;
	                break;
                case 4:
               		model.openList();
               		break;
                case 11:
                	super.runCommand(6);
                	break;
                case 12:
                	model.showHelp();
                	break;
                case 9:
	                super.runCommand(4);
	                break;
                case 8:
                	super.runCommand(3);
	                break;
                case 5:
	                super.runCommand(0);
	                break;
                case 6:
	                super.runCommand(1);
	                break;
                case 10:
                	super.runCommand(5);
                	break;
                }
                
                // r comes from the paging calls: 1 shows the noRouteText dialog and -1 an error.
                // Otherwise a successful page change sets ready and reloads through onMapReady.
                if(r == 1)
                {
                    this.cursorVisible = false;
                    this.showDialog(this, noRouteText, null, 0);
                    return;
                }
                else if(r == -1)
                {
                    mapControl.showError((String)null, 0);
                    return;
                }
                else if(reload != 0)
                {
                	model.ready = true;
                    this.onMapReady(true);
                    return;
                }
                else
                	return;
            }
            else
                super.onItemActivated(item);
        }
        else
        {
        	// In mode 3, an item at index 7 finishes the pan and the back button exits pan mode.
        	switch(indexOf(item))
        	{
        	case 7:
        		finishPan();
        		break;
        	default:
        		if(item == backButton)
        		{
        			exitPanMode();
        		}
        		break;
        	}
        }
    }

    protected final void paintContent(Graphics g)
    {
        super.paintItems(g);
        // The status bar is repainted only when the clip reaches into it.
        if(g.getClipY() < this.barHeight)
        	this.paintStatusBar(g);
    }

    protected final void paintStatusBar(Graphics g)
    {
        g.setColor(4477012);
        g.fillRect(0, 0, this.width, this.barHeight);
        g.setColor(14082275);
        g.drawLine(0, 0, this.width, 0);
        g.drawLine(0, this.barHeight - 1, this.width, this.barHeight - 1);
        
        g.setColor(16777215);
        
        // Text is centred vertically in the bar and anchored 0x11 (TOP | HCENTER) at the bar's
        // middle column.
        int y = (this.barHeight - this.font.height) / 2;
        int centerX = this.width / 2;
        
        // Alert text overrides everything else and a changed route shows the title. Otherwise the
        // counter and hint show when model.hasNext() is true, or the status text when it is not.
        if(this.alertBox.hasText())
        {
            this.alertBox.drawLine(g, AppSettings.quinaryIcon, centerX, y, 0x11);
            return;
        }
        else
        {
            if(((RouteScreen)model).changed)
            {
                this.font.drawChars(this.titleChars, g, centerX, y, 0x11);
                return;
            }
            if(model.hasNext())
            {
                int x = AppSettings.autoConnect ? this.rightX : this.leftX;
        		g.drawLine(x, 0, x, this.barHeight - 1);
                g.setColor(16777215);
                this.counterBuffer.setLength(0);
                this.counterBuffer.append(model.currentPage.index + 1);
                this.counterBuffer.append('/');
                this.counterBuffer.append(ItemData.count(model.currentPage));
                y = (this.barHeight - this.font.height) / 2;
                // x is the midpoint of the counter slot's two edges, so edges 196 and 236 give
                // 216.
                if(AppSettings.autoConnect)
                	x = rightX+labelWidth >> 1;
                else
                	x = this.labelWidth + this.leftX >> 1;
                this.font.drawString(this.counterBuffer.toString(), g, x, y, 0x11);
                
                int x1 = 0;
                int textLayout5 = 0;
                if(AppSettings.autoConnect)
                {
                	x1 = this.leftX;
                	textLayout5 = 0x14;
                }
                else
                {
                	x1 = this.rightX;
                	// The hint is anchored LEFT | TOP (0x14) at leftX with autoConnect, else RIGHT
                	// | TOP at rightX, on the side away from the counter.
                	textLayout5 = 8|16;
                }
                if(this.hintBox.rewind())
	                for(y = (this.barHeight - this.font.height * this.hintBox.charCount) / 2; this.hintBox.drawLine(g, this.font, x1, y, textLayout5) >= 0; y += this.font.height) {}
            }
            else if(this.statusText != null && this.statusText.rewind())
            {
                if(this.statusText.charCount <= 1)
                {
                    this.statusText.drawLine(g, this.font, centerX, y, 0x11);
                    return;
                }
                // Multiple status lines start a third of the spare height down, so a bar of 30
                // with a font of 12 gives y 2, and negative values are clamped to 0.
                y = (this.barHeight - 2 * this.font.height) / 3;
                if(y < 0)
                    y = 0;
                for(; this.statusText.drawLine(g, this.font, centerX, y, 0x11) >= 0; y += this.font.height) {}
            }
        }
    }

    protected final void onMapReady(boolean force)
    {
    	// Clearing ready afterwards makes later reloads skip the marker and hint work until
    	// something sets it again.
    	if(model.ready)
    	{
            Marker marker = markers[5];
            marker.setLocation(model.getCost(), model.getValue());
            marker.state = 1;
    		
    		String distance = model.getName();
    		this.hintBox.setText(distance);
            TextUtil.layoutText(this.hintBox, this.font, 2, this.rightX - this.leftX);
            
            model.ready = false;
    	}
    	
    	super.reload(force);
    }

    protected final void handleKey(int keyCode, int keyMask)
    {
        boolean handled = false;
        // With keyCode 2, the chars '1', '3' and '9' act as shortcuts for buttons 0, 1 and 2, and
        // any other key goes to the base class. '1' checks changed and mode2 itself rather than
        // the button's enabled state.
        if(keyCode == 2)
        {
            handled = true;
            switch(keyMask)
            {
            default:
            	handled = false;
            	break;
            case 49: //1
            	if(!((RouteScreen)model).changed && model.mode2 == 1)
            		this.onItemActivated(itemButtons[0]);
            	break;
            case 51: //3
            	if(itemButtons[1].isEnabled())
            		this.onItemActivated(itemButtons[1]);
            	break;
            case 57: //9
            	if(itemButtons[2].isEnabled())
            		this.onItemActivated(itemButtons[2]);
            	break;
            }
        }
        if(!handled)
            super.handleKey(keyCode, keyMask);
    }

    protected final void onBackPressed()
    {
        // In mode2 1, an unchanged map opens help, and a changed map whose pending layer applies
        // is reset, reloaded and redrawn. If the layer does not apply, nothing happens, and other
        // modes show alert 503.
        if(this.model.mode2 == 1)
        {
            if(!this.mapControl.changed)
            {
                this.model.showHelp();
                return;
            }
            if(this.mapControl.applyPendingLayer())
            {
                this.mapControl.changed = false;
                this.resetCursor(1, true);
                this.onMapReady(true);
                this.onStateChanged();
                this.updateView();
                return;
            }
        }
        else
		    this.screenManager.showAlert(503);
    }
}

/*
 * A map screen whose command set follows mode. In mode 3 it offers only standard command 7 and
 * exitItem, which finish or leave pan mode. Otherwise it offers up to nine menu items, enabled
 * according to map status, Config flags and whether places exist. onCommand turns a menu item into
 * its array position for runCommand. paintContent draws the map items and then a header bar.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PlaceMapScreen extends MapScreen {
    public PlaceMapScreen(int screenId, ScreenContext panState) {
        super(screenId, panState, null);
    }

    public final void buildItems() {
        // Reserves a top band of the icon height plus 3: a 16-pixel icon gives a 19-pixel offset
        // and a map 19 pixels shorter.
        int borderSize = AppSettings.quinaryIcon.height + 3;
        
        super.setBounds(0, borderSize, width, height - borderSize);
              
        // Slots 0 to 8 are all filled, and commands are later added in slot order, not in the
        // order they are created here.
        menuItems = new MenuItem[9];
        menuItems[0] = new MenuItem((short) 371);
        menuItems[1] = new MenuItem((short) 398);
        menuItems[3] = new MenuItem((short) 375);
        menuItems[2] = new MenuItem((short) 436);
        menuItems[4] = new MenuItem((short) 345);
        menuItems[5] = new MenuItem((short) 346);
        menuItems[6] = new MenuItem((short) 393);
        menuItems[7] = new MenuItem((short) 395);
        menuItems[8] = new MenuItem((short) 394);

        exitItem = new MenuItem((short) 352, -1);

        // Builds the initial command set; without this call the screen would have no commands
        // until the state next changes.
        onStateChanged();
    }

    protected final void onStateChanged() {
        clearCommands();
        
        if (mode == 3) {
            addStandardCommand(7);
            addCommand(exitItem);
        } else {
            // Items 7 and 8 are reset to disabled on every call. With nonzero map status, both
            // come back only if options are enabled, the target state is active and the
            // VERBOSE/restricted check passes; with status 0, only item 7 can be enabled.
            menuItems[7].setEnabled(false);
            menuItems[8].setEnabled(false);
            if (mapControl.getStatus() != 0) {
                if (Config.optionsEnabled && target.state.active) {
                    if (!FeatureFlags.VERBOSE || !Config.restricted) {
                        menuItems[7].setEnabled(true);
                        menuItems[8].setEnabled(true);
                    }
                }
            } else if (Config.optionsEnabled && (!FeatureFlags.VERBOSE || !Config.restricted))
                menuItems[7].setEnabled(true);

            menuItems[3].setEnabled(true);

            // Item 6 is shown only when there are places.
            if (super.places == null || super.places.length <= 0) {
                // Index 2 goes to item 5 when places is null or empty, and to item 6 otherwise.
                menuItems[6].setEnabled(false);
                menuItems[5].setIndex(2);
            } else {
                menuItems[6].setEnabled(true);
                menuItems[6].setIndex(2);
            }

            addStandardCommand(6);

            // Adds items in slot order 0 to 8, between standard commands 6 and 11, skipping any
            // null slot.
            for (int i = 0;i < 9;i++) {
                MenuItem mi;
                if ((mi = menuItems[i]) != null) {
                    addCommand(mi);
                }
            }

            addStandardCommand(11);
            addStandardCommand(0);
        }
    }
    
    public final void onCommand(MenuItem command) {
        // In mode 3, any command other than standard 7 or exitItem is ignored.
        if (mode != 3) {
            int action = -1;
            // action becomes the command's slot in menuItems, or stays -1 so that the base class
            // handles it.
            for (int i = 0; i < 9; ++i) {
                if (command == menuItems[i]) {
                    action = i;
                    break;
                }
            }
            if (action >= 0) {
                super.runCommand(action);
                return;
            }
            super.onCommand(command);
        }
        else if (getCommandId(command) == 7)
            finishPan();
        else if (command == exitItem)
            exitPanMode();
    }

    protected final void paintContent(Graphics g) {
        super.paintItems(g);
        g.setColor(0x445054);
        g.fillRect(0, 0, width, headerHeight);
        g.setColor(0xFFFFFF);
        int i = width / 2;
        TextLayout textbox = alertBox;
        // Falls back from alertBox to messageBox to infoBox by charCount, so a nonempty alert
        // hides the others. The chosen box is drawn at width/2 with anchor 17 (HCENTER|TOP) only
        // if it has text.
        if (textbox.charCount <= 0)
            textbox = messageBox;
        if (textbox.charCount <= 0)
            textbox = infoBox;
        if (textbox.hasText())
            textbox.drawLine(g, AppSettings.quinaryIcon, i, 0, 17);
    }
    
    protected final void onMapReady(boolean flag) {
        // Clears any shown message before reloading the map content.
        super.showMessage(null, 0);
        super.reload(flag);
    }

    private MenuItem[] menuItems; 
    private MenuItem exitItem;
}

/*
 * Settings form whose rows show stored settings as checkboxes, labels and commands, and whose row
 * actions forward changes to a SettingsActions controller. buildItems creates rows into an 18-slot
 * array and adds the non-empty ones to the form. onShow and reloadValues then run
 * updateCheckboxes, which reads StoredSettings and restyles each row. onRowAction maps a row's
 * actionId to a controller call and marks settings dirty. buildItems must run before
 * updateCheckboxes, because slot 0 is used without a null check. Digit keys 5, 6, 8 and 9 are
 * collected into keyBuffer instead of reaching the base screen.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SettingsScreen extends BaseScreen
{
    // Configuration fields
    private Image checkedIcon;
    /**
     * Both icons are loaded in buildItems and swapped onto rows by updateCheckboxes; before that
     * they are null.
     */
    private Image uncheckedIcon;
    /**
     * onMenuItemSelected compares entries by identity, so these exact objects must remain the ones
     * added to the menu.
     */
    private MenuItem[] menuItems;
    /**
     * Indexed by each row's own number; slots never built stay null, and every access except slot
     * 0 checks for that.
     */
    private FormRow[] rows;
    private SettingsActions controller;
    /**
     * Digits typed on this screen; reset to empty by buildItems and by any key other than 5, 6, 8
     * or 9.
     */
    private String keyBuffer;

    // Row indices (some rows depend on feature flags)
    private static final int ROW_VOICE_GUIDANCE = 0;
    /**
     * Only buildItems uses these names; updateCheckboxes and onRowAction use raw slot numbers, so
     * renumbering a row means changing all three methods.
     */
    private static final int ROW_UNITS = 1;
    private static final int ROW_DEBUG = 2;
    private static final int ROW_UNPAVED = 3;
    private static final int ROW_TOLLS = 4;
    private static final int ROW_HIGHWAYS = 5;

    private static final int ROW_HILLS = 6;
    private static final int ROW_MODEM = 7;
    private static final int ROW_LOGGING = 8;
    private static final int ROW_SPEED_WARN = 9;
    private static final int ROW_FERRIES = 10;
    private static final int ROW_HIGHWAYS_ALT = 11;
    private static final int ROW_TTA_MODE = 12;
    private static final int ROW_TRICK_MODE = 13;
    private static final int ROW_SMS_REPLY = 14;
    private static final int ROW_MAP_ORIENT = 15;
    /**
     * Slots 16 and 17 have no named constant, and buildItems leaves them null, so their branches
     * in updateCheckboxes do nothing.
     */
    private static final int TOTAL_ROWS = 18;

    public SettingsScreen( int screenId, ScreenContext parent ) {
        super( screenId, Strings.getText( 164 ), 2 );
        // The parent must be a SettingsActions, or the cast throws ClassCastException.
        this.controller = (SettingsActions)parent;
    }

    public final void buildItems() {
        // Base items and layout are set up before any row is added.
        super.buildItems();
        super.initLayout();
        
        this.keyBuffer = "";
        this.checkedIcon = ImageCache.getImage( "/i/general/check_box_full.png" );
        this.uncheckedIcon = ImageCache.getImage( "/i/general/check_box_empty.png" );
        this.rows = new FormRow[ TOTAL_ROWS ];

        // Each row is created with the same number as its slot, and the cases in onRowAction use
        // the same numbering.
        FormRow voiceItem = new FormRow( this, 0 );
        voiceItem.setPadding( 1, 0, 5, 0 );
        voiceItem.setLabel( Strings.getLabel( 210 ), 0 );
        this.rows[ ROW_VOICE_GUIDANCE ] = voiceItem;

        FormRow unitsItem = new FormRow( this, 1 );
        unitsItem.setPadding( 1, 0, 5, 0 );
        this.rows[ ROW_UNITS ] = unitsItem;

        FormRow unpavedItem = new FormRow( this, 3 );
        unpavedItem.setPadding( 1, 0, 0, 0 );
        // Checkbox rows start checked; updateCheckboxes replaces the icon from StoredSettings when
        // onShow runs.
        unpavedItem.setIcon( this.checkedIcon, true );
        this.rows[ ROW_UNPAVED ] = unpavedItem;

        FormRow tollsItem = new FormRow( this, 4 );
        tollsItem.setPadding( 1, 0, 0, 0 );
        tollsItem.setIcon( this.checkedIcon, true );
        tollsItem.setCommand( 462, 2, 0 );
        this.rows[ ROW_TOLLS ] = tollsItem;

        FormRow highwaysItem = new FormRow( this, 5 );
        highwaysItem.setPadding( 1, 0, 0, 0 );
        highwaysItem.setIcon( this.checkedIcon, true );
        highwaysItem.setCommand( 463, 2, 0 );
        this.rows[ ROW_HIGHWAYS ] = highwaysItem;

        // LOGGING is a false constant, so slot 2 is never built, and its icon update and action
        // cannot occur.
        if ( FeatureFlags.LOGGING ) {
            FormRow debugItem = new FormRow( this, 2 );
            debugItem.setPadding( 1, 0, 0, 0 );
            debugItem.setIcon( this.checkedIcon, true );
            debugItem.setCommand( 417, 1, 0 );
            this.rows[ ROW_DEBUG ] = debugItem;
        }

        // Slot 6 exists only when DEBUG_ENABLED, which takes its value from BuildFlags.
        if ( FeatureFlags.DEBUG_ENABLED ) {
            FormRow hillsItem = new FormRow( this, 6 );
            hillsItem.setPadding( 1, 0, 0, 0 );
            hillsItem.setIcon( this.checkedIcon, true );
            hillsItem.setCommand( 464, 2, 0 );
            this.rows[ ROW_HILLS ] = hillsItem;
        }

        // PROFILING is a false constant, so slot 7 is never built.
        if ( FeatureFlags.PROFILING ) {
            FormRow modemItem = new FormRow( this, 7 );
            modemItem.setPadding( 1, 0, 0, 0 );
            modemItem.setIcon( this.checkedIcon, true );
            modemItem.setCommand( 416, 1, 0 );
            this.rows[ ROW_MODEM ] = modemItem;
        }

        FormRow loggingItem = new FormRow( this, 8 );
        loggingItem.setPadding( 1, 0, 0, 0 );
        loggingItem.setLabel( Strings.getLabel( 218 ), 0 );
        this.rows[ ROW_LOGGING ] = loggingItem;

        FormRow speedWarnItem = new FormRow( this, 9 );
        speedWarnItem.setPadding( 1, 0, 0, 0 );
        this.rows[ ROW_SPEED_WARN ] = speedWarnItem;

        Object nullRef = null;
        FormRow highwaysAltItem = new FormRow( this, 11 );
        highwaysAltItem.setPadding( 2, 0, 0, 0 );
        highwaysAltItem.setLabel( Strings.getText( 488 ), 2, 0 );
        this.rows[ ROW_HIGHWAYS_ALT ] = highwaysAltItem;

        // Built after slot 11 but stored in slot 10; display order comes from the loop below, not
        // from construction order.
        FormRow ferriesItem = new FormRow( this, 10 );
        ferriesItem.setPadding( 1, 0, 0, 0 );
        this.rows[ ROW_FERRIES ] = ferriesItem;
        ferriesItem.setLabel( Strings.getLabel( 415 ), 0 );

        FormRow ttaItem = new FormRow( this, 12 );
        ttaItem.setPadding( 1, 0, 0, 0 );
        ttaItem.setLabel( Strings.getLabel( 217 ), 0 );
        this.rows[ ROW_TTA_MODE ] = ttaItem;

        FormRow trickItem = new FormRow( this, 13 );
        trickItem.setPadding( 1, 0, 0, 0 );
        this.rows[ ROW_TRICK_MODE ] = trickItem;

        FormRow smsItem = new FormRow( this, 14 );
        smsItem.setPadding( 1, 0, 0, 0 );
        this.rows[ ROW_SMS_REPLY ] = smsItem;

        FormRow mapOrientItem = new FormRow( this, 15 );
        mapOrientItem.setPadding( 1, 0, 5, 0 );
        mapOrientItem.setLabel( Strings.getLabel( 199 ), 0 );
        this.rows[ ROW_MAP_ORIENT ] = mapOrientItem;

        // Rows are added in slot order, skipping empty slots, so the form receives 0, 1, 3, 4, 5,
        // 6 when built, then 8 through 15.
        for ( int k = 0; k < TOTAL_ROWS; k++ ) {
            if ( null == this.rows[ k ] ) continue;
            this.addItem( this.rows[ k ] );
        }
        
        // Menu text ids 370 and 547.
        this.menuItems = new MenuItem[ 2 ];
        this.menuItems[ 0 ] = new MenuItem( (short)370 );
        this.addMenuItem( this.menuItems[ 0 ] );
        this.menuItems[ 1 ] = new MenuItem( (short)547 );
        this.addMenuItem( this.menuItems[ 1 ] );
        
        // The standard back (0) and menu (6) commands.
        super.focusRow( 0 );
        super.focusRow( 6 );
    }

    public final void refresh() {
        super.refresh();
        // After the base refresh, selection returns to the first item.
        super.selectItem( 0, false );
    }

    protected final void onShow() {
        // Row states are re-read from StoredSettings each time the screen is shown, so changes
        // made elsewhere appear.
        this.updateCheckboxes();
    }

    private void updateCheckboxes() {
        // Stays -1 when distanceUnits is none of 0, 1 or 3, and that -1 is passed to setCommand.
        int distUnitCmd = -1;
        ListItem item;
        // Slots 8, 9, 10 and 11 show voiceEnabled, tollsEnabled, ferriesEnabled and
        // highwaysEnabled, matching the toggles in onRowAction cases 8 to 11.
        if ( null != (item = this.rows[ 8 ]) ) {
            item.setIcon( StoredSettings.voiceEnabled ? this.checkedIcon : this.uncheckedIcon, true );
            item.setCommand( 433, 3, 0 );
            // Attribute 4 carries the text size, and attribute 10 is on when titles are not
            // hidden; slot 10 uses hideIcons instead.
            item.setAttribute( 4, StoredSettings.textSize );
            item.setAttribute( 10, !StoredSettings.hideTitles );
        }
        
        if ( null != (item = this.rows[ 9 ]) ) {
            item.setIcon( StoredSettings.tollsEnabled ? this.checkedIcon : this.uncheckedIcon, true );
            item.setCommand( 434, 3, 0 );
            item.setAttribute( 4, StoredSettings.textSize );
            item.setAttribute( 10, !StoredSettings.hideTitles );
        }
        
        if ( null != (item = this.rows[ 10 ]) ) {
            item.setIcon( StoredSettings.ferriesEnabled ? this.checkedIcon : this.uncheckedIcon, true );
            item.setLabel( Strings.getText( 413 ), 2, 0 );
            if ( null != item ) {
                item.setAttribute( 4, StoredSettings.textSize );
                item.setAttribute( 10, !StoredSettings.hideIcons );
            }
        }
        
        if ( null != (item = this.rows[ 11 ]) ) {
            item.setIcon( StoredSettings.highwaysEnabled ? this.checkedIcon : this.uncheckedIcon, true );
            item.setLabel( Strings.getText( 488 ), 2, 0 );
        }
        
        if ( null != (item = this.rows[ 1 ]) ) {
            // Units 0, 1 and 3 map to commands 530, 532 and 531.
            if ( StoredSettings.distanceUnits == 3 ) {
                distUnitCmd = 531;
            }
            else if ( StoredSettings.distanceUnits == 1 ) {
                distUnitCmd = 532;
            }
            else if ( StoredSettings.distanceUnits == 0 ) {
                distUnitCmd = 530;
            }
            item.setCommand( distUnitCmd, 0, 0 );
        }
        
        if ( null != (item = this.rows[ 15 ]) ) {
            int mapOrientCmd = 0;
            // Only 0 selects 451; 2 or any other value selects 452.
            switch ( StoredSettings.mapOrientation ) {
                case 0: {
                    mapOrientCmd = 451;
                    break;
                }
                default: {
                    mapOrientCmd = 452;
                    break;
                }
            }
            item.setCommand( mapOrientCmd, 2, 0 );
        }
        
        if ( null != (item = this.rows[ 16 ]) ) {
            item.setLabel( TextUtil.getRouteName( true ), 2, 0 );
        }
        
        if ( null != (item = this.rows[ 17 ]) ) {
            int speedWarnCmd = 0;
            // The bands include their upper bound: a limit of 60 gives 478, 70 gives 479 and 81
            // gives 480.
            if ( StoredSettings.speedWarnLimit <= 60 ) {
                speedWarnCmd = 478;
            }
            else if ( StoredSettings.speedWarnLimit <= 80 ) {
                speedWarnCmd = 479;
            }
            else {
                speedWarnCmd = 480;
            }
            item.setCommand( speedWarnCmd, 0, 0 );
        }

        // Update voice label
        FormRow voiceLabel = this.rows[ 0 ];
        // Slot 0 is built unconditionally by buildItems, so it is read without a check; voiceIndex
        // must be a valid index into voiceNames, or this throws.
        voiceLabel.setLabel( StoredSettings.voiceNames[ StoredSettings.voiceIndex ], 2, 0 );

        if ( null != (item = this.rows[ 4 ]) ) {
            // Slots 4, 5, 6, 7 and 2 show avoidMask bits 1, 2, 4, 8 and 16, the same bits
            // onRowAction toggles for those rows; avoidMask 5, for example, checks slots 4 and 6
            // only.
            item.setIcon( ( StoredSettings.avoidMask & 1 ) == 0 ? this.uncheckedIcon : this.checkedIcon, true );
        }
        
        if ( null != (item = this.rows[ 5 ]) ) {
            item.setIcon( ( StoredSettings.avoidMask & 2 ) == 0 ? this.uncheckedIcon : this.checkedIcon, true );
        }
        
        if ( null != (item = this.rows[ 6 ]) ) {
            item.setIcon( ( StoredSettings.avoidMask & 4 ) == 0 ? this.uncheckedIcon : this.checkedIcon, true );
        }
        
        if ( null != (item = this.rows[ 7 ]) ) {
            item.setIcon( ( StoredSettings.avoidMask & 8 ) == 0 ? this.uncheckedIcon : this.checkedIcon, true );
        }
        
        if ( null != (item = this.rows[ 2 ]) ) {
            item.setIcon( ( StoredSettings.avoidMask & 0x10 ) == 0 ? this.uncheckedIcon : this.checkedIcon, true );
        }
        
        if ( null != (item = this.rows[ 3 ]) ) {
            item.setIcon( StoredSettings.unpavedEnabled ? this.checkedIcon : this.uncheckedIcon, true );
            item.setCommand( 504, 2, 0 );
        }
        
        if ( null != (item = this.rows[ 12 ]) ) {
            // Slots 12, 13 and 14 show avoidFlags bits 1, 4 and 2, the same values onRowAction
            // passes to applySetting for them; attribute 10 is on unless details are hidden.
            item.setIcon( ( StoredSettings.avoidFlags & 1 ) == 0 ? this.uncheckedIcon : this.checkedIcon, true );
            item.setCommand( 429, 2, 0 );
            item.setAttribute( 10, !StoredSettings.hideDetails );
        }
        
        if ( null != (item = this.rows[ 13 ]) ) {
            item.setIcon( ( StoredSettings.avoidFlags & 4 ) == 0 ? this.uncheckedIcon : this.checkedIcon, true );
            item.setCommand( 430, 2, 0 );
            item.setAttribute( 10, !StoredSettings.hideDetails );
        }
        
        if ( null != (item = this.rows[ 14 ]) ) {
            item.setIcon( ( StoredSettings.avoidFlags & 2 ) == 0 ? this.uncheckedIcon : this.checkedIcon, true );
            item.setCommand( 431, 2, 0 );
            item.setAttribute( 10, !StoredSettings.hideDetails );
        }
        
        // One layout pass after all rows have changed.
        super.updateLayout();
    }

    /**
     * Menu item 0 resets defaults; item 1 opens the help of screen 100.
     */
    protected final void onMenuItemSelected( MenuItem menuItem ) {
        if ( menuItem == this.menuItems[ 0 ] ) {
            this.controller.resetDefaults();
            return;
        }
        
        if ( menuItem == this.menuItems[ 1 ] ) {
            this.screenManager.setMode( 100, 0 );
            return;
        }
        
        // Items other than these two fall through to the base handler.
        super.onMenuItemSelected( menuItem );
    }

    public final void reloadValues() {
        // Re-reads settings and lays out again before the base reload.
        this.updateCheckboxes();
        super.updateLayout();
        super.reloadValues();
    }

    protected final void onRowAction( ListItem item ) {
        // Cases follow slot numbers; an id with no case changes nothing but still sets
        // settingsDirty below.
        switch ( item.actionId ) {
            case 0: {
                this.controller.openMenu();
                break;
            } case 1: {
                // Flips only between 0 and 1: any value other than 0, including 3, becomes 0.
                this.controller.setDistanceUnits((byte)(0 == StoredSettings.distanceUnits ? 1 : 0));
                break;
            } case 2: {
                this.controller.toggleAvoidMask(16);
                break;
            } case 3: {
                this.controller.toggleUnpaved();
                break;
            } case 4: {
                this.controller.toggleAvoidMask(1);
                break;
            } case 5: {
                this.controller.toggleAvoidMask(2);
                break;
            } case 6: {
                this.controller.toggleAvoidMask(4);
                break;
            } case 7: {
                this.controller.toggleAvoidMask(8);
                break;
            } case 8: {
                this.controller.toggleVoice();
                break;
            } case 9: {
                this.controller.toggleTolls();
                break;
            } case 10: {
                this.controller.setFerriesEnabled(!StoredSettings.ferriesEnabled);
                break;
            } case 11: {
                this.controller.toggleHighways();
                break;
            } case 12: {
                this.controller.applySetting(1);
                break;
            } case 13: {
                this.controller.applySetting(4);
                break;
            } case 14: {
                this.controller.applySetting(2);
                break;
            } case 15: {
                // Orientation toggles between 0 and 2 in place before the controller sees it, and
                // any other value passes through unchanged. Here applySetting receives the
                // orientation, while cases 12 to 14 pass flag bits.
                switch ( StoredSettings.mapOrientation ) {
                    case 0: {
                        StoredSettings.mapOrientation = 2;
                        break;
                    }
                    case 2: {
                        StoredSettings.mapOrientation = 0;
                        break;
                    }
                }
                this.controller.applySetting(StoredSettings.mapOrientation);
                break;
            } case 16: {
                this.controller.selectRouteType();
                break;
            } case 17: {
                this.controller.selectSpeedWarning();
                break;
            }
        }
        // Set after every action, even one that changes nothing.
        StoredSettings.settingsDirty = true;
    }

    protected final void onKeyPressed( int keyCode ) {
        // 53, 54, 56 and 57 are the character codes of '5', '6', '8' and '9', the standard numeric
        // key codes; these digits are appended and not forwarded to the base screen.
        switch ( keyCode ) {
            case 53: {
                this.keyBuffer = new StringBuffer().append( this.keyBuffer).append( "5" ).toString();
                if ( this.keyBuffer == "9865" ) {
                    return;
                }
                return;
            }
            case 54: {
                this.keyBuffer = new StringBuffer().append( this.keyBuffer).append( "6" ).toString();
                return;
            }
            case 56: {
                this.keyBuffer = new StringBuffer().append( this.keyBuffer).append( "8" ).toString();
                return;
            }
            case 57: {
                this.keyBuffer = new StringBuffer().append( this.keyBuffer).append( "9" ).toString();
                return;
            }
            default: {
                // Any other key clears the collected digits before normal handling.
                this.keyBuffer = "";
                super.onKeyPressed( keyCode );
                return;
            }
        }
    }

}

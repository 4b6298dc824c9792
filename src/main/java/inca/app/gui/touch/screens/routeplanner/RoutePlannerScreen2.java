/*
 * Lets the user set a route's start, held as the address book's tentative entry, and destination,
 * held as its current entry, then start navigation. selectLocation seeds the destination, the mode
 * and, when a fix exists, the start; onResumed and updateSize rebuild the screen through
 * buildLayout, and address-book callbacks refresh rows by matching labels. Mode 0 shows a
 * left/right toggle with two start buttons, other modes a go button plus, while waitingForGps is
 * set, a waiting banner. Start paths pick app.navigationMode from mode or toggle state, then call
 * startNavigation; onAfterShow can start or offer navigation once a fix exists.
 */
package inca.app.gui.touch.screens.routeplanner;

import app.location2.LocationItem;
import app.lookup.BitmapCache;
import app.lookup.StringTable;
import app.core.cell.CellInfo;
import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.ToolkitImage;
import app.ui.widget.Panel;
import app.ui.widget.Toolkit;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.geom.Dimension;
import app.ui.widget.layout.BorderLayout;
import app.ui.widget.layout.FlowLayout;
import app.ui.widget.layout.GridLayout;
import app.ui.widget.style.ConfigStore;
import app.ui.layout.CenterLayout;
import app.ui.layout.DialogScreen;
import app.ui.layout.ScreenStack;
import app.ui.AnimatedLabel;
import app.ui.WaitIndicator;
import app.ui.layout2.DirectionalItem;
import app.ui.layout2.ListItem;
import app.ui.layout2.SingleSelectionGroup;
import ui.touch.TouchContainer;
import inca.app.PolarisApp;
import inca.app.callbacks.ActionListener;
import inca.app.gui.touch.screens.TouchScreen;

public class RoutePlannerScreen2 extends TouchScreen implements ActionListener
{

	/**
	 * Both rows are recreated on each buildLayout call, carrying commands 1009 and 1010;
	 * updateFromText and updateToText write into whichever instance is current.
	 */
	private DirectionalItem fromCommand;
    private DirectionalItem toCommand;
    /**
     * 0 selects the toggle-and-two-buttons layout; any non-zero value selects the go button, with
     * 1 mapping to navigation modes 14 and 10 and any other non-zero value to 15 and 11.
     */
    private byte mode;
    private WaitIndicator gpsSprite;
    /**
     * Set by selectLocation, cleared in onDetach and once onAfterShow sees a fix; while set and
     * mode is non-zero, buildLayout adds the waiting banner.
     */
    private boolean waitingForGps;
    /**
     * Assigned false only in the constructor, so the dialog branch of onAfterShow runs at most
     * once per instance.
     */
    private boolean dialogShown;
    private DirectionalItem primaryButton;
    private DirectionalItem secondaryButton;
    private DirectionalItem goButton;
    private SingleSelectionGroup toggleGroup;
    /**
     * Commands 1012 and 1011 keep exactly one of these set, selectLocation resets to the left one,
     * and buildLayout restores the toggle selection from rightToggled.
     */
    private boolean rightToggled;
    private boolean leftToggled;
    /**
     * True only when the width exceeds the height, so a square screen uses the portrait layout.
     */
    private boolean landscape;
    
    
	public RoutePlannerScreen2()
    {
        super(PolarisApp.instance, 523);
        setName("RoutePlannerScreen");
        // Command 100053 on the back button clears both endpoints in onCommand before popping.
        addBackButton(StringTable.get(566), new Command(null, 100053));
        dialogShown = false;
    }

    private void updateFromText(boolean hadFailure)
    {
        // The start endpoint is the tentative entry; without one a fixed placeholder string is
        // shown.
        if (app.addressBook.tentativeEntry != null)
        {
            String text = describeLocation(app.addressBook.tentativeEntry.getDisplayName(), hadFailure);
            fromCommand.addSizedItem(2, text, 1, 1);
        }
        else
        {
        	fromCommand.addSizedItem(2, StringTable.get(573), 1, 1);
        }
    }

    private void updateToText(boolean hadFailure)
    {
        // The destination is the current entry, filled the same way as the start.
        if (app.addressBook.currentEntry != null)
        {
            String text = describeLocation(app.addressBook.currentEntry.getDisplayName(), hadFailure);
            toCommand.addSizedItem(2, text, 1, 1);
        }
        else
        {
        	toCommand.addSizedItem(2, StringTable.get(574), 1, 1);
        }
    }

    private static String describeLocation(String s, boolean hadFailure)
    {
        // A null or empty name falls back to a table string: with hadFailure false it returns
        // entry 557, with true entry 534; a non-empty name is returned unchanged.
        if (s == null || s.length() == 0)
        {
            if (hadFailure)
            {
                return StringTable.get(534);
            }
            else
            {
                return StringTable.get(557);
            }
        }
        else
        {
            return s;
        }
    }

    @Override
    public void onCommand(CommandEvent commandEvent)
    {
        // The superclass sees the event first; if it consumes it, nothing here runs.
        super.onCommand(commandEvent);
        if (commandEvent.isConsumed())
        {
            return;
        }
        switch (commandEvent.getCommand().getId())
        {
	        case 100053:
	        {
	            // Both endpoints are cleared, so a later selectLocation without a position fix
	            // leaves the start null instead of showing an older one.
	            app.addressBook.setTentativeEntry((LocationItem) null);
	            app.addressBook.setCurrentEntry(null);
	            ScreenStack.popScreen(true);
	            break;
	        }
	
	        case 1009:
	        {
	            // The from row carries 1009 and passes true, the to row carries 1010 and passes
	            // false; both hand over the current mode.
	            RoutePlannerScreen rppScreen = (RoutePlannerScreen) app.getScreen(560);
	            rppScreen.configure(true, mode);
	            break;
	        }
	
	        case 1010:
	        {
	            RoutePlannerScreen rppScreen = (RoutePlannerScreen) app.getScreen(560);
	            rppScreen.configure(false, mode);
	            break;
	        }
	
	        case 1016:
	        {
	            // Go button: mode 1 gives navigation mode 14, any other non-zero mode 15.
	            if (mode == 1)
	            {
	                app.navigationMode = 14;
	            }
	            else
	            {
	                app.navigationMode = 15;
	            }
	            startNavigation();
	            break;
	        }
	
	        case 1017:
	        {
	            // Command 1017 comes from the dialog built in onAfterShow; the waiting sprite is
	            // stopped before navigation starts.
	            if (gpsSprite != null)
	            {
	                gpsSprite.stop();
	                gpsSprite = null;
	            }
	            if (mode == 1)
	            {
	                app.navigationMode = 10;
	            }
	            else
	            {
	                app.navigationMode = 11;
	            }
	            this.startNavigation();
	            break;
	        }
	
	        case 1014:
	        {
	            // Secondary button: left toggle gives 15, right toggle 17; if neither flag is set
	            // navigationMode keeps its earlier value.
	            if (leftToggled)
	            {
	                app.navigationMode = 15;
	            }
	            else if (rightToggled)
	            {
	                app.navigationMode = 17;
	            }
	            startNavigation();
	            break;
	        }
	
	        case 1015:
	        {
	            // Primary button: left toggle gives 14, right gives 16.
	            if (leftToggled)
	            {
	                app.navigationMode = 14;
	            }
	            else if (rightToggled)
	            {
	                app.navigationMode = 16;
	            }
	            startNavigation();
	            break;
	        }
	        
	        case 1012:
	        {
	            // Only the flags change here; buildLayout reads rightToggled to restore the choice
	            // after a rebuild.
	            leftToggled = true;
	            rightToggled = false;
	            break;
	        }
	        
	        case 1011:
	        {
	            rightToggled = true;
	            leftToggled = false;
	            break;
	        }
	
	        case 1007:
	        {
	            // Both entries are read before either setter runs, so start A and destination B
	            // become start B and destination A, also when one side is null.
	            LocationItem fromLocation = app.addressBook.tentativeEntry;
	            LocationItem toLocation = app.addressBook.currentEntry;
	
	            app.addressBook.setTentativeEntry(toLocation);
	            app.addressBook.setCurrentEntry(fromLocation);
	
	            updateFromText(false);
	            updateToText(false);
	            refreshRoute();
	            break;
	        }
	
	        default:
	        {
	            // Unknown ids return before the consume at the end, so the event stays unconsumed.
	            return;
	        }
        }
        commandEvent.consume();
    }
    
    /**
     * app.startNavigation returns null on success. Any other value is a message, shown in a simple
     * dialog.
     */
    private void startNavigation()
    {
        String s;
        if ((s = app.startNavigation()) != null)
        {
        	DialogScreen.createSimple(s, false);
        }
    }
    
    public void selectLocation(LocationItem locationItem, byte mode)
    {
        // The mode is stored first because the next buildLayout and onAfterShow branch on it.
        this.mode = mode;
        app.addressBook.setCurrentEntry(locationItem);
        CellInfo cellInfo;
        // With a current fix the start becomes a LocationItem built from it; without one the
        // previous start entry is kept.
        if ((cellInfo = app.positionEngine.getCurrentFix()) != null)
        {
            locationItem = new LocationItem(cellInfo);
            app.addressBook.setTentativeEntry(locationItem);
        }
        // Every selection resets the toggle to left and turns on the waiting state, shown on the
        // next layout when mode is non-zero.
        leftToggled = true;
        rightToggled = false;
        waitingForGps = true;
        super.onAttach();
    }
    
    public void onResumed()
    {
        super.onResumed();
        // The layout is rebuilt from the toolkit's current size on every resume, which also
        // recreates every row and button.
        Toolkit toolkit = Toolkit.getInstance();
        updateSize(toolkit.getWidth(this), toolkit.getHeight(this));

        // Registered here and cleared in onDetach; entries not yet resolved are fetched, and
        // onLocationChanged and onLocationFailed match items against the two entries by label.
        app.addressBook.setListener(this);
        if (app.addressBook.tentativeEntry != null && !app.addressBook.tentativeEntry.resolved)
        {
            app.fetchLocation(app.addressBook.tentativeEntry);
        }
        if (app.addressBook.currentEntry != null && !app.addressBook.currentEntry.resolved)
        {
            app.fetchLocation(app.addressBook.currentEntry);
        }
        refreshRoute();
    }

    public void onDetach()
    {
        // The sprite is stopped and dropped before detaching, and waitingForGps is cleared so a
        // later attach without selectLocation builds no banner.
        if (gpsSprite != null)
        {
            gpsSprite.stop();
            gpsSprite = null;
        }
        super.onDetach();
        app.addressBook.setListener(null);
        waitingForGps = false;
    }

    public void onLocationChanged(LocationItem locationItem)
    {
        // The two checks are independent: if both entries carry the same label, both rows are
        // updated and refreshRoute runs twice.
        if (app.addressBook.tentativeEntry != null
                && locationItem.getLabel().equals(app.addressBook.tentativeEntry.getLabel()))
        {
            updateFromText(false);
            refreshRoute();
        }
        if (app.addressBook.currentEntry != null
                && locationItem.getLabel().equals(app.addressBook.currentEntry.getLabel()))
        {
            updateToText(false);
            refreshRoute();
        }
    }

    public void onLocationFailed(LocationItem locationItem)
    {
        String s = locationItem.getLabel();
        // Unlike onLocationChanged this is an else-if, so when both entries share a label only the
        // start row shows the failure text.
        if (app.addressBook.tentativeEntry != null &&
            s.equals(app.addressBook.tentativeEntry.getLabel()))
        {
            updateFromText(true);
            refreshRoute();
        }
        else if (app.addressBook.currentEntry != null &&
            s.equals(app.addressBook.currentEntry.getLabel()))
        {
            updateToText(true);
            refreshRoute();
        }
    }
    
    public void updateSize(int w, int h)
    {
        super.updateSize(w, h);
        // For example 800 by 480 is landscape, while 480 by 800 and 480 by 480 are portrait;
        // buildLayout then replaces the whole content.
        landscape = w > h;
        buildLayout();
    }

    private void buildLayout()
    {
        // Any sprite from the previous layout is stopped first, because a new one may be created
        // below and the field would be overwritten.
        if (gpsSprite != null)
        {
            gpsSprite.stop();
            gpsSprite = null;
        }
        if (landscape)
        {
            // setContent swaps in a new TouchContainer, so every component below, fromCommand and
            // toCommand included, is built anew.
            validateContent();
            setContent(new TouchContainer(new BorderLayout(), true));

            Panel upperPanel = new Panel(new BorderLayout());
            Panel lowerPanel = new Panel(new BorderLayout());
            // The banner appears only in a non-zero mode while waitingForGps is set, and its
            // sprite starts right after being placed.
            if (waitingForGps && mode != 0)
            {
                String s1 = StringTable.get(599);
                String s2 = StringTable.get(600);
 
                AnimatedLabel msgText = new AnimatedLabel(s1);
                msgText.setName("RoutePlannerWaitingForGpsHeader");
                AnimatedLabel wfgTopLbl = new AnimatedLabel(s2);
                wfgTopLbl.setName("RoutePlannerWaitingForGpsMgs");
                Panel waitForGpsTopPanel = new Panel(new FlowLayout(FlowLayout.Y_AXIS));
                waitForGpsTopPanel.setName("RoutePlannerWaitingForGpsTxtContainer");
                waitForGpsTopPanel.addComponent(msgText);
                waitForGpsTopPanel.addComponent(wfgTopLbl);

                ConfigStore conf = ConfigStore.getInstance();
                // The frame rate is read from the config store under FindMeBtn.
                gpsSprite = new WaitIndicator(null, "/i/loading_sprite_small/loading_sprite_small_<frame>.png", conf.getValue("FindMeBtn", "spriteFrameRate"));
                gpsSprite.setName("RoutePlannerWitingForGpsSprite");
                
                Panel waitForGpsLabel = new Panel(new BorderLayout());
                waitForGpsLabel.setName("RoutePlannerWaitingForGpsContainer");
                waitForGpsLabel.addToLayout("Center", waitForGpsTopPanel);
                waitForGpsLabel.addToLayout("East", gpsSprite);
                upperPanel.addToLayout("North", waitForGpsLabel);
            	gpsSprite.start(true);
            }
            
            Panel fromToLabels = new Panel(new FlowLayout(FlowLayout.Y_AXIS));
            fromToLabels.setName("RoutePlannerLablesContainer");
            AnimatedLabel fromLabel = new AnimatedLabel(StringTable.get(572));
            fromLabel.setAlignment(AnimatedLabel.RIGHT);
            fromLabel.setName("RoutePlannerFromLabel_L");
            AnimatedLabel toLabel = new AnimatedLabel(StringTable.get(571));
            toLabel.setAlignment(AnimatedLabel.RIGHT);
            toLabel.setName("RoutePlannerToLabel_L");
            fromToLabels.addComponent(fromLabel);
            fromToLabels.addComponent(toLabel);
            
            Panel fromToCommands =  new Panel(new FlowLayout(FlowLayout.Y_AXIS));
            fromToCommands.setName("RoutePlannerCommandsContainer");
            fromCommand = new DirectionalItem(new Command(null, 1009), this, "RoutePlannerFromLocationCommand_L");
            // The entries are captured here to decide start-button visibility later;
            // updateFromText must run after the new fromCommand is assigned, since it writes into
            // that field.
            LocationItem fromLoc = app.addressBook.tentativeEntry;
            updateFromText(false);
            fromCommand.addNamedItem(4);
            
            toCommand = new DirectionalItem(new Command(null, 1010), this, "RoutePlannerToLocationCommand_L");
            LocationItem toLoc = app.addressBook.currentEntry;
            updateToText(false);
            toCommand.addNamedItem(4);
            
            fromToCommands.addComponent(fromCommand);
            fromToCommands.addComponent(toCommand);

            Panel flipButtonContainer = new Panel(new CenterLayout());
            // The swap button sends command 1007; its insets take the flip image's width and
            // height.
            Component flipButton = new ListItem(
                    new Command("", 1007),
                    this);
            flipButton.setName("RoutePlannerSwapButton");
            ToolkitImage flipIcon = BitmapCache.getBitmap("/i/flip_btn/flip_pbtn.png");
            flipButton.setInsets(new Dimension(flipIcon.getWidth(), flipIcon.getHeight()));
            flipButtonContainer.addToLayout("CenterNoStretch", flipButton);

            upperPanel.addToLayout("West", fromToLabels);
            upperPanel.addToLayout("Center", fromToCommands);
            upperPanel.addToLayout("East", flipButtonContainer);

            // Mode 0 builds the left/right toggle and the primary (1015) and secondary (1014)
            // buttons; onCommand maps each toggle and button pair to a navigation mode.
            if (mode == 0)
            {
                toggleGroup = new SingleSelectionGroup();

                DirectionalItem buttonRight;
                (buttonRight = new DirectionalItem(new Command(null, 1011), this, "RoutePlannerToggel_right")).addItem(2, StringTable.get(581), 1);
                buttonRight.setSelectionListener(toggleGroup);
                
                DirectionalItem buttonLeft;
                (buttonLeft = new DirectionalItem(new Command(null, 1012), this, "RoutePlannerToggel_left")).addItem(2, StringTable.get(582), 1);
                buttonLeft.setSelectionListener(toggleGroup);
                
                // The selection follows rightToggled, so left is selected whenever neither flag is
                // set.
                if (rightToggled)
                {
                	toggleGroup.select(buttonRight);
                }
                else
                {
                	toggleGroup.select(buttonLeft);
                }
                
                Panel toggleButtonContainer;
                (toggleButtonContainer = new Panel(new GridLayout(1, 2))).setName("RoutePlannerToggelButtonContL");
                toggleButtonContainer.addComponent(buttonLeft);
                toggleButtonContainer.addComponent(buttonRight);

                
                Panel actionButtons = new Panel(new CenterLayout());
                primaryButton = new DirectionalItem(
                        new Command(null, 1015),
                        this, "RoutePlannerActionButton_L_right");
                primaryButton.addItem(
                        2, StringTable.get(26), 1);
                secondaryButton = new DirectionalItem(
                        new Command(null, 1014),
                        this, "RoutePlannerActionButton_L_right");
                secondaryButton.addItem(
                        2, StringTable.get(27), 1);
                
                // Both buttons stay hidden until start and destination are both set.
                if (fromLoc != null && toLoc != null)
                {
                    setActionEnabled(true);
                }
                else
                {
                    setActionEnabled(false);
                }
                
                Panel actionBtnContainer;
                (actionBtnContainer = new Panel(new CenterLayout())).addToLayout("West", primaryButton);
                actionBtnContainer.addToLayout("East", secondaryButton);
                
                actionButtons.addToLayout("CenterNoStretch", actionBtnContainer);
                
                lowerPanel.addToLayout("North", toggleButtonContainer);
                lowerPanel.addToLayout("South", actionButtons);
            }
            else
            {
                // Non-zero modes get a single go button with command 1016, visible only when both
                // endpoints exist.
                goButton = new DirectionalItem(
                        new Command(null, 1016),
                        this, "RoutePlannerGo_L");
                goButton.addItem(
                		2, StringTable.get(42), 1);
                lowerPanel.addToLayout("Center", goButton);
                if (fromLoc != null && toLoc != null)
                {
                    setGoEnabled(true);
                }
                else
                {
                    setGoEnabled(false);
                }
            }
            // Landscape places the endpoint block on the north layer and the buttons on the south
            // one.
            this.addComponentToLayer("North", upperPanel);
            this.addComponentToLayer("South", lowerPanel);
        }
        else
        {
            validateContent();
            // Portrait stacks everything in one vertical flow: banner, from row, swap button, to
            // row, then the mode's buttons.
            setContent(new TouchContainer(new FlowLayout(FlowLayout.Y_AXIS), true));
            if (waitingForGps && mode != 0)
            {
                String s1 = StringTable.get(599);
                String s2 = StringTable.get(600);
 
                AnimatedLabel msgText = new AnimatedLabel(s1);
                msgText.setName("RoutePlannerWaitingForGpsHeader");
                AnimatedLabel wfgTopLbl = new AnimatedLabel(s2);
                wfgTopLbl.setName("RoutePlannerWaitingForGpsMgs");

                Panel waitForGpsLabel = new Panel(new FlowLayout(FlowLayout.Y_AXIS));
                waitForGpsLabel.setName("RoutePlannerWaitingForGpsTxtContainer");
                waitForGpsLabel.addComponent(msgText);
                waitForGpsLabel.addComponent(wfgTopLbl);

                ConfigStore conf = ConfigStore.getInstance();
                gpsSprite = new WaitIndicator(null, "/i/loading_sprite_small/loading_sprite_small_<frame>.png", conf.getValue("FindMeBtn", "spriteFrameRate"));
                gpsSprite.setName("RoutePlannerWitingForGpsSprite");
                
                Panel waitingForGpsContainer = new Panel(new BorderLayout());
                waitingForGpsContainer.setName("RoutePlannerWaitingForGpsContainer");
                waitingForGpsContainer.addToLayout("Center", waitForGpsLabel);
                waitingForGpsContainer.addToLayout("East", gpsSprite);
                this.addComponent(waitingForGpsContainer);
                gpsSprite.start(true);
            }
            
            AnimatedLabel fromLabel = new AnimatedLabel(StringTable.get(572));
            fromLabel.setAlignment(AnimatedLabel.LEFT);
            fromLabel.setName("RoutePlannerFromLabel");
            fromCommand = new DirectionalItem(new Command(null, 1009), this, "RoutePlannerFromLocationCommand");
            LocationItem fromLoc = app.addressBook.tentativeEntry;
            updateFromText(false);
            fromCommand.addNamedItem(4);
            this.addComponent(fromLabel);
            this.addComponent(fromCommand);

            // Here the swap button sits at the east edge between the two rows instead of beside
            // them.
            Panel flipButtonContainer = new Panel(new BorderLayout());
            Component flipButton = new ListItem(
                    new Command("", 1007),
                    this);
            flipButton.setName("RoutePlannerSwapButton");
            ToolkitImage flipIcon = BitmapCache.getBitmap("/i/flip_btn/flip_pbtn.png");
            flipButton.setInsets(new Dimension(flipIcon.getWidth(), flipIcon.getHeight()));
            flipButtonContainer.addToLayout("East", flipButton);
            this.addComponent(flipButtonContainer);

            AnimatedLabel toLabel = new AnimatedLabel(StringTable.get(571));
            toLabel.setAlignment(AnimatedLabel.LEFT);
            toLabel.setName("RoutePlannerToLabel");
            toCommand = new DirectionalItem(new Command(null, 1010), this, "RoutePlannerToLocationCommand");
            LocationItem toLoc = app.addressBook.currentEntry;
            updateToText(false);
            toCommand.addNamedItem(4);
            this.addComponent(toLabel);
            this.addComponent(toCommand);

            if (mode == 0)
            {
                toggleGroup = new SingleSelectionGroup();

                DirectionalItem buttonRight;
                (buttonRight = new DirectionalItem(new Command(null, 1011), this, "RoutePlannerToggel_right")).addItem(2, StringTable.get(581), 1);
                buttonRight.setSelectionListener(toggleGroup);
                
                DirectionalItem buttonLeft;
                (buttonLeft = new DirectionalItem(new Command(null, 1012), this, "RoutePlannerToggel_left")).addItem(2, StringTable.get(582), 1);
                buttonLeft.setSelectionListener(toggleGroup);

                if (rightToggled)
                {
                	toggleGroup.select(buttonRight);
                }
                else
                {
                	toggleGroup.select(buttonLeft);
                }
                
                Panel toggleButtonContainer;
                (toggleButtonContainer = new Panel(new GridLayout(1, 2))).setName("RoutePlannerToggelButtonCont");
                toggleButtonContainer.addComponent(buttonLeft);
                toggleButtonContainer.addComponent(buttonRight);
                this.addComponent(toggleButtonContainer);

                primaryButton = new DirectionalItem(
                        new Command(null, 1015),
                        this, "RoutePlannerActionButton");
                primaryButton.addItem(
                        2, StringTable.get(26), 1);
                secondaryButton = new DirectionalItem(
                        new Command(null, 1014),
                        this, "RoutePlannerActionButton");
                secondaryButton.addItem(
                        2, StringTable.get(27), 1);
                if (fromLoc != null && toLoc != null)
                {
                    setActionEnabled(true);
                }
                else
                {
                    setActionEnabled(false);
                }
                Panel actionButtonContainer;
                (actionButtonContainer = new Panel(new GridLayout(1, 2))).addComponent(primaryButton);
                actionButtonContainer.addComponent(secondaryButton);
                actionButtonContainer.setName("RoutePlannerActionButtonCont");
                this.addComponent(actionButtonContainer);
            }
            else
            {
                goButton = new DirectionalItem(
                        new Command(null, 1016),
                        this, "RoutePlannerActionButton");
                goButton.addItem(
                        2, StringTable.get(42), 1);
                this.addComponent(goButton);
                if (fromLoc != null && toLoc != null)
                {
                    setGoEnabled(true);
                }
                else
                {
                    setGoEnabled(false);
                }
            }
        }
        // Runs once more so visibility and repaint follow the same rule as any later refresh.
        refreshRoute();
    }

    /**
     * Expects both buttons to exist; buildLayout creates them before calling this, and
     * refreshRoute checks them for null.
     */
    private void setActionEnabled(boolean v)
    {
        secondaryButton.setVisible(v);
        primaryButton.setVisible(v);
    }

    private void setGoEnabled(boolean v)
    {
        goButton.setVisible(v);
    }

    /**
     * Shows the start buttons (the action pair in mode 0, the go button otherwise) only while both
     * endpoints are set, as buildLayout does for a new layout, and repaints the screen.
     */
    private void refreshRoute()
    {
        boolean bothSet = app.addressBook.tentativeEntry != null && app.addressBook.currentEntry != null;
        // The fields keep buttons from earlier layouts, so after a mode change both checks can
        // pass and a button no longer on screen is also updated.
        if (primaryButton != null && secondaryButton != null)
        {
            setActionEnabled(bothSet);
        }
        if (goButton != null)
        {
            setGoEnabled(bothSet);
        }
        repaint();
    }
    
    public void onAfterShow()
    {
        super.onAfterShow();
        // Each guard must hold: no dialog yet, no pending pick, a non-zero mode, the app ready and
        // a current fix; otherwise nothing happens and waitingForGps stays as it was.
        if (!dialogShown)
        {
            if (!app.pendingPick)
            {
            	if (mode != 0)
                {
                    if (app.isReady())
                    {
                        CellInfo cellInfo;
                        if ((cellInfo = app.positionEngine.getCurrentFix()) != null)
                        {
                            if (waitingForGps)
                            {
                                // A position is known: start from it right away
                                app.pendingPick = true;
                                LocationItem locationItem = new LocationItem(cellInfo);
                                app.addressBook.setTentativeEntry(locationItem);
                                // Same mapping as command 1017: mode 1 gives 10, other modes 11.
                                if (mode == 1)
                                {
                                    app.navigationMode = 10;
                                }
                                else
                                {
                                    app.navigationMode = 11;
                                }
                                this.startNavigation();
                            }
                            else
                            {
                            	// Without a wait pending, the layout is rebuilt and a dialog
                            	// offering command 1017 is shown with this screen as its listener.
                            	Command command = new Command(StringTable.get(24), 1017);
                                
                                buildLayout();

                                // Set before showing, so onAfterShow never offers the dialog
                                // twice.
                                dialogShown = true;
                                DialogScreen dialog = new DialogScreen(
                                        StringTable.get(790),
                                        command, DialogScreen.upButton);
                                dialog.addDialogListener(this);
                                dialog.show();
                            }
                            // Cleared in both branches, so a later buildLayout drops the waiting
                            // banner.
                            waitingForGps = false;
                        }
                    }
                }
            }
        }
    }
}

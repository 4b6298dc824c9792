/*
 * Screen with id 560 where the user chooses one end of a route: from the current location, from a
 * place-name search, from the address book, or by picking on a map. configure sets the state the
 * buttons and commands read. That state is whether choices fill the tentative entry or the current
 * entry, and routeType, which depends on whether a position fix was found. updateSize rebuilds the
 * whole layout for landscape or portrait with a new set of choice buttons. onCommand handles the
 * buttons by opening the search panel in its own layer, opening another screen, or writing an
 * address book entry and popping. Places chosen elsewhere arrive through onPlaceSelected.
 * promptRouteSuggestion is shared with RouteOptionsScreen and may offer to start navigation.
 */
package inca.app.gui.touch.screens.routeplanner;

import app.core.cell.CellInfo;
import app.location2.LocationItem;
import app.lookup.StringTable;

import inca.app.PolarisApp;
import inca.app.resources.AppConfigProvider;
import inca.app.gui.touch.screens.TouchScreen;
import inca.app.gui.touch.screens.location.MyPlacesScreen;
import inca.app.gui.touch.screens.search.WhereToScreen;
import inca.app.callbacks.PlaceScreen;
import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.Dispatcher;
import app.ui.widget.Panel;
import app.ui.widget.Toolkit;
import app.ui.widget.style.ConfigStore;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.layout.BorderLayout;
import app.ui.widget.layout.FlowLayout;
import app.ui.layout.BaseScreen;
import app.ui.layout.DialogScreen;
import app.ui.layout.HeaderContainer;
import app.ui.layout.LayersContainer;
import app.ui.layout.ScreenStack;
import app.carousel.Carousel;
import app.ui.AnimatedLabel;
import app.screen.UiFactory;
import app.ui.layout2.DirectionalItem;
import ui.touch.TouchContainer;

public class RoutePlannerScreen extends TouchScreen implements PlaceScreen
{
    private static final String LAYER_SEARCH_ADRESS_POI = "SearchAdressPOI";
    /**
     * Read only by the start-navigation command: 1 selects navigationMode 10, and any other value
     * selects 11.
     */
    private byte mode;
    /**
     * True sends every choice to tentativeEntry and false sends it to currentEntry, both here and,
     * through showDirections, on the map screen.
     */
    private boolean fromOrigin;
    /**
     * Set in configure and refreshed by the current-location command. It is null when no fix was
     * available.
     */
    private LocationItem approxLocation;
    /**
     * 0 means no fix and the current-location button is hidden. 1 means getFixWithin found a fix.
     * 2 means the cell-id fallback was used and the button is relabelled with entry 601.
     */
    private byte routeType;
    private AnimatedLabel originLabel = new AnimatedLabel();
    /**
     * Replaced with a new panel on every updateSize, so it only ever holds the latest set of
     * buttons.
     */
    private Panel routeContainer;

    /**
     * Created the first time the place-name command runs and null until then, so each use checks
     * for null first.
     */
    private WhereToScreen poiSearchPanel;

    private boolean isWide;

    /**
     * Shared back command with id 100053. It is passed to the screens this one opens; this screen
     * and RouteOptionsScreen both handle that id by popping the stack.
     */
    private final Command menuListener = new Command(null, 100053);

    public RoutePlannerScreen()
    {
        super(PolarisApp.instance, 560);
        setName("RoutePlannerScreen");
        addBackButton(StringTable.get(566), menuListener);
    }

    /**
     * Appends to whatever routeContainer currently is, so callers create the new container before
     * calling this.
     */
    private void addChoiceButtons()
    {
        Panel buttonsGroup = new Panel(new FlowLayout(FlowLayout.Y_AXIS));
        buttonsGroup.addComponent(createButton(567));
        buttonsGroup.addComponent(createButton(568));
        buttonsGroup.addComponent(createButton(40));
        buttonsGroup.addComponent(createButton(569));

        routeContainer.addComponent(UiFactory.getInstance().wrapCentered(buttonsGroup, "RoutePlannerChooseLocationGroupBox"));
    }

    /**
     * Maps a string table label id to a button with its matching command id, for example 568 to
     * CNST_ROUTE_USE_A_PLACE_NAME.
     */
    private DirectionalItem createButton(int labelId)
    {
        final String routeBtnName = "RoutePlaneerChooseLocationButton";
        String label = StringTable.get(labelId);
        DirectionalItem button = null;
        switch (labelId)
        {
            case 568:
            {
                button = new DirectionalItem(new Command(null, CNST_ROUTE_USE_A_PLACE_NAME), this, routeBtnName);
                button.addNamedItem(4);
                break;
            }
            case 567:
            {
                button = new DirectionalItem(new Command(null, CNST_ROUTE_FROM_CURRENT_LOCATION), this,
                        routeBtnName);
                if (routeType == 2)
                {
                    label = StringTable.get(601);
                }
                break;
            }
            case 40:
            {
                button = new DirectionalItem(new Command(null, CNST_ADDRESSBOOK), this, routeBtnName);
                button.addNamedItem(4);
                break;
            }
            case 569:
            {
                button = new DirectionalItem(new Command(null, CNST_DIRECTIONS_HOME), this, routeBtnName);
                button.addNamedItem(4);
                break;
            }
        }
        // The label is added after the switch so the routeType 2 relabel is the one shown.
        button.addSizedItem(2, label, 1, 1);
        if (labelId == 567)
        {
            // Without any fix there is nothing to route from, so the current-location button is
            // hidden.
            if (routeType == 0)
            {
                button.setVisible(false);
            }
        }
        return button;
    }

    public final void configure(boolean fromOrigin, byte mode)
    {
        this.fromOrigin = fromOrigin;
        this.mode = mode;
        routeType = 0;
        approxLocation = null;
        // check whether a current location is available to route from
        CellInfo ci = null;
        // A fix from getFixWithin is tried first. The cell-id fix from getFix is tried only when
        // that fails and DIRECTIONS_FROM_CELL_ID is enabled.
        if ((ci = app.positionEngine.getFixWithin(30000, false)) != null)
        {
            approxLocation = new LocationItem(ci);
            approxLocation.updatePacked();
            routeType = 1;
        }
        else
        {
            // otherwise fall back to a cell-id based location when enabled
            if (AppConfigProvider.getInstance().getConfig().isEnabled("DIRECTIONS_FROM_CELL_ID")
                    && (ci = app.positionEngine.getFix(30000)) != null)
            {
                approxLocation = new LocationItem(ci);
                approxLocation.updatePacked();
                routeType = 2;
            }
        }

        if (fromOrigin)
        {
            originLabel.setText(StringTable.get(572));
        }
        else
        {
            originLabel.setText(StringTable.get(571));
        }

        // Attaches only after mode, routeType and the label text are set.
        super.onAttach();
    }

    public final void updateSize(int width, int height)
    {
        super.updateSize(width, height);
        // A square size counts as portrait, since the test is strictly width greater than height.
        isWide = width > height;
        if (isWide)
        {
            TouchContainer contentContainer = new TouchContainer(new BorderLayout(), true);
            routeContainer = new Panel(new FlowLayout(FlowLayout.Y_AXIS));
            contentContainer.setScrollable(true);
            contentContainer.setDraggable(true);
            contentContainer.setSnapping(true);
            contentContainer.setClipped(false);

            // originLabel is reused across rebuilds, so it is removed from its old parent before
            // being placed again.
            if (originLabel.getParent() != null)
            {
                originLabel.getParent().removeComponent(originLabel);
            }

            if (routeContainer.getParent() != null)
            {
                routeContainer.getParent().removeComponent(routeContainer);
            }
            
            // In landscape the buttons are added after validateContent; the portrait branch adds
            // them before it.
            validateContent();
            addChoiceButtons();

            setLayout(new BorderLayout());
            routeContainer.setName("RoutePlaneerChooseLocationContainer_L");
            Panel lablesContainer = new Panel(new BorderLayout());

            lablesContainer
                    .setBackground(ConfigStore.getInstance().getValue("RoutePlannerLablesContainerLw", null));
            lablesContainer.setName("RoutePlannerLablesContainer");
            originLabel.setName("RoutePlannerChooseLocationLabel_L");

                Panel originLabelStrip = new Panel(new BorderLayout());

                originLabelStrip.addAt("North", originLabel);
                lablesContainer.addAt("East", originLabelStrip);

            // Landscape puts the label strip on the west and the buttons in the centre of a
            // scrollable, snapping container, placed in the Center layer.
            contentContainer.addAt("West", lablesContainer);
            contentContainer.addAt("Center", routeContainer);
            addComponentToLayer((Object) "Center", (Component) contentContainer);
        }
        else
        {
            routeContainer = new Panel(new FlowLayout(FlowLayout.Y_AXIS));
            addChoiceButtons();
            if (originLabel.getParent() != null)
            {
                originLabel.getParent().removeComponent(originLabel);
            }

            if (routeContainer.getParent() != null)
            {
                routeContainer.getParent().removeComponent(routeContainer);
            }

            validateContent();
            // Portrait stacks the origin label above the buttons and adds them straight to the
            // screen.
            setLayout(new FlowLayout(FlowLayout.Y_AXIS));
            Panel buttonsGroupBox = new Panel(new BorderLayout());

            routeContainer.setName("RoutePlaneerChooseLocationContainer");
            originLabel.setName("RoutePlannerFromLabel");
            originLabel.setAlignment(AnimatedLabel.LEFT);
            buttonsGroupBox.addAt("North", originLabel);
            buttonsGroupBox.addAt("Center", routeContainer);
            addComponent(buttonsGroupBox);
        }
        revalidate();
    }

    protected final String[] getKeyLabels()
    {
        // The search panel gets its own layer key, listed between Center and Header.
        return new String[] { "Center", LAYER_SEARCH_ADRESS_POI, "Header", "Dialog", "CustLayer" };
    }

    /**
     * Treats a as a bit mask of layers and tests the bit at the search layer's index; if that
     * index is 1, it tests a & 2. The panel is placed below the header at header top plus height
     * minus bar height, plus its animated offset. It is centred horizontally: a 480 wide screen
     * and a 400 wide panel give x = 40. The method returns 0 whatever super returned.
     */
    public final int nextIndex(Panel left, int a, int b)
    {
        super.nextIndex(left, a, b);
        LayersContainer layers = getCenter();
        if (poiSearchPanel != null)
        {
            int idx = layers.getLayerIndex((Object) LAYER_SEARCH_ADRESS_POI);
            boolean visible = (a & (1 << idx)) != 0;
            if (visible)
            {
                int searchPanelTop = 0;
                poiSearchPanel.setSize(poiSearchPanel.getSize());
                HeaderContainer header = getHeader(false);
                if (header != null)
                {
                    searchPanelTop = header.getTop() + header.getHeight() - header.getBarHeight();
                }
                poiSearchPanel.topOffset = searchPanelTop;
                poiSearchPanel.setY(searchPanelTop + poiSearchPanel.animatedOffset);
                poiSearchPanel.setX((getWidth() / 2) - (poiSearchPanel.getWidth() / 2));
            }
        }
        return 0;
    }

    private boolean isSearchShown()
    {
        if (poiSearchPanel != null && poiSearchPanel.isShown())
        {
            return true;
        }
        return false;
    }

    private void hideSearchPanel()
    {
        if (isSearchShown())
        {
            // The panel is reset before it is hidden, so the next time it opens it starts empty.
            poiSearchPanel.reset();
            poiSearchPanel.setPanelVisible(false);
        }
    }

    static final int CNST_ROUTE_FROM_CURRENT_LOCATION = 1007;

    static final int CNST_ROUTE_USE_A_PLACE_NAME = 1008;

    static final int CNST_ADDRESSBOOK = 1009;

    static final int CNST_DIRECTIONS_HOME = 1010;
    
    static final int CNST_START_NAVIGATION = 1011;

    public final void onCommand(CommandEvent e)
    {
        super.onCommand(e);
        if (e.isConsumed())
        {
            return;
        }
        switch (e.getCommand().getId())
        {
            case 100053:
            {
                ScreenStack.popScreen(true);
                break;
            }
            case CNST_ROUTE_FROM_CURRENT_LOCATION:
            {
                // Takes a fresh fix. If none is available, the location found in configure is
                // kept. If that is also null, only an error is printed and the screen stays open.
                CellInfo ci = app.positionEngine.getFix(30000);
                if (ci != null)
                {
                    approxLocation = null;
                    approxLocation = new LocationItem(ci);
                    approxLocation.updatePacked();
                }

                if (approxLocation != null)
                {
                    if (fromOrigin)
                    {
                        app.addressBook.setTentativeEntry(approxLocation);
                    }
                    else
                    {
                        app.addressBook.setCurrentEntry(approxLocation);
                    }
                    app.routeSet = true;
                    ScreenStack.popScreen(true);
                }
                else
                {
                    System.err.println("Error: m_approxLocation = null ");
                }
                break;
            }
            case CNST_ROUTE_USE_A_PLACE_NAME:
            {
                // Registers this screen as the app's place screen; onPlaceSelected clears the
                // registration once a place arrives.
                app.setPlaceScreen(this);
                if (poiSearchPanel == null)
                {
                    poiSearchPanel = new WhereToScreen(app, this);
                    poiSearchPanel.animated = false;
                }

                // The panel is added to its layer only the first time. Later commands just make it
                // visible again, hiding the carousel banner first.
                if (poiSearchPanel.getParent() == null)
                {
                    poiSearchPanel.setHeight(poiSearchPanel.getPreferredHeight());
                    addToCenter(LAYER_SEARCH_ADRESS_POI, poiSearchPanel);
                    poiSearchPanel.show();
                }

                if (!poiSearchPanel.isShown())
                {
                    Carousel carousel = getCarousel();
                    if (carousel != null)
                    {
                        carousel.hideBanner(false);
                    }
                    poiSearchPanel.setPanelVisible(true);
                }

                break;
            }
            case CNST_ADDRESSBOOK:
            {
                app.setPlaceScreen(this);
                MyPlacesScreen myPlacesScreen = (MyPlacesScreen) app.getScreen(552);
                myPlacesScreen.addBackButton(StringTable.get(566), menuListener);
                myPlacesScreen.setActive(false);
                break;
            }
            case CNST_DIRECTIONS_HOME:
            {
                RouteOptionsScreen routeOptionsScreen = (RouteOptionsScreen) app.getScreen(562);
                routeOptionsScreen.addBackButton(StringTable.get(566), menuListener);
                // Passes fromOrigin as the reversed flag, so the map screen fills the same entry
                // this screen would.
                routeOptionsScreen.showDirections(fromOrigin);
                break;
            }
            case CNST_START_NAVIGATION:
            {
                if (mode == 1)
                    app.navigationMode = 10;
                else
                    app.navigationMode = 11;
                String err = app.startNavigation();
                // A non-null result is error text and is shown in a simple dialog.
                if (err != null)
                {
                    DialogScreen.createSimple(err, false);
                }
                break;
            }
           default:
            {
                // Unknown ids return without consuming the event, so other handlers can still see
                // it.
                return;
            }
        }

        e.consume();
    }

    public final void onBack()
    {
        // do nothing;
    }

    /**
     * A null item is still written to the entry, but routeSet is set only for a real item. Either
     * way the stack pops back to screen 523.
     */
    public final void onPlaceSelected(LocationItem item)
    {
        if (fromOrigin)
        {
            app.addressBook.setTentativeEntry(item);
        }
        else
        {
            app.addressBook.setCurrentEntry(item);
        }
        app.setPlaceScreen(null);
        if (item != null)
        {
            app.routeSet = true;
        }
        ScreenStack.popToId(523, true);
    }
    
    public final void onResumed()
    {
        Toolkit t = Toolkit.getInstance();
		// The layout is rebuilt for the current toolkit size before the resume continues.
		updateSize(t.getWidth(this), t.getHeight(this));
		super.onResumed();
    }

    public final void onAfterShow()
    {
        super.onAfterShow();
        promptRouteSuggestion(app);
    }

    /**
     * The prompt appears only when no route is set, the app has cell info, and screen 560 is on
     * the stack. routeSet is set to true before showing it, so it appears once until the flag is
     * cleared. The planner screen becomes the dialog's listener, and the command carries
     * CNST_START_NAVIGATION.
     */
    public static void promptRouteSuggestion(PolarisApp app)
    {
        if (!app.routeSet && app.hasCellInfo())
        {
            BaseScreen screen = ScreenStack.findById(560);
            if (screen != null)
            {
                app.routeSet = true;
                Command cmd = new Command(StringTable.get(24), CNST_START_NAVIGATION);
                DialogScreen questionPrompt = new DialogScreen(StringTable
                        .get(790), cmd, DialogScreen.upButton);

                questionPrompt.addDialogListener((TouchScreen) screen);
                questionPrompt.show();
            }
        }
    }

    public final void onTimerCancelled(int dir)
    {
        // While the search panel is open, the back key closes it instead of taking the normal back
        // action.
        if (dir == Dispatcher.KEY_BACK && isSearchShown())
        {
            hideSearchPanel();
        }
        else
        {
            super.onTimerCancelled(dir);
        }
    }

    public final void onPointerPressed(int x, int y)
    {
        // While search is shown, presses outside the panel are dropped.
        if (!isSearchShown() || poiSearchPanel.contains(x, y))
        {
            super.onPointerPressed(x, y);
        }
    }

    public final void onPointerReleased(int x, int y)
    {
        // While search is shown, a release outside the panel closes the panel; a release inside
        // goes on to super as usual.
        if (isSearchShown() && !poiSearchPanel.contains(x, y))
        {
            hideSearchPanel();
        }
        else
        {
            super.onPointerReleased(x, y);
        }
    }
}

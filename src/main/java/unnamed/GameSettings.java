/*
 * Creates, caches and finds the screen handlers (ScreenContext) and screen widgets by integer id,
 * and also keeps named form screens. init must run first: it stores the controller that every
 * handler receives and creates the three tables. createMainScreen and createSecondScreen build the
 * fixed handlers that getHandler returns directly for their ids. createHandler builds the other
 * handlers on demand, activates them and stores them in handlers under a shared key. getScreen
 * builds a widget for a screen id, creating that id's handler when none is passed, and caches the
 * widget until clearScreens.
 */
package unnamed;

import java.util.Hashtable;

public final class GameSettings {
	
    private ActionTarget context;
    private NavController navController;
    private ServerLink serverLink;
    private RouteCalculator routeCalculator;
    private Widget trackWidget;
    private Widget detailWidget;
    /**
     * Handlers keyed by Integer id after aliasing, so several ids share one handler (208, 209 and
     * 210 are stored under 207).
     */
    private Hashtable handlers;
    /**
     * Widgets keyed by screen id; screens 2 and 3 are held in fields instead.
     */
    private Hashtable widgets;
    private Hashtable namedScreens;
    /**
     * Next id handed to a ScreenForm; starts at 1000 and getNamedScreen stops creating forms at
     * 2000.
     */
    private int screenCounter;

    /**
     * Until this runs the tables are null, and any lookup in them would throw
     * NullPointerException.
     */
    public final void init(ActionTarget controller) {
        context = controller;
        handlers = new Hashtable();
        widgets = new Hashtable();
        namedScreens = new Hashtable();
        screenCounter = 1000;
    }
    
    /**
     * The navigation handler uses id -1 and is activated before the two widgets that take it are
     * built. Those widgets live in fields, not in the widgets table, so clearing that table leaves
     * them in place.
     */
    public final ScreenContext createMainScreen() {
        navController = new NavController(-1, context);
        navController.onActivate();
        
        trackWidget = new TrackListScreen(3, navController);
        trackWidget.initComponents();
        
        detailWidget = new DetailScreen(navController);
        detailWidget.initComponents();
        
        return navController;
    }
    
    /**
     * Builds the handlers getHandler returns for ids 100, 205, 213 (serverLink) and 400, 401, 405
     * (routeCalculator).
     */
    public final ScreenContext createSecondScreen() {
        serverLink = new ServerLink(100, context);
        serverLink.onActivate();
        
        routeCalculator = new RouteCalculator(400, context);
        routeCalculator.onActivate();
        
        return routeCalculator;
    }

    /**
     * Ids of fixed handlers return the field directly. Aliased ids are rewritten to the key
     * createHandler stores under, then looked up in the table; for example 209 becomes 207 and 901
     * becomes 1000. Fixed ids return null if their create method has not run.
     */
    public final ScreenContext getHandler(int id) {
        ScreenContext ret = null;
        switch (id) {
            case -1:
            case 1: 
            case 4: 
            case 6: 
            case 110: {
                ret = navController;
                break;
            }
            case 100: 
            case 205: 
            case 213: 
            {
                ret = serverLink;
                break;
            }
            // The search screen id 206 shares the handler registered under 211.
            case 206: {
                id  = 211;
                break;
            }
            case 208: 
            case 209:
            case 210: {
                id  = 207;
                break;
            }
            case 300:
            case 301:
            case 302: {
                id  = 300;
                break;
            }
            case 400:
            case 401: 
            case 405: {
                ret = routeCalculator;
                break;
            }
            case 700: 
            case 701: {
                id = 700;
                break;
            }
            case 702: {
                id = 702;
                break;
            }
            case 901: {
                id = 1000;
                break;
            }
            case 950: 
            case 951:
                id = 950;
                break;
        }

        // Reached by aliased ids, by ids with no case, and by fixed ids whose field is still null;
        // these look up the table under their own id.
        if (ret == null) {
            // hashtable lookup
            Integer tableKey = new Integer(id);
            ret = (ScreenContext)handlers.get(tableKey);
        }
        return ret;
    }
    /**
     * Returns the handler for the id, creating and registering it when it does not exist yet.
     */
    public final ScreenContext createHandler(int id) {
        ScreenContext ret;
        // An existing handler is reused, so each key gets only one handler.
        if ((ret = getHandler(id)) != null) {
            return ret;
        }
        String msg = "getHandler: wrong hdl=";
        // Aliased cases rewrite id to the same key getHandler uses, so a handler made for 209 is
        // found again under 207. Cases that assign nothing leave ret null: nothing is stored and
        // null is returned.
        switch (id) {
            case 5: {
                ret = new SettingsActions(id, context);
                break;
            }
            case 101: {
                ret = new ItemForm(id, context);
                break;
            }
            case 102: {
                ret = new UpdateHandler(id, context);
                break;
            }
            case 203: 
            case 204: 
            case 651: {
                new StringBuffer().append(msg).append(id).toString();
                break;
            }
            case 207: 
            case 208: 
            case 209: 
            case 210: {
                id = 207;
                ret = new PlaceState(id, context);
                break;
            }
            case 211: {
                ret = new ContentUpdater(id, context);
                break;
            }
            case 214: {
                ret = new LanguageChanger(id, context);
                break;
            }
            case 300:
            case 301: 
            case 302: {
                id = 300;
                ret = new RouteItem(300, context);
                break;
            }
            case 402: 
            case 403: 
            case 404: 
            case 800: {
                new StringBuffer().append(msg).append(id).toString();
                break;
            }
            case 499: {
                ret = new RouteScreen(id, context);
                break;
            }
            case 500: 
            case 504: 
            case 505: {
                ret = new ItemListScreen(id, context);
                break;
            }
            case 600: 
            case 602: {
                new StringBuffer().append(msg).append(id).toString();
                break;
            }
            case 601: {
                ret = new MenuHost(context);
                break;
            }
            case 610: {
                ret = new NearbyPoiScreen(id, context);
                break;
            }
            case 611: 
            case 612: {
                new StringBuffer().append(msg).append(id).toString();
                break;
            }
            case 650: {
                ret = new LocationShare(id, context);
                break;
            }
            case 652: {
                ret = new NetworkService(652, context);
                break;
            }
            case 700: 
            case 701: {
                id = 700;
                ret = new SmsChannel(700, context);
                break;
            }
            case 702: {
                id = 702;
                ret = new SmsListScreen(702, context);
                break;
            }
            case 901:
            case 1000: {
                id = 1000;
                ret = new CDeckController(1000, context);
                break;
            }
            // 999 makes a CDeckController with id 1000 but stores it under 999, so it is a
            // separate instance from the one shared by 901 and 1000.
            case 999: {
                ret = new CDeckController(1000, context);
                break;
            }
        }
        
        // The handler is activated once, when it is created, and only then registered.
        if (ret != null) {
            ret.onActivate();
            Integer tableKey = new Integer(id);
            handlers.put(tableKey, ret);
        }
        return ret;
    }
    
    /**
     * Screens 2 and 3 come from fields set in createMainScreen; the others come from the widgets
     * table. On a miss, a null handler is replaced by createHandler(screenId), so a screen and its
     * handler share a number. An id with no case builds nothing, caches nothing and returns null.
     */
    public final Widget getScreen(int screenId, ScreenContext handler) {
        Object widget = null;
        Widget ret = null;
        Integer tableKey = new Integer(screenId);
        switch (screenId) {
            case 2: {
                widget = detailWidget;
                break;
            }
            case 3: {
                widget = trackWidget;
                break;
            }
            default: {
                widget = widgets.get(tableKey);
                break;
            }
        }
        if ((ret = (Widget)widget) == null) {
            if (handler == null) {
                handler = createHandler(screenId);
            }
            // Only the default case clears this flag, so every listed id is initialised and
            // cached.
            boolean allocSuccess = true;
            switch (screenId) {
                case 1: {
                    ret = new AboutScreen(screenId);
                    break;
                }
                case 3: {
                    ret = new TrackListScreen(screenId, handler);
                    break;
                }
                case 4: {
                    ret = new InfoScreen(screenId, handler);
                    break;
                }
                case 5: {
                    ret = new SettingsScreen(screenId, handler);
                    break;
                }
                case 6: {
                    ret = new MenuScreen(screenId, handler);
                    break;
                }
                case 9: {
                    ret = new PreferencesScreen(screenId, handler);
                    break;
                }
                case 100: {
                    ret = new NavigationMenuScreen(screenId, handler);
                    break;
                }
                case 101: {
                    ret = new DetailPanel(screenId, handler);
                    break;
                }
                case 102: {
                    ret = new UpdateScreen(screenId, handler);
                    break;
                }
                case 110: {
                    ret = new GpsInfoScreen(screenId, handler);
                    break;
                }
                case 112: {
                    ret = new CallNumberScreen(screenId, handler);
                    break;
                }
                case 203: {
                    ret = new ResultScreen(screenId, handler);
                    break;
                }
                case 204: {
                    ret = new SplashScreen(screenId, handler);
                    break;
                }
                case 205: {
                    ret = new PreferencesScreen(screenId, handler);
                    break;
                }
                case 206: {
                    ret = new SearchScreen(screenId, handler);
                    break;
                }
                case 207: {
                    ret = new PlaceListScreen(screenId, handler);
                    break;
                }
                case 208: 
                case 210: {
                    ret = new PlaceScreen(screenId, handler);
                    break;
                }
                case 209: {
                    ret = new ExportScreen(screenId, handler);
                    break;
                }
                case 214: {
                    ret = new LanguageMenu(screenId, handler);
                    break;
                }
                case 215: {
                    ret = new MainMenuScreen2(screenId, handler);
                    break;
                }    
                case 300: {
                    ret = new PlannerScreen(screenId, handler);
                    break;
                }
                case 400: {
                    ret = new RouteMenuScreen(screenId, handler);
                    break;
                }
                case 401: {
                    ret = new NavigationScreen(screenId, handler);
                    break;
                }
                case 403: {
                    ret = new TransitInfoScreen(screenId, handler);
                    break;
                }
                case 404: {
                    ret = new LogViewerScreen(screenId, handler);
                    break;
                }
                case 405: {
                    ret = new TabScreen(screenId, handler);
                    break;
                }
                case 499: {
                    ret = new PlaceMapScreen(screenId, handler);
                    break;
                }
                case 500: {
                    ret = new RouteMapScreen(screenId, handler);
                    break;
                }
                case 502: {
                    ret = new DetailsScreen(screenId, handler);
                    break;
                }
                case 503: {
                    ret = new MainMenuScreen(screenId, handler);
                    break;
                }
                case 504: {
                    ret = new ItemDetailScreen(screenId, handler);
                    break;
                }
                case 505: {
                    ret = new PageDescriptionPanel(screenId, handler);
                    break;
                }
                case 600: {
                    ret = new PlacePickerScreen(screenId, handler);
                    break;
                }
                case 601: {
                    ret = new SettingsForm(screenId, handler);
                    break;
                }
                case 602: {
                    ret = new AddressListScreen(screenId, handler);
                    break;
                }
                case 610: {
                    ret = new RouteDetailsScreen(screenId, handler);
                    break;
                }
                case 611: {
                    ret = new CategoryListScreen(screenId, handler);
                    break;
                }
                case 612: {
                    ret = new AddressResultsScreen(screenId, handler);
                    break;
                }
                case 650: {
                    ret = new SettingsMenu(screenId, handler);
                    break;
                }
                case 651: {
                    ret = new PlaceEditScreen(screenId, handler);
                    break;
                }
                case 701: {
                    ret = new SaveNameDialog(screenId, handler);
                    break;
                }
                case 702: {
                    ret = new MessageListScreen(screenId, handler);
                    break;
                }
                case 800: {
                    ret = new TrafficScreen(screenId, handler);
                    break;
                }
                case 801: {
                    ret = new TrafficScreen(screenId, handler);
                    break;
                }
                case 901: {
                    ret = new ConfirmScreen(screenId, handler);
                    break;
                }
                default:
                    allocSuccess = false;
            }
            // The handler is assigned after initComponents, and the widget is cached under its
            // screen id so later calls reuse it.
            if (allocSuccess) {
                ret.initComponents();
                ret.handler = handler;
                widgets.put(tableKey, ret);
            }
        }
        return ret;
    }

    /**
     * Forgets the screens made so far (the texts changed language); the next getScreen makes them
     * again. The message screen (2), kept apart from them, is made anew here: its Close takes its
     * text when the screen is first laid out.
     */
    public final void clearScreens() {
        // Only the table is emptied; the track widget in its field is kept.
        widgets.clear();
        detailWidget = new DetailScreen(navController);
        detailWidget.initComponents();
    }

    public final boolean hasNamedScreen(String itemName) {
        return namedScreens.containsKey(itemName);
    }
    
    /**
     * Each new form takes the next counter value, even when it is not remembered, so at most 1000
     * forms (ids 1000 to 1999) are ever made; after that a missing name returns null. When
     * remember is false every call builds a new form.
     */
    public final Widget getNamedScreen(String itemName, ScreenContext ctx, boolean remember) {
        Widget ret = null;
        if ((ret = (Widget)namedScreens.get(itemName)) == null) {
            if (screenCounter >= 2000) {
                return null;
            }
            ret = new ScreenForm(screenCounter++, itemName, ctx);
            ret.initComponents();
            if (remember) {
                namedScreens.put(itemName, ret);
            }
        }
        return ret;
    }
    
    /**
     * Fails for a null screen or a name already present as given. The screen is stored under the
     * lower-cased name, while the get and has methods look up the name as given; a screen put as
     * "Map" is found under "map".
     */
    public final boolean putNamedScreen(String screenName, Widget screen) {
        if (namedScreens.containsKey(screenName) || screen == null) {
            return false;
        }
        namedScreens.put(screenName.toLowerCase(), screen);
        return true;
    }
}

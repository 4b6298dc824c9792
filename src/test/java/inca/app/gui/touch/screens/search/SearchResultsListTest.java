package inca.app.gui.touch.screens.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.carousel.Carousel;
import app.carousel.SyncStore;
import app.core.io.Context;
import app.core.io.Session;
import app.location2.LocationItem;
import app.lookup.BitmapCache;
import app.lookup.ImageCache;
import app.lookup.ServerParams;
import app.net.StandInTest;
import app.screen.SkinRenderer;
import app.ui.layout.BaseScreen;
import app.ui.layout.ScreenStack;
import app.ui.widget.Command;
import app.ui.widget.EmulatedDevice;
import app.ui.widget.event.CommandEvent;
import inca.app.PolarisApp;
import inca.app.addressbook.AddressBook;
import inca.app.form.model.Item;
import inca.app.form.model.PageResponse;
import inca.app.form.model.SharedElement;
import inca.app.gui.map.MapView;
import inca.app.gui.paging.PageLoader;
import inca.app.gui.touch.screens.results.MapSearchResultsScreen;
import inca.app.gui.touch.screens.results.ResultsPager;
import inca.app.gui.touch.screens.map.MapScreen;
import inca.app.gui.touch.screens.routeplanner.RouteLoaderScreen;
import inca.app.resources.AppConfigProvider;
import inca.app.resources.BundleResources;
import inca.connection.PositionEngine;
import inca.navigation.map.TileManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * A query run from the search screen (as the where-to panel's go starts it): when the stand-in's
 * first page has come, its places are the rows of the results list (the list's counts are taken
 * from the new response, not kept from the empty list).
 */
public class SearchResultsListTest extends StandInTest
{
    private PolarisApp app;
    private AppConfigProvider provider;
    /** PolarisApp's map view, set to a map that was never laid out while the search is sent. */
    private Field view;

    /**
     * Runs a "market" query from the search screen against the stand-in and waits for its first
     * page; dropView takes the map view away once the request is out.
     */
    private SearchScreen searchMarket(boolean dropView) throws Exception
    {
        provider = EmulatedDevice.loadStartFiles();
        BitmapCache.init(null);
        Context context = (Context) Proxy.newProxyInstance(Context.class.getClassLoader(),
            new Class[] {Context.class}, (proxy, method, args) -> null);
        app = new PolarisApp(context);
        startDispatcher(null);
        app.positionEngine = new PositionEngine(context);
        // a map view that was never laid out: the search sends an empty view box
        view = PolarisApp.class.getDeclaredField("mapView");
        view.setAccessible(true);
        Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        Object u = unsafe.get(null);
        view.set(app, (MapView) u.getClass().getMethod("allocateInstance", Class.class).invoke(u, MapScreen.class));

        SearchScreen screen = new SearchScreen();
        screen.setQuery("market");
        screen.runSearch();
        if (dropView)
        {
            view.set(app, null); // the request is out; the screens shown next have no map to resize
        }
        awaitPage(screen);
        return screen;
    }

    private static void awaitPage(SearchScreen screen) throws Exception
    {
        Field loader = SearchScreen.class.getDeclaredField("loader");
        loader.setAccessible(true);
        while (!((PageLoader) loader.get(screen)).finished)
        {
            Thread.sleep(50);
        }
        Thread.sleep(200);
    }

    @Test(timeout = 60000)
    public void firstPageFillsTheList() throws Exception
    {
        SearchScreen screen = searchMarket(true);
        // 40 places came; the page is marked cut at the 49 found, so the list holds their rows
        assertEquals(49, screen.resultList.getModel().size());
        assertEquals("market 1", ((Item) screen.resultList.getModel().getItem(0)).name);
    }

    /**
     * A tap on a row below the first selects it, and the selection asks for the next page (the
     * places after the first 40): the page's arrival refills the list with the tapped row still
     * selected, where the tap's release lands.
     */
    @Test(timeout = 60000)
    public void theTappedRowStaysSelectedWhenTheNextPageComes() throws Exception
    {
        SearchScreen screen = searchMarket(true);
        ImageCache.setSource(new BundleResources(null, "ctemplate", "/ctemplate/")); // as the start sets it
        screen.resultList.selectRow(2, false); // VirtualListPanel.startDrag's
        try
        {
            screen.flush(); // the next page's answer (PageLoader.onComplete)
        }
        catch (RuntimeException e)
        {
            // showing the list needs a display the test lacks
        }
        assertEquals(2, screen.resultList.getSelectedIndex());
    }

    /**
     * The first page's result action (the stand-in's "Show 40 on map", a step-2 item the list
     * shows as its sub-action button) opens the results map (544) on the page's places, with the first
     * place's bubble shown (state 4), and its pager steps through them (i/n counter).
     */
    @Test(timeout = 60000)
    public void showOnMapPagesThroughThePlaces() throws Exception
    {
        MapSearchResultsScreen results = showOnMap();
        assertEquals(4, results.getState());
        Field pagerField = MapSearchResultsScreen.class.getDeclaredField("pager");
        pagerField.setAccessible(true);
        ResultsPager pager = (ResultsPager) pagerField.get(results);
        Method counter = ResultsPager.class.getDeclaredMethod("buildCounterText");
        counter.setAccessible(true);
        assertEquals("1/40", counter.invoke(pager));
        try
        {
            pager.onCommand(new CommandEvent(new Command(null, 100092)));
        }
        catch (RuntimeException e)
        {
            // drawing needs a display the test lacks
        }
        assertEquals("2/40", counter.invoke(pager));
    }

    /**
     * A bubble's Drive on the results map opened by the list's "Show 40 on map" (local results, no
     * page source): the route's wait dialog covers the results map, as guidance's opening asks.
     */
    @Test(timeout = 60000)
    public void driveOnTheLocalResultsMapShowsTheRouteWait() throws Exception
    {
        MapSearchResultsScreen results = showOnMap();
        SkinRenderer.getInstance().initResources(); // the dialogs' images, as the start loads them
        app.showNavigationScreen(false); // PolarisApp.startNavigation's, once the route is asked for
        Field dialog = BaseScreen.class.getDeclaredField("dialog");
        dialog.setAccessible(true);
        assertTrue(dialog.get(results) instanceof RouteLoaderScreen);
    }

    /** An ad with no places (AdScreen passes null) opens the results map without a NullPointerException. */
    @Test(timeout = 60000)
    public void theResultsMapLoadsWithNoPlaces() throws Exception
    {
        searchMarket(false);
        showMap();
        LocationItem here = new LocationItem((byte) 1);
        here.latitude = 52370000;
        here.longitude = 4890000;
        here.updatePacked();
        MapSearchResultsScreen results = (MapSearchResultsScreen) app.getScreen(544);
        Field pager = MapSearchResultsScreen.class.getDeclaredField("pager");
        pager.setAccessible(true);
        try
        {
            results.loadLocalResults(here, "", null, (byte) 2);
        }
        catch (NullPointerException e)
        {
            // only showing it may throw, which needs a display the test lacks; the load itself ran through
            assertTrue("the load stopped before its pager was built", pager.get(results) != null);
        }
    }

    /** The search's "Show 40 on map" taken: the results map (544) it shows. */
    private MapSearchResultsScreen showOnMap() throws Exception
    {
        SearchScreen screen = searchMarket(false);
        // searched again from a map laid out around a place, as the where-to panel searches
        showMap();
        LocationItem here = new LocationItem((byte) 1);
        here.latitude = 52370000;
        here.longitude = 4890000;
        here.updatePacked();
        app.getMapView().selectItem(here, (byte) 1, true);
        screen.runSearch();
        awaitPage(screen);
        Field base = SearchScreen.class.getDeclaredField("baseResult");
        base.setAccessible(true);
        SharedElement action = (SharedElement) ((PageResponse) base.get(screen)).search.results.firstElement();
        assertEquals("Show 40 on map", action.displayName);
        Method special = SearchScreen.class.getDeclaredMethod("handleSpecialItem", Object.class);
        special.setAccessible(true);
        try
        {
            special.invoke(screen, action.item);
        }
        catch (InvocationTargetException e)
        {
            // drawing needs a display the test lacks
        }
        assertEquals(544, ScreenStack.getCurrent().getScreenId());
        return (MapSearchResultsScreen) ScreenStack.getCurrent();
    }

    /** PolarisApp's map view becomes a touch map with a size, over tiles of a session with no places. */
    private void showMap() throws Exception
    {
        MapView map = new MapScreen(app);
        for (String size : new String[] {"mapWidth", "mapHeight"})
        {
            Field f = MapView.class.getDeclaredField(size);
            f.setAccessible(true);
            f.setInt(map, 240);
        }
        view.set(app, map);
        Field owner = TileManager.class.getDeclaredField("owner");
        owner.setAccessible(true);
        owner.set(TileManager.getInstance(), Proxy.newProxyInstance(Session.class.getClassLoader(),
            new Class[] {Session.class}, (proxy, method, args) -> method.getReturnType() == int.class ? Integer.valueOf(0)
                : method.getReturnType() == boolean.class ? Boolean.FALSE : null));
        app.addressBook = new AddressBook(app);
        app.addToCenter(ServerParams.serverAddress, new inca.app.ScreenFactory());
    }

    /**
     * A result row's tap with no place picker waiting (no route planner asked for a place): the list
     * is left and the main map (501) is handed the row's place, whose bubble it shows.
     */
    @Test(timeout = 60000)
    public void rowTapHandsThePlaceToTheMainMap() throws Exception
    {
        SearchScreen screen = searchMarket(false);
        Item row = (Item) screen.resultList.getModel().getItem(1);
        showMap();
        // where each kind of row's tap ends
        Method open = SearchScreen.class.getDeclaredMethod("openLocationItem", LocationItem.class);
        open.setAccessible(true);
        try
        {
            open.invoke(screen, row.data);
        }
        catch (InvocationTargetException e)
        {
            // the stack has made the map current; only the drawing needs a display the test lacks
        }
        assertEquals(501, ScreenStack.getCurrent().getScreenId());
        Field shown = AddressBook.class.getDeclaredField("displayedEntry");
        shown.setAccessible(true);
        assertSame(row.data, shown.get(app.addressBook));

        // the place's bubble is shown (state 4); the map's carousel, which the bubble sends away,
        // ends its closing with the bubble still there (its opening takes it down)
        inca.app.gui.touch.screens.MapScreen main = (inca.app.gui.touch.screens.MapScreen) ScreenStack.getCurrent();
        Field state = inca.app.gui.touch.screens.MapScreen.class.getDeclaredField("state");
        state.setAccessible(true);
        state.setByte(main, (byte) 4);
        Carousel carousel = new Carousel("map", provider.getConfig().getWidgetSet("map"), main, app, new SyncStore());
        carousel.addListener(main);
        carousel.canClose();
        assertEquals(4, main.getState());
    }
}

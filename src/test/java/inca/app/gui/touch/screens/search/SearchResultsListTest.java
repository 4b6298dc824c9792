package inca.app.gui.touch.screens.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import app.carousel.Carousel;
import app.carousel.SyncStore;
import app.core.io.Context;
import app.core.io.Session;
import app.location2.LocationItem;
import app.lookup.BitmapCache;
import app.lookup.ServerParams;
import app.net.StandInTest;
import app.ui.layout.ScreenStack;
import app.ui.widget.EmulatedDevice;
import inca.app.PolarisApp;
import inca.app.addressbook.AddressBook;
import inca.app.form.model.Item;
import inca.app.gui.map.MapView;
import inca.app.gui.paging.PageLoader;
import inca.app.gui.touch.screens.map.MapScreen;
import inca.app.resources.AppConfigProvider;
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
        Field loader = SearchScreen.class.getDeclaredField("loader");
        loader.setAccessible(true);
        while (!((PageLoader) loader.get(screen)).finished)
        {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        return screen;
    }

    @Test(timeout = 60000)
    public void firstPageFillsTheList() throws Exception
    {
        SearchScreen screen = searchMarket(true);
        assertEquals(40, screen.resultList.getModel().size());
        assertEquals("market 1", ((Item) screen.resultList.getModel().getItem(0)).name);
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

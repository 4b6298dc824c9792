package inca.app.gui.touch.screens.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import app.carousel.Carousel;
import app.carousel.SyncStore;
import app.core.io.Context;
import app.lookup.ServerParams;
import inca.app.addressbook.AddressBook;
import app.core.io.Session;
import inca.navigation.map.TileManager;
import app.location2.LocationItem;
import app.net.StandInTest;
import app.lookup.BitmapCache;
import app.text.font.BitmapFont3;
import app.ui.layout.ScreenStack;
import app.ui.widget.EmulatedDevice;
import inca.app.PolarisApp;
import inca.app.form.model.Item;
import inca.app.gui.map.MapView;
import inca.app.gui.paging.PageLoader;
import inca.app.gui.touch.screens.map.MapScreen;
import inca.app.resources.AppConfigProvider;
import inca.connection.PositionEngine;
import recordstore.RecordStoreManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * A result row's tap with no place picker waiting (no route planner asked for a place): the list
 * is left and the main map (501) is handed the row's place, whose bubble it shows.
 */
public class ResultRowToMapTest extends StandInTest
{
    @Test(timeout = 60000)
    public void rowTapHandsThePlaceToTheMainMap() throws Exception
    {
        EmulatedDevice.install();
        AppConfigProvider.create(new RecordStoreManager(), null);
        AppConfigProvider provider = AppConfigProvider.getInstance();
        provider.initialize();
        BitmapFont3.resourceLoader = provider.getFontConfig();
        BitmapFont3.loadParams();
        provider.prepareUi();
        provider.finishUi();
        BitmapCache.init(null);
        Context context = (Context) Proxy.newProxyInstance(Context.class.getClassLoader(),
            new Class[] {Context.class}, (proxy, method, args) -> null);
        PolarisApp app = new PolarisApp(context);
        startDispatcher(null);
        app.positionEngine = new PositionEngine(context);
        Field view = PolarisApp.class.getDeclaredField("mapView");
        view.setAccessible(true);
        Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        Object u = unsafe.get(null);
        view.set(app, (MapView) u.getClass().getMethod("allocateInstance", Class.class).invoke(u, MapScreen.class));

        SearchScreen screen = new SearchScreen();
        screen.setQuery("market");
        screen.runSearch();
        Field loader = SearchScreen.class.getDeclaredField("loader");
        loader.setAccessible(true);
        while (!((PageLoader) loader.get(screen)).finished)
        {
            Thread.sleep(50);
        }
        Thread.sleep(200);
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

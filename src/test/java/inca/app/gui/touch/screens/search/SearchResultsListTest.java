package inca.app.gui.touch.screens.search;

import static org.junit.Assert.assertEquals;

import app.core.io.Context;
import app.net.StandInTest;
import app.lookup.BitmapCache;
import app.text.font.BitmapFont3;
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
import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * A query run from the search screen (as the where-to panel's go starts it): when the stand-in's
 * first page has come, its places are the rows of the results list (the list's counts are taken
 * from the new response, not kept from the empty list).
 */
public class SearchResultsListTest extends StandInTest
{
    @Test(timeout = 60000)
    public void firstPageFillsTheList() throws Exception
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
        // a map view that was never laid out: the search sends an empty view box
        Field view = PolarisApp.class.getDeclaredField("mapView");
        view.setAccessible(true);
        Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        Object u = unsafe.get(null);
        view.set(app, (MapView) u.getClass().getMethod("allocateInstance", Class.class).invoke(u, MapScreen.class));

        SearchScreen screen = new SearchScreen();
        screen.setQuery("market");
        screen.runSearch();
        view.set(app, null); // the request is out; the screens shown next have no map to resize
        Field loader = SearchScreen.class.getDeclaredField("loader");
        loader.setAccessible(true);
        while (!((PageLoader) loader.get(screen)).finished)
        {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        assertEquals(40, screen.resultList.getModel().size());
        assertEquals("market 1", ((Item) screen.resultList.getModel().getItem(0)).name);
    }
}

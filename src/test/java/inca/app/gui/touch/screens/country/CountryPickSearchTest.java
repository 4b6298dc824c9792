package inca.app.gui.touch.screens.country;

import static org.junit.Assert.assertEquals;

import app.core.io.Session;
import app.lookup.BitmapCache;
import app.net.StandInTest;
import app.ui.ModeTextField;
import app.ui.widget.Command;
import app.ui.layout.ScreenStack;
import app.ui.widget.EmulatedDevice;
import app.ui.widget.event.CommandEvent;
import inca.app.PolarisApp;
import inca.app.form.model.SynchRequest;
import inca.app.gui.map.MapView;
import inca.app.gui.paging.PageLoader;
import inca.app.gui.touch.screens.cameraReport.CommandHandler;
import inca.app.gui.touch.screens.map.MapScreen;
import inca.app.gui.touch.screens.search.SearchScreen;
import inca.app.resources.Country;
import inca.connection.PositionEngine;
import inca.navigation.map.TileManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * The country chooser (539): a typed letter keeps the countries whose name starts with it, a
 * letter no country starts with keeps none, and the picked country is the one the next search
 * request names.
 */
public class CountryPickSearchTest extends StandInTest
{
    @Test(timeout = 60000)
    public void typedFilterPicksTheCountryTheSearchSends() throws Exception
    {
        // no screen of an earlier test stays under the ones this one pops
        Field current = ScreenStack.class.getDeclaredField("current");
        current.setAccessible(true);
        current.set(null, null);
        Field stack = ScreenStack.class.getDeclaredField("stack");
        stack.setAccessible(true);
        ((java.util.Vector) stack.get(null)).clear();
        EmulatedDevice.loadStartFiles();
        BitmapCache.init(null);
        ModeTextField.setModeLists(new String[] {"Abc"}, new String[] {"/i/gui/txt_area_im/input_mode_abc_first.png"}, true);
        PolarisApp app = new PolarisApp(defaultContext());
        CommandHandler.init(app);
        startDispatcher(null);
        app.positionEngine = new PositionEngine(defaultContext());
        MapView map = new MapScreen(app);
        for (String size : new String[] {"mapWidth", "mapHeight"})
        {
            Field f = MapView.class.getDeclaredField(size);
            f.setAccessible(true);
            f.setInt(map, 240);
        }
        Field view = PolarisApp.class.getDeclaredField("mapView");
        view.setAccessible(true);
        view.set(app, map);
        Field owner = TileManager.class.getDeclaredField("owner");
        owner.setAccessible(true);
        owner.set(TileManager.getInstance(), Proxy.newProxyInstance(Session.class.getClassLoader(),
            new Class[] {Session.class}, (proxy, method, args) -> method.getReturnType() == int.class ? Integer.valueOf(0)
                : method.getReturnType() == boolean.class ? Boolean.FALSE : null));
        // no map tile has named its country yet
        Field label = MapView.class.getDeclaredField("cellIdChars");
        label.setAccessible(true);
        label.set(null, null);

        Field cursor = MapView.class.getDeclaredField("cursorItem");
        cursor.setAccessible(true);
        Object shown = cursor.get(null);
        ChooseCountryScreen chooser = new ChooseCountryScreen();
        chooser.getFocusedComponent().onKeyPressed('x');
        assertEquals(0, chooser.countryList.getModel().size());
        chooser.getFocusedComponent().onKeyPressed(-8);
        chooser.getFocusedComponent().onKeyPressed('n');
        assertEquals(1, chooser.countryList.getModel().size());
        assertEquals("NL", ((Country) chooser.countryList.getModel().getItem(0)).code);
        chooser.onCommand(new CommandEvent(new Command(null, 1009)));

        SearchScreen search = new SearchScreen();
        search.setQuery("bakery");
        search.runSearch();
        Field loader = SearchScreen.class.getDeclaredField("loader");
        loader.setAccessible(true);
        Field request = PageLoader.class.getDeclaredField("request");
        request.setAccessible(true);
        PageLoader pages = (PageLoader) loader.get(search);
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        ((SynchRequest) request.get(pages)).writeTo(new DataOutputStream(sent));
        while (!pages.finished && !pages.failed)
        {
            Thread.sleep(50); // the answer comes before the next test
        }
        assertEquals("NL", new DataInputStream(new ByteArrayInputStream(sent.toByteArray())).readUTF());
        // the map and the country list as the next test finds them
        cursor.set(null, shown);
        inca.app.resources.AppConfigProvider.getInstance().getCountries().select(null);
    }
}

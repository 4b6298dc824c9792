package inca.app.gui.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.core.io.Context;
import app.lookup.BitmapCache;
import app.lookup.ImageCache;
import app.ui.widget.EmulatedDevice;
import app.ui.widget.Panel;
import inca.app.PolarisApp;
import inca.app.gui.touch.screens.details.DetailsScreen;
import inca.app.resources.BundleResources;
import inca.parking.cities.CityRecord;
import widgets.WeatherComponent;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/**
 * A place's details layout (loct.bin) built as the details screen builds it: its picture row asks
 * the screen to download the address the place names (attribute IMG), and is left out when it names
 * none; its weather row holds three entries side by side.
 */
public class DetailsImageTest
{
    @Test(timeout = 60000)
    public void placePictureIsHandedToTheDownload() throws Exception
    {
        EmulatedDevice.loadStartFiles();
        BitmapCache.init(null);
        MenuManager.init(new PolarisApp((Context) Proxy.newProxyInstance(Context.class.getClassLoader(),
            new Class[] {Context.class}, (proxy, method, args) -> null)));
        ImageCache.setSource(new BundleResources(null, "ctemplate", "/ctemplate/")); // as the start sets it
        final Vector asked = new Vector();
        final Panel[] weather = new Panel[1];
        ScreenHost screen = (ScreenHost) Proxy.newProxyInstance(ScreenHost.class.getClassLoader(),
            new Class[] {ScreenHost.class}, (proxy, method, args) -> {
                if (method.getName().equals("showMessage")) asked.addElement(args[1]);
                if (method.getName().equals("wrapPanel")) weather[0] = (Panel) args[0];
                return null;
            });
        Hashtable place = new Hashtable();
        place.put("SN", "bakery 1");
        place.put("FD", "Street 69, bakery 1");
        place.put("IMG", "http://127.0.0.1:18080/place/51507415,-126290");

        new ComponentBuilder().build(DetailsScreen.loadScreenData("loct.bin"), place, screen, false);
        assertEquals(1, asked.size());
        assertEquals("http://127.0.0.1:18080/place/51507415,-126290", asked.firstElement());
        // its three weather entries stand side by side, also once their weather (wider) is set
        Panel row = weather[0];
        row.setSize(row.getPreferredSize());
        CityRecord day = new CityRecord();
        day.typeName = "Partly cloudy";
        day.cityName = "3";
        ((WeatherComponent) row.getComponent(0)).setWeather(day, true);
        assertTrue(row.getComponent(0).getWidth() > 40);
        assertEquals(row.getComponent(0).getWidth(), row.getComponent(1).getX() - row.getComponent(0).getX());
    }

    /** A place that names no picture (an unnamed place tapped on the map) asks for no download. */
    @Test(timeout = 60000)
    public void noPictureIsAskedForAPlaceThatNamesNone() throws Exception
    {
        EmulatedDevice.loadStartFiles();
        BitmapCache.init(null);
        MenuManager.init(new PolarisApp((Context) Proxy.newProxyInstance(Context.class.getClassLoader(),
            new Class[] {Context.class}, (proxy, method, args) -> null)));
        ImageCache.setSource(new BundleResources(null, "ctemplate", "/ctemplate/"));
        final Vector asked = new Vector();
        ScreenHost screen = (ScreenHost) Proxy.newProxyInstance(ScreenHost.class.getClassLoader(),
            new Class[] {ScreenHost.class}, (proxy, method, args) -> {
                if (method.getName().equals("showMessage")) asked.addElement(args[1]);
                return null;
            });
        Hashtable place = new Hashtable();
        place.put("FD", "Unnamed location");

        new ComponentBuilder().build(DetailsScreen.loadScreenData("loct.bin"), place, screen, false);
        assertEquals(0, asked.size());
    }
}

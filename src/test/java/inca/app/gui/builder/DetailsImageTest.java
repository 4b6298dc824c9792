package inca.app.gui.builder;

import static org.junit.Assert.assertEquals;

import app.core.io.Context;
import app.lookup.BitmapCache;
import app.lookup.ImageCache;
import app.ui.widget.EmulatedDevice;
import inca.app.PolarisApp;
import inca.app.gui.touch.screens.details.DetailsScreen;
import inca.app.resources.BundleResources;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/**
 * A place's details layout (loct.bin) built as the details screen builds it: its picture row asks
 * the screen to download the address the place names (attribute IMG).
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
        ScreenHost screen = (ScreenHost) Proxy.newProxyInstance(ScreenHost.class.getClassLoader(),
            new Class[] {ScreenHost.class}, (proxy, method, args) -> {
                if (method.getName().equals("showMessage")) asked.addElement(args[1]);
                return null;
            });
        Hashtable place = new Hashtable();
        place.put("SN", "bakery 1");
        place.put("FD", "Street 69, bakery 1");
        place.put("IMG", "http://127.0.0.1:18080/place/51507415,-126290");

        new ComponentBuilder().build(DetailsScreen.loadScreenData("loct.bin"), place, screen, false);
        assertEquals(1, asked.size());
        assertEquals("http://127.0.0.1:18080/place/51507415,-126290", asked.firstElement());
    }
}

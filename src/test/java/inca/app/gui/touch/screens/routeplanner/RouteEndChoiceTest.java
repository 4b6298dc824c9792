package inca.app.gui.touch.screens.routeplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import app.core.io.Context;
import app.location2.LocationItem;
import app.lookup.BitmapCache;
import app.ui.AnimatedLabel;
import app.ui.layout.Banner;
import app.ui.layout.CarouselScreen;
import app.ui.layout.ScreenStack;
import app.ui.widget.EmulatedDevice;
import inca.app.PolarisApp;
import inca.app.addressbook.AddressBook;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * The route-end chooser (560) as the planner opens it for the origin: laid out again it keeps one
 * set of choice buttons, and a place chosen there (by search, my places or the map) becomes the
 * origin with its own position.
 */
public class RouteEndChoiceTest
{
    @Test(timeout = 60000)
    public void chosenPlaceBecomesTheOriginWithItsPosition() throws Exception
    {
        EmulatedDevice.loadStartFiles();
        BitmapCache.init(null);
        PolarisApp app = new PolarisApp((Context) Proxy.newProxyInstance(Context.class.getClassLoader(),
            new Class[] {Context.class}, (proxy, method, args) -> null));
        app.addressBook = new AddressBook(app);

        RoutePlannerScreen chooser = new RoutePlannerScreen();
        chooser.updateSize(240, 400);
        chooser.updateSize(240, 400);
        assertEquals(1, chooser.getContentPane().getComponentCount());

        Field fromOrigin = RoutePlannerScreen.class.getDeclaredField("fromOrigin");
        fromOrigin.setAccessible(true);
        fromOrigin.setBoolean(chooser, true);
        LocationItem bakery = new LocationItem((byte) 1);
        bakery.latitude = 51521641;
        bakery.longitude = -101759;
        bakery.updatePacked();
        bakery.resolved = true;
        long packed = bakery.packedCoords;
        chooser.onPlaceSelected(bakery);
        assertSame(bakery, app.addressBook.tentativeEntry);
        assertEquals(51521641, bakery.latitude);
        assertEquals(-101759, bakery.longitude);
        assertEquals(packed, bakery.packedCoords);
    }

    /**
     * The map resumed behind the chooser (the start prompt closing the map's older dialog) shows
     * its ad banner on itself: the chooser has no banner layer.
     */
    @Test(timeout = 60000)
    public void bannerOfTheMapBehindTheChooserStaysOnTheMap() throws Exception
    {
        EmulatedDevice.loadStartFiles();
        BitmapCache.init(null);
        new PolarisApp((Context) Proxy.newProxyInstance(Context.class.getClassLoader(),
            new Class[] {Context.class}, (proxy, method, args) -> null));
        RoutePlannerScreen chooser = new RoutePlannerScreen();
        CarouselScreen map = new CarouselScreen(0);
        Field current = ScreenStack.class.getDeclaredField("current");
        current.setAccessible(true);
        current.set(null, chooser);
        try
        {
            Banner banner = new Banner(map, new AnimatedLabel("ad"), 0, true, true);
            Banner.show(banner);
            assertSame(banner, map.getBanner());
        }
        finally
        {
            current.set(null, null);
        }
    }
}

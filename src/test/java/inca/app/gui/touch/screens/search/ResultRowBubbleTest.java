package inca.app.gui.touch.screens.search;

import static org.junit.Assert.assertEquals;

import app.core.io.Context;
import app.location2.LocationItem;
import app.lookup.BitmapCache;
import app.ui.ModeTextField;
import app.ui.layout.ScreenStack;
import app.ui.widget.EmulatedDevice;
import inca.app.PolarisApp;
import inca.app.addressbook.CarouselStore;
import inca.app.gui.map.MapView;
import inca.app.gui.touch.screens.MapScreen;
import inca.connection.PositionEngine;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * A results row opens its place on a new main map (501) as the list does (setPendingPlace): the
 * screen takes the place while it is being shown, and the map's move to the bubble is reported to
 * it, so the bubble is shown (state 4).
 */
public class ResultRowBubbleTest
{
    @Test(timeout = 60000)
    public void rowPlaceShowsItsBubbleOnTheMap() throws Exception
    {
        EmulatedDevice.loadStartFiles();
        BitmapCache.init(null);
        ModeTextField.setModeLists(new String[] {"Abc"}, new String[] {"/i/gui/txt_area_im/input_mode_abc_first.png"}, true);
        Context context = (Context) Proxy.newProxyInstance(Context.class.getClassLoader(),
            new Class[] {Context.class}, (proxy, method, args) -> null);
        PolarisApp app = new PolarisApp(context);
        app.positionEngine = new PositionEngine(context);
        EmulatedDevice.joinMainMap(app);
        app.carouselStore = new CarouselStore(null);
        LocationItem place = new LocationItem((byte) 1);
        place.latitude = 5237000;
        place.longitude = 489000;
        place.updatePacked();
        place.resolved = true; // a search result
        Field centre = MapView.class.getDeclaredField("cursorItem");
        centre.setAccessible(true);
        centre.set(null, place); // the map's centre: the bubble needs no move

        // the toolkit without a host display: it only records the screen it shows
        Object device = EmulatedDevice.recordingToolkit();
        MapScreen main = (MapScreen) app.getScreen(501);
        try {
            main.setPendingPlace(place);
            assertEquals(4, main.getState());
        } finally {
            main.dismissBubble(false, true); // its timers stop
            EmulatedDevice.putToolkit(device);
            MapView.setController(null);
            ScreenStack.clearStack();
        }
    }
}

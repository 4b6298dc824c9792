package inca.app.gui.touch.screens.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.core.io.Context;
import app.core.io.Controller;
import app.core.io.Session;
import app.location2.LocationItem;
import app.screen.SkinRenderer;
import app.ui.ModeTextField;
import app.ui.layout.DialogScreen;
import app.ui.layout.ScreenStack;
import app.lookup.BitmapCache;
import app.ui.widget.EmulatedDevice;
import inca.app.PolarisApp;
import inca.app.addressbook.AddressBook;
import inca.app.gui.map.MapView;
import inca.connection.PositionEngine;
import inca.navigation.map.TileManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.Test;

/**
 * A place tapped on the touch map: the screen accepts it (its bubble waits, state 2), the map
 * drops the place's pin, and when the drop has ended the screen is told to show the waiting bubble.
 */
public class MapTapBubbleTest
{
    @Test(timeout = 60000)
    public void droppedPinShowsTheWaitingBubble() throws Exception
    {
        EmulatedDevice.loadStartFiles();
        BitmapCache.init(null);
        PolarisApp app = new PolarisApp((Context) Proxy.newProxyInstance(Context.class.getClassLoader(),
            new Class[] {Context.class}, (proxy, method, args) -> null));
        Field owner = TileManager.class.getDeclaredField("owner");
        owner.setAccessible(true);
        owner.set(TileManager.getInstance(), Proxy.newProxyInstance(Session.class.getClassLoader(),
            new Class[] {Session.class}, (proxy, method, args) -> method.getReturnType() == int.class ? Integer.valueOf(0)
                : method.getReturnType() == boolean.class ? Boolean.FALSE : null));
        app.addressBook = new AddressBook(app);
        MapScreen map = new MapScreen(app);
        // the screen's side of the join: it accepts the place and records what the map tells it
        final Vector calls = new Vector();
        MapView.setController((Controller) Proxy.newProxyInstance(Controller.class.getClassLoader(),
            new Class[] {Controller.class}, (proxy, method, args) -> {
                calls.addElement(method.getName());
                return method.getReturnType() == boolean.class ? Boolean.TRUE
                    : method.getReturnType() == byte.class ? Byte.valueOf((byte) 1) : null;
            }));
        LocationItem place = new LocationItem((byte) 1);
        place.latitude = 5237000;
        place.longitude = 489000;
        place.updatePacked();

        Method tapped = MapScreen.class.getDeclaredMethod("setSelectedItem", LocationItem.class);
        tapped.setAccessible(true);
        tapped.invoke(map, place);
        map.isAccepted(5); // the pin timer: the pin drops (no layer to animate on, so at once)

        MapView.setController(null);
        assertEquals("selectPlace", calls.firstElement());
        assertEquals("showPendingBubble", calls.lastElement());
    }

    /**
     * The where-to panel opened and closed on the main map (501) is off the screen and hidden, so
     * a tapped place is taken (its bubble waits) instead of only closing the panel again.
     */
    @Test(timeout = 60000)
    public void tapAfterClosedWhereToSelects() throws Exception
    {
        EmulatedDevice.loadStartFiles();
        BitmapCache.init(null);
        ModeTextField.setModeLists(new String[] {"Abc"}, new String[] {"/i/gui/txt_area_im/input_mode_abc_first.png"}, true);
        Context context = (Context) Proxy.newProxyInstance(Context.class.getClassLoader(),
            new Class[] {Context.class}, (proxy, method, args) -> null);
        PolarisApp app = new PolarisApp(context);
        app.positionEngine = new PositionEngine(context);
        EmulatedDevice.joinMainMap(app);
        inca.app.gui.touch.screens.MapScreen main = (inca.app.gui.touch.screens.MapScreen) app.getScreen(501);
        main.showWhereTo();
        main.closeWhereTo(false);
        LocationItem place = new LocationItem((byte) 1);
        place.latitude = 5237000;
        place.longitude = 489000;
        place.updatePacked();
        Field centre = MapView.class.getDeclaredField("cursorItem");
        centre.setAccessible(true);
        centre.set(null, place); // the map's centre

        assertTrue(main.selectPlace(place, true));
        assertEquals(2, main.getState());
    }

    /**
     * The main map (501) under a dialog (the Offers teaser) is paused, so no screen takes places
     * from its map: a tap and a drag on the map there are let go.
     */
    @Test(timeout = 60000)
    public void tapUnderADialogIsLetGo() throws Exception
    {
        EmulatedDevice.loadStartFiles();
        BitmapCache.init(null);
        Context context = (Context) Proxy.newProxyInstance(Context.class.getClassLoader(),
            new Class[] {Context.class}, (proxy, method, args) -> null);
        PolarisApp app = new PolarisApp(context);
        app.positionEngine = new PositionEngine(context);
        EmulatedDevice.joinMainMap(app);
        app.carouselStore = new inca.app.addressbook.CarouselStore(null);
        LocationItem place = new LocationItem((byte) 1);
        place.latitude = 5237000;
        place.longitude = 489000;
        place.updatePacked();
        Field centre = MapView.class.getDeclaredField("cursorItem");
        centre.setAccessible(true);
        centre.set(null, place); // the map's centre
        // the toolkit without a host display: it only records the screen it shows
        Object device = EmulatedDevice.recordingToolkit();
        try
        {
            app.getScreen(501).onAttach();
            SkinRenderer.getInstance().initResources();
            new DialogScreen("Feature not included", null, null).show();
            MapView map = app.getMapView();
            map.onScrollX(120, 250);
            map.onScrollY(160, 300);
            map.onScrollTo(160, 300);
        }
        finally
        {
            EmulatedDevice.putToolkit(device);
            ScreenStack.clearStack();
        }
    }
}

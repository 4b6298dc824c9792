package inca.app.gui.touch.screens.itinerary;

import static org.junit.Assert.assertTrue;

import app.core.io.Context;
import app.location2.LocationItem;
import app.route.RouteWalker;
import app.ui.layout.ScreenStack;
import app.ui.widget.Dispatcher;
import app.ui.widget.EmulatedDevice;
import app.ui.widget.Toolkit;
import inca.app.GuidanceController;
import inca.app.PolarisApp;
import inca.app.gui.map.MapCursor;
import inca.app.gui.map.MapView;
import inca.connection.PositionEngine;
import inca.connection.SessionController;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * A second walking guidance (530) opens on the anchor the first one left (its first turn, near the
 * map): the map is put there at once, and its instruction panel stays shown.
 */
public class SecondWalkPanelTest
{
    @Test(timeout = 60000)
    public void panelShownOnSecondWalk() throws Exception
    {
        EmulatedDevice.loadGuidanceStart();
        Context context = EmulatedDevice.inertContext();
        PolarisApp engine = new PolarisApp(context);
        engine.positionEngine = new PositionEngine(context);
        engine.guidance = new GuidanceController();
        engine.navigation = engine.sessionController = new SessionController(engine.guidance, context, null, engine.positionEngine);
        engine.navigationMode = 11;
        EmulatedDevice.joinMainMap(engine);
        engine.carouselStore = new inca.app.addressbook.CarouselStore(null);
        engine.cursorLocation = new LocationItem((byte) 12);
        inca.app.gui.touch.screens.cameraReport.CommandHandler.init(engine);

        Field instance = Toolkit.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object device = instance.get(null);
        instance.set(null, new Toolkit(null) {
            private Dispatcher shown;
            public void dispatch(Dispatcher screen) { shown = screen; }
            public Dispatcher getDispatcher() { return shown; }
        });
        try
        {
            PedNavScreen walk = new PedNavScreen();
            // the map at the position, the first guidance's turn 70 m away, the main map's cursor listening
            LocationItem here = new LocationItem();
            here.latitude = 51507400;
            here.longitude = -127800;
            engine.selectLocation(here, (byte) 2, true);
            engine.setAnchor(RouteWalker.encodeGeo(51507900, -126800));
            MapCursor mainMap = new MapCursor(engine, walk);
            mainMap.maxSize = 400;
            engine.setMapInput(mainMap);
            ScreenStack.clearStack();
            walk.show();
            for (int i = 0; i < 50; i++)
            {
                walk.animate();
                Thread.sleep(20);
            }
            Field panel = PedNavScreen.class.getDeclaredField("instructionView");
            panel.setAccessible(true);
            assertTrue(((app.ui.widget.Component) panel.get(walk)).isVisible());
        }
        finally
        {
            ScreenStack.hideOverlay();
            ScreenStack.clearStack();
            app.ui.widget.style.ConfigStore.getInstance().setSkin(null);
            app.text.font.BitmapFont3.fontCache.clear();
            app.ui.widget.style.ConfigStore.getInstance().load(new java.util.Hashtable());
            instance.set(null, device);
            MapView.setController(null);
        }
    }
}

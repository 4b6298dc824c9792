package inca.app.gui.touch.screens.itinerary;

import static org.junit.Assert.assertTrue;

import app.core.io.Context;
import app.location2.LocationItem;
import app.route.RouteWalker;
import app.ui.layout.ScreenStack;
import app.ui.widget.Command;
import app.ui.widget.EmulatedDevice;
import app.ui.widget.event.CommandEvent;
import inca.app.GuidanceController;
import inca.app.PolarisApp;
import inca.app.gui.map.MapCursor;
import inca.app.gui.map.MapView;
import inca.connection.PositionEngine;
import inca.connection.RouteResult;
import inca.connection.SessionController;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

/**
 * Walking guidance (530) after another guidance of the session. Directions (mode 14) put the itinerary
 * in list mode; once they are stopped, the next walking guidance screen is built, though its route's
 * rows came first. A second walking guidance opens on the anchor the first one left (its first turn,
 * near the map): the map is put there at once, and its instruction panel stays shown.
 */
public class WalkAfterDirectionsTest
{
    private PolarisApp engine;
    private Object device;

    /** The engine as guidance starts in the given navigation mode, screens shown on a toolkit of its own. */
    private void start(byte mode) throws Exception
    {
        EmulatedDevice.loadGuidanceStart();
        Context context = EmulatedDevice.inertContext();
        engine = new PolarisApp(context);
        engine.positionEngine = new PositionEngine(context);
        engine.guidance = new GuidanceController();
        engine.navigation = engine.sessionController = new SessionController(engine.guidance, context, null, engine.positionEngine);
        engine.navigationMode = mode;
        EmulatedDevice.joinMainMap(engine);
        engine.carouselStore = new inca.app.addressbook.CarouselStore(null);
        engine.cursorLocation = new LocationItem((byte) 12);
        inca.app.gui.touch.screens.cameraReport.CommandHandler.init(engine);

        device = EmulatedDevice.recordingToolkit();
    }

    @After
    public void restore() throws Exception
    {
        ScreenStack.hideOverlay();
        ScreenStack.clearStack();
        app.ui.widget.style.ConfigStore.getInstance().setSkin(null);
        app.text.font.BitmapFontBase.fontCache.clear();
        app.ui.widget.style.ConfigStore.getInstance().load(new java.util.Hashtable());
        EmulatedDevice.putToolkit(device);
        MapView.setController(null);
    }

    @Test(timeout = 60000)
    public void walkOpensAfterDirectionsStopped() throws Exception
    {
        start((byte) 14);
        PedNavScreen directions = new PedNavScreen();
        ScreenStack.clearStack();
        directions.show();
        RouteResult row = new RouteResult();
        row.text = "In 140yd, turn onto Avenue 33";
        row.timestamp = RouteWalker.encodeGeo(51512503, -126343);
        engine.navigation.mainChannel.segmentStack.add(row);
        assertTrue(engine.listMode);

        // Stop, then Yes
        directions.onCommand(new CommandEvent(new Command(null, 1015)));
        engine.onCommand(new CommandEvent(new Command(null, 100023)));

        // a bubble's Walk: its route's rows come before its screen is built
        engine.navigationMode = 11;
        engine.navigation.mainChannel.segmentStack.add(new RouteResult());
        new PedNavScreen();
    }

    @Test(timeout = 60000)
    public void panelShownOnSecondWalk() throws Exception
    {
        start((byte) 11);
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
}

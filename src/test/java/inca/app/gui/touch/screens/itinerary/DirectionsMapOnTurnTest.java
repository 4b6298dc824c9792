package inca.app.gui.touch.screens.itinerary;

import static org.junit.Assert.assertEquals;

import app.core.io.Context;
import app.location2.LocationItem;
import app.route.RouteWalker;
import app.ui.layout.ScreenStack;
import app.ui.widget.EmulatedDevice;
import inca.app.GuidanceController;
import inca.app.PolarisApp;
import inca.app.gui.map.MapView;
import inca.connection.PositionEngine;
import inca.connection.RouteResult;
import inca.connection.SessionController;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Directions (the planner's Go, mode 14) show their map screen (530) before the itinerary's rows
 * are built: once the first row comes, the map is centred on its turn.
 */
public class DirectionsMapOnTurnTest
{
    @Test(timeout = 60000)
    public void mapMovesToTheTurnWhenTheRowsCome() throws Exception
    {
        EmulatedDevice.loadGuidanceStart();
        Context context = EmulatedDevice.inertContext();
        PolarisApp engine = new PolarisApp(context);
        engine.positionEngine = new PositionEngine(context);
        engine.guidance = new GuidanceController();
        engine.navigation = engine.sessionController = new SessionController(engine.guidance, context, null, engine.positionEngine);
        engine.navigationMode = 14;
        EmulatedDevice.joinMainMap(engine);
        engine.carouselStore = new inca.app.addressbook.CarouselStore(null);
        engine.cursorLocation = new LocationItem((byte) 12); // as at the start: no anchor yet
        inca.app.gui.touch.screens.cameraReport.CommandHandler.init(engine);

        Object device = EmulatedDevice.recordingToolkit();
        try
        {
            PedNavScreen screen = new PedNavScreen();
            ScreenStack.clearStack();
            screen.show();
            RouteResult row = new RouteResult();
            row.text = "In 750yd, turn onto Avenue 4";
            row.timestamp = RouteWalker.encodeGeo(51515000, -100000);
            engine.navigation.mainChannel.segmentStack.add(row);
            Field centre = MapView.class.getDeclaredField("cursorItem");
            centre.setAccessible(true);
            assertEquals(row.timestamp, ((LocationItem) centre.get(null)).packedCoords);
        }
        finally
        {
            ScreenStack.hideOverlay();
            ScreenStack.clearStack();
            app.ui.widget.style.ConfigStore.getInstance().setSkin(null);
            app.text.font.BitmapFontBase.fontCache.clear();
            app.ui.widget.style.ConfigStore.getInstance().load(new java.util.Hashtable());
            EmulatedDevice.putToolkit(device);
            MapView.setController(null);
        }
    }
}

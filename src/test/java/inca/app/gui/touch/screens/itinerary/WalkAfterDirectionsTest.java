package inca.app.gui.touch.screens.itinerary;

import static org.junit.Assert.assertTrue;

import app.core.io.Context;
import app.location2.LocationItem;
import app.route.RouteWalker;
import app.ui.layout.ScreenStack;
import app.ui.widget.Command;
import app.ui.widget.Dispatcher;
import app.ui.widget.EmulatedDevice;
import app.ui.widget.Toolkit;
import app.ui.widget.event.CommandEvent;
import inca.app.GuidanceController;
import inca.app.PolarisApp;
import inca.app.gui.map.MapView;
import inca.connection.PositionEngine;
import inca.connection.RouteResult;
import inca.connection.SessionController;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Directions (mode 14) put the itinerary in list mode; once they are stopped, the next walking
 * guidance screen (530) is built, though its route's rows came first.
 */
public class WalkAfterDirectionsTest
{
    @Test(timeout = 60000)
    public void walkOpensAfterDirectionsStopped() throws Exception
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

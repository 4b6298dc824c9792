package inca.app.gui.touch.screens.itinerary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import app.core.io.Context;
import app.ui.TextArea;
import app.ui.layout.ScreenStack;
import app.ui.widget.Command;
import app.ui.widget.EmulatedDevice;
import app.ui.widget.event.CommandEvent;
import inca.app.GuidanceController;
import inca.app.PolarisApp;
import inca.connection.PositionEngine;
import inca.connection.RouteResult;
import inca.connection.SessionController;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Walking guidance (530) as a route opens it: the itinerary rows, built in the background after
 * the screen is shown, reach its instruction panel; find-me keeps the walk screen and its map;
 * Stop asks whether to stop navigation.
 */
public class WalkGuidanceRowsTest
{
    @Test(timeout = 60000)
    public void rowsReachThePanelAndStopAsks() throws Exception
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
        app.location2.LocationItem place = new app.location2.LocationItem((byte) 1);
        place.latitude = 51515000;
        place.longitude = -110000;
        place.updatePacked();
        Field centre = inca.app.gui.map.MapView.class.getDeclaredField("cursorItem");
        centre.setAccessible(true);
        centre.set(null, place); // the map's centre
        engine.cursorLocation = place;
        inca.app.gui.touch.screens.cameraReport.CommandHandler.init(engine);

        // the toolkit without a host display: it only records the screen it shows
        Object device = EmulatedDevice.recordingToolkit();
        try
        {
            PedNavScreen screen = new PedNavScreen();
            ScreenStack.clearStack();
            screen.show();
            // the first row of the itinerary, after the screen is shown
            RouteResult row = new RouteResult();
            row.text = "In 300 m, turn left onto Street 12";
            engine.navigation.mainChannel.segmentStack.add(row);
            Field label = PedInstructionPanel.class.getDeclaredField("instructionLabel");
            label.setAccessible(true);
            Field panel = PedNavScreen.class.getDeclaredField("instructionView");
            panel.setAccessible(true);
            assertEquals(row.text, ((TextArea) label.get(panel.get(screen))).getText());

            // find-me: the map follows the position again on the walk screen
            screen.onCommand(new CommandEvent(new Command(null, 100051)));
            assertSame(screen, engine.currentView);

            // Stop asks
            screen.onCommand(new CommandEvent(new Command(null, 1015)));
            assertNotNull(ScreenStack.getOverlay());
        }
        finally
        {
            ScreenStack.hideOverlay();
            ScreenStack.clearStack();
            // the other toolkit tests draw without a theme
            app.ui.widget.style.ConfigStore.getInstance().setSkin(null);
            app.text.font.BitmapFontBase.fontCache.clear();
            app.ui.widget.style.ConfigStore.getInstance().load(new java.util.Hashtable());
            EmulatedDevice.putToolkit(device);
            inca.app.gui.map.MapView.setController(null);
        }
    }
}

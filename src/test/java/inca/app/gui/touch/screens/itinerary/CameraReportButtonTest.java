package inca.app.gui.touch.screens.itinerary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.core.io.Context;
import app.net.StandInTest;
import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.Dispatcher;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.EmulatedDevice;
import app.ui.widget.Toolkit;
import inca.app.GuidanceController;
import inca.app.PolarisApp;
import inca.app.addressbook.AppSettings;
import inca.app.gui.itinerary.ManeuverPanel;
import inca.app.gui.touch.screens.cameraReport.CameraReportScreen;
import inca.connection.PositionEngine;
import inca.connection.SessionController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Car guidance (529) as guidance opens it, laid out on the screen: its camera report button at the
 * bottom left takes the tap (the hidden carousel does not), which opens the report panel (1017);
 * the panel's camera button sends the report to the camera report provider. Its road sign sits
 * below its title bar. A tap on the map while no screen takes places from it is let go.
 */
public class CameraReportButtonTest extends StandInTest
{
    @Test(timeout = 60000)
    public void reportButtonOpensThePanelThatSendsTheReport() throws Exception
    {
        EmulatedDevice.loadGuidanceStart();
        Context context = defaultContext();
        PolarisApp engine = new PolarisApp(context);
        engine.positionEngine = new PositionEngine(context);
        EmulatedDevice.joinMainMap(engine);
        Field view = PolarisApp.class.getDeclaredField("mapView");
        view.setAccessible(true);
        engine.navController = (inca.app.gui.map.MapView) view.get(engine);
        engine.guidance = new GuidanceController();
        engine.navigation = engine.sessionController = new SessionController(engine.guidance, context, null, engine.positionEngine);
        inca.app.gui.touch.screens.cameraReport.CommandHandler.init(engine);
        engine.carouselStore = new inca.app.addressbook.CarouselStore(null);
        AppSettings.loadDefaultPreferences();
        // the session turns search on, as one of its map layers is the report provider
        AppSettings.searchEnabled = true;
        startDispatcher(null);
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // the toolkit without a host display, which the screen is shown on
        Field instance = Toolkit.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object device = instance.get(null);
        instance.set(null, new Toolkit(null) {
            public void dispatch(Dispatcher screen) {
            }
        });
        try
        {
            NavScreen screen = new NavScreen();
            screen.onAttach();
            screen.setBounds(0, 0, 240, 400);
            screen.relayout();
            screen.getCenter().resetCurrentLayer();
            screen.getCenter().layout();
            // the road sign (and its options button) sits below the title bar that covers the map's top
            Field sign = NavScreen.class.getDeclaredField("mapPanel");
            sign.setAccessible(true);
            ((ManeuverPanel) sign.get(screen)).updateCarOffset(true);
            int header = screen.getHeader(false).getHeight();
            assertTrue(header + " " + ((ManeuverPanel) sign.get(screen)).carOffset, header > 0 && ((ManeuverPanel) sign.get(screen)).carOffset >= header);
            // the tap at the bottom left corner
            Component button = screen.getCenter().findTarget(10, 390);
            assertEquals("UgcButton", button.getName());
            button.onPointerPressed(10, 390);
            button.onPointerReleased(10, 390);
            CameraReportScreen panel = (CameraReportScreen) screen.getCenter().getLayer("PopUp");
            assertNotNull(panel);
            System.setOut(new PrintStream(log, true));
            // its camera button (the left one)
            panel.onCommand(new CommandEvent(new Command(null, 0)));
            while (log.toString().indexOf("type 29") < 0)
            {
                Thread.sleep(50);
            }
            // a tap on the map while no screen takes places from it (the start notice over it) is let go
            inca.app.gui.map.MapView map = engine.navController;
            map.setEnabled(true);
            map.onScrollX(120, 250);
            map.onScrollTo(120, 250);
        }
        finally
        {
            System.setOut(out);
            instance.set(null, device);
            AppSettings.searchEnabled = false;
            app.ui.widget.style.ConfigStore.getInstance().setSkin(null);
            app.text.font.BitmapFontBase.fontCache.clear();
            app.ui.widget.style.ConfigStore.getInstance().load(new java.util.Hashtable());
        }
        assertTrue(log.toString(), log.toString().indexOf("[3 ") > 0 && log.toString().indexOf("side=1") > 0);
    }
}

package inca.app.gui.touch.screens.itinerary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.core.io.Context;
import app.net.StandInTest;
import app.ui.layout.ScreenStack;
import app.ui.widget.Component;
import app.ui.widget.EmulatedDevice;
import inca.app.GuidanceController;
import inca.app.PolarisApp;
import inca.connection.PositionEngine;
import inca.connection.RequestFlags;
import inca.connection.RouteListener;
import inca.connection.RouteModel;
import inca.connection.SessionController;
import inca.connection.StatusReport;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Traffic alternatives (564) as guidance opens it with the stand-in's two routes: a tap on the
 * second row (press and release on the screen) highlights that route (command 1008), and Drive
 * asks for it (command 1009, the switch request of direction 19).
 */
public class AlternativeRowDriveTest extends StandInTest
{
    private static app.location2.LocationItem place(int lat, int lon)
    {
        app.location2.LocationItem item = new app.location2.LocationItem((byte) 12);
        item.latitude = lat;
        item.longitude = lon;
        return item;
    }

    @Test(timeout = 60000)
    public void rowTapHighlightsTheRouteThatDriveAsksFor() throws Exception
    {
        EmulatedDevice.loadGuidanceStart();
        Context context = defaultContext();
        PolarisApp engine = new PolarisApp(context);
        engine.positionEngine = new PositionEngine(context);
        EmulatedDevice.joinMainMap(engine);
        engine.guidance = new GuidanceController();
        engine.navigation = engine.sessionController = new SessionController(engine.guidance, context, null, engine.positionEngine);
        engine.guidance.attach(engine);
        inca.app.gui.touch.screens.cameraReport.CommandHandler.init(engine);
        startDispatcher(null);
        final BlockingQueue<StatusReport> reports = new ArrayBlockingQueue<StatusReport>(1);
        RouteListener listener = (RouteListener) Proxy.newProxyInstance(RouteListener.class.getClassLoader(),
            new Class[] {RouteListener.class}, (proxy, method, args) -> {
                if (method.getName().equals("onResultReady")) {
                    reports.add((StatusReport) args[0]);
                }
                return null;
            });
        new SessionController(listener, context, null, engine.positionEngine).submitRequest(place(52370000, 4890000),
            place(52380000, 4910000), new RequestFlags(), (byte) 12, "7@12");
        StatusReport report = reports.poll(20, TimeUnit.SECONDS);
        assertEquals(2, report.routes.length);
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // the toolkit without a host display, which the screen is shown on
        Object device = EmulatedDevice.recordingToolkit();
        try
        {
            engine.guidance.onResultReady(report);
            TrafficAlternativeScreen screen = (TrafficAlternativeScreen) ScreenStack.getCurrent();
            screen.setBounds(0, 0, 240, 400);
            screen.relayout();
            // drawn as the display draws it: the list's first paint asks for another, which places its rows
            screen.paint(new app.ui.widget.Surface(javax.microedition.lcdui.Image.createImage(240, 400).getGraphics()));
            screen.paint(new app.ui.widget.Surface(javax.microedition.lcdui.Image.createImage(240, 400).getGraphics()));
            Field rows = TrafficAlternativeScreen.class.getDeclaredField("alternativesList");
            rows.setAccessible(true);
            Component list = (Component) rows.get(screen);
            int x = list.getAbsoluteX() + 20;
            int row2 = list.getAbsoluteY() + list.getHeight() * 3 / 4;
            screen.pointerPressed(x, row2);
            screen.pointerReleased(x, row2);
            assertEquals(RouteModel.routeColor, report.routes[1].route.deviation);
            assertTrue(report.routes[0].route.deviation != RouteModel.routeColor);
            Field drive = TrafficAlternativeScreen.class.getDeclaredField("driveButton");
            drive.setAccessible(true);
            Component d = (Component) drive.get(screen);
            // Drive
            System.setOut(new PrintStream(log, true));
            int dx = d.getAbsoluteX() + d.getWidth() / 2;
            int dy = d.getAbsoluteY() + d.getHeight() / 2;
            screen.pointerPressed(dx, dy);
            screen.pointerReleased(dx, dy);
            // the switch to the second route (its type picks the other corner)
            Field sent = SessionController.class.getDeclaredField("pendingTask");
            sent.setAccessible(true);
            inca.connection.RouteDataMessage request = (inca.connection.RouteDataMessage) sent.get(engine.sessionController);
            assertEquals(2, request.mode);
            assertEquals(report.routes[1].type, request.flags);
            assertEquals(1, request.flags);
            while (log.toString().indexOf("direction 19") < 0)
            {
                Thread.sleep(50);
            }
        }
        finally
        {
            System.setOut(out);
            EmulatedDevice.putToolkit(device);
            app.ui.widget.style.ConfigStore.getInstance().setSkin(null);
            app.text.font.BitmapFontBase.fontCache.clear();
            app.ui.widget.style.ConfigStore.getInstance().load(new java.util.Hashtable());
        }
    }
}

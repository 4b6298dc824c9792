package inca.app.gui.touch.screens.itinerary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.core.io.Context;
import app.lookup.StringTable;
import app.ui.AnimatedLabel;
import app.ui.layout.ScreenStack;
import app.ui.widget.Command;
import app.ui.widget.EmulatedDevice;
import app.ui.widget.Panel;
import app.ui.widget.event.CommandEvent;
import inca.app.GuidanceController;
import inca.app.PolarisApp;
import inca.connection.PositionEngine;
import inca.connection.SessionController;


import org.junit.Test;

/**
 * The navigation notice (546) that guidance opens over car guidance while the route has no
 * position fix yet: it is made with its notice ("Navigation will start soon") in its own layer,
 * laid out below its header, its map right below the notice on every layout pass; its Close takes
 * it off the stack.
 */
public class GuidanceNoticeScreenTest
{
    @Test(timeout = 60000)
    public void noticeIsLaidOutBelowTheHeader() throws Exception
    {
        EmulatedDevice.loadGuidanceStart();
        Context context = EmulatedDevice.inertContext();
        PolarisApp engine = new PolarisApp(context);
        // the map view the notice's map sits on, as the start makes it
        EmulatedDevice.joinMainMap(engine);
        engine.positionEngine = new PositionEngine(context);
        engine.guidance = new GuidanceController();
        engine.navigation = engine.sessionController = new SessionController(engine.guidance, context, null, engine.positionEngine);

        NavNotificationScreen screen;
        Panel notice;
        try
        {
            screen = new NavNotificationScreen();
            screen.setWidth(240);
            screen.setHeight(400);
            notice = (Panel) screen.getCenter().getLayer("CustLayer");
            screen.nextIndex(screen.getCenter(), 0, 1 << screen.getCenter().getLayerIndex("CustLayer"));
            // another layout pass leaves the map right below the notice
            screen.nextIndex(screen.getCenter(), 0, 1 << screen.getCenter().getLayerIndex("CustLayer"));
            assertEquals(screen.getHeader(false).getHeight() + notice.getHeight(), screen.getCenter().getLayer("Map").getY());
            // Close takes the notice off the stack
            ScreenStack.push(screen);
            screen.onCommand(new CommandEvent(new Command(null, 1008)));
            assertNull(ScreenStack.findById(546));
        }
        finally
        {
            // the other toolkit tests draw without a theme
            app.ui.widget.style.ConfigStore.getInstance().setSkin(null);
            app.text.font.BitmapFontBase.fontCache.clear();
            app.ui.widget.style.ConfigStore.getInstance().load(new java.util.Hashtable());
        }
        assertEquals(546, screen.getScreenId());
        assertEquals(StringTable.get(205), ((AnimatedLabel) notice.getComponent(0)).getText());
        // laid out below the header
        assertTrue(notice.getY() >= screen.getHeader(false).getHeight());
    }

    /** Back on the notice, which has no switch command (only 524 gets one), threw a NullPointerException. */
    @Test(timeout = 60000)
    public void backOnTheNoticeTakesItAway() throws Exception
    {
        EmulatedDevice.loadGuidanceStart();
        Context context = EmulatedDevice.inertContext();
        PolarisApp engine = new PolarisApp(context);
        EmulatedDevice.joinMainMap(engine);
        engine.positionEngine = new PositionEngine(context);
        engine.guidance = new GuidanceController();
        engine.navigation = engine.sessionController = new SessionController(engine.guidance, context, null, engine.positionEngine);
        try
        {
            NavNotificationScreen screen = new NavNotificationScreen();
            ScreenStack.push(screen);
            screen.onTimerCancelled(app.ui.widget.Dispatcher.BACK_KEY);
            assertNull(ScreenStack.findById(546)); // back takes the notice away
        }
        finally
        {
            ScreenStack.clearStack(); // a notice left up would disturb the other case
            app.ui.widget.style.ConfigStore.getInstance().setSkin(null);
            app.text.font.BitmapFontBase.fontCache.clear();
            app.ui.widget.style.ConfigStore.getInstance().load(new java.util.Hashtable());
        }
    }
}

package inca.app.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.core.io.Sink;
import app.lookup.ServerParams;
import app.net.StandInTest;
import app.ui.ModeTextField;
import app.ui.layout.BaseScreen;
import app.ui.layout.ScreenStack;
import app.ui.widget.Command;
import app.ui.widget.EmulatedDevice;
import app.ui.widget.Toolkit;
import app.ui.widget.event.CommandEvent;
import inca.app.PolarisApp;
import inca.app.ScreenFactory;
import inca.app.data.Language;
import inca.app.gui.touch.screens.cameraReport.CommandHandler;
import inca.app.gui.touch.screens.info.DailyMessageScreen;
import inca.app.resources.AppConfigProvider;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The start session's server-driven screens: a daily message with a second button opens the
 * message screen (527), whose OK goes on to the main map; the privacy prompt's parameters come
 * with the session; a refused session shows the message screen (10504), whose hidden four taps
 * open the developer settings (10502).
 */
public class SessionFlowsTest extends StandInTest
{
    private PolarisApp start(String setting, String value) throws Exception
    {
        AppConfigProvider provider = EmulatedDevice.loadStartFiles();
        // the input modes the start registers (text fields of the screens need them)
        ModeTextField.setModeLists(new String[] {"Abc"}, new String[] {"/i/gui/txt_area_im/input_mode_abc_first.png"}, true);
        PolarisApp app = new PolarisApp(defaultContext());
        Language language = new Language();
        language.longName = "English";
        language.shortName = "en";
        provider.getLanguages().current = language;
        app.addToCenter(null, new ScreenFactory());
        CommandHandler.init(app);
        app.setInitState(PolarisApp.STATE_LOGIN);
        inca.app.flow.ScreenFactory.initialize(app);
        startDispatcher(null);
        System.setProperty(setting, value);
        return app;
    }

    /** The screen of this id once the stack shows it (null after 10 s). */
    private static BaseScreen await(int id) throws InterruptedException
    {
        for (int i = 0; i < 200 && ScreenStack.findById(id) == null; i++)
        {
            Thread.sleep(50);
        }
        return ScreenStack.findById(id);
    }

    @Test(timeout = 60000)
    public void dailyMessageThenMainMap() throws Exception
    {
        PolarisApp app = start("server.message", "Roadworks on the ring road|Details");
        System.setProperty("server.privacy", "Your position may be shared.");
        final CountDownLatch mainMap = new CountDownLatch(1);
        ServerSession session = new ServerSession(app);
        DailyMessageScreen screen;
        try
        {
            session.attach(new Sink() {
                public void startSync()
                {
                    mainMap.countDown();
                }

                public void showError(byte type, String msg)
                {
                }
            });
            screen = (DailyMessageScreen) await(527);
        }
        finally
        {
            System.clearProperty("server.message");
            System.clearProperty("server.privacy");
        }
        assertEquals(1, session.kind);
        assertEquals("Roadworks on the ring road", session.body);
        assertEquals("Details", session.secondaryText);
        assertEquals("Your position may be shared.", ServerParams.getParam((short) 9));
        assertTrue(ServerParams.hasParam((short) 8));
        screen.onCommand(new CommandEvent(new Command(null, 1007)));
        assertTrue("OK did not go on to the main map", mainMap.await(5, TimeUnit.SECONDS));
    }

    @Test(timeout = 60000)
    public void refusedSessionThenFourTapsOpenDeveloperSettings() throws Exception
    {
        PolarisApp app = start("server.error", "Account closed");
        BaseScreen message;
        try
        {
            new ServerSession(app).begin();
            message = await(10504);
        }
        finally
        {
            System.clearProperty("server.error");
        }
        assertNotNull("no message screen", message);
        int w = Toolkit.getInstance().getWidth(message);
        // A miss first (the count starts over), then top centre, top right, top centre, top right.
        int[] xs = {10, w / 2, w - 10, w / 2, w - 10};
        try
        {
            for (int i = 0; i < xs.length; i++)
            {
                message.pointerPressed(xs[i], i == 0 ? 300 : 20);
                message.pointerReleased(xs[i], i == 0 ? 300 : 20);
            }
        }
        catch (NullPointerException e)
        {
            // The tests' toolkit has no MIDlet display to put the new screen on; it is on the
            // screen stack already.
        }
        assertNotNull("developer settings not shown", ScreenStack.findById(10502));
    }

    @Test(timeout = 60000)
    public void aDeveloperSettingsListClosesOnAChoice() throws Exception
    {
        PolarisApp app = start("server.language", "enuk");
        BaseScreen settings = app.getScreen(10502);
        // Logger Level's button, then WARN in its list
        settings.onCommand(new CommandEvent(new Command(null, 1011)));
        java.lang.reflect.Field popUp = BaseScreen.class.getDeclaredField("popUp");
        popUp.setAccessible(true);
        inca.app.gui.touch.screens.cameraReport.OptionGroup levels = (inca.app.gui.touch.screens.cameraReport.OptionGroup) popUp.get(settings);
        assertNotNull(levels.getParent());
        levels.onCommand(new CommandEvent(new Command(null, 3)));
        assertNull(levels.getParent());
    }

    @Test(timeout = 60000)
    public void aDeveloperSettingsListCoversTheScreenWidth() throws Exception
    {
        PolarisApp app = start("server.language", "enuk");
        BaseScreen settings = app.getScreen(10502);
        settings.onCommand(new CommandEvent(new Command(null, 1011)));
        settings.layout();
        java.lang.reflect.Field popUp = BaseScreen.class.getDeclaredField("popUp");
        popUp.setAccessible(true);
        assertEquals(settings.getWidth(), ((app.ui.widget.Component) popUp.get(settings)).getWidth());
    }
}

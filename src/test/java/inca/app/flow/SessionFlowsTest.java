package inca.app.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.core.io.Sink;
import app.lookup.ServerParams;
import app.net.StandInTest;
import app.text.font.BitmapFont3;
import app.ui.layout.ScreenStack;
import app.ui.widget.Command;
import app.ui.widget.EmulatedDevice;
import app.ui.widget.event.CommandEvent;
import inca.app.PolarisApp;
import inca.app.ScreenFactory;
import inca.app.data.Language;
import inca.app.gui.touch.screens.info.DailyMessageScreen;
import inca.app.resources.AppConfigProvider;
import recordstore.RecordStoreManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The start session's server-driven screens: a daily message with a second button opens the
 * message screen (527), whose OK goes on to the main map; the privacy prompt's parameters come
 * with the session.
 */
public class SessionFlowsTest extends StandInTest
{
    @Test(timeout = 60000)
    public void dailyMessageThenMainMap() throws Exception
    {
        EmulatedDevice.install();
        AppConfigProvider.create(new RecordStoreManager(), null);
        AppConfigProvider provider = AppConfigProvider.getInstance();
        provider.initialize();
        BitmapFont3.resourceLoader = provider.getFontConfig();
        BitmapFont3.loadParams();
        provider.prepareUi();
        provider.finishUi();
        PolarisApp app = new PolarisApp(defaultContext());
        Language language = new Language();
        language.longName = "English";
        language.shortName = "en";
        provider.getLanguages().current = language;
        app.addToCenter(null, new ScreenFactory());
        inca.app.gui.touch.screens.cameraReport.CommandHandler.init(app);
        app.setInitState(PolarisApp.STATE_LOGIN);
        inca.app.flow.ScreenFactory.initialize(app);
        startDispatcher(null);
        System.setProperty("server.message", "Roadworks on the ring road|Details");
        System.setProperty("server.privacy", "Your position may be shared.");
        final CountDownLatch mainMap = new CountDownLatch(1);
        ServerSession session = new ServerSession(app);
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
            for (int i = 0; i < 200 && !(top() instanceof DailyMessageScreen); i++)
            {
                Thread.sleep(50);
            }
        }
        finally
        {
            System.clearProperty("server.message");
            System.clearProperty("server.privacy");
        }
        DailyMessageScreen screen = (DailyMessageScreen) top();
        assertEquals(1, session.kind);
        assertEquals("Roadworks on the ring road", session.body);
        assertEquals("Details", session.secondaryText);
        assertEquals("Your position may be shared.", ServerParams.getParam((short) 9));
        assertTrue(ServerParams.hasParam((short) 8));
        screen.onCommand(new CommandEvent(new Command(null, 1007)));
        assertTrue("OK did not go on to the main map", mainMap.await(5, TimeUnit.SECONDS));
    }

    private static Object top()
    {
        return ScreenStack.findById(527);
    }
}

package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.core.io.Bundle;
import app.core.io.Context;
import app.core.io.ResourceLoader;
import app.core.io.Sink;
import app.ui.widget.EmulatedDevice;
import inca.app.PolarisApp;
import inca.app.data.Language;
import inca.app.flow.ScreenFactory;
import inca.app.flow.ServerSession;
import inca.app.resources.AppConfigProvider;
import inca.app.resources.ResourceManager;
import inca.app.resources.ResourceUpdater;

import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The start's server exchange against the server stand-in, through the program's own classes:
 * the resource check (ResourceUpdater) ends without failure, then the session (ServerSession)
 * takes the session tag and asks for the main map (startSync).
 */
public class StartExchangeTest extends StandInTest
{
    @Test(timeout = 60000)
    public void resourceCheckAndSessionEndInTheMainMap() throws Exception
    {
        EmulatedDevice.install();
        Context context = defaultContext();
        PolarisApp app = new PolarisApp(context);
        RequestDispatcher dispatcher = startDispatcher(null);

        // A first start: no resource stores yet, so the bundled versions are sent, in the first
        // language.
        ResourceManager.setRecordStore((Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(),
            new Class[] {Bundle.class}, (proxy, method, args) -> null));
        int status = new ResourceUpdater(app).start(dispatcher, ResourceLoader.RESOURCE_DIRS, true, "enuk", "GB");
        assertTrue("resource check failed: status " + status, status == 2 || status == 3);

        final CountDownLatch mainMap = new CountDownLatch(1);
        final String[] error = new String[1];
        app.setInitState(PolarisApp.STATE_LOGIN);
        // The language the start chose (read from the data files in the program).
        Language language = new Language();
        language.longName = "English";
        language.shortName = "en";
        AppConfigProvider.getInstance().getLanguages().current = language;
        ScreenFactory.initialize(app);
        new ServerSession(app).attach(new Sink() {
            public void startSync()
            {
                mainMap.countDown();
            }

            public void showError(byte type, String msg)
            {
                error[0] = type + ": " + msg;
                mainMap.countDown();
            }
        });
        assertTrue("no reply to the session", mainMap.await(20, TimeUnit.SECONDS));
        assertNull(error[0]);
        assertTrue(dispatcher.sessionTag.startsWith("FF"));
        assertNotEquals("FF", dispatcher.sessionTag);
        assertEquals(1, RequestDispatcher.noPriority);
    }
}

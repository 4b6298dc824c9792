package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.core.io.Context;
import app.core.io.ResourceLoader;
import app.core.io.Sink;
import app.ui.widget.EmulatedDevice;
import com.sun.net.httpserver.HttpServer;
import inca.app.PolarisApp;
import inca.app.data.Language;
import inca.app.flow.ScreenFactory;
import inca.app.flow.ServerSession;
import inca.app.resources.AppConfigProvider;
import inca.app.resources.ResourceUpdater;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import server.NavServer;

/**
 * The start's server exchange against the server stand-in, through the program's own classes:
 * the resource check (ResourceUpdater) ends without failure, then the session (ServerSession)
 * takes the session tag and asks for the main map (startSync).
 */
public class StartExchangeTest
{
    private HttpServer server;

    @After
    public void stop()
    {
        RequestDispatcher.shutdown();
        server.stop(0);
    }

    @Test(timeout = 60000)
    public void resourceCheckAndSessionEndInTheMainMap() throws Exception
    {
        server = NavServer.start(0);
        EmulatedDevice.install();
        // The platform answers every question with its default ("", 0, false, null).
        Context context = (Context) Proxy.newProxyInstance(Context.class.getClassLoader(),
            new Class[] {Context.class}, (proxy, method, args) -> {
                Class<?> t = method.getReturnType();
                return t == String.class ? "" : t.isPrimitive() && t != void.class ? Array.get(Array.newInstance(t, 1), 0) : null;
            });
        PolarisApp app = new PolarisApp(context);
        // A fresh dispatcher, as at the program's start (an earlier test may have shut one down).
        RequestDispatcher.instance = null;
        RequestDispatcher dispatcher = RequestDispatcher.init(null, new RequestDispatcherTest.HttpSession(),
            "http://127.0.0.1:" + server.getAddress().getPort(), 2, 0, true, false, false);
        dispatcher.debug = false;

        int status = new ResourceUpdater(app).start(dispatcher, ResourceLoader.RESOURCE_DIRS, true, "en", "GB");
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

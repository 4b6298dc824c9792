package inca.app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.core.cell.CellInfo;
import app.core.io.Context;
import app.core.io.IncaTimer;
import app.location.LocationSource;
import app.ui.widget.EmulatedDevice;
import app.ui.widget.Toolkit;
import inca.app.PolarisApp;
import inca.app.addressbook.AppSettings;
import inca.connection.PositionEngine;
import java.lang.reflect.Proxy;
import org.junit.Test;

/**
 * The inactivity timer while navigating: with no touch for the session timeout the navigation
 * mode turns inactive, and after the connect timeout the position source is closed; a touch
 * brings the mode back and reopens the source.
 */
public class InactivityTimerTest
{
    private static boolean waitFor(PositionEngine engine, boolean idle) throws InterruptedException
    {
        for (int i = 0; i < 100 && engine.isIdle() != idle; i++)
        {
            Thread.sleep(50);
        }
        return engine.isIdle() == idle;
    }

    @Test(timeout = 30000)
    public void idleNavigationClosesTheSourceAndATouchReopensIt() throws Exception
    {
        EmulatedDevice.install();
        Thread ui = new Thread(Toolkit.getInstance(), "UI");
        ui.setDaemon(true);
        ui.start();
        IncaTimer.startTimer(0);
        Context device = (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] {Context.class},
            (proxy, method, args) -> method.getName().equals("getLocationProvider") ? new LocationSource() {
                int status;
                public void start(int priority) { status = 1; }
                public void stop() { status = 0; }
                public void shutdown() { status = 0; }
                public int getStatus() { return status; }
                public int getFixCount() { return 0; }
                public int copyFixInto(CellInfo dest) { return 0; }
            } : method.getReturnType() == boolean.class ? Boolean.FALSE : null);
        PolarisApp app = new PolarisApp(device);
        app.positionEngine = new PositionEngine(device);
        app.positionEngine.start();
        app.routing = true;
        int session = AppSettings.sessionTimeoutMs, connect = AppSettings.connectTimeoutMs;
        AppSettings.sessionTimeoutMs = 300;
        AppSettings.connectTimeoutMs = 300;
        try
        {
            app.navigationTimer.restartTimer();
            assertTrue(waitFor(app.positionEngine, true));
            assertEquals(-128, Toolkit.getInstance().getNavigationState().mode);

            // (no route display is built here, so the touch comes after the route)
            app.routing = false;
            app.navigationTimer.onActivity();
            assertEquals(0, Toolkit.getInstance().getNavigationState().mode);
            assertTrue(waitFor(app.positionEngine, false));
        }
        finally
        {
            AppSettings.sessionTimeoutMs = session;
            AppSettings.connectTimeoutMs = connect;
            app.positionEngine.shutdown();
        }
    }
}

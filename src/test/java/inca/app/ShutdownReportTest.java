package inca.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.core.io.Bundle;
import app.core.io.Context;
import app.net.LanguageChangeTest;
import app.ui.widget.EmulatedDevice;
import inca.app.message.StatusReport;
import inca.app.resources.AppConfigProvider;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Exit (Tools, Close, Yes) shuts the program down without logout: the usage report is saved to
 * the "audit_data" store with the shutdown time, as the next start reads it back to send it
 * (status report, type 23), and the program ends.
 */
public class ShutdownReportTest {
    @Test(timeout = 30000)
    public void shutdownSavesTheReportAndEnds() throws Exception {
        EmulatedDevice.install();
        AppConfigProvider.create(LanguageChangeTest.memoryStores(), null);
        AppConfigProvider.getInstance().initialize();
        final CountDownLatch ended = new CountDownLatch(1);
        Context context = (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] {Context.class},
            (proxy, method, args) -> {
                if (method.getName().equals("exit")) {
                    ended.countDown();
                }
                return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
            });
        PolarisApp app = new PolarisApp(context);
        Bundle store = LanguageChangeTest.memoryStores();
        Field field = PolarisApp.class.getDeclaredField("store");
        field.setAccessible(true);
        field.set(app, store);
        // as the start sets them up
        field = PolarisApp.class.getDeclaredField("lock");
        field.setAccessible(true);
        field.set(app, new Object());
        app.statusReport = new StatusReport();
        long now = System.currentTimeMillis() / 1000L;

        app.shutdown(false);
        assertTrue("the program did not end", ended.await(20, TimeUnit.SECONDS));

        StatusReport saved = new StatusReport();
        saved.readFrom(new DataInputStream(new ByteArrayInputStream(store.openStore("audit_data", false).read(1))));
        assertEquals(1, saved.messageType);
        assertTrue(saved.settings[0] >= now && saved.settings[0] <= now + 20);
    }
}

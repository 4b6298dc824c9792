package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.core.io.ResourceLoader;
import app.core.io.TimerListener;
import app.lookup.StringTable;
import app.ui.widget.EmulatedDevice;
import app.ui.widget.UiThread;
import inca.app.PolarisApp;
import inca.app.addressbook.AppSettings;
import inca.app.flow.LanguageChanger;
import inca.app.resources.AppConfigProvider;
import inca.app.resources.ResourceUpdater;
import app.core.io.Buffer;
import app.core.io.Bundle;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Choosing another language (the settings' and the start's language picker hand it to
 * flow.LanguageChanger): its resource check downloads the language's texts and sounds from the
 * stand-in, the next start shows its texts, the language is kept in the settings, and a later
 * check finds nothing new; choosing English again downloads it over the French files.
 */
public class LanguageChangeTest extends StandInTest
{
    /** The device's record stores, in memory: records numbered from 1. */
    public static Bundle memoryStores()
    {
        final Map<String, List<byte[]>> stores = new HashMap<String, List<byte[]>>();
        return (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class[] {Bundle.class}, (p, m, a) -> {
            List<byte[]> records = m.getName().equals("list") ? null : stores.get(a[0]);
            if (m.getName().equals("openStore") && records == null && (Boolean) a[1]) {
                stores.put((String) a[0], records = new ArrayList<byte[]>());
            }
            final List<byte[]> r = records;
            switch (m.getName()) {
                case "openStore":
                    return r == null ? null : Proxy.newProxyInstance(Buffer.class.getClassLoader(), new Class[] {Buffer.class}, (q, n, b) -> {
                        int at = b != null && b.length == 4 ? 1 : 0;
                        byte[] data = b == null || b.length < 3 ? null : b[at] == null ? new byte[0]
                            : Arrays.copyOfRange((byte[]) b[at], (Integer) b[at + 1], (Integer) b[at + 1] + (Integer) b[at + 2]);
                        switch (n.getName()) {
                            case "addRecord": r.add(data); return 0;
                            case "setRecord": r.set((Integer) b[0] - 1, data); return 0;
                            case "read": return (Integer) b[0] <= r.size() ? r.get((Integer) b[0] - 1) : null;
                            case "size": return r.size();
                            case "getRecordSize": return r.get((Integer) b[0] - 1).length;
                            default: return 0;
                        }
                    });
                case "list": return stores.keySet().toArray(new String[0]);
                case "delete": stores.remove(a[0]); return 0;
                default: return r == null ? 0 : r.size();
            }
        });
    }

    @Test(timeout = 60000)
    public void anotherLanguageDownloadsItsResourcesAndIsKept() throws Exception
    {
        EmulatedDevice.install();
        PolarisApp app = new PolarisApp(defaultContext());
        RequestDispatcher dispatcher = startDispatcher(null);
        UiThread.init(defaultContext());
        AppConfigProvider.create(memoryStores(), null);
        AppConfigProvider.getInstance().initialize();

        final LinkedBlockingQueue<Integer> results = new LinkedBlockingQueue<Integer>();
        TimerListener listener = (TimerListener) Proxy.newProxyInstance(TimerListener.class.getClassLoader(),
            new Class[] {TimerListener.class}, (proxy, method, args) -> {
                if (method.getName().equals("onTimerFired")) {
                    results.add((Integer) args[0]);
                }
                return null;
            });
        // a first start's pick (no language yet) of the bundled language: nothing to send, still taken
        AppSettings.lastKnownCity = null;
        new LanguageChanger(app, listener).startLanguageChange("enuk", null);
        assertEquals(Integer.valueOf(3), results.poll(30, TimeUnit.SECONDS));
        assertEquals("enuk", AppSettings.lastKnownCity);
        new LanguageChanger(app, listener).startLanguageChange("fr", null);
        assertEquals(Integer.valueOf(0), results.poll(30, TimeUnit.SECONDS));
        assertEquals("fr", AppSettings.lastKnownCity);
        AppConfigProvider.getInstance().initialize();
        assertEquals("Outils", StringTable.get(789));

        ResourceUpdater again = new ResourceUpdater(app);
        assertEquals(2, again.start(dispatcher, ResourceLoader.RESOURCE_DIRS, true, "fr", null));

        // and back: the stores French filled are cleared and hold English again
        new LanguageChanger(app, listener).startLanguageChange("enuk", null);
        assertEquals(Integer.valueOf(0), results.poll(30, TimeUnit.SECONDS));
        AppConfigProvider.getInstance().initialize();
        assertEquals("Tools", StringTable.get(789));
    }
}

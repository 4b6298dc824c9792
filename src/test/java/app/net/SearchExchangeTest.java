package app.net;

import static org.junit.Assert.assertEquals;

import app.core.io.Context;
import app.text.callback.StreamSink;
import app.ui.widget.EmulatedDevice;
import inca.app.PolarisApp;
import inca.app.form.model.Document;
import inca.app.form.model.Item;
import inca.app.form.model.Page;
import inca.app.form.model.PageResponse;
import inca.app.gui.map.MapView;
import inca.app.gui.paging.PageLoader;
import inca.app.gui.touch.screens.map.MapScreen;
import inca.connection.PositionEngine;

import java.lang.reflect.Field;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A search as the search screen runs it (PageLoader, request type 25) against the server stand-in:
 * the first page comes back as a page response of places named after the query, and a later page
 * at the next offset updates that page with the following places.
 */
public class SearchExchangeTest extends StandInTest
{
    @Test(timeout = 60000)
    public void firstPageThenTheNextOffset() throws Exception
    {
        EmulatedDevice.install();
        Context context = defaultContext();
        PolarisApp app = new PolarisApp(context);
        RequestDispatcher dispatcher = startDispatcher(null);
        // No fix, and a map view that was never laid out: the loader sends an empty view box.
        app.positionEngine = new PositionEngine(context);
        Field view = PolarisApp.class.getDeclaredField("mapView");
        view.setAccessible(true);
        Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        Object u = unsafe.get(null);
        view.set(app, (MapView) u.getClass().getMethod("allocateInstance", Class.class).invoke(u, MapScreen.class));

        final BlockingQueue<Object[]> replies = new ArrayBlockingQueue<Object[]>(4);
        PageLoader loader = new PageLoader(app);
        loader.addListener(new StreamSink() {
            public void flush() {}

            public void write(Object content, int type)
            {
                replies.add(new Object[] {content, Integer.valueOf(type)});
            }

            public void writeByte(byte value)
            {
                replies.add(new Object[] {null, Integer.valueOf(value)});
            }
        });

        loader.startRequest("market", 0, 40, null, null, (byte) 2);
        Object[] first = replies.poll(20, TimeUnit.SECONDS);
        assertEquals(0, ((Integer) first[1]).intValue());
        PageResponse response = (PageResponse) first[0];
        Page page = (Page) ((Document) response.search.sections.elementAt(0)).pages.elementAt(0);
        assertEquals(40, page.items.size());
        assertEquals("market 1", ((Item) page.items.elementAt(0)).name);
        // 49 were found: an update of the same page marks it cut, so the list pages on
        Object[] cut = replies.poll(20, TimeUnit.SECONDS);
        assertEquals(1, ((Integer) cut[1]).intValue());
        assertEquals(true, page.truncated);

        // The next page: the kept response is updated in place.
        loader.startRequest("market", 40, 50, null, response, (byte) 2);
        Object[] next = replies.poll(20, TimeUnit.SECONDS);
        assertEquals(1, ((Integer) next[1]).intValue());
        page = (Page) ((Document) ((PageResponse) next[0]).search.sections.elementAt(0)).pages.elementAt(0);
        assertEquals("market 41", ((Item) page.items.elementAt(0)).name);
    }
}

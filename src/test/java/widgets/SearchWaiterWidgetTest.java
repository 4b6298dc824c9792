package widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import app.core.io.Context;
import app.lookup.BitmapCache;
import app.net.RequestDispatcher;
import app.net.StandInTest;
import app.screen.UiFactory;
import app.ui.layout.BaseScreen;
import app.ui.layout.CarouselScreen;
import app.ui.layout.ScreenStack;
import app.ui.layout.Widget;
import app.ui.widget.EmulatedDevice;
import inca.app.PolarisApp;
import inca.app.gui.touch.screens.results.MapSearchResultsScreen;
import inca.app.resources.AppConfigProvider;
import inca.connection.PositionEngine;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/**
 * The search waiter of the map carousel's "more" set (as its item's tap starts it) asks the
 * stand-in for its page (the page id of its properties), once, and opens the results on the map (544).
 */
public class SearchWaiterWidgetTest extends StandInTest
{
    @Test(timeout = 60000)
    public void tapOpensThePageOnTheResultsMap() throws Exception
    {
        // no screen of an earlier test stays under the ones this one shows
        Field current = ScreenStack.class.getDeclaredField("current");
        current.setAccessible(true);
        current.set(null, null);
        Field stack = ScreenStack.class.getDeclaredField("stack");
        stack.setAccessible(true);
        ((Vector) stack.get(null)).clear();
        AppConfigProvider provider = EmulatedDevice.loadStartFiles();
        BitmapCache.init(null);
        Context context = defaultContext();
        PolarisApp app = new PolarisApp(context);
        RequestDispatcher dispatcher = startDispatcher(null);
        app.positionEngine = new PositionEngine(context);
        EmulatedDevice.joinMainMap(app);

        // the stand-in logs each exchange on the output
        java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
        java.io.PrintStream out = System.out;
        System.setOut(new java.io.PrintStream(log, true));
        CarouselScreen carousel = new CarouselScreen(0);
        current.set(null, carousel); // the tap comes on the carousel's shown screen (its wait dialog covers that one)
        Widget[] more = Widget.createWidgets(provider.getConfig().getWidgetSet("more"), carousel, app);
        int index = 0;
        while (!(more[index] instanceof SearchResultsWaiterWidget) || more[index] instanceof TwitterWidget)
        {
            index++;
        }
        // the tap completes (its wait dialog shown) before the answer is handled, as the program's UI thread orders
        // them: the network threads take the page's request from the dispatcher's queue under this lock
        Field pending = RequestDispatcher.class.getDeclaredField("pending");
        pending.setAccessible(true);
        synchronized (pending.get(dispatcher))
        {
            try
            {
                more[index].isFocusable();
            }
            catch (RuntimeException e)
            {
                // the wait dialog is drawn on a display the test lacks
            }
        }
        Field results = MapSearchResultsScreen.class.getDeclaredField("items");
        results.setAccessible(true);
        // the screen is shown with the page's places (its own list of them is cleared again when the
        // map's zoom changes, until a new page arrives)
        Object shown = null;
        for (long end = System.currentTimeMillis() + 50000; shown == null && System.currentTimeMillis() < end; Thread.sleep(50))
        {
            Vector screens = new Vector((Vector) stack.get(null));
            screens.addElement(ScreenStack.getCurrent());
            for (int i = 0; i < screens.size(); i++)
            {
                BaseScreen screen = (BaseScreen) screens.elementAt(i);
                if (screen != null && screen.getScreenId() == 544 && results.get(screen) != null
                    && !((Vector) results.get(screen)).isEmpty())
                {
                    shown = screen;
                }
            }
        }
        Thread.sleep(1000);
        System.setOut(out);
        // what the stand-in answered and what the stack held
        assertNotNull("no results map (544) with places; the stack " + stack.get(null) + ", the stand-in's exchanges:\n" + log, shown);
        // the stand-in's "fuel" page holds 31 places, asked for once (the results map's first show
        // does not ask for it again)
        assertEquals(31, ((Vector) results.get(shown)).size());
        assertEquals(1, log.toString().split("page 'fuel'", -1).length - 1);
    }

    /**
     * With the stand-in out of reach, the twitter item's tap (its state still unknown) shows the
     * wait dialog and asks for the state; the network error closes the dialog and starts the search,
     * as an answer does.
     */
    @Test(timeout = 60000)
    public void twitterTapWithTheServerDownClosesTheWaitAndStartsTheSearch() throws Exception
    {
        Field current = ScreenStack.class.getDeclaredField("current");
        current.setAccessible(true);
        current.set(null, null);
        Field stack = ScreenStack.class.getDeclaredField("stack");
        stack.setAccessible(true);
        ((Vector) stack.get(null)).clear();
        AppConfigProvider provider = EmulatedDevice.loadStartFiles();
        BitmapCache.init(null);
        UiFactory.getInstance2().initResources(); // the skin and its dialogs' images, as the start loads them
        Context context = defaultContext();
        PolarisApp app = new PolarisApp(context);
        startDispatcher(null);
        app.positionEngine = new PositionEngine(context);
        EmulatedDevice.joinMainMap(app);
        app.getScreen(501); // the main map, as at the start: it lists twitter among the social nets (state 0)
        for (int i = 0; i < inca.app.addressbook.AppSettings.cachedTileKeys.length; i++)
        {
            if (inca.app.addressbook.AppSettings.cachedTileKeys[i].equals("twitter"))
            {
                inca.app.addressbook.AppSettings.rawBlob[i] = 0; // its state not yet asked for, whatever a test before set
            }
        }
        server.stop(0);

        CarouselScreen carousel = new CarouselScreen(0);
        current.set(null, carousel);
        Widget[] more = Widget.createWidgets(provider.getConfig().getWidgetSet("more"), carousel, app);
        int index = 0;
        while (!(more[index] instanceof TwitterWidget))
        {
            index++;
        }
        more[index].isFocusable();
        Field overlay = ScreenStack.class.getDeclaredField("overlay");
        overlay.setAccessible(true);
        Field search = SearchResultsWaiterWidget.class.getDeclaredField("searchResults");
        search.setAccessible(true);
        Object wait = overlay.get(null);
        assertNotNull("no wait dialog", wait);
        // the error comes after the dispatcher's two retries (3 s and 6 s); the search shows its own wait
        for (long end = System.currentTimeMillis() + 30000; (overlay.get(null) == wait || search.get(more[index]) == null)
            && System.currentTimeMillis() < end; Thread.sleep(50))
        {
        }
        assertNotSame("the wait dialog is still open", wait, overlay.get(null));
        assertNotNull("no search started", search.get(more[index]));
    }
}

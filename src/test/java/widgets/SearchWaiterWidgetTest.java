package widgets;

import static org.junit.Assert.assertEquals;

import app.core.io.Context;
import app.lookup.BitmapCache;
import app.net.StandInTest;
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
 * stand-in for its page (the page id of its properties) and opens the results on the map (544).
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
        startDispatcher(null);
        app.positionEngine = new PositionEngine(context);
        EmulatedDevice.joinMainMap(app);

        Widget[] more = Widget.createWidgets(provider.getConfig().getWidgetSet("more"), new CarouselScreen(0), app);
        int index = 0;
        while (!(more[index] instanceof SearchResultsWaiterWidget) || more[index] instanceof TwitterWidget)
        {
            index++;
        }
        try
        {
            more[index].isFocusable();
        }
        catch (RuntimeException e)
        {
            // the wait dialog is drawn on a display the test lacks
        }
        Field results = MapSearchResultsScreen.class.getDeclaredField("results");
        results.setAccessible(true);
        // the screen is shown before its page's places are read into it
        for (long end = System.currentTimeMillis() + 20000; (ScreenStack.getCurrent() == null
            || ScreenStack.getCurrent().getScreenId() != 544 || results.get(ScreenStack.getCurrent()) == null
            || ((Vector) results.get(ScreenStack.getCurrent())).isEmpty())
            && System.currentTimeMillis() < end; )
        {
            Thread.sleep(50);
        }
        // the stand-in's "fuel" page holds 31 places
        assertEquals(31, ((Vector) results.get(ScreenStack.getCurrent())).size());
    }
}

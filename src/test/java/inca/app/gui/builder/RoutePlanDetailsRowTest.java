package inca.app.gui.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import app.core.io.Context;
import app.location2.LocationItem;
import app.lookup.BitmapCache;
import app.lookup.ImageCache;
import app.ui.layout2.ListItem;
import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.EmulatedDevice;
import app.ui.widget.Panel;
import inca.app.PolarisApp;
import inca.app.gui.touch.screens.details.DetailsScreen;
import inca.app.resources.BundleResources;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/**
 * A place's details layout (poit.bin) built as the details screen builds it offers the route
 * planner's own layout (command 100012, the planner in mode 0 with its Drive and Walk buttons) for
 * the place shown; the ad details layout (adv.bin) offers the commands ad details (535) act on.
 */
public class RoutePlanDetailsRowTest
{
    @Test(timeout = 60000)
    public void detailsOfferTheRoutePlannerForThePlace() throws Exception
    {
        EmulatedDevice.loadStartFiles();
        BitmapCache.init(null);
        MenuManager.init(new PolarisApp((Context) Proxy.newProxyInstance(Context.class.getClassLoader(),
            new Class[] {Context.class}, (proxy, method, args) -> null)));
        ImageCache.setSource(new BundleResources(null, "ctemplate", "/ctemplate/")); // as the start sets it
        final LocationItem place = new LocationItem((byte) 15);
        ScreenHost screen = (ScreenHost) Proxy.newProxyInstance(ScreenHost.class.getClassLoader(),
            new Class[] {ScreenHost.class}, (proxy, method, args) -> method.getName().equals("getTarget") ? place : null);
        Hashtable values = new Hashtable();
        values.put("SN", "museum 1");
        values.put("FD", "Street 94, museum 1");

        Vector commands = new Vector();
        collect(new ComponentBuilder().build(DetailsScreen.loadScreenData("poit.bin"), values, screen, false), commands);
        Command route = null;
        for (int i = 0; i < commands.size(); i++)
        {
            if (((Command) commands.elementAt(i)).getId() == 100012)
            {
                route = (Command) commands.elementAt(i);
            }
        }
        assertEquals("Route", route.getLabel());
        Field target = MenuAction.class.getDeclaredField("target");
        target.setAccessible(true);
        assertSame(place, target.get(route));
    }

    @Test(timeout = 60000)
    public void adDetailsOfferShowOnMapDriveWalkAndSave() throws Exception
    {
        EmulatedDevice.loadStartFiles();
        MenuManager.init(new PolarisApp((Context) Proxy.newProxyInstance(Context.class.getClassLoader(),
            new Class[] {Context.class}, (proxy, method, args) -> null)));
        ImageCache.setSource(new BundleResources(null, "ctemplate", "/ctemplate/"));
        ScreenHost screen = (ScreenHost) Proxy.newProxyInstance(ScreenHost.class.getClassLoader(),
            new Class[] {ScreenHost.class}, (proxy, method, args) -> null);
        Vector commands = new Vector();
        collect(new ComponentBuilder().build(DetailsScreen.loadScreenData("adv.bin"), new Hashtable(), screen, false), commands);
        String ids = "";
        for (int i = 0; i < commands.size(); i++)
        {
            ids += ((Command) commands.elementAt(i)).getId() + " ";
        }
        // 19 the ad's places on the results map, 100007 drive, 100006 walk, 11 the save bubble
        assertEquals("19 100007 100006 11 ", ids);
    }

    /** The commands of the layout's rows. */
    private static void collect(Component c, Vector commands) throws Exception
    {
        if (c instanceof ListItem)
        {
            Field command = ListItem.class.getDeclaredField("command");
            command.setAccessible(true);
            commands.addElement(command.get(c));
        }
        if (c instanceof Panel)
        {
            for (int i = 0; i < ((Panel) c).getComponentCount(); i++)
            {
                collect(((Panel) c).getComponent(i), commands);
            }
        }
    }
}

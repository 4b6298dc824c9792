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
import app.ui.widget.event.CommandListener;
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
        final StringBuffer seen = new StringBuffer();
        final CommandListener adScreen = event -> { seen.append(event.getCommand().getId()).append(' '); event.consume(); };
        ScreenHost screen = (ScreenHost) Proxy.newProxyInstance(ScreenHost.class.getClassLoader(),
            new Class[] {ScreenHost.class}, (proxy, method, args) -> method.getName().equals("getEvents") ? adScreen : null);
        Vector commands = new Vector();
        taps.removeAllElements();
        collect(new ComponentBuilder().build(DetailsScreen.loadScreenData("adv.bin"), new Hashtable(), screen, false), commands);
        String ids = "";
        for (int i = 0; i < commands.size(); i++)
        {
            ids += ((Command) commands.elementAt(i)).getId() + " ";
        }
        // 19 the ad's places on the results map, 100007 drive, 100006 walk, 11 the save bubble
        assertEquals("19 100007 100006 11 ", ids);
        // a tap on each row reaches the screen (which records the ad's click) before the command acts
        for (int i = 0; i < taps.size(); i++)
        {
            ((ListItem) taps.elementAt(i)).handleInput(true, true);
        }
        assertEquals(ids, seen.toString());
    }

    /**
     * Drive from a place (its bubble, its details' Route) after a planner session that chose
     * another start: the route starts at the own position (before the first fix the planner waits
     * for it), not at the start the planner left.
     */
    @Test(timeout = 60000)
    public void driveFromAPlaceStartsAtTheOwnPosition() throws Exception
    {
        onAPlace((engine, place) -> {
            LocationItem start = new LocationItem((byte) 1);
            start.latitude = 51521641;
            start.longitude = -101759;
            start.updatePacked();
            start.resolved = true;
            engine.addressBook.setTentativeEntry(start);
            MenuManager.getInstance().handleCommand(100006, place);
            assertEquals(null, engine.addressBook.tentativeEntry);
            assertSame(place, engine.addressBook.currentEntry);
        });
    }

    /**
     * The route planner picked for a place (menu item 100012) leaves the route not started, so the
     * itinerary still offers its start prompt.
     */
    @Test(timeout = 60000)
    public void theRoutePlannerForAPlaceLeavesTheRouteNotStarted() throws Exception
    {
        onAPlace((engine, place) -> {
            new MenuAction(MenuManager.getInstance(), "Route", null, 100012, place).dispatch(
                new app.ui.widget.event.CommandEvent(new Command("Route", 100012)));
            assertEquals(false, engine.routeStarted);
            assertSame(place, engine.addressBook.currentEntry);
        });
    }

    private interface PlaceCommand
    {
        void run(PolarisApp engine, LocationItem place) throws Exception;
    }

    /**
     * Runs a command on a place shown on a screen, with the engine joined to the main map as the
     * start joins it, its menu manager, and the toolkit without a host display.
     */
    private static void onAPlace(PlaceCommand command) throws Exception
    {
        EmulatedDevice.loadGuidanceStart();
        Context context = EmulatedDevice.inertContext();
        PolarisApp engine = new PolarisApp(context);
        engine.positionEngine = new inca.connection.PositionEngine(context);
        engine.guidance = new inca.app.GuidanceController();
        engine.navigation = engine.sessionController = new inca.connection.SessionController(engine.guidance, context, null, engine.positionEngine);
        engine.addressBook = new inca.app.addressbook.AddressBook(engine);
        Field requests = PolarisApp.class.getDeclaredField("pendingRequests");
        requests.setAccessible(true);
        requests.set(engine, new Vector());
        EmulatedDevice.joinMainMap(engine);
        Field instance = MenuManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        MenuManager.init(engine);
        LocationItem place = new LocationItem((byte) 1);
        place.latitude = 51508561;
        place.longitude = -126330;
        place.updatePacked();
        place.resolved = true;
        app.ui.layout.ScreenStack.push(new app.ui.layout.CarouselScreen(0)); // the screen the place is on
        // the toolkit without a host display
        Field toolkit = app.ui.widget.Toolkit.class.getDeclaredField("instance");
        toolkit.setAccessible(true);
        Object device = toolkit.get(null);
        toolkit.set(null, new app.ui.widget.Toolkit(null) {
            public void dispatch(app.ui.widget.Dispatcher screen) {
            }
        });
        try
        {
            command.run(engine, place);
        }
        finally
        {
            toolkit.set(null, device);
            instance.set(null, null);
            app.ui.layout.ScreenStack.clearStack();
        }
    }

    /** The rows collect last found. */
    private static Vector taps = new Vector();

    /** The commands of the layout's rows. */
    private static void collect(Component c, Vector commands) throws Exception
    {
        if (c instanceof ListItem)
        {
            Field command = ListItem.class.getDeclaredField("command");
            command.setAccessible(true);
            commands.addElement(command.get(c));
            taps.addElement(c);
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

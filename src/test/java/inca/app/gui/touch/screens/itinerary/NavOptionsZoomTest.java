package inca.app.gui.touch.screens.itinerary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.core.io.Context;
import app.ui.layout.NotificationManager;
import app.ui.layout.ScreenStack;
import app.ui.layout2.DirectionalItem;
import app.ui.widget.Command;
import app.ui.widget.Dispatcher;
import app.ui.widget.EmulatedDevice;
import app.ui.widget.Panel;
import app.ui.widget.Toolkit;
import app.ui.widget.event.CommandEvent;
import inca.app.GuidanceController;
import inca.app.PolarisApp;
import inca.app.addressbook.AppSettings;
import inca.connection.PositionEngine;
import inca.connection.SessionController;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Car guidance's options popup (529) offers its zoom group's current variant: in the map's cursor
 * view (display mode 2) that is the zoom out, and its entry steps the map one level out.
 */
public class NavOptionsZoomTest
{
    @Test(timeout = 60000)
    public void popupZoomStepsTheMapAsItsVariantNames() throws Exception
    {
        EmulatedDevice.loadGuidanceStart();
        Context context = EmulatedDevice.inertContext();
        PolarisApp engine = new PolarisApp(context);
        engine.positionEngine = new PositionEngine(context);
        EmulatedDevice.joinMainMap(engine);
        Field view = PolarisApp.class.getDeclaredField("mapView");
        view.setAccessible(true);
        engine.navController = (inca.app.gui.map.MapView) view.get(engine);
        engine.guidance = new GuidanceController();
        engine.navigation = engine.sessionController = new SessionController(engine.guidance, context, null, engine.positionEngine);
        inca.app.gui.touch.screens.cameraReport.CommandHandler.init(engine);
        engine.carouselStore = new inca.app.addressbook.CarouselStore(null);
        AppSettings.loadDefaultPreferences();
        engine.navController.setDisplayMode((byte) 2);
        int zoom = engine.navController.zoom;
        // the toolkit without a host display, which the screen is shown on
        Field instance = Toolkit.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object device = instance.get(null);
        instance.set(null, new Toolkit(null) {
            public void dispatch(Dispatcher screen) {
            }
        });
        try
        {
            NavScreen screen = new NavScreen();
            screen.onAttach();
            screen.onCommand(new CommandEvent(new Command(null, 1008)));
            // the popup's row of entries; the zoom entry is the last
            Panel row = (Panel) ((Panel) ((Panel) ((Panel) screen.getCenter().getLayer("PopUp")).getComponent(0))
                .getComponent(0)).getComponent(0);
            ((DirectionalItem) row.getComponent(row.getComponentCount() - 1)).handleInput(true, true);
        }
        finally
        {
            instance.set(null, device);
            app.ui.widget.style.ConfigStore.getInstance().setSkin(null);
            app.text.font.BitmapFontBase.fontCache.clear();
            app.ui.widget.style.ConfigStore.getInstance().load(new java.util.Hashtable());
        }
        // the level the map's zoom controller steps to (the map takes it once stepping pauses)
        Field level = inca.app.gui.map.ZoomBar.class.getDeclaredField("level");
        level.setAccessible(true);
        assertEquals(zoom + 1, level.getInt(engine.navController.getScaleBar()));
    }

    /** Car guidance in night colours keeps them through the Stop question answered No (back key). */
    @Test(timeout = 60000)
    public void nightStaysThroughTheStopQuestion() throws Exception
    {
        Field night = NavScreen.class.getDeclaredField("nightMode");
        night.setAccessible(true);
        Field dialog = app.ui.layout.BaseScreen.class.getDeclaredField("dialog");
        dialog.setAccessible(true);
        boolean[] day = new boolean[2];
        inCarGuidance(false, screen -> {
            screen.onCommand(new CommandEvent(new Command(null, 1010)));
            screen.onCommand(new CommandEvent(new Command(null, 1014)));
            day[0] = night.getBoolean(screen);
            ((app.ui.layout.DialogScreen) dialog.get(screen)).isAccepted(0);
            day[1] = night.getBoolean(screen);
        });
        // nightMode is the screen's day flag (true in day colours)
        assertEquals(false, day[0]);
        assertEquals(false, day[1]);
    }

    /** In night colours the header's back and options buttons keep their size, so a tap reaches them. */
    @Test(timeout = 60000)
    public void nightHeaderButtonsHaveTheirSize() throws Exception
    {
        int[] widths = new int[2];
        inCarGuidance(false, screen -> {
            screen.onCommand(new CommandEvent(new Command(null, 1010)));
            Field bar = NavScreen.class.getDeclaredField("titleBar");
            bar.setAccessible(true);
            Panel header = (Panel) bar.get(screen);
            for (int i = 0; i < header.getComponentCount(); i++) {
                int slot = "TopBarBackBtnNight".equals(header.getComponent(i).getName()) ? 0
                    : "TopBarOptionsBtnNight".equals(header.getComponent(i).getName()) ? 1 : -1;
                if (slot >= 0)
                    widths[slot] = header.getComponent(i).getPreferredWidth();
            }
        });
        assertEquals("[40, 40]", java.util.Arrays.toString(widths));
    }

    /** With Manual route update, the title bar's Update traffic button is as wide as its text. */
    @Test(timeout = 60000)
    public void updateTrafficButtonShowsItsText() throws Exception
    {
        int[] widths = new int[2];
        inCarGuidance(true, screen -> {
            Field bar = NavScreen.class.getDeclaredField("titleBar");
            bar.setAccessible(true);
            Panel button = (Panel) ((Panel) bar.get(screen)).getComponent(2);
            widths[0] = button.getPreferredWidth();
            widths[1] = button.getComponent(1).getPreferredWidth();
        });
        assertTrue(widths[0] > widths[1]);
    }

    /** The carousel's route overview, chosen in car guidance, gets the height it is drawn in. */
    @Test(timeout = 60000)
    public void routeOverviewWidgetIsLaidOut() throws Exception
    {
        int[] height = new int[1];
        inCarGuidance(false, screen -> {
            for (app.ui.layout.Widget w : screen.getCarousel().getItems()) {
                if (w instanceof widgets.RouteOverviewWidget) {
                    screen.setWidget(w);
                    screen.setWidth(240);
                    screen.setHeight(400);
                    screen.nextIndex(screen.getCenter(), -1, 0);
                    screen.getCenter().relayout();
                    height[0] = w.getHeight();
                }
            }
        });
        assertTrue(height[0] > 0);
    }

    /** After car guidance is stopped (Stop, Yes), a My places row opens its place on the main map. */
    @Test(timeout = 60000)
    public void placeRowOpensTheMapAfterStop() throws Exception
    {
        assertEquals(501, placeRowAfter(screen -> {
            screen.onCommand(new CommandEvent(new Command(null, 1014)));
            PolarisApp.instance.onCommand(new CommandEvent(new Command(null, 100023)));
        }));
    }

    /** After car guidance ends by arrival (the route's last phase), a My places row opens its place on the main map. */
    @Test(timeout = 60000)
    public void placeRowOpensTheMapAfterArrival() throws Exception
    {
        assertEquals(501, placeRowAfter(screen -> {
            PolarisApp engine = PolarisApp.instance;
            engine.sessionController.mainChannel.routeConfig = new inca.connection.RouteNode((byte) 0, null, null, null, false, (byte) 10, null);
            engine.guidance.attach(engine);
            engine.guidance.onProgress(1); // 'You have arrived': the main map shown over guidance
        }));
    }

    /** Car guidance shown and ended by end; then a My places row's tap: the screen id then current. */
    private static int placeRowAfter(ScreenAction end) throws Exception
    {
        int[] shown = new int[1];
        inCarGuidance(false, screen -> {
            PolarisApp engine = PolarisApp.instance;
            app.location2.LocationItem place = new app.location2.LocationItem();
            place.latitude = 51513871;
            place.longitude = -129639;
            place.updatePacked();
            place.attributes.put("SN", "bakery 1");
            place.resolved = true;
            engine.addressBook.storeEntry(place, (byte) 62);
            Field centre = inca.app.gui.map.MapView.class.getDeclaredField("cursorItem");
            centre.setAccessible(true);
            centre.set(null, place); // the map's centre
            app.ui.layout.ScreenStack.clearStack();
            screen.show();
            end.run(screen);
            AppSettings.sequenceNumber = 1; // a session's: My places lists its places
            app.ui.layout.BaseScreen places = engine.getScreen(552);
            ((inca.app.gui.touch.screens.location.MyPlacesScreen) places).setActive(true);
            places.onCommand(new CommandEvent(new Command(null, 1013)));
            AppSettings.sequenceNumber = -1L;
            shown[0] = app.ui.layout.ScreenStack.getCurrent().screenId;
            ((inca.app.gui.touch.screens.MapScreen) engine.getScreen(501)).dismissBubble(false, true); // its timers stop
            inca.app.gui.map.MapView.setController(null);
            app.ui.layout.ScreenStack.clearStack();
        });
        return shown[0];
    }

    /** After the options' Overview (524) and back, the alternatives' notice shows on car guidance. */
    @Test(timeout = 60000)
    public void alternativesNoticeShowsAfterTheOverview() throws Exception
    {
        Object[] shown = new Object[2];
        withManualUpdate(screen -> {
            // the options popup, its Overview, then 524's back
            screen.onCommand(new CommandEvent(new Command(null, 1008)));
            screen.onCommand(new CommandEvent(new Command(null, 1013)));
            ScreenStack.getCurrent().onCommand(new CommandEvent(new Command(null, 1008)));
            // Update traffic's answer: the alternatives
            PolarisApp.instance.guidance.onRouteUpdated(false, new inca.connection.StatusReport(), false);
            shown[0] = ScreenStack.getCurrent();
            shown[1] = screen.getNotification();
            NotificationManager.getInstance().removeNotification(screen.getNotification(), true);
        });
        assertEquals(529, ((NavScreen) shown[0]).getScreenId());
        assertTrue(shown[1] instanceof inca.app.notifications.RouteResultNotification);
    }

    /** The alternatives' notice tapped on car guidance opens 564 over guidance: its back returns to guidance. */
    @Test(timeout = 60000)
    public void alternativesBackReturnsToGuidance() throws Exception
    {
        Object[] shown = new Object[2];
        withManualUpdate(screen -> {
            PolarisApp.instance.guidance.onRouteUpdated(false, new inca.connection.StatusReport(), false);
            press(screen.getNotification());
            shown[0] = ScreenStack.getCurrent();
            // 564's header back
            ScreenStack.getCurrent().onCommand(new CommandEvent(new Command(null, 100053)));
            shown[1] = ScreenStack.getCurrent();
        });
        assertEquals(564, ((TrafficAlternativeScreen) shown[0]).getScreenId());
        assertTrue(shown[1] instanceof NavScreen);
    }

    /** The alternatives' notice tapped on the Overview (524): once 564's back returns to guidance, the notice is gone (it stayed, and opened the old alternatives again). */
    @Test(timeout = 60000)
    public void alternativesNoticeTappedOnTheOverviewIsGone() throws Exception
    {
        Object[] shown = new Object[2];
        withManualUpdate(screen -> {
            ScreenStack.clearStack();
            screen.show(); // guidance on the stack, as the program shows it
            PolarisApp.instance.guidance.onRouteUpdated(false, new inca.connection.StatusReport(), false);
            screen.onCommand(new CommandEvent(new Command(null, 1008))); // options, Overview
            screen.onCommand(new CommandEvent(new Command(null, 1013)));
            press(ScreenStack.getCurrent().getNotification());
            ScreenStack.getCurrent().onCommand(new CommandEvent(new Command(null, 100053)));
            shown[0] = ScreenStack.getCurrent();
            shown[1] = screen.getNotification();
            PolarisApp.instance.getRenderer().clearAll(); // the overview's routes
            ScreenStack.clearStack();
        });
        assertTrue(shown[0] instanceof NavScreen);
        assertEquals(null, shown[1]);
    }

    /** Stop, Yes while the alternatives' notice is shown ends guidance on the main map (the notice's removal threw, guidance stayed). */
    @Test(timeout = 60000)
    public void stopWithTheAlternativesNoticeShownEndsGuidance() throws Exception
    {
        int[] shown = new int[1];
        withManualUpdate(screen -> {
            ScreenStack.clearStack();
            screen.show();
            PolarisApp.instance.guidance.onRouteUpdated(false, new inca.connection.StatusReport(), false);
            screen.onCommand(new CommandEvent(new Command(null, 1014)));
            PolarisApp.instance.onCommand(new CommandEvent(new Command(null, 100023)));
            shown[0] = ScreenStack.getCurrent().getScreenId();
            ScreenStack.clearStack();
        });
        assertEquals(501, shown[0]);
    }

    /** The GPS-lost notice shows again on car guidance's next route (reset kept the old one as shown, so it never came back). */
    @Test(timeout = 60000)
    public void gpsLostNoticeShowsAgainOnTheNextRoute() throws Exception
    {
        Object[] shown = new Object[1];
        withManualUpdate(screen -> {
            ScreenStack.clearStack();
            screen.show();
            GuidanceController guidance = PolarisApp.instance.guidance;
            SessionController car = PolarisApp.instance.sessionController;
            car.phase = 3; // connected, on a route that is not silent, without a position (urgent)
            car.mainChannel.routeConfig = new inca.connection.RouteNode((byte) 0, null, null, new inca.connection.RequestFlags(), false, (byte) 0, null);
            car.config.urgent = true;
            guidance.update();
            guidance.reset(); // the route stopped
            guidance.update(); // the next route, still without a position
            shown[0] = screen.getNotification();
            guidance.reset();
            ScreenStack.clearStack();
        });
        // the GPS-lost notice is guidance's plain AppNotification (its route and camera notices are subclasses)
        assertEquals(inca.app.notifications.AppNotification.class, shown[0] == null ? null : shown[0].getClass());
    }

    /** Car guidance with Manual route update, guidance attached, and a manager without the notices that earlier tests left queued. */
    private static void withManualUpdate(ScreenAction action) throws Exception
    {
        Field manager = NotificationManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null);
        inCarGuidance(true, screen -> {
            PolarisApp.instance.guidance.attach(PolarisApp.instance);
            action.run(screen);
        });
    }

    /** A tap on the notice. */
    private static void press(Object notice)
    {
        ((inca.app.notifications.AppNotification) notice).onCommand(
            new CommandEvent(new Command(null, inca.app.notifications.AppNotification.PRESS_COMMAND)));
    }

    interface ScreenAction { void run(NavScreen screen) throws Exception; }

    private static void inCarGuidance(boolean manualUpdate, ScreenAction action) throws Exception
    {
        EmulatedDevice.loadGuidanceStart();
        Context context = EmulatedDevice.inertContext();
        PolarisApp engine = new PolarisApp(context);
        engine.positionEngine = new PositionEngine(context);
        EmulatedDevice.joinMainMap(engine);
        Field view = PolarisApp.class.getDeclaredField("mapView");
        view.setAccessible(true);
        engine.navController = (inca.app.gui.map.MapView) view.get(engine);
        engine.guidance = new GuidanceController();
        engine.navigation = engine.sessionController = new SessionController(engine.guidance, context, null, engine.positionEngine);
        inca.app.gui.touch.screens.cameraReport.CommandHandler.init(engine);
        engine.carouselStore = new inca.app.addressbook.CarouselStore(null);
        AppSettings.loadDefaultPreferences();
        AppSettings.bikeLanes = manualUpdate;
        Field instance = Toolkit.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object device = instance.get(null);
        instance.set(null, new Toolkit(null) {
            public void dispatch(Dispatcher screen) {
            }
        });
        try
        {
            NavScreen screen = new NavScreen();
            screen.onAttach();
            action.run(screen);
        }
        finally
        {
            AppSettings.bikeLanes = false;
            instance.set(null, device);
            app.ui.widget.style.ConfigStore.getInstance().setSkin(null);
            app.text.font.BitmapFontBase.fontCache.clear();
            app.ui.widget.style.ConfigStore.getInstance().load(new java.util.Hashtable());
        }
    }
}

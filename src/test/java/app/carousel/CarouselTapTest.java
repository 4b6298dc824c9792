package app.carousel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.core.io.Context;
import app.screen.UiFactory;
import app.ui.layout.AnimationConfig;
import app.ui.layout.CarouselScreen;
import app.ui.layout2.ListItem;
import app.ui.widget.Component;
import app.ui.widget.EmulatedDevice;
import inca.app.PolarisApp;
import inca.app.resources.AppConfigProvider;
import inca.connection.PositionEngine;
import widgets.PhoneDataWidget;

import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * The map's carousel holds the widgets of the configuration's "map" set; a tap on an item shows
 * its widget on the screen with the data of its source (the phone's battery level). The widget
 * left open at the last exit (its id kept in the carousel's store) is shown again at the start
 * with its images (the phone data widget draws its GPS icon).
 */
public class CarouselTapTest {
    private static SyncStore store;
    private static CarouselScreen screen;

    private static Carousel mapCarousel() throws Exception {
        AppConfigProvider provider = EmulatedDevice.loadStartFiles();
        UiFactory.getInstance2();
        Context phone = (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] {Context.class},
            (proxy, method, args) -> method.getName().equals("getBatteryLevel") ? Integer.valueOf(73)
                : method.getReturnType() == int.class ? Integer.valueOf(0)
                : method.getReturnType() == boolean.class ? Boolean.FALSE : null);
        PolarisApp app = new PolarisApp(phone);
        app.positionEngine = new PositionEngine(phone);
        store = new SyncStore();
        screen = new CarouselScreen(0);
        Carousel carousel = new Carousel("map", provider.getConfig().getWidgetSet("map"), screen, app, store);
        screen.setCarousel(carousel);
        return carousel;
    }

    @Test
    public void tapOnAnItemShowsItsWidget() throws Exception {
        Carousel carousel = mapCarousel();
        // the opener's tap
        carousel.activate();

        int index = 0;
        while (!(carousel.items[index] instanceof PhoneDataWidget)) {
            index++;
        }
        ListItem item = (ListItem) carousel.comps.getComponent(index);
        // laid out as on the map: the carousel along the bottom, its items in a row
        screen.setBounds(0, 0, 240, 400);
        carousel.setBounds(0, 340, 240, 60);
        carousel.comps.setBounds(0, 0, 240, 60);
        item.setBounds(60 * index, 0, 60, 60);
        item.onPointerPressed(item.getAbsoluteX() + 5, item.getAbsoluteY() + 5);
        item.onPointerReleased(item.getAbsoluteX() + 5, item.getAbsoluteY() + 5);

        assertSame(carousel.items[index], screen.getWidget());
        assertEquals("73%", screen.getWidget().getDescription());
    }

    @Test
    public void theWidgetLeftOpenIsShownAgainWithItsImages() throws Exception {
        Carousel carousel = mapCarousel();
        int index = 0;
        while (!(carousel.items[index] instanceof PhoneDataWidget)) {
            index++;
        }
        store.put("map", carousel.items[index].getWidgetId());
        carousel.onRefresh();

        assertSame(carousel.items[index], screen.getWidget());
        screen.setBounds(0, 0, 240, 400);
        screen.getWidget().setBounds(0, 0, 240, 40);
        // drawn as on the map: the GPS icon is one of its images
        screen.getWidget().paint(new app.ui.widget.Surface(javax.microedition.lcdui.Image.createImage(240, 400).getGraphics()));
        // its slots are laid out: the GPS icon (slot 2) stands left of the hour (slot 3), not on it
        java.lang.reflect.Field f = PhoneDataWidget.class.getDeclaredField("slotX");
        f.setAccessible(true);
        int[] x = (int[]) f.get(screen.getWidget());
        assertTrue(x[2] + 16 <= x[3]);
    }

    /**
     * The opener's carousel hides itself after the theme's wait (the wait timer's call), and once
     * hidden it takes no tap on the band it covered: the tap reaches what lies under it.
     */
    @Test
    public void theWaitHidesTheCarouselAndItsBandTakesNoTap() throws Exception {
        Carousel carousel = mapCarousel();
        screen.setBounds(0, 0, 240, 400);
        screen.relayout();
        assertFalse(carousel.isVisible());
        // the opener's tap, then the entry animation's steps
        carousel.activate();
        while (carousel.update()) {
        }
        assertTrue(carousel.isVisible());
        assertTrue(AnimationConfig.getAnimDuration("CarouselWait") > 0);

        // the wait timer's call, then the steps of the hiding animation
        carousel.isAccepted(0);
        while (carousel.update()) {
        }
        assertFalse(carousel.isVisible());
        for (Component c = screen.findTarget(20, carousel.getAbsoluteY() + 10); c != null; c = c.getParent()) {
            assertNotSame(carousel, c);
        }
    }
}

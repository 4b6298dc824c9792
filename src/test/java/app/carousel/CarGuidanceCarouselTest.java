package app.carousel;

import static org.junit.Assert.assertTrue;

import app.core.io.Context;
import app.screen.UiFactory;
import app.ui.layout.CarouselScreen;
import app.ui.widget.EmulatedDevice;
import inca.app.PolarisApp;
import inca.app.resources.AppConfigProvider;
import inca.connection.PositionEngine;
import widgets.DashboardWidget;
import widgets.RouteOverviewWidget;

import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * Car guidance (529) builds the carousel of the configuration's "carNav" set, as its constructor
 * does: the dashboard and the route overview take their fonts and colours from the theme.
 */
public class CarGuidanceCarouselTest {
    @Test
    public void carNavigationCarouselHasItsDashboard() throws Exception {
        AppConfigProvider provider = EmulatedDevice.loadStartFiles();
        UiFactory.getInstance2();
        Context phone = (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] {Context.class},
            (proxy, method, args) -> method.getReturnType() == int.class ? Integer.valueOf(0)
                : method.getReturnType() == boolean.class ? Boolean.FALSE : null);
        PolarisApp app = new PolarisApp(phone);
        app.positionEngine = new PositionEngine(phone);
        CarouselScreen screen = new CarouselScreen(529);
        Carousel carousel = new Carousel("carNav", provider.getConfig().getWidgetSet("carNav"), screen, app, new SyncStore());
        assertTrue(carousel.items[0] instanceof DashboardWidget);
        // the route overview takes its fonts and sizes from the theme when it is shown
        RouteOverviewWidget overview = (RouteOverviewWidget) carousel.items[1];
        overview.onTransitionStart();
        assertTrue(overview.getSize().getWidth() > 0);
    }
}

package inca.app.gui.touch.screens.mainmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.core.io.Context;
import app.location2.LocationItem;
import app.lookup.BitmapCache;
import app.ui.widget.Component;
import app.ui.widget.Dispatcher;
import app.ui.widget.EmulatedDevice;
import app.ui.widget.Panel;
import inca.app.PolarisApp;
import inca.app.gui.touch.screens.cameraReport.Bubble;
import inca.connection.PositionEngine;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.Test;

/** The main map (501): the layers that stand over the map stay on the screen. */
public class MainMapLayoutTest
{
    private static inca.app.gui.touch.screens.MapScreen mainMap() throws Exception
    {
        EmulatedDevice.loadStartFiles();
        BitmapCache.init(null);
        Context context = (Context) Proxy.newProxyInstance(Context.class.getClassLoader(),
            new Class[] {Context.class}, (proxy, method, args) -> method.getReturnType() == int.class ? Integer.valueOf(0) : null);
        PolarisApp app = new PolarisApp(context);
        app.positionEngine = new PositionEngine(context);
        EmulatedDevice.joinMainMap(app);
        return (inca.app.gui.touch.screens.MapScreen) app.getScreen(501);
    }

    /**
     * In portrait the zoom buttons stand above the carousel opener, whose height the carousel
     * takes along the bottom, so the lower (zoom-out) button is not covered.
     */
    @Test(timeout = 60000)
    public void zoomOutStandsAboveTheCarousel() throws Exception
    {
        inca.app.gui.touch.screens.MapScreen main = mainMap();
        main.setBounds(0, 0, 240, 376);
        main.getCenter().setBounds(0, 0, 240, 376);
        main.getCenter().layout();
        Field f = inca.app.gui.touch.screens.MapScreen.class.getDeclaredField("zoomButtons");
        f.setAccessible(true);
        Panel zoom = (Panel) f.get(main);
        Component zoomOut = zoom.getChild(1);

        assertTrue(main.opener.getHeight() > 0);
        assertTrue(zoom.getY() + zoomOut.getY() + zoomOut.getHeight() <= main.opener.getY());
    }

    /**
     * A place's bubble is as wide as the room the map makes for it beside the place (the width
     * placeItem is given), the width its position is centred by, so it does not reach past an edge.
     */
    @Test(timeout = 60000)
    public void bubbleKeepsTheWidthItIsCentredBy() throws Exception
    {
        inca.app.gui.touch.screens.MapScreen main = mainMap();
        LocationItem place = new LocationItem((byte) 1);
        place.latitude = 5237000;
        place.longitude = 489000;
        place.updatePacked();
        Bubble bubble = new Bubble(main.app, place, 0, main);

        assertEquals(bubble.style, bubble.getPreferredWidth());
    }

    /**
     * The bubble of a place not yet resolved (a tap on the map) keeps two rows for its one line of
     * name: once drawn, its paint asks for no further paint, where it asked on every paint.
     */
    @Test(timeout = 60000)
    public void anUnresolvedPlacesBubbleAsksForNoPaintByPainting() throws Exception
    {
        inca.app.gui.touch.screens.MapScreen main = mainMap();
        LocationItem place = new LocationItem((byte) 1);
        place.latitude = 5237000;
        place.longitude = 489000;
        place.updatePacked();
        Dispatcher screen = new Dispatcher();
        screen.getContentPane().addComponent(new Bubble(main.app, place, 0, main));
        final int[] asked = new int[1];
        inca.app.gui.touch.screens.country.CountryListPaintTest.countingPaints(screen, asked, g -> {
            screen.paint(g);
            asked[0] = 0;
            screen.paint(g);
            assertEquals(0, asked[0]);
        });
    }

    /**
     * A traffic object's details (its bubble's button) stand over the map inside the theme's
     * margins, where the layout threw on no margins at all.
     */
    @Test(timeout = 60000)
    public void trafficDetailsStandInsideTheScreen() throws Exception
    {
        inca.app.gui.touch.screens.MapScreen main = mainMap();
        main.setBounds(0, 0, 240, 376);
        main.getCenter().setBounds(0, 0, 240, 376);
        LocationItem traffic = new LocationItem((byte) 20);
        traffic.latitude = 5237000;
        traffic.longitude = 489000;
        traffic.updatePacked();
        Field centre = inca.app.gui.map.MapView.class.getDeclaredField("cursorItem");
        centre.setAccessible(true);
        centre.set(null, traffic); // the map's centre
        main.selectPlace(traffic, true); // its bubble, whose button asks for the details
        main.buildTrafficBubble(traffic);
        main.getCenter().layout();
        Field f = inca.app.gui.touch.screens.MapScreen.class.getDeclaredField("trafficDetails");
        f.setAccessible(true);
        Panel details = (Panel) f.get(main);

        assertTrue(details.getX() >= 0 && details.getY() >= 0 && details.getWidth() > 0 && details.getHeight() > 0);
        assertTrue(details.getX() + details.getWidth() <= 240 && details.getY() + details.getHeight() <= 376);
    }

    /**
     * A traffic object's details built while no bubble stands on the map (the details already shown
     * give way to the new ones) stand over the map, where building them threw.
     */
    @Test(timeout = 60000)
    public void trafficDetailsStandOverTheMapWithoutABubble() throws Exception
    {
        inca.app.gui.touch.screens.MapScreen main = mainMap();
        LocationItem traffic = new LocationItem((byte) 20);
        main.buildTrafficBubble(traffic);
        main.buildTrafficBubble(traffic);
        Field f = inca.app.gui.touch.screens.MapScreen.class.getDeclaredField("trafficDetails");
        f.setAccessible(true);
        Panel details = (Panel) f.get(main);

        assertTrue(details.getParent() != null);
    }

    /**
     * The map draws its storage statistics (the tile grid, the tiles read from the store tinted
     * green, the box) only while the developer settings' Storage Statistics is ticked, which is
     * off by default.
     */
    @Test(timeout = 60000)
    public void theMapDrawsStorageStatisticsOnlyWhenTicked() throws Exception
    {
        PolarisApp program = mainMap().app;
        program.guidance = new inca.app.GuidanceController();
        program.navigation = new inca.connection.SessionController(program.guidance, null, null, program.positionEngine);
        EmulatedDevice.install();
        inca.app.gui.map.MapView view = program.getMapView();
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 376);
        int[] pixel = new int[1];
        view.paint(new app.ui.widget.Surface(image.getGraphics()), null);
        image.getRGB(pixel, 0, 1, 100, 200, 1, 1);
        assertTrue((pixel[0] & 0xFFFFFF) != 0xFFFF);

        inca.app.addressbook.AppSettings.dirtyFlag = true;
        try {
            view.paint(new app.ui.widget.Surface(image.getGraphics()), null);
        } finally {
            inca.app.addressbook.AppSettings.dirtyFlag = false;
        }
        image.getRGB(pixel, 0, 1, 100, 200, 1, 1);
        assertEquals(0xFFFF, pixel[0] & 0xFFFFFF);
    }

    /** A tile in the map's first column (tileX == originTileX) is drawn when it arrives, where it was skipped. */
    @Test(timeout = 60000)
    public void aTileInTheMapsFirstColumnIsDrawnWhenItArrives() throws Exception
    {
        PolarisApp program = mainMap().app;
        program.guidance = new inca.app.GuidanceController();
        program.navigation = new inca.connection.SessionController(program.guidance, null, null, program.positionEngine);
        EmulatedDevice.install();
        inca.app.gui.map.MapView view = program.getMapView();
        view.paint(new app.ui.widget.Surface(javax.microedition.lcdui.Image.createImage(240, 376).getGraphics()), null);
        Field x = inca.app.gui.map.MapView.class.getDeclaredField("originTileX");
        Field y = inca.app.gui.map.MapView.class.getDeclaredField("originTileY");
        x.setAccessible(true);
        y.setAccessible(true);
        final int[] drawn = new int[1];
        view.setCursorListener(new Component() {
            public void invalidateRect(int rx, int ry, int rw, int rh) { drawn[0]++; }
        });
        view.update(new app.map.Tile(x.getInt(null), y.getInt(null) + 1, (short) view.zoom, 0));

        assertEquals(1, drawn[0]);
    }
}

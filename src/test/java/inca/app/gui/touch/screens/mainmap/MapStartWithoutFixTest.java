package inca.app.gui.touch.screens.mainmap;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import app.location2.LocationItem;
import app.lookup.BitmapCache;
import app.net.StandInTest;
import app.ui.layout.ScreenStack;
import app.ui.widget.EmulatedDevice;
import inca.app.PolarisApp;
import inca.app.addressbook.CarouselStore;
import inca.app.gui.map.MapView;
import inca.connection.PositionEngine;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/**
 * The main map (501) of a run that had no fix opens at the configured start place, and so does the
 * next start, which finds my location still without a position; the planner's point on the map for
 * the start, my location, then opens at the destination.
 */
public class MapStartWithoutFixTest extends StandInTest
{
    @Test(timeout = 60000)
    public void nextStartOpensAtTheConfiguredPlace() throws Exception
    {
        EmulatedDevice.loadStartFiles();
        BitmapCache.init(null);
        PolarisApp app = new PolarisApp(defaultContext());
        startDispatcher(null);
        app.positionEngine = new PositionEngine(defaultContext());
        EmulatedDevice.joinMainMap(app);
        app.carouselStore = new CarouselStore(null);
        app.locationReady = true;
        Field requests = PolarisApp.class.getDeclaredField("pendingRequests");
        requests.setAccessible(true);
        requests.set(app, new Vector());
        // the toolkit without a host display: it only records the screen it shows
        Object device = EmulatedDevice.recordingToolkit();
        try {
            MapScreen main = (MapScreen) app.getScreen(501);
            main.onAttach();
            // the map's centre
            Field centre = MapView.class.getDeclaredField("cursorItem");
            centre.setAccessible(true);
            LocationItem start = (LocationItem) centre.get(null);
            // no fix: my location has no position
            assertFalse(app.addressBook.getSelfEntry().isValidCoordinate());
            app.getMapView().scrollBy(200, 200);
            main.onAttach();
            // the map's move to the place ends (it follows the position, which is not known)
            app.getMapView().resetSelection();
            assertTrue(start.isValidCoordinate());
            assertTrue(start.isSameCoords((LocationItem) centre.get(null)));
            // the planner's From picked on the map: the map opens at the destination, not at my location
            LocationItem place = new LocationItem((byte) 1);
            place.latitude = 51508561;
            place.longitude = -126330;
            place.updatePacked();
            app.addressBook.setCurrentEntry(place);
            app.routeSet = true; // the planner's ends are set: no start prompt
            ((inca.app.gui.touch.screens.routeplanner.RouteOptionsScreen) app.getScreen(562)).showDirections(true);
            app.getMapView().resetSelection();
            assertTrue(place.isSameCoords((LocationItem) centre.get(null)));
        } finally {
            EmulatedDevice.putToolkit(device);
            ScreenStack.clearStack();
        }
    }
}

package inca.app.cache;

import static org.junit.Assert.assertEquals;

import app.location2.LocationItem;
import inca.app.PolarisApp;
import inca.app.gui.map.MapView;
import inca.app.gui.touch.screens.MapScreen;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * A DESTINATION deep link's place waiting on the main map (501) while a dialog pauses the map, as
 * the start's toll question does: when the map is shown again with it, the map shows the place's
 * bubble (state 4), not only the centre.
 */
public class DeepLinkDestinationTest
{
    @Test(timeout = 60000)
    public void destinationPlaceShowsItsBubbleUnderADialog() throws Exception
    {
        PolarisApp app = DeepLinkShareTest.startWithAFix();
        MapScreen map = (MapScreen) app.getScreen(501);
        LocationItem place = new LocationItem();
        place.latitude = 48856600;
        place.longitude = 2352200;
        place.updatePacked();
        place.resolved = true; // named already: no lookup to send
        Field centre = MapView.class.getDeclaredField("cursorItem");
        centre.setAccessible(true);
        Object before = centre.get(null);
        centre.set(null, place); // the link has centred the map on it
        try
        {
            map.onPause(); // what a dialog shown over it does (DialogScreen.show)
            map.setCurrentPlace(place); // the place setPendingPlace leaves
            map.onDisable(); // the screen stack shows the map (ScreenStack.setCurrent)
            assertEquals(4, map.getState());
        }
        finally
        {
            map.onPause(); // the map view's shared centre and controller as they were
            centre.set(null, before);
        }
    }
}

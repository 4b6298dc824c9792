package inca.app.gui.touch.screens.location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.core.io.Bundle;
import app.location2.LocationItem;
import app.lookup.BitmapCache;
import app.lookup.ServerParams;
import app.net.LanguageChangeTest;
import app.net.StandInTest;
import app.ui.ModeTextField;
import app.ui.widget.Command;
import app.ui.layout.ScreenStack;
import app.ui.widget.EmulatedDevice;
import app.ui.widget.event.CommandEvent;
import inca.app.PolarisApp;
import inca.app.addressbook.AddressBook;
import inca.app.gui.touch.screens.map.MapScreen;
import inca.connection.PositionEngine;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Searched places whose details were opened are recent places; one of them saved from its bubble
 * (515 in save mode) under the name typed there is listed under saved by that name (and leaves
 * recent), all lists both, and both lists are the same when the next run loads the address book
 * from the record store.
 */
public class SavedPlaceKeptTest extends StandInTest
{
    private static String[] names(LocationItem[] items)
    {
        String[] names = new String[items.length];
        for (int i = 0; i < items.length; i++)
        {
            names[i] = items[i].getDisplayName();
        }
        return names;
    }

    /** A place as a search result brings it: key, name and address. */
    private static LocationItem place(String name, int latitude)
    {
        LocationItem place = new LocationItem();
        place.latitude = latitude;
        place.longitude = 2350000;
        place.updatePacked();
        place.attributes.put("CL", name);
        place.attributes.put("SN", name);
        place.attributes.put("FD", "Street 12, " + name);
        place.resolved = true;
        return place;
    }

    @Test(timeout = 60000)
    public void savedFromTheBubbleIsListedAndKept() throws Exception
    {
        // no screen of an earlier test stays under the ones this one pops
        Field current = ScreenStack.class.getDeclaredField("current");
        current.setAccessible(true);
        current.set(null, null);
        Field stack = ScreenStack.class.getDeclaredField("stack");
        stack.setAccessible(true);
        ((java.util.Vector) stack.get(null)).clear();
        EmulatedDevice.loadStartFiles();
        BitmapCache.init(null);
        ModeTextField.setModeLists(new String[] {"Abc"}, new String[] {"/i/gui/txt_area_im/input_mode_abc_first.png"}, true);
        PolarisApp app = new PolarisApp(defaultContext());
        startDispatcher(null);
        app.positionEngine = new PositionEngine(defaultContext());
        Field view = PolarisApp.class.getDeclaredField("mapView");
        view.setAccessible(true);
        view.set(app, new MapScreen(app));
        app.addressBook = new AddressBook(app);
        app.addToCenter(ServerParams.serverAddress, new inca.app.ScreenFactory());

        LocationItem saved = place("cafe 3", 48860000);
        LocationItem opened = place("cafe 4", 48870000);
        // opening their details keeps them as recent places (the results list's arrow)
        app.addressBook.storeEntry(saved, (byte) 62);
        app.addressBook.storeEntry(opened, (byte) 62);

        PinBubbleScreen pin = (PinBubbleScreen) app.getScreen(515);
        ShareLocationScreen bubble = new ShareLocationScreen(saved, (byte) 0);
        bubble.attach(app, pin);
        Field name = ShareLocationScreen.class.getDeclaredField("addressField");
        name.setAccessible(true);
        ((ModeTextField) name.get(bubble)).setText("Coffee Haven");
        bubble.onCommand(new CommandEvent(new Command(null, 100079)));

        // a saved place leaves the recent ones (one list per place); all lists both
        assertArrayEquals(new String[] {"Coffee Haven"}, names(app.addressBook.collectEntries(new byte[] {60})));
        assertArrayEquals(new String[] {"cafe 4"}, names(app.addressBook.collectEntries(new byte[] {62})));
        assertEquals(2, app.addressBook.collectEntries(new byte[] {62, 60, 64}).length);

        Bundle store = LanguageChangeTest.memoryStores();
        // written once the book has had no change for 4 s (the upload's reply is one)
        while (!app.addressBook.saveState(store, true))
        {
            Thread.sleep(500);
        }
        AddressBook next = new AddressBook(app);
        assertTrue(next.loadState(store));
        assertArrayEquals(new String[] {"Coffee Haven"}, names(next.collectEntries(new byte[] {60})));
        assertArrayEquals(new String[] {"cafe 4"}, names(next.collectEntries(new byte[] {62})));
    }

    // the pin screen threw a NullPointerException on resume once showBubble had dropped its bubble
    @Test(timeout = 60000)
    public void thePinScreenResumesAfterTheBubbleGaveWayToATooltip() throws Exception
    {
        EmulatedDevice.loadStartFiles();
        BitmapCache.init(null);
        ModeTextField.setModeLists(new String[] {"Abc"}, new String[] {"/i/gui/txt_area_im/input_mode_abc_first.png"}, true);
        PolarisApp app = new PolarisApp(defaultContext());
        startDispatcher(null);
        EmulatedDevice.joinMainMap(app);

        LocationItem saved = place("cafe 5", 48880000);
        PinBubbleScreen pin = (PinBubbleScreen) app.getScreen(515);
        // the pin screen is already the current one, so attaching shows nothing on a display
        Field current = ScreenStack.class.getDeclaredField("current");
        current.setAccessible(true);
        current.set(null, pin);
        app.selectLocation(saved, (byte) 1, false);
        pin.attachBubble(saved, new ShareLocationScreen(saved, (byte) 0));
        pin.onResumed();
        pin.showBubble("Saved");
        // resumed again (a dialog closed over it) before the tooltip's timer pops it
        pin.onResumed();
        current.set(null, null);
        ScreenStack.clearStack();
    }
}

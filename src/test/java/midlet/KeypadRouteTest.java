package midlet;

import static midlet.KeypadStartTest.field;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;

import org.junit.Test;

/**
 * The route planner with a start and a destination: its drive mode asks the server for the route
 * (request 4), whose sections the route data decoder takes into the route store.
 */
public class KeypadRouteTest {

    private static Object place(int lat, int lon) throws Throwable {
        Object place = MethodHandles.publicLookup().unreflectConstructor(
                KeypadStartTest.loader.loadClass("unnamed.AddressItem").getConstructor(byte.class)).invoke((byte) 1);
        MethodHandles.publicLookup().unreflectSetter(place.getClass().getField("tag")).invoke(place, lat);
        MethodHandles.publicLookup().unreflectSetter(place.getClass().getField("value")).invoke(place, lon);
        return place;
    }

    @Test
    public void aRouteAskedByThePlannerIsDecodedIntoTheRouteStore() throws Throwable {
        KeypadStartTest.start();
        KeypadStartTest.home();
        Object app = KeypadStartTest.controller.getField("current").get(null);
        Object info = app.getClass().getField("routeInfo").get(app);
        // online (a location SMS sent by an earlier test leaves the program offline: SmsChannel.onSendFinished)
        MethodHandles.publicLookup().unreflect(app.getClass().getMethod("setConnected", boolean.class)).invoke(app, true);
        MethodHandles.publicLookup().unreflectSetter(info.getClass().getField("origin")).invoke(info, place(51507000, -127000));
        MethodHandles.publicLookup().unreflectSetter(info.getClass().getField("destination")).invoke(info, place(51520000, -100000));
        Object planner = MethodHandles.publicLookup().unreflect(app.getClass().getMethod("getScreen", int.class)).invoke(app, 300);
        MethodHandles.publicLookup().unreflect(planner.getClass().getMethod("navigate", int.class, boolean.class, boolean.class)).invoke(planner, 2, false, false);
        Object route = info.getClass().getField("mainRoute").get(info);
        for (long end = System.currentTimeMillis() + 10000; !((Boolean) field(route, "loaded")) && System.currentTimeMillis() < end; Thread.sleep(100)) {
            // the route's sections arrive on the network thread
        }
        assertTrue((Boolean) field(route, "loaded"));
    }
}

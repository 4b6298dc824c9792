package midlet;

import static midlet.KeypadStartTest.controller;
import static midlet.KeypadStartTest.field;
import static midlet.KeypadStartTest.home;
import static midlet.KeypadStartTest.key;
import static midlet.KeypadStartTest.loader;
import static midlet.KeypadStartTest.openRow;
import static midlet.KeypadStartTest.start;
import static midlet.KeypadStartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * A saved place (as the server's sync registers it) opened from the address book shows the details
 * screen with its edit and delete buttons; the last one, once confirmed, is sent to the server (type 16) and
 * the place leaves the list.
 */
public class KeypadSavedPlaceDetailsTest {

    @Test
    public void aSavedPlaceOpensItsDetailsAndIsRemovedThroughTheServer() throws Throwable {
        Class profiles = addressBookWith((byte) 12);
        key(-6); // options: the third one opens the entry
        key(-2);
        key(-2);
        key(-5);
        Object details = waitFor("unnamed.DetailPanel");
        assertEquals("Office", field(field(details, "model"), "title"));
        key(-6); // options: the fifth (the last button) deletes the place, asked first
        for (int i = 0; i < 4; i++) {
            key(-2);
        }
        key(-5);
        Object ask = waitFor("unnamed.InfoScreen");
        String question = new String((char[]) field(field(ask, "lines"), "chars"));
        assertTrue(question, question.indexOf("Office") > 0); // the delete question names the place
        // its answers read yes and no (texts 360, 362), not Select and Close
        assertEquals("Oui / Non", field(field(ask, "primaryButton"), "label") + " / " + field(field(ask, "secondaryButton"), "label"));
        key(-6); // options: the first is yes
        key(-6);
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && ((Object[]) profiles.getMethod("getAll").invoke(null)).length > 0; ) {
            Thread.sleep(100);
        }
        assertEquals(0, ((Object[]) profiles.getMethod("getAll").invoke(null)).length);
        home();
    }

    /** The address book's Navigate (its second option) opens the planner with the place's name as its To (it read the place's coordinates). */
    @Test
    public void navigateGivesThePlannerThePlacesName() throws Throwable {
        Class profiles = addressBookWith((byte) 11);
        key(-6);
        key(-2);
        key(-5);
        Object planner = waitFor("unnamed.PlannerScreen");
        assertEquals("Office", field(((Object[]) field(planner, "rows"))[0], "text"));
        profiles.getMethod("clear").invoke(null);
        home();
    }

    /** The address book (650) listing a saved place 'Office' of a type, as the server's sync registers it; the place list's class. */
    private static Class addressBookWith(byte type) throws Throwable {
        start();
        Object place = loader.loadClass("unnamed.ServerProfile").getConstructor().newInstance();
        Object item = loader.loadClass("unnamed.AddressItem").getConstructor(byte.class).newInstance(type);
        item.getClass().getField("tag").set(item, 53480800);
        item.getClass().getField("value").set(item, -2242600);
        place.getClass().getField("profile").set(place, item);
        place.getClass().getField("name").set(place, "Office");
        place.getClass().getField("path").set(place, "12 High Street");
        place.getClass().getField("host").set(place, "");
        Class profiles = loader.loadClass("unnamed.ServerProfiles");
        openRow(home(), 3);
        Object list = waitFor("unnamed.SettingsMenu");
        profiles.getMethod("register", place.getClass()).invoke(null, place);
        Method load = list.getClass().getDeclaredMethod("onLoad");
        load.setAccessible(true);
        load.invoke(list);
        Method menu = loader.loadClass("unnamed.Widget").getDeclaredMethod("rebuildMenu");
        menu.setAccessible(true);
        menu.invoke(list);
        return profiles;
    }

    /**
     * The details of a place shown while the main menu's link is not the address book's (there the place is saved
     * already and Save is hidden): their Save opens the saved places' edit screen (651) with the place, as the inbox's
     * Save does.
     */
    @Test
    public void theDetailsSaveOpensTheEditScreenOfThePlace() throws Throwable {
        start();
        openRow(home(), 0); // plan route
        waitFor("unnamed.PlannerScreen");
        Object app = controller.getField("current").get(null);
        Object place = loader.loadClass("unnamed.AddressItem").getConstructor(byte.class).newInstance((byte) 12);
        MethodHandles.publicLookup().unreflect(controller.getMethod("openEntryWith", loader.loadClass("unnamed.DataItem"), String.class,
                loader.loadClass("javax.microedition.lcdui.Image"), String.class, String.class, Object.class))
                .invoke(app, place, "Office", null, "12 High Street", "", null);
        waitFor("unnamed.DetailPanel");
        key(-6); // options: Open, Navigate, Send, Save
        for (int i = 0; i < 3; i++) {
            key(-2);
        }
        key(-5);
        waitFor("unnamed.PlaceEditScreen");
        Object places = MethodHandles.publicLookup().unreflect(controller.getMethod("getComponent", int.class)).invoke(app, 650);
        assertSame(place, field(field(places, "currentEntry"), "profile"));
        home();
    }
}

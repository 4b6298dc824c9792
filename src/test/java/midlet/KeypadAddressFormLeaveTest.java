package midlet;

import static midlet.KeypadStartTest.field;
import static midlet.KeypadStartTest.home;
import static midlet.KeypadStartTest.key;
import static midlet.KeypadStartTest.openRow;
import static midlet.KeypadStartTest.start;
import static midlet.KeypadStartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The address form (601) has the standard commands: its right soft key ("menu") leads back to the place choice. */
public class KeypadAddressFormLeaveTest {

    @Test
    public void addressFormIsLeftByTheRightSoftKey() throws Throwable {
        start();
        openRow(home(), 2);
        openRow(waitFor("unnamed.RouteDetailsScreen"), 1);
        Object choice = waitFor("unnamed.PlacePickerScreen");
        openRow(choice, 1);
        waitFor("unnamed.SettingsForm");
        key(-7);
        assertEquals(choice, waitFor("unnamed.PlacePickerScreen"));
    }

    /** Opened again from the place choice after it was left on its Search row, the form has the focus on its first field (it kept the Search row, where typed digits went nowhere). */
    @Test
    public void theFormOpenedAgainHasTheFocusOnItsFirstField() throws Throwable {
        start();
        openRow(home(), 2);
        Object form = KeypadStartTest.nearbyPlaceAddress();
        Object[] fields = (Object[]) field(form, "menuItems");
        focusedRows(form); // ends on the Search row
        key(-7);
        openRow(waitFor("unnamed.PlacePickerScreen"), 1);
        assertEquals(form, waitFor("unnamed.SettingsForm"));
        assertEquals(fields[1], focusedRow(form));
    }

    /** Each mode leaves out the field it does not send (SettingsForm.applyMode's flag 4): Intersection (the sixth option) swaps the house number for the cross street, Address back. */
    @Test
    public void eachModeShowsOnlyItsOwnFields() throws Throwable {
        start();
        openRow(home(), 2);
        Object form = KeypadStartTest.nearbyPlaceAddress();
        Object[] fields = (Object[]) field(form, "menuItems");
        // city, street, postcode, house number
        assertEquals(Arrays.asList(fields[0], fields[1], fields[2], fields[4], fields[5], fields[6]), focusedRows(form));
        for (int mode = 0; mode < 2; mode++) {
            key(-6);
            for (int i = 0; i < 5; i++) {
                key(-2);
            }
            key(-6);
            waitFor("unnamed.SettingsForm");
            // city, street, cross street, postcode; then the address mode's fields again
            assertEquals(mode == 0 ? Arrays.asList(fields[0], fields[1], fields[2], fields[3], fields[4], fields[6])
                    : Arrays.asList(fields[0], fields[1], fields[2], fields[4], fields[5], fields[6]), focusedRows(form));
        }
    }

    /** The rows the down key focuses, from the country row to Search. */
    static List focusedRows(Object form) throws Throwable {
        for (int i = 0; i < 7; i++) {
            key(-1);
        }
        List rows = new ArrayList();
        rows.add(focusedRow(form));
        for (int i = 0; i < 7 && rows.get(rows.size() - 1) != ((Object[]) field(form, "menuItems"))[6]; i++) {
            key(-2);
            rows.add(focusedRow(form));
        }
        return rows;
    }

    /** The row with the list's focus (BaseScreen's; the form's own selectedIndex is the country's). */
    static Object focusedRow(Object form) throws Throwable {
        Field focus = form.getClass().getSuperclass().getDeclaredField("selectedIndex");
        focus.setAccessible(true);
        return ((java.util.Vector) field(form, "items")).elementAt(focus.getInt(form));
    }

    /** The focused input field is drawn apart from the others (its bevel darker, TextUtil.drawBevel style 3). */
    @Test
    public void theFocusedFieldIsMarked() throws Throwable {
        start();
        openRow(home(), 2);
        Object city = ((Object[]) field(KeypadStartTest.nearbyPlaceAddress(), "menuItems"))[1];
        java.lang.reflect.Method paint = city.getClass().getDeclaredMethod("paintItem", javax.microedition.lcdui.Graphics.class, int.class, boolean.class);
        paint.setAccessible(true);
        int[] left = new int[2];
        for (int focused = 0; focused < 2; focused++) {
            javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(200, 20);
            paint.invoke(city, image.getGraphics(), 20, focused == 1);
            image.getRGB(left, focused, 1, ((Number) field(city, "x")).intValue() + 1, 10, 1, 1);
        }
        assertTrue(Integer.toHexString(left[0]), left[0] != left[1]);
    }
}

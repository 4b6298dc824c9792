package midlet;

import static midlet.KeypadStartTest.canvas;
import static midlet.KeypadStartTest.field;
import static midlet.KeypadStartTest.home;
import static midlet.KeypadStartTest.key;
import static midlet.KeypadStartTest.nearbyPlaceAddress;
import static midlet.KeypadStartTest.openRow;
import static midlet.KeypadStartTest.start;
import static midlet.KeypadStartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;

import org.junit.Test;

/** The country picker's number key keeps the countries starting with its letter: the others leave the list and select takes the one kept; each opening starts unfiltered. */
public class KeypadCountryPickerTest {

    @Test
    public void aTypedLetterKeepsItsCountriesSelectTakesThemAndTheNextOpeningListsThemAll() throws Throwable {
        start();
        openRow(home(), 2);
        Object form = nearbyPlaceAddress();
        for (int i = 0; i < 7; i++) {
            key(-1); // up to the country row
        }
        key(-5);
        Object picker = waitFor("unnamed.AlphabetPicker");
        // 6 twice: n, the Netherlands alone
        type('6', 2);
        assertEquals("n", field(picker, "statusText"));
        Object[] rows = (Object[]) field(picker, "items");
        assertEquals(1, shown(rows));
        key(-5);
        waitFor("unnamed.SettingsForm");
        assertEquals("NL--", field(((Object[]) field(form, "menuItems"))[0], "text"));
        // opened again: every country, no letter, the Netherlands focused; 6 once is m again
        for (int i = 0; i < 7; i++) {
            key(-1);
        }
        key(-5);
        assertEquals(picker, waitFor("unnamed.AlphabetPicker"));
        assertNull(field(picker, "statusText"));
        assertEquals(rows.length, shown((Object[]) field(picker, "items")));
        Field focus = picker.getClass().getSuperclass().getDeclaredField("selectedIndex");
        focus.setAccessible(true);
        assertEquals(3, focus.getInt(picker));
        type('6', 1);
        assertEquals("m", field(picker, "statusText"));
        key(-7);
        key(-7);
    }

    /** The device's number key pressed this many times. */
    private static void type(char digit, int times) throws Throwable {
        for (int i = 0; i < times; i++) {
            MethodHandles.publicLookup().unreflect(canvas.getClass().getMethod("keyPressed", int.class)).invoke(canvas, digit);
            MethodHandles.publicLookup().unreflect(canvas.getClass().getMethod("keyReleased", int.class)).invoke(canvas, digit);
        }
        Thread.sleep(300);
    }

    /** The rows left in the list (a row left out has the hidden flag, 4). */
    private static int shown(Object[] rows) throws Throwable {
        int shown = 0;
        for (int i = 0; i < rows.length; i++) {
            if ((((Integer) field(rows[i], "flags")).intValue() & 1 << 4) == 0) {
                shown++;
            }
        }
        return shown;
    }
}

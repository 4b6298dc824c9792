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

import java.lang.invoke.MethodHandles;

import org.junit.Test;

/** The country picker's number key keeps the countries starting with its letter: the others leave the list and select takes the one kept. */
public class KeypadCountryPickerTest {

    @Test
    public void aTypedLetterKeepsItsCountriesAndSelectTakesThem() throws Throwable {
        start();
        openRow(home(), 2);
        Object form = nearbyPlaceAddress();
        for (int i = 0; i < 7; i++) {
            key(-1); // up to the country row
        }
        key(-5);
        Object picker = waitFor("unnamed.AlphabetPicker");
        // 6 twice: n, the Netherlands alone
        for (int i = 0; i < 2; i++) {
            MethodHandles.publicLookup().unreflect(canvas.getClass().getMethod("keyPressed", int.class)).invoke(canvas, '6');
            MethodHandles.publicLookup().unreflect(canvas.getClass().getMethod("keyReleased", int.class)).invoke(canvas, '6');
        }
        Thread.sleep(300);
        assertEquals("n", field(picker, "statusText"));
        Object[] rows = (Object[]) field(picker, "items");
        int shown = 0;
        for (int i = 0; i < rows.length; i++) {
            // a row left out of the list has the hidden flag (4)
            if ((((Integer) field(rows[i], "flags")).intValue() & 1 << 4) == 0) {
                shown++;
            }
        }
        assertEquals(1, shown);
        key(-5);
        waitFor("unnamed.SettingsForm");
        assertEquals("NL--", field(((Object[]) field(form, "menuItems"))[0], "text"));
    }
}

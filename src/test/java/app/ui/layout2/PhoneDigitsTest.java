package app.ui.layout2;

import static org.junit.Assert.assertEquals;

import app.ui.ModeTextField;
import app.ui.widget.EmulatedDevice;

import org.junit.Test;

/** The share recipient field asks for phone input: digits typed on a keyboard stay digits. */
public class PhoneDigitsTest {
    @Test
    public void recipientFieldKeepsDigits() throws Exception {
        EmulatedDevice.loadStartFiles();
        ModeTextField.setModeLists(new String[] { "Abc" }, new String[] { "/i/gui/txt_area_im/input_mode_abc_first.png" }, true);
        LocationTextField field = new LocationTextField();
        String typed = "3333";
        for (int i = 0; i < typed.length(); i++) {
            field.onKeyPressed(typed.charAt(i));
        }
        assertEquals("3333", field.getText());
    }
}

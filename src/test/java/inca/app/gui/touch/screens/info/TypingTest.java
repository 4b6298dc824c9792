package inca.app.gui.touch.screens.info;

import static org.junit.Assert.assertEquals;

import app.ui.ModeTextField;
import app.ui.widget.EmulatedDevice;

import org.junit.Test;

/**
 * Keys typed on a keyboard reach a text field (the name-this-location field, after the start's
 * strings, input modes and theme): each character key types its own character.
 */
public class TypingTest {
    @Test
    public void typedKeysReachTheField() throws Exception {
        EmulatedDevice.loadStartFiles();
        // the start registers the input language's modes; "Abc" (capital first) has no key table
        ModeTextField.setModeLists(new String[] { "Abc" }, new String[] { "/i/gui/txt_area_im/input_mode_abc_first.png" }, true);
        ModeTextField field = new ModeTextField();
        String typed = "Home Base";
        for (int i = 0; i < typed.length(); i++) {
            field.onKeyPressed(typed.charAt(i));
        }
        assertEquals("Home Base", field.getText());
    }
}

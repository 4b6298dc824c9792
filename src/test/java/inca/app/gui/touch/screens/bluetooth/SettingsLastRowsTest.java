package inca.app.gui.touch.screens.bluetooth;

import static org.junit.Assert.assertTrue;

import app.ui.widget.Component;
import app.ui.widget.EmulatedDevice;
import app.ui.widget.Panel;
import app.ui.widget.Toolkit;
import inca.app.PolarisApp;
import ui.touch.TouchContainer;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Tools > Settings (556) at the start's 240x400: a drag that brings the last rows into view leaves
 * them there on release, so they can be tapped.
 */
public class SettingsLastRowsTest {
    private static TouchContainer rows(Component c) {
        if (c instanceof TouchContainer) {
            return (TouchContainer) c;
        }
        for (int i = 0; c instanceof Panel && i < ((Panel) c).size(); i++) {
            TouchContainer found = rows(((Panel) c).getChild(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aDragToTheLastRowsStaysAfterTheRelease() throws Exception {
        EmulatedDevice.loadGuidanceStart();
        new PolarisApp(EmulatedDevice.inertContext());
        SettingScreen screen = new SettingScreen();
        // the current screen at the start's size, the first row focused, as its show leaves it
        Field current = Toolkit.class.getDeclaredField("current");
        current.setAccessible(true);
        Object shown = current.get(Toolkit.getInstance());
        current.set(Toolkit.getInstance(), screen);
        screen.setBounds(0, 0, 240, 400);
        screen.layout();
        screen.setFocused(screen.nextFocusable(null, true));
        TouchContainer rows = rows(screen);

        screen.pointerPressed(200, 380);
        for (int y = 360; y >= 80; y -= 40) {
            screen.pointerDragged(200, y);
        }
        screen.pointerReleased(200, 80);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(40);
            screen.animate();
        }
        // the last row (Reset to defaults) lies inside the view
        Component last = rows.getChild(rows.size() - 1);
        int bottom = last.getY() + last.getHeight() - rows.getOffsetY();
        current.set(Toolkit.getInstance(), shown);
        assertTrue(bottom <= rows.getHeight());
    }
}

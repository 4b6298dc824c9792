package inca.app.gui.touch.screens.twitter;

import static org.junit.Assert.assertSame;

import app.ui.layout.ScreenStack;
import app.ui.widget.EmulatedDevice;

import org.junit.Test;

/**
 * The wait dialog can be activated again after it was deactivated: its wait indicator is only
 * stopped when it is deactivated, and runs again when it is activated.
 */
public class TwitterWaitDialogTest {
    @Test
    public void dialogActivatesAgainAfterItWasDeactivated() throws Exception {
        EmulatedDevice.loadGuidanceStart();
        TwitterWaitDialog dialog = new TwitterWaitDialog(null, "Signing in");
        // no current screen (an earlier test may leave one): the dialog makes its own
        java.lang.reflect.Field current = ScreenStack.class.getDeclaredField("current");
        current.setAccessible(true);
        Object left = current.get(null);
        current.set(null, null);
        try {
            // the screen it covers
            dialog.getScreen();
            dialog.activate();
            dialog.deactivate();
            dialog.activate();
            assertSame(dialog, ScreenStack.getOverlay());
        } finally {
            ScreenStack.hideOverlay();
            current.set(null, left);
            // the other toolkit tests draw without a theme
            app.ui.widget.style.ConfigStore.getInstance().setSkin(null);
            app.text.font.BitmapFontBase.fontCache.clear();
            app.ui.widget.style.ConfigStore.getInstance().load(new java.util.Hashtable());
        }
    }
}

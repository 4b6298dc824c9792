package app.ui.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ui.widget.Command;
import app.ui.widget.EmulatedDevice;
import app.ui.widget.Toolkit;
import inca.app.resources.AppConfigProvider;
import recordstore.RecordStoreManager;


import org.junit.Test;

/**
 * A screen shown through the stack gets its after-show hook once, when the toolkit already shows
 * it, and a dialog opened from that hook stays on the shown screen. Its onAttach (where a touch
 * screen shows the pending ad as its banner) runs once: the toolkit's show does not run it again.
 * It is disabled once (the main map arms its idle close there, which one press cancels).
 */
public class AfterShowDialogTest {
    @Test
    public void dialogFromAfterShowStaysOnTheShownScreen() throws Exception {
        EmulatedDevice.install();
        // the toolkit without a host display: it only records the screen it shows
        Object device = EmulatedDevice.recordingToolkit();
        try {
            showWithDialog();
        } finally {
            EmulatedDevice.putToolkit(device);
            // the other toolkit tests draw without a theme
            app.ui.widget.style.ConfigStore.getInstance().setSkin(null);
            app.text.font.BitmapFontBase.fontCache.clear();
            app.ui.widget.style.ConfigStore.getInstance().load(new java.util.Hashtable());
        }
    }

    private void showWithDialog() throws Exception {
        AppConfigProvider.create(new RecordStoreManager(), null);
        AppConfigProvider provider = AppConfigProvider.getInstance();
        provider.initialize();
        app.text.font.BitmapFontBase.resourceLoader = provider.getFontConfig();
        app.text.font.BitmapFontBase.loadParams();
        provider.prepareUi();
        provider.finishUi();
        app.ui.widget.style.ConfigStore.getInstance().setSkin(app.screen.UiFactory.getInstance2());
        app.screen.SkinRenderer.getInstance().initResources();
        final int[] calls = new int[1];
        final int[] attaches = new int[1];
        final int[] disables = new int[1];
        final DialogScreen[] shown = new DialogScreen[1];
        CarouselScreen screen = new CarouselScreen(0) {
            public void onAttach() {
                attaches[0]++;
                super.onAttach();
            }

            public void onDisable() {
                super.onDisable();
                disables[0]++;
            }

            public void onAfterShow() {
                super.onAfterShow();
                calls[0]++;
                assertTrue(isCurrent());
                shown[0] = new DialogScreen("Use current location?", new Command("Yes", 1017), DialogScreen.upButton);
                shown[0].show();
            }
        };
        screen.onAttach();
        assertEquals(1, calls[0]);
        assertEquals(1, attaches[0]);
        assertEquals(1, disables[0]);
        assertTrue(Toolkit.getInstance().getDispatcher() == screen);
        assertTrue(shown[0].getParent() != null);
    }
}

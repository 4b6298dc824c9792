package inca.app.gui.touch.screens.cameraReport;

import static org.junit.Assert.assertTrue;

import app.screen.UiFactory;
import app.ui.layout2.DirectionalItem;
import app.ui.widget.Command;
import app.ui.widget.EmulatedDevice;

import org.junit.Test;

/**
 * Car guidance's options popup (529) lays its six entries out as 2 columns by 3 rows, so it fits
 * with its Close on a 240x400 screen.
 */
public class OptionsPopupFitsTest
{
    @Test(timeout = 60000)
    public void sixEntriesAndCloseFitTheScreen() throws Exception
    {
        EmulatedDevice.loadGuidanceStart();
        try
        {
            DirectionalItem close = new DirectionalItem(new Command(null, 1009), null, "NavScreenOptionsCloseBtn");
            close.addItem(2, "Close", 1);
            BackgroundPanel popup = new BackgroundPanel("NavScreenChocolateOptionsMenu", 2, 3, close);
            for (int i = 0; i < 6; i++)
            {
                popup.addOption(null, UiFactory.getInstance2(), new Command("Overview", 1013), "/i/navopt/navopt_call_icon.png");
            }
            assertTrue(popup.getPreferredWidth() <= 240);
            assertTrue(popup.getPreferredHeight() <= 400);
        }
        finally
        {
            // the other toolkit tests draw without a theme
            app.ui.widget.style.ConfigStore.getInstance().setSkin(null);
            app.text.font.BitmapFontBase.fontCache.clear();
            app.ui.widget.style.ConfigStore.getInstance().load(new java.util.Hashtable());
        }
    }
}

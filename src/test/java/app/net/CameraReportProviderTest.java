package app.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.ui.widget.EmulatedDevice;
import inca.app.addressbook.AppSettings;
import inca.app.resources.AppConfigProvider;

import org.junit.Test;

/**
 * Car guidance's camera report button (529) needs search enabled, which the session turns on when
 * one of its map layers is a report provider: the start's configuration defaults list provider
 * "3" (a layer id the stand-in's session sends), and the report goes to that provider.
 */
public class CameraReportProviderTest
{
    @Test
    public void startDefaultsListTheCameraReportProvider() throws Exception
    {
        EmulatedDevice.loadStartFiles();
        AppSettings.loadDefaultPreferences();
        assertArrayEquals(new String[] {"3"}, AppSettings.ugcProviders);
        assertEquals("3", AppConfigProvider.getInstance().getConfig().getString("CAMERA_REPORT_PROVIDER"));
    }
}

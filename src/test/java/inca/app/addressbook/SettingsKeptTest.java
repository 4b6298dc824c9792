package inca.app.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.lookup.DistanceFormat;
import app.lookup.StringTable;
import app.net.LanguageChangeTest;
import app.ui.widget.EmulatedDevice;
import inca.app.resources.AppConfigProvider;

import org.junit.Test;

/**
 * The settings screen's choices (route preference, avoid options, street names, units) as it
 * applies them: flushed to the settings store, read back by the next run's load, and the units
 * are those of the distances shown.
 */
public class SettingsKeptTest {
    @Test
    public void choicesAreKeptAcrossRunsAndUnitsShowInDistances() throws Exception {
        EmulatedDevice.install();
        AppConfigProvider.create(LanguageChangeTest.memoryStores(), null);
        AppConfigProvider.getInstance().initialize();
        AppSettings.setSettingsStore(LanguageChangeTest.memoryStores());
        AppSettings.loadSettings(true);

        AppSettings.routePreference = 1;
        AppSettings.routeAvoidFlags = 2;
        AppSettings.ttsEnabled = false;
        AppSettings.setMapMode((byte) AppConfigProvider.getInstance().getConfig().getInt("IMPERIAL_UNITS"));
        AppSettings.settingsLoaded = true;
        assertTrue(AppSettings.flushSettings());

        AppSettings.routePreference = 0;
        AppSettings.routeAvoidFlags = 0;
        AppSettings.ttsEnabled = true;
        AppSettings.displayMode = 0;
        AppSettings.loadSettings(true);
        assertEquals(1, AppSettings.routePreference);
        assertEquals(2, AppSettings.routeAvoidFlags);
        assertFalse(AppSettings.ttsEnabled);
        assertEquals(1, AppSettings.displayMode);

        String distance = DistanceFormat.formatDistance(AppSettings.isDisplayModeDay(), 5000, (byte) 1, ' ', false);
        assertTrue(distance, distance.endsWith(StringTable.get(239)));
    }
}

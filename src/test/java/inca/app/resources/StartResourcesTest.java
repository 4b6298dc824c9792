package inca.app.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.lookup.StringTable;
import app.text.font.BitmapFontBase;
import app.ui.widget.EmulatedDevice;
import app.ui.widget.style.ConfigStore;
import recordstore.RecordStoreManager;

import org.junit.Test;

/**
 * The start's loading of the bundled resources, in the engine's order: strings and configuration
 * (AppConfigProvider.initialize, getConfig), font parameters, then the theme, whose styles give
 * every screen its font.
 */
public class StartResourcesTest
{
    @Test
    public void startLoadsStringsConfigurationFontsAndTheme() throws Exception
    {
        EmulatedDevice.install();
        AppConfigProvider.create(new RecordStoreManager(), null);
        AppConfigProvider provider = AppConfigProvider.getInstance();
        provider.initialize();
        assertTrue(provider.isValid());
        assertEquals("OK", StringTable.get(0));
        assertNotNull(StringTable.get(797));
        assertEquals("", provider.getConfig().getString("SERVER_URL"));
        assertTrue(provider.getConfig().getWidgetSet("map").length > 0);

        BitmapFontBase.resourceLoader = provider.getFontConfig();
        assertTrue(BitmapFontBase.loadParams());
        provider.prepareUi();
        provider.finishUi();
        assertNotNull(ConfigStore.getInstance().getDefaultStyle("SettingScreen").getFont());
        assertEquals(100, ConfigStore.getInstance().getInt("WaitSprite", "frameRate"));
        // Values read by their own name: a map tap selects within this radius; a bubble stays shown.
        assertTrue(ConfigStore.getInstance().getInt("mapTapRadius", null) > 0);
        assertTrue(ConfigStore.getInstance().getInt("BubbleTimeout", null) > 0);
        // The settings' check boxes (ToggleItem "SettingScreenChkBox") show a picture for each state.
        assertNotNull(ConfigStore.getInstance().getResource("SettingScreenChkBoxSet", 0, 7));
        assertNotNull(ConfigStore.getInstance().getResource("SettingScreenChkBoxUnSet", 0, 7));
    }
}

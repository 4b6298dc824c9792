package inca.app.gui.touch.screens.navigation;

import app.ui.layout.BaseScreen;

import inca.app.PolarisApp;

/**
 * Opens the account settings ("my profiles", screen 570) from another screen.
 */
public final class SettingsLauncher
{
    private SettingsLauncher()
    {
    }

    public static void open(BaseScreen from)
    {
        PolarisApp.instance.getScreen(570).onAttach();
    }
}

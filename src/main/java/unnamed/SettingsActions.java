package unnamed;

/**
 * Each setter changes one Settings3 field and then redraws the screen.
 */
public final class SettingsActions
extends ScreenContext
implements Callback
{

    public SettingsActions(int settingId, ActionTarget ctx)
    {
        super(settingId, ctx);
    }

    public void togglePrimary()
    {
        Settings3.primaryToggle = !Settings3.primaryToggle;
        owner.refreshScreen();
    }

    public void toggleSecondary()
    {
        Settings3.secondaryToggle = !Settings3.secondaryToggle;
        owner.refreshScreen();
    }

    public void setChosenOption(boolean value)
    {
        Settings3.chosenOption = value;
        owner.refreshScreen();
    }

    public void toggleExtra()
    {
        Settings3.extraToggle = !Settings3.extraToggle;
        owner.refreshScreen();
    }

    public void setModeIndex(byte value)
    {
        Settings3.modeIndex = value;
        owner.refreshScreen();
    }

    public void setLevelIndex(byte value)
    {
        Settings3.levelIndex = value;
        owner.refreshScreen();
    }

    public void toggleAuxiliary()
    {
        Settings3.auxiliaryToggle = !Settings3.auxiliaryToggle;
        owner.refreshScreen();
    }

    public void openSection214()
    {
        // Marks the language screen as switching before opening it.
        LanguageChanger languageChanger = (LanguageChanger)(owner).getScreen(214);
        languageChanger.switching = true;
        owner.openSection(214);
    }

    /**
     * XOR flips only the bits in mask, so calling twice restores the original value.
     */
    public void togglePrimaryMask(int mask)
    {
        Settings3.primaryMask ^= mask;
        owner.refreshScreen();
    }

    public void toggleSecondaryMask(int mask)
    {
        Settings3.secondaryMask ^= mask;
        owner.refreshScreen();
    }

    public void toggleAlternateMode()
    {
        Settings3.alternateMode = (byte)(Settings3.alternateMode != 0 ? 0 : 1);
        owner.refreshScreen();
    }

    /**
     * Restores the defaults and saves them. The mode index comes from server parameter 14 when it
     * is below 4; otherwise it is 1. A non-numeric value throws NumberFormatException.
     */
    public void resetDefaults()
    {
        Settings3.primaryToggle = Settings3.defaultToggleState;
        Settings3.secondaryToggle = Settings3.defaultToggleState;
        Settings3.chosenOption = Settings3.defaultChosenOption;
        // server-provided default, only accepted below 4
        if(!AppSettings.hasServerParam((short)14) || (Settings3.modeIndex = Byte.parseByte(AppSettings.getServerParam((short)14))) >= 4)
            Settings3.modeIndex = 1;
        Settings3.pendingFlag = false;
        Settings3.levelIndex = 2;
        Settings3.percentValue = 100;
        Settings3.alternateMode = 0;
        Settings3.storedValue = 0;
        Settings3.primaryMask = 0;
        // The secondary mask defaults to 7 only when defaultFlagsSet is true.
        Settings3.secondaryMask = Settings3.defaultFlagsSet ? 7 : 0;
        Settings3.auxiliaryToggle = true;
        Settings3.standardToggle = true;
        Settings3.extraToggle = true;
        Settings3.save(400);
        owner.refreshScreen();
    }

    public void openMenu()
    {
        openSection214();
    }

    /**
     * Clears the record stores through the navigation controller before going back.
     */
    public void onStart()
    {
        NavController nav = (NavController)(owner).getScreen(-1);
        nav.clearRecordStores();
        owner.goBack(1);
    }

    public void onStop()
    {
        owner.goBack(1);
    }

    // ---- route and guidance options of the settings screen ------------------------------------

    private void changed()
    {
        Settings3.settingsDirty = true;
        Settings3.save(400);
        owner.refreshScreen();
    }

    public void setDistanceUnits(byte units)
    {
        Settings3.distanceUnits = units;
        changed();
    }

    public void toggleAvoidMask(int mask)
    {
        Settings3.avoidMask ^= mask;
        changed();
    }

    public void toggleUnpaved()
    {
        Settings3.unpavedEnabled = !Settings3.unpavedEnabled;
        changed();
    }

    public void toggleVoice()
    {
        Settings3.voiceEnabled = !Settings3.voiceEnabled;
        changed();
    }

    public void toggleTolls()
    {
        Settings3.tollsEnabled = !Settings3.tollsEnabled;
        Settings3.avoidTolls = !Settings3.tollsEnabled;
        changed();
    }

    public void toggleHighways()
    {
        Settings3.highwaysEnabled = !Settings3.highwaysEnabled;
        changed();
    }

    public void setFerriesEnabled(boolean on)
    {
        Settings3.ferriesEnabled = on;
        changed();
    }

    /**
     * The settings screen's avoid rows pass the bit their box shows (tolls 1, highways 2, ferries 4);
     * its map orientation row (15) passes the orientation it has just set.
     */
    public void applySetting(int id)
    {
        if (((BaseScreen)owner.getCurrentScreen()).currentItem().actionId == 15)
            Settings3.mapOrientation = id;
        else
            Settings3.avoidFlags ^= id;
        changed();
    }

    /** Switches between the fastest and the shortest route. */
    public void selectRouteType()
    {
        Settings3.fastMode = !Settings3.fastMode;
        changed();
    }

    /** Steps the speed warning limit through 60, 80 and 100 km/h. */
    public void selectSpeedWarning()
    {
        Settings3.speedWarnLimit = Settings3.speedWarnLimit <= 60 ? 80 : (Settings3.speedWarnLimit <= 80 ? 100 : 60);
        changed();
    }

    /** The server-side route option on or off (turned off when the server refuses it). */
    public void setServerOption(boolean on)
    {
        Settings3.serverOption = on;
        changed();
    }
}

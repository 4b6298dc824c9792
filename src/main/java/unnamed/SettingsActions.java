/*
 * Handlers that the settings screens call to change StoredSettings values. The methods up to
 * onStop write fields and only redraw, without saving, except resetDefaults, which saves itself.
 * The route and guidance handlers below go through changed, which marks the settings dirty, saves
 * them with 400 and redraws. openLanguageScreen, onStart and onStop navigate instead of editing
 * values.
 */
package unnamed;

/**
 * Each setter changes one StoredSettings field and then redraws the screen.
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
        StoredSettings.primaryToggle = !StoredSettings.primaryToggle;
        owner.refreshScreen();
    }

    public void toggleSecondary()
    {
        StoredSettings.secondaryToggle = !StoredSettings.secondaryToggle;
        owner.refreshScreen();
    }

    public void setChosenOption(boolean value)
    {
        StoredSettings.chosenOption = value;
        owner.refreshScreen();
    }

    public void toggleExtra()
    {
        StoredSettings.extraToggle = !StoredSettings.extraToggle;
        owner.refreshScreen();
    }

    public void setModeIndex(byte value)
    {
        StoredSettings.modeIndex = value;
        owner.refreshScreen();
    }

    public void setLevelIndex(byte value)
    {
        StoredSettings.levelIndex = value;
        owner.refreshScreen();
    }

    public void toggleAuxiliary()
    {
        StoredSettings.auxiliaryToggle = !StoredSettings.auxiliaryToggle;
        owner.refreshScreen();
    }

    public void openLanguageScreen()
    {
        LanguageChanger languageChanger = (LanguageChanger)(owner).getScreen(214);
        // switching is set on the screen object before the section opens, so the language screen
        // sees it on entry.
        languageChanger.switching = true;
        owner.openSection(214);
    }

    public void togglePrimaryMask(int mask)
    {
        // XOR flips only the bits in mask; for example, mask 2 on 5 gives 7, and a second call
        // restores 5.
        StoredSettings.primaryMask ^= mask;
        owner.refreshScreen();
    }

    public void toggleSecondaryMask(int mask)
    {
        StoredSettings.secondaryMask ^= mask;
        owner.refreshScreen();
    }

    public void toggleAlternateMode()
    {
        // Any non-zero value counts as on and becomes 0; 0 becomes 1.
        StoredSettings.alternateMode = (byte)(StoredSettings.alternateMode != 0 ? 0 : 1);
        owner.refreshScreen();
    }

    public void resetDefaults()
    {
        // Restores every field to its start value. modeIndex comes from server parameter 14: "3"
        // is kept, while "7" or a missing parameter gives 1. A value that Byte.parseByte cannot
        // read throws NumberFormatException, and the reset stops before saving.
        StoredSettings.primaryToggle = StoredSettings.defaultToggleState;
        StoredSettings.secondaryToggle = StoredSettings.defaultToggleState;
        StoredSettings.chosenOption = StoredSettings.defaultChosenOption;
        // server-provided default, only accepted below 4
        if(!AppSettings.hasServerParam((short)14) || (StoredSettings.modeIndex = Byte.parseByte(AppSettings.getServerParam((short)14))) >= 4)
            StoredSettings.modeIndex = 1;
        StoredSettings.pendingFlag = false;
        StoredSettings.levelIndex = 2;
        StoredSettings.percentValue = 100;
        StoredSettings.alternateMode = 0;
        StoredSettings.storedValue = 0;
        StoredSettings.primaryMask = 0;
        // The secondary mask resets to bits 1, 2 and 4 (value 7) when defaultFlagsSet is true, and
        // to none otherwise.
        StoredSettings.secondaryMask = StoredSettings.defaultFlagsSet ? 7 : 0;
        StoredSettings.auxiliaryToggle = true;
        StoredSettings.standardToggle = true;
        StoredSettings.extraToggle = true;
        StoredSettings.save(400);
        owner.refreshScreen();
    }

    public void openMenu()
    {
        openLanguageScreen();
    }

    public void onStart()
    {
        NavController nav = (NavController)(owner).getScreen(-1);
        // Record stores are cleared through the navigation screen before going back one level.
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
        // Marks, saves and redraws in that order, so the saved copy already holds the change when
        // the screen redraws.
        StoredSettings.settingsDirty = true;
        StoredSettings.save(400);
        owner.refreshScreen();
    }

    public void setDistanceUnits(byte units)
    {
        StoredSettings.distanceUnits = units;
        changed();
    }

    public void toggleAvoidMask(int mask)
    {
        StoredSettings.avoidMask ^= mask;
        changed();
    }

    public void toggleUnpaved()
    {
        StoredSettings.unpavedEnabled = !StoredSettings.unpavedEnabled;
        changed();
    }

    public void toggleVoice()
    {
        StoredSettings.voiceEnabled = !StoredSettings.voiceEnabled;
        changed();
    }

    public void toggleTolls()
    {
        StoredSettings.tollsEnabled = !StoredSettings.tollsEnabled;
        // After this call, avoidTolls always holds the opposite of tollsEnabled.
        StoredSettings.avoidTolls = !StoredSettings.tollsEnabled;
        changed();
    }

    public void toggleHighways()
    {
        StoredSettings.highwaysEnabled = !StoredSettings.highwaysEnabled;
        changed();
    }

    public void setFerriesEnabled(boolean on)
    {
        StoredSettings.ferriesEnabled = on;
        changed();
    }

    /**
     * The settings screen's avoid rows pass the bit their box shows (tolls 1, highways 2, ferries 4);
     * its map orientation row (15) passes the orientation it has just set.
     */
    public void applySetting(int id)
    {
        // The current screen must be a BaseScreen. With item 15 focused, the id is stored as the
        // orientation; otherwise it is XORed into avoidFlags, so for example 2 on flags 5 gives 7.
        if (((BaseScreen)owner.getCurrentScreen()).currentItem().actionId == 15)
            StoredSettings.mapOrientation = id;
        else
            StoredSettings.avoidFlags ^= id;
        changed();
    }

    /** Switches between the fastest and the shortest route. */
    public void selectRouteType()
    {
        StoredSettings.fastMode = !StoredSettings.fastMode;
        changed();
    }

    /** Steps the speed warning limit through 60, 80 and 100 km/h. */
    public void selectSpeedWarning()
    {
        // Values up to 60 go to 80, values from 61 to 80 go to 100, and anything above 80 wraps to
        // 60.
        StoredSettings.speedWarnLimit = StoredSettings.speedWarnLimit <= 60 ? 80 : (StoredSettings.speedWarnLimit <= 80 ? 100 : 60);
        changed();
    }

    /** The server-side route option on or off (turned off when the server refuses it). */
    public void setServerOption(boolean on)
    {
        StoredSettings.serverOption = on;
        changed();
    }
}

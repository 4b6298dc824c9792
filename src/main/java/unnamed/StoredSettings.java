package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The persisted settings of the keypad program (static fields), kept in record 1 of the record
 * store "polaris_settings". Values given by the JAD (server URL, versions, radii) are set at start
 * and not saved.
 */
public final class StoredSettings {
  private static final String STORE_NAME = "polaris_settings";
  private static RecordStoreAccess store;

  // ---- values from the JAD ------------------------------------------------------------------
  public static String serverUrl;
  public static String appVersion;
  public static String softwareVersion;
  public static String buildNumber;
  public static Integer loggerLevel;
  /** The route follower's radii in map units (metres): the corridor around the route ahead, the origin's and the destination's areas. */
  public static int corridorRadius = 100;
  public static int originRadius = 200;
  public static int destinationRadius = 200;
  public static int requestTimeout = 60000;

  // ---- session / server state ---------------------------------------------------------------
  public static String currentLang = "";
  public static String address = "";
  public static String token = "";
  public static boolean secure;
  public static boolean allowRemote;
  public static boolean serverOption = true;
  public static boolean serverOptionReset;
  public static byte requestOption;
  public static byte requestFormat;
  public static byte requestFlag;
  public static byte routeFlag;
  /** Route requests ask for traffic (the server's grant of it turns the traffic items on: RouteInfo.trafficAvailable). */
  public static boolean trafficAvailable = true;
  public static boolean trafficDisabled;
  public static boolean extendedMode;
  public static boolean smsEnabled = true;
  public static boolean smsNeedsRetry;
  public static boolean settingsDirty;
  public static boolean settingsChanged;
  public static boolean pendingFlag;
  public static boolean shownOnce;
  public static String driveFromText;
  /** The voices by name: one per language the program carries (Languages.languages). */
  public static String[] voiceNames = {ByteUtil.toText(Languages.languages[0]), ByteUtil.toText(Languages.languages[1])};
  public static int voiceIndex;

  // ---- GPS ----------------------------------------------------------------------------------
  public static boolean gpsEnabled = true;
  public static boolean gpsConnected;
  public static boolean gpsAutoConnect;
  public static String gpsUrl;
  public static boolean locationEnabled = true;
  public static boolean offlineAllowed;
  public static boolean followGps = true;
  public static boolean hideOwnPosition;
  public static GeoPoint homeLocation = new GeoPoint();

  // ---- route options ------------------------------------------------------------------------
  public static int profile;
  public static byte distanceUnits;
  public static boolean avoidHighways;
  public static boolean avoidTolls;
  public static int avoidMask;
  public static int avoidFlags;
  public static boolean useTraffic = true;
  public static boolean traffic = true;
  public static boolean fastMode;
  public static boolean preferHighway;
  public static boolean tollsEnabled = true;
  public static boolean highwaysEnabled = true;
  public static boolean unpavedEnabled = true;
  public static boolean ferriesEnabled = true;
  public static int speedWarnLimit = 80;
  public static byte defaultMode;
  public static int autoRecalc;
  public static boolean autoSkip;

  // ---- display ------------------------------------------------------------------------------
  public static boolean darkTheme;
  public static boolean nightMode;
  public static int mapOrientation;
  public static int displayMode;
  public static int textSize;
  public static boolean hideDetails;
  public static boolean hideIcons;
  public static boolean hideTitles;
  public static boolean showGrid;
  public static boolean showManeuverPointer = true;
  public static boolean animated = true;
  public static boolean soundOn = true;
  public static boolean voiceEnabled = true;
  public static int backlightMode = 1;
  public static int pollInterval = 1000;
  public static boolean usePageCache = false;
  public static boolean stepKeysEnabled = true;
  public static boolean notifyOnStop;
  /** The traffic feature (requests 14 flag 1, the traffic screen 800): as the server granted it with the last route. */
  public static boolean featureEnabled;
  public static boolean searchEnabled = true;

  // ---- debug --------------------------------------------------------------------------------
  public static boolean advancedMode;
  public static boolean debugMode;
  public static boolean skipDebug;

  // ---- option toggles (SettingsActions) ------------------------------------------------------
  public static boolean primaryToggle;
  public static boolean secondaryToggle;
  public static boolean extraToggle;
  public static boolean auxiliaryToggle;
  public static boolean standardToggle;
  public static boolean defaultToggleState;
  public static boolean chosenOption;
  public static boolean defaultChosenOption;
  public static boolean defaultFlagsSet;
  public static int primaryMask;
  public static int secondaryMask;
  public static byte modeIndex;
  public static byte levelIndex;
  public static byte alternateMode;
  public static int percentValue = 100;
  public static int storedValue;

  private static int mode;

  private StoredSettings() {
  }

  public static void setStore(RecordStoreAccess access) {
    store = access;
  }

  /** Reads the saved values; a missing or unreadable record keeps the defaults. */
  public static void load() {
    if (store == null) {
      return;
    }
    RecordHandle handle = store.openStore(STORE_NAME, false);
    if (handle == null) {
      return;
    }
    try {
      byte[] data = handle.read(1);
      if (data != null) {
        read(new DataInputStream(new ByteArrayInputStream(data)));
      }
    } catch (Exception e) {
    } finally {
      handle.close();
    }
  }

  /**
   * Writes the values to the store. The argument is the delay in ms the callers allow; the
   * write is done at once.
   */
  public static void save(int delay) {
    if (store == null) {
      return;
    }
    RecordHandle handle = store.openStore(STORE_NAME, true);
    if (handle == null) {
      return;
    }
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      write(new DataOutputStream(bytes));
      byte[] data = bytes.toByteArray();
      if (handle.size() > 0) {
        handle.write(1, data, 0, data.length);
      } else {
        handle.append(data, 0, data.length);
      }
      settingsDirty = false;
    } catch (Exception e) {
    } finally {
      handle.close();
    }
  }

  private static void read(DataInputStream in) throws java.io.IOException {
    currentLang = in.readUTF();
    if (currentLang.length() == 0) {
      currentLang = "";
    }
    gpsEnabled = in.readBoolean();
    gpsAutoConnect = in.readBoolean();
    gpsUrl = in.readUTF();
    if (gpsUrl.length() == 0) {
      gpsUrl = null;
    }
    profile = in.readInt();
    distanceUnits = in.readByte();
    avoidHighways = in.readBoolean();
    avoidTolls = in.readBoolean();
    avoidMask = in.readInt();
    avoidFlags = in.readInt();
    useTraffic = in.readBoolean();
    traffic = in.readBoolean();
    fastMode = in.readBoolean();
    tollsEnabled = in.readBoolean();
    highwaysEnabled = in.readBoolean();
    unpavedEnabled = in.readBoolean();
    ferriesEnabled = in.readBoolean();
    speedWarnLimit = in.readInt();
    darkTheme = in.readBoolean();
    mapOrientation = in.readInt();
    textSize = in.readInt();
    soundOn = in.readBoolean();
    voiceEnabled = in.readBoolean();
    voiceIndex = in.readInt();
    backlightMode = in.readInt();
    primaryToggle = in.readBoolean();
    secondaryToggle = in.readBoolean();
    extraToggle = in.readBoolean();
    auxiliaryToggle = in.readBoolean();
    chosenOption = in.readBoolean();
    primaryMask = in.readInt();
    secondaryMask = in.readInt();
    modeIndex = in.readByte();
    levelIndex = in.readByte();
    alternateMode = in.readByte();
    homeLocation.lat = in.readInt();
    homeLocation.lon = in.readInt();
    mode = in.readInt();
  }

  private static void write(DataOutputStream out) throws java.io.IOException {
    out.writeUTF(currentLang == null ? "" : currentLang);
    out.writeBoolean(gpsEnabled);
    out.writeBoolean(gpsAutoConnect);
    out.writeUTF(gpsUrl == null ? "" : gpsUrl);
    out.writeInt(profile);
    out.writeByte(distanceUnits);
    out.writeBoolean(avoidHighways);
    out.writeBoolean(avoidTolls);
    out.writeInt(avoidMask);
    out.writeInt(avoidFlags);
    out.writeBoolean(useTraffic);
    out.writeBoolean(traffic);
    out.writeBoolean(fastMode);
    out.writeBoolean(tollsEnabled);
    out.writeBoolean(highwaysEnabled);
    out.writeBoolean(unpavedEnabled);
    out.writeBoolean(ferriesEnabled);
    out.writeInt(speedWarnLimit);
    out.writeBoolean(darkTheme);
    out.writeInt(mapOrientation);
    out.writeInt(textSize);
    out.writeBoolean(soundOn);
    out.writeBoolean(voiceEnabled);
    out.writeInt(voiceIndex);
    out.writeInt(backlightMode);
    out.writeBoolean(primaryToggle);
    out.writeBoolean(secondaryToggle);
    out.writeBoolean(extraToggle);
    out.writeBoolean(auxiliaryToggle);
    out.writeBoolean(chosenOption);
    out.writeInt(primaryMask);
    out.writeInt(secondaryMask);
    out.writeByte(modeIndex);
    out.writeByte(levelIndex);
    out.writeByte(alternateMode);
    out.writeInt(homeLocation.lat);
    out.writeInt(homeLocation.lon);
    out.writeInt(mode);
  }

  /** The voice of the language (its index in Languages.languages), which the settings' voice row names. */
  public static void setVoice(String lang) {
    for (int i = 0; i < Languages.languages.length; i++) {
      if (Languages.languages[i].equals(lang)) {
        voiceIndex = i;
      }
    }
  }

  /** The travel mode (0 drive, 1 walk...) chosen last. */
  public static void setMode(int m) {
    mode = m;
  }

  /** True for kilometres, false for miles (distance units 1 and 3 are imperial). */
  public static boolean isMetric() {
    return distanceUnits == 0 || distanceUnits == 2;
  }

  public static boolean getUnits() {
    return isMetric();
  }

  /** The guidance view last shown (400 map, 401 arrows; GuidanceScreen.updateItems sets it), which guidance shows when it starts. */
  public static int getRouteId() {
    return mode == 401 ? 401 : 400;
  }

  /** Text id of the planner's walk row (it walks, navigate 1, in either travel mode): Walk. */
  public static int getTravelTextId() {
    return 426;
  }

  public static int getOption() {
    return chosenOption ? 1 : 0;
  }

  public static int getDefault() {
    return defaultMode;
  }
}

/*
 * Holds the application's process-wide settings as public static fields and persists part of them
 * in the "Inca_settings" store opened through a Bundle. The store keeps a header record (version
 * int, sequence number, profile name) and an entries record made of a key int followed by that
 * key's value. loadSettings reads the header and, when asked to migrate, replays the entries
 * through loadRecordEntries and readSetting. flushSettings writes every entry back, and
 * saveSettings rewrites only the header. Read and write failures go to resetSettings, which
 * deletes and recreates the store, and setSettingsStore must run before any of these because each
 * one dereferences the store.
 */
package inca.app.addressbook;

import app.core.cell.CellInfo;
import app.core.io.Buffer;
import app.core.io.Bundle;
import app.display.DisplayOptions;
import app.levels.Thresholds;
import app.lookup.DistanceFormat;
import app.lookup.ServerParams;
import app.ui.layout.AnimationConfig;
import app.ui.widget.ToolkitImage;
import inca.app.resources.AppConfigProvider;
import inca.app.resources.ItineraryListAdapter;
import inca.navigation.map.TileManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

/**
 * All members are static, so every caller reads and writes the same fields directly; flushSettings
 * is the only method here that takes lock.
 */
public final class AppSettings {

   public static boolean debugEnabled = true;
   public static String sessionToken = "";
   public static String clientVersion = "";
   public static String platformName = "";
   public static String apiKey = "";
   public static String carrierName = "NA";
   public static String hardwareModel = "NA";
   public static int lastSyncCount = 0;
   public static int retryCount = 0;
   public static int pollInterval = 0;
   public static int bufferSize = 0;
   public static int readChunkSize = 4096;
   public static int maxPayloadSize = 32768;
   public static boolean hasUpdates = false;
   public static boolean syncPending = false;
   public static boolean offlineMode = false;
   public static boolean verboseLogging = false;
   public static boolean compassEnabled = false;
   public static boolean trafficWarned = false;
   public static boolean firstRun = false;
   public static boolean loggedIn = false;
   public static boolean locationLocked = false;
   public static boolean notificationsEnabled = true;
   public static boolean reportingEnabled = false;
   public static boolean cellIdEnabled = false;
   public static boolean extraFeaturesEnabled = false;
   public static int connectTimeoutMs = 60000;
   public static int sessionTimeoutMs = 300000;
   public static int[] mapLayerIds = null;
   public static boolean adsDisabled = false;
   public static String[] ugcProviders = null;
   public static boolean searchEnabled = false;
   /** When set, search screens report action-list mode 10 (SearchScreen.getActionListMode). */
   public static boolean useActionList = false;
   /**
    * Written as the first int of the header by saveSettings and resetSettings; loadSettings reads
    * that int and discards it, so the value does not change how a stored record loads.
    */
   private static final int SETTING_HEADER_VERSION = 100;
   /**
    * Carried in the header after the version int; it stays -1 until loadSettings reads a stored
    * header, and saveSettings and resetSettings write back whatever it holds.
    */
   public static long sequenceNumber = -1L;
   /**
    * Third header field, written with writeUTF, which rejects null, so it must stay non-null for
    * saveSettings and resetSettings to succeed.
    */
   private static String profileName = "";
   /**
    * Each KEY_ constant is the int tag written before one value in the entries record, and
    * readSetting dispatches on it. The value's type for a key must match between flushSettings and
    * readSetting. A number already used in stored records cannot be changed or reused without
    * misreading them. Keys 0 to 3 for the address strings appear as literals in the switch.
    */
   private static final int KEY_SPEED_CAM_ALERT = 6;
   private static final int KEY_ROUTE_AVOID_FLAGS = 7;
   private static final int KEY_DISTANCE_UNITS = 9;
   private static final int KEY_REMINDER_ENABLED = 10;
   private static final int KEY_RECENTS_COUNT = 11;
   private static final int KEY_SHOW_TIPS = 13;
   private static final int KEY_FONT_SIZE = 14;
   private static final int KEY_SEARCH_RADIUS = 15;
   private static final int KEY_VOLUME_PROPS = 19;
   private static final int KEY_NIGHT_MODE_AUTO = 20;
   private static final int KEY_DISPLAY_MODE = 21;
   private static final int KEY_MAX_CACHE_SIZE = 22;
   private static final int KEY_USE_TTS = 23;
   private static final int KEY_MAPQ_STYLE = 25;
   private static final int KEY_CELL_DATA = 26;
   private static final int KEY_TUTORIAL = 29;
   private static final int KEY_LAST_QUERY = 30;
   private static final int KEY_BROWSER_TYPE = 34;
   private static final int KEY_VOICE_GUIDANCE = 35;
   private static final int KEY_TILE_DETAIL2 = 36;
   private static final int KEY_AUTO_REFRESH = 37;
   private static final int KEY_LAST_KNOWN_CITY = 38;
   private static final int KEY_TILE_DETAIL3 = 39;
   private static final int KEY_HIGHT_ACCU_BY_DEFAULT = 40;
   private static final int KEY_BACKGROUND_SERVICE = 41;
   private static final int KEY_AVOID_TOLLS = 42;
   private static final int KEY_AVOID_FERRIES = 43;
   private static final int KEY_GPS_INDICATOR = 45;
   private static final int KEY_ROUTE_INFO = 47;
   private static final int KEY_WAYPOINT_IDS = 48;
   private static final int KEY_WAYPOINT_ROUTE_IDS = 49;
   private static final int KEY_USERAGENT = 51;
   private static final int KEY_USE_CELSIUS = 52;
   private static final int KEY_AVOID_ANIMATIONS = 53;
   private static final int KEY_CRC_ACTIVE = 54;
   private static final int KEY_CRC_URL = 55;
   private static final int KEY_CRC_PORT = 56;
   private static final int KEY_CRC_PATH = 57;
   private static final int KEY_ASK_ON_URL_REQ = 58;
   private static final int KEY_CACHE_LIMIT = 71;
   private static final int KEY_NET_RETRY_COUNT = 72;
   private static final int KEY_TRAFFIC_ON_MAP = 73;
   private static final int KEY_USE_GPS_ONLY = 74;
   private static final int KEY_BIKE_LAYER = 75;
   private static final int KEY_TRANSIT_LAYER = 76;
   private static final int KEY_HISTORY_COUNT = 77;
   private static final int KEY_MANEUVER_COLOR = 81;
   private static final int KEY_MANEUVER_WIDTH = 82;
   private static final int KEY_MANEUVER_ALPHA = 83;
   private static final int KEY_TREND_THRESHOLD = 84;
   private static final int KEY_SPEED_LIMIT_ALERT = 85;
   private static final int KEY_COMPASS_ACTIVE = 90;
   private static final int KEY_SATELLITE_VIEW = 91;
   private static final int KEY_TERRAIN_VIEW = 92;
   private static final int KEY_INDOOR_MAPS = 93;
   private static final int KEY_AUTO_ZOOM_IN_NAVIGATION = 94;
   private static final int KEY_HOME_COUNTRY = 95;
   private static final int KEY_DARK_MODE = 96;
   private static final int KEY_DEFAULT_MIN_ZOOM = 97;
   private static final int KEY_DEFAULT_ZOOM_STEPS = 98;
   private static final int KEY_DEFAULT_PAN_STEP = 99;
   private static final int KEY_DEFAULT_ANIM_DURATION = 100;
   private static final int KEY_TIMEOUT_SECONDS = 101;
   private static final int KEY_TRAFFIC_POLYLINES = 102;
   private static final int KEY_LEVEL1_THRESH = 103;
   private static final int KEY_LEVEL3_THRESH = 104;
   private static final int KEY_LEVEL2_THRESH = 105;
   private static final int KEY_OFFLINE_SEARCH = 106;
   private static final int KEY_MAX_SEARCH_RESULTS = 107;
   private static final int KEY_APPLICATION_CONNECTED = 108;
   private static final int KEY_THEME = 109;
   private static final int KEY_SCALE_BAR_ACTIVE = 110;
   private static final int KEY_UNITS_PREFS = 111;
   private static final int KEY_PLAY_NAVIGATION_HINTS = 112;
   //Grouping address keys
   public static String homeAddress = "";
   /**
    * Persisted under KEY_APPLICATION_CONNECTED; reading it back also copies it into
    * ServerParams.connected.
    */
   private static boolean connectedState = false;
   /**
    * When readSetting loads this as true, it also clears ServerParams.loggedIn.
    */
   public static boolean useGpsOnly = false;
   public static boolean darkMode = false;
   public static String workAddress = "";
   public static String favoriteAddress = "";
   public static String lastSearch = "";
   //Grouping route keys
   public static byte routePreference = 0;
   public static int historyLimit = 0;
   public static int speedLimitAlert = 100;
   /**
    * Stored under KEY_TREND_THRESHOLD, not under a key of its own name.
    */
   public static int alertRadius = 100;
   public static boolean speedCamAlert = false;
   public static boolean voiceGuidance = true;
   /** Voice guidance goes to the external (loud) speaker; user settings screen. */
   public static boolean useExternalSpeakers = false;
   /**
    * Bit sum built by loadDefaultPreferences: 1 tollways, 2 highways, 4 ferries, 8 dirt roads, 16
    * for DEFAULT_AVOID_PALESTINIAN. For example, ferries and tollways alone give 4 + 1 = 5.
    */
   public static int routeAvoidFlags = 0;
   /**
    * Written under both KEY_TILE_DETAIL3 and KEY_TILE_DETAIL2 with the same value. Reading either
    * key sets it, so the one that comes later in the record wins.
    */
   private static int tileDetail = 7; 
   /**
    * 0 means day and 1 means night for isDisplayModeDay and isDisplayModeNight. setMapMode also
    * hands this byte to DistanceFormat.setUnitSystem, and flushSettings stores it under
    * KEY_DISTANCE_UNITS.
    */
   public static byte displayMode = 0;
   public static int searchRadius = 0;
   public static boolean reminderEnabled = false;
   public static int recentCount = 4;
   /**
    * Persisted under KEY_CELL_DATA as six ints, a long and one more int, in that order.
    * pendingFlag is not stored and is reset to 0 on read.
    */
   private static CellInfo routeOptions = new CellInfo();
   public static byte mapStyle = 4;
   public static byte unitsType = 0;
   private static boolean tutorialShown = true;
   public static int maxCacheSize = 8388607;
   private static boolean showTips = false;
   public static String lastKnownCity = "";
   public static String userAgent = null;
   public static boolean autoRefresh = false;
   public static String homeCountry;
   public static byte fontSize = 0;
   public static boolean useCelsius = true;
   public static byte volumeLevel = 100;
   private static boolean nightModeAuto = true;
   /**
    * Gates flushSettings. loadSettings clears it on entry, and flushSettings clears it before
    * writing. In this class only loadDefaultPreferences sets it, and only when no entries were
    * migrated.
    */
   public static boolean settingsLoaded = false;
   private static final int KEY_ROUTE_PREF = 4;
   /**
    * A stored KEY_NIGHT_MODE value is read and dropped; flushSettings never writes this key.
    */
   private static final int KEY_NIGHT_MODE = 5;
   /**
    * Set through setSettingsStore. loadSettings, saveSettings, flushSettings and resetSettings all
    * call methods on it.
    */
   private static Bundle settingsStore;
   public static boolean ttsEnabled = true;
   public static String lastQuery = "";
   public static int cacheLimitBytes = 10000000;
   /** The map draws its storage statistics: tile grid, tiles from the store tinted, the box (developer settings, "Storage Statistics"). */
   public static boolean dirtyFlag = false;
   public static boolean autoZoom = true;
   public static int minZoom = 3;
   public static int zoomSteps = 20;
   public static int panStep = 30;
   public static int animationDurationMs = 250;
   /**
    * Persisted under KEY_NET_RETRY_COUNT.
    */
   private static int retryLimit = 2;
   /**
    * Both this and routeIds are read with waypointCount elements, and flushSettings indexes both
    * up to waypointCount. Each array must therefore hold at least that many elements whenever a
    * flush runs.
    */
   public static int[] waypointIds = null;
   public static int[] routeIds = null;
   /**
    * Must be known before KEY_ROUTE_INFO and KEY_WAYPOINT_IDS are read, because their arrays are
    * sized from it. flushSettings writes it before both, which keeps that order in the record.
    */
   public static int waypointCount = 0;
   public static String[] cachedTileKeys = null;
   public static byte[] rawBlob = null;
   public static boolean pendingRestart = false;
   public static ToolkitImage preferencesStore = null;
   private static boolean highAccuracy = true;
   private static boolean backgroundSync = true;
   public static boolean hideTolls = false;
   private static boolean hideFerries = false;
   public static boolean gpsIndicator = true;
   public static boolean scaleBarVisible = true;
   public static boolean compassVisible = false;
   public static boolean trafficOnMap = false;
   public static boolean trafficPolylines = false;
   public static boolean satelliteView = false;
   public static boolean terrainView = false;
   public static boolean bikeLanes = false;
   public static boolean transitLayer = true;
   public static boolean indoorMaps = false;
   public static boolean offlineSearch = false;
   public static int searchResultLimit = 20;
  //CRC keys
    private static boolean crcActive = true;
    private static String crcUrl = "";
    private static String crcPort = "";
    private static String crcPath = "";  
    /**
     * Held by flushSettings while it builds and stores the entries record.
     */
    public static final Object lock = new Object();
    /**
     * Set by loadSettings(true) once the header has been read. loadDefaultPreferences then keeps
     * the stored values instead of overwriting them with config defaults.
     */
    public static boolean settingsMigrated = false;
   /**
    * Stays -1 until a stored KEY_TIMEOUT_SECONDS value is read; it is written back as is.
    */
   private static int timeoutSeconds = -1;
   public static boolean avoidAnimations = false;
   //analytics settings
   public static boolean searchAuditEnabled = false;
   public static int searchAuditQueueSize = 1;
   public static String theme = "";
   public static boolean askOnUrlRequest = false;
   public static boolean navigationHints = true;
   public static boolean mapReady = false;
   // Engine (PolarisApp) state: manifest values read at startup, the server URL it resolves,
   // and the flags its startup, navigation, dialogs and map options read and set.
   public static String softwareVersion = "";
   public static String platformVersion = "";
   public static String resourceNumber = "";
   public static int loggerLevel = 0;
   public static String projectName = "";
   public static String userName = null;
   public static String serverUrl = null;
   public static String orangeVersion = "";
   public static String inputLanguage = null;
   public static boolean autoSync = true;
   public static boolean workerEnabled = false;
   public static byte audioMode = 0;
   public static boolean externalGps = false;
   public static boolean externalGpsEnabled = false;
   public static int gpsMode = 0;
   public static boolean lightMode = false;
   public static boolean overlayMode = false;
   public static boolean privacyPending = false;
   public static boolean updateAvailable = false;
   public static boolean pendingNotice = false;
   public static boolean smsConfirm = true;
   public static boolean driveAllowed = true;
   public static boolean walkAllowed = true;
   public static boolean noGpsAllowed = true;
   public static boolean transitAllowed = true;
   public static boolean transitDisabled = false;
   public static boolean realtimeEnabled = false;
   public static boolean realtimeAllowed = false;
   public static int routeStyle = 0;
   public static int routeExtras = 0;
   /** False after startup found a major version change (stores wiped), true otherwise. */
   public static boolean upgraded = false;
   private static Buffer versionRecord;

   public static void setUpgraded(boolean value) {
      upgraded = value;
   }

   /** The "version" record buffer; startup drops it (null) after wiping the stores. */
   public static void setVersionRecord(Buffer buffer) {
      versionRecord = buffer;
   }
   /**
    * True only for 0; values other than 0 and 1 make both this and isDisplayModeNight return
    * false.
    */
   public static boolean isDisplayModeDay() {
      return (displayMode == 0);
   }

   public static boolean isDisplayModeNight() {
      return displayMode == 1;
   }

   /**
    * Must be called before loadSettings, saveSettings, flushSettings or resetSettings, since each
    * of them uses the store.
    */
   public static void setSettingsStore(Bundle bundle) {
      settingsStore = bundle;
   }

   /**
    * readSetting (KEY_DISTANCE_UNITS) and loadDefaultPreferences both go through here, so
    * displayMode and the distance unit system always receive the same byte.
    */
   public static void setMapMode(byte mapmode) {
      displayMode = mapmode;
      DistanceFormat.setUnitSystem(mapmode);
   }

   /**
    * Reads the header record and, when migrate is true, applies the stored entries. A missing
    * store, a missing header, or any exception leads to resetSettings, which replaces the store
    * with a fresh header and an empty entries record.
    */
   public static final void loadSettings(boolean migrate) {
      // Cleared here so that a flush cannot run until loadDefaultPreferences sets the flag again.
      settingsLoaded = false;
      Buffer phoneSettings = null;
      boolean settingsExists = true;
      try {
         // Opened with false here, whereas resetSettings passes true when it recreates the store.
         phoneSettings = settingsStore.openStore("Inca_settings", false);
         byte[] rawSettings = null;
         if (phoneSettings != null) {
            rawSettings = phoneSettings.read(1);
         }
         // Either the store or its header record is absent, so nothing is parsed and the store is
         // rebuilt below.
         if (rawSettings == null) {
            settingsExists = false;
         } else {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(rawSettings);
          DataInputStream dataInput = new DataInputStream(inputStream);
         // Header version is skipped; no check is made against SETTING_HEADER_VERSION.
         dataInput.readInt();
         sequenceNumber = dataInput.readLong();
         profileName = dataInput.readUTF();

         // Only a migrating load replays the entries and sets settingsMigrated. Without it, only
         // the header values are restored.
         if (migrate) {
            settingsMigrated = true;
            loadRecordEntries(phoneSettings);

         }
         // Closed only on the success path. After an exception, resetSettings receives
         // phoneSettings and closes it.
         phoneSettings.close();

         }
      } catch (Exception ex) {
         // Covers a truncated header or any failure in the entries. resetSettings then writes the
         // header from whatever sequenceNumber and profileName hold at that point.
         settingsExists = false;
      }
      if(!settingsExists){
         resetSettings(phoneSettings);
      }
   }

   /**
    * Reads record 2 as a sequence of key/value pairs until the stream ends. A null record leaves
    * every field at its current value.
    */
   private static final void loadRecordEntries(Buffer buffer) {
      byte[] settingsArray = buffer.read(2);
      if (settingsArray == null) {
         return;
      }
      DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(settingsArray));
      boolean continueReading = true;
      try {
         // EOFException ends the loop normally, whether it happens on a key int or partway through
         // a value. Entries applied before it stay applied.
         while (continueReading) {
            try {
               int settingsKey = dataInputStream.readInt();
               readSetting(dataInputStream, settingsKey);
            } catch (EOFException eofe) {
               continueReading = false;
            }
         }
      } catch (Exception ex) {
         resetSettings(buffer);
         return;
      }
   }

   /**
    * Reads exactly the bytes flushSettings wrote for keyIndex and stores them. There is no length
    * prefix, so a case that reads more or fewer bytes than were written misaligns every later key.
    */
   private static final void readSetting(DataInputStream in, int keyIndex) throws Exception {
         switch (keyIndex) {
            case 0:
               homeAddress = in.readUTF();
               break;
            case 1:
               workAddress = in.readUTF();
               break;
            case 2:
               favoriteAddress = in.readUTF();
               break;
            case 3:
               lastSearch = in.readUTF();
               break;
            case KEY_ROUTE_PREF:
               routePreference = in.readByte();
               break;
            case KEY_NIGHT_MODE:
               // Read only to step past the value so the next key int lines up.
               in.readBoolean();
               break;
            case KEY_SPEED_CAM_ALERT:
               speedCamAlert = in.readBoolean();
               break;
            case KEY_ROUTE_AVOID_FLAGS:
               routeAvoidFlags = in.readInt();
               break;
            case KEY_DISTANCE_UNITS:
               setMapMode(in.readByte());
               break;
            case KEY_REMINDER_ENABLED:
               reminderEnabled = in.readBoolean();
               break;
            case KEY_RECENTS_COUNT:
               recentCount = in.readInt();
               break;
            case KEY_TUTORIAL:
               tutorialShown = in.readBoolean();
               break;
            case KEY_LAST_QUERY:
               lastQuery = in.readUTF();
               break;
            // Keys 24, 33 and KEY_BROWSER_TYPE have no field here; their values are consumed and
            // dropped to keep the stream aligned.
            case 24:
               in.readByte();
               break;
            case 33:
               in.readBoolean();
               break;
            case KEY_BROWSER_TYPE:
               in.readInt();
               break;
            case KEY_VOICE_GUIDANCE:
               voiceGuidance = in.readBoolean();
               break;
            case KEY_AUTO_REFRESH:
               autoRefresh = in.readBoolean();
               break;
            case KEY_LAST_KNOWN_CITY:
               lastKnownCity = in.readUTF();
               break;
            case KEY_TILE_DETAIL2:
               tileDetail = in.readInt();
               break;
            case KEY_SHOW_TIPS:
               showTips = in.readBoolean();
               break;
            case KEY_FONT_SIZE:
               fontSize = in.readByte();
               break;
            case KEY_SEARCH_RADIUS:
               searchRadius = in.readInt();
               break;
            case KEY_VOLUME_PROPS:
               volumeLevel = in.readByte();
               break;
            case KEY_NIGHT_MODE_AUTO:
               nightModeAuto = in.readBoolean();
               break;
            case KEY_DISPLAY_MODE:
               // Stored in DisplayOptions, not in this class, and written back from there by
               // flushSettings.
               DisplayOptions.mode = in.readInt();
               break;
            case KEY_MAX_CACHE_SIZE:
               maxCacheSize = in.readInt();
               break;
            case KEY_USE_TTS:
               ttsEnabled = in.readBoolean();
               break;
            case KEY_MAPQ_STYLE:
               mapStyle = in.readByte();
               break;
            case KEY_CELL_DATA:
               // Field order must match the writes in flushSettings exactly.
               routeOptions.mcc = in.readInt();
               routeOptions.mnc = in.readInt();
               routeOptions.lac = in.readInt();
               routeOptions.cellId = in.readInt();
               routeOptions.signal = in.readInt();
               routeOptions.networkType = in.readInt();
               routeOptions.timestamp = in.readLong();
               routeOptions.quality = in.readInt();
               routeOptions.pendingFlag = 0;
               break;
            case KEY_USERAGENT:
               userAgent = in.readUTF();
               break;
            case KEY_USE_CELSIUS:
               useCelsius = in.readBoolean();
               break;
            case KEY_APPLICATION_CONNECTED:
               connectedState = in.readBoolean();
               ServerParams.connected = connectedState;
               break;
            case KEY_AVOID_TOLLS:
               hideTolls = in.readBoolean();
               break;
            case KEY_AVOID_FERRIES:
               hideFerries = in.readBoolean();
               break;
            case KEY_AVOID_ANIMATIONS:
               avoidAnimations = in.readBoolean();
               // Applied to AnimationConfig at once, so the loaded choice takes effect without
               // another call.
               AnimationConfig.disableAnimations = avoidAnimations;
               break;
            case KEY_CRC_ACTIVE:
               crcActive = in.readBoolean();
               break;
            case KEY_HOME_COUNTRY:
               homeCountry = in.readUTF();
               break;
            case KEY_DARK_MODE:
               darkMode = in.readBoolean();
               break;
            case KEY_DEFAULT_MIN_ZOOM:
               minZoom = in.readInt();
               break;
            case KEY_DEFAULT_ZOOM_STEPS:
               zoomSteps = in.readInt();
               break;
            case KEY_DEFAULT_PAN_STEP:
               panStep = in.readInt();
               break;
            case KEY_DEFAULT_ANIM_DURATION:
               animationDurationMs = in.readInt();
               break;
            case KEY_NET_RETRY_COUNT:
               retryLimit = in.readInt();
               break;
            case KEY_ROUTE_INFO:
               // Sized from the waypointCount already read. If KEY_WAYPOINT_ROUTE_IDS has not
               // appeared yet, the default 0 gives an empty array and no bytes are consumed.
               routeIds = new int[waypointCount];
               for (int i = 0; i < waypointCount; i++) {
                  routeIds[i] = in.readInt();
               }
               break;
            case KEY_WAYPOINT_IDS:
               waypointIds = new int[waypointCount];
               for (int i = 0; i < waypointCount; i++) {
                  waypointIds[i] = in.readInt();
               }
               break;
            case KEY_WAYPOINT_ROUTE_IDS:
               waypointCount = in.readInt();
               break;
            case KEY_CACHE_LIMIT:
               cacheLimitBytes = in.readInt(); 
               break;    
            case KEY_GPS_INDICATOR:
               gpsIndicator = in.readBoolean();
               break;
            case KEY_SCALE_BAR_ACTIVE:
               scaleBarVisible = in.readBoolean();
               break;
            case KEY_COMPASS_ACTIVE:
               compassVisible = in.readBoolean();
               break;
            case KEY_USE_GPS_ONLY:
               useGpsOnly = in.readBoolean();
               if (useGpsOnly) {
                  ServerParams.loggedIn = false;
               }
               break;
            case KEY_BIKE_LAYER:
               bikeLanes = in.readBoolean();
               break;
            case KEY_TRANSIT_LAYER:
               transitLayer = in.readBoolean();
               break;
            case KEY_HISTORY_COUNT:
               historyLimit = in.readInt();
               break;
            case KEY_TREND_THRESHOLD:
               alertRadius = in.readInt();
               break;
            case KEY_SPEED_LIMIT_ALERT:
               speedLimitAlert = in.readInt();
               break;
            case KEY_BACKGROUND_SERVICE:
               backgroundSync = in.readBoolean();
               break;
            case KEY_HIGHT_ACCU_BY_DEFAULT:
               highAccuracy = in.readBoolean();
               break;
            case KEY_TILE_DETAIL3:
               tileDetail = in.readInt();
               break;
            case KEY_MANEUVER_COLOR:
               TileManager.maneuverColor = in.readInt();
               break;
            case KEY_MANEUVER_WIDTH:
               TileManager.maneuverWidth = in.readInt();
               break;
            case KEY_MANEUVER_ALPHA:
               TileManager.maneuverAlpha = in.readInt();
               break;
            case KEY_TIMEOUT_SECONDS:
               timeoutSeconds = in.readInt();
               break;
            case KEY_OFFLINE_SEARCH:
               offlineSearch = in.readBoolean();
               break;
            case KEY_MAX_SEARCH_RESULTS:
               searchResultLimit = in.readInt();
               break;
            case KEY_CRC_URL:
               crcUrl = in.readUTF();
               break;
            case KEY_CRC_PORT:
               crcPort = in.readUTF();
               break;
            case KEY_CRC_PATH:
               crcPath = in.readUTF();
               break;
            case KEY_ASK_ON_URL_REQ:
               askOnUrlRequest = in.readBoolean();
               break;
            case KEY_PLAY_NAVIGATION_HINTS:
               navigationHints = in.readBoolean();
               break;
            case KEY_THEME:
               theme = in.readUTF();
               break;
            case KEY_TRAFFIC_ON_MAP:
               trafficOnMap = in.readBoolean();
               break;
            case KEY_TRAFFIC_POLYLINES:
               trafficPolylines = in.readBoolean();
               break;
            case KEY_LEVEL1_THRESH:
               // Key numbers are not in level order: 103 is the first threshold, 104 the third,
               // and 105 the second.
               Thresholds.first = in.readInt();
               break;
            case KEY_LEVEL3_THRESH:
               Thresholds.third = in.readInt();
               break;
            case KEY_LEVEL2_THRESH:
               Thresholds.second = in.readInt();
               break;
            case KEY_SATELLITE_VIEW:
               satelliteView = in.readBoolean();
               break;
            case KEY_TERRAIN_VIEW:
               terrainView = in.readBoolean();
               break;
            case KEY_INDOOR_MAPS:
               indoorMaps = in.readBoolean();
               break;
            case KEY_AUTO_ZOOM_IN_NAVIGATION:
               autoZoom = in.readBoolean();
               break;
            case KEY_UNITS_PREFS:
               unitsType = in.readByte();
               break;
            // Reaching here makes loadRecordEntries catch the exception and reset the store.
            default:
               throw new Exception("not a valid key = " + keyIndex);
         }
   }

   /**
    * Rewrites only the header record. It returns true when setRecord completes without throwing.
    * If the store cannot be opened, the failure is caught and false is returned. Errors from close
    * are ignored and do not change the result.
    */
   public static final boolean saveSettings() {
      boolean success = false;
      Buffer buffer = null;
      try {
         buffer = settingsStore.openStore("Inca_settings", false);
         ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
         DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
         dataOutputStream.writeInt(SETTING_HEADER_VERSION);
         dataOutputStream.writeLong(sequenceNumber);
         dataOutputStream.writeUTF(profileName);
         buffer.setRecord(1, byteOutputStream.toByteArray(), 0, byteOutputStream.size());
         success = true;
      } catch (Exception exception) {
      }
      if (buffer != null) {
         try {
            buffer.close();
         } catch (Exception exception) {
         }
      }
      return success;
   }

   /**
    * Serialises every persisted field into the entries record, replacing record 2. It returns
    * false only when settingsLoaded is false; once past that check it returns true, and a failed
    * write is handled by resetSettings instead of being reported.
    */
   public static final boolean flushSettings() {

      if (settingsLoaded == false) {
         return false;
      }
      // -1 means the store could not be opened, -2 means writing threw, and any other value comes
      // from setRecord and then close.
      int operationResult = -1;
      Buffer buffer = settingsStore.openStore("Inca_settings", false);
      if (buffer != null) {
         ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
         DataOutputStream data = new DataOutputStream(byteOutputStream);
         synchronized (lock) {
            try {
               // Cleared inside the lock, so a later call returns false until settingsLoaded is
               // set again.
               settingsLoaded = false;
               // Each entry is its key int followed by its value, with the value type matching the
               // corresponding case in readSetting.
               data.writeInt(0);
               data.writeUTF(homeAddress);
               data.writeInt(1);
               data.writeUTF(workAddress);
               data.writeInt(2);
               data.writeUTF(favoriteAddress);
               data.writeInt(3);
               data.writeUTF(lastSearch);
               data.writeInt(KEY_HISTORY_COUNT);
               data.writeInt(historyLimit);
               data.writeInt(KEY_TREND_THRESHOLD);
               data.writeInt(alertRadius);
               data.writeInt(KEY_SPEED_LIMIT_ALERT);
               data.writeInt(speedLimitAlert);
               data.writeInt(KEY_ROUTE_PREF);
               data.writeByte(routePreference);
               data.writeInt(KEY_HIGHT_ACCU_BY_DEFAULT);
               data.writeBoolean(highAccuracy);
               data.writeInt(KEY_BACKGROUND_SERVICE);
               data.writeBoolean(backgroundSync);
               data.writeInt(KEY_AVOID_TOLLS);
               data.writeBoolean(hideTolls);
               data.writeInt(KEY_AVOID_FERRIES);
               data.writeBoolean(hideFerries);
               data.writeInt(KEY_SPEED_CAM_ALERT);
               data.writeBoolean(speedCamAlert);
               data.writeInt(KEY_VOICE_GUIDANCE);
               data.writeBoolean(voiceGuidance);
               data.writeInt(KEY_ROUTE_AVOID_FLAGS);
               data.writeInt(routeAvoidFlags);
               data.writeInt(KEY_TILE_DETAIL3);
               data.writeInt(tileDetail);
               data.writeInt(KEY_DISTANCE_UNITS);
               data.writeByte(displayMode);
               data.writeInt(KEY_TILE_DETAIL2);
               data.writeInt(tileDetail);
               data.writeInt(KEY_SHOW_TIPS);
               data.writeBoolean(showTips);
               data.writeInt(KEY_FONT_SIZE);
               data.writeByte(fontSize);
               data.writeInt(KEY_USE_CELSIUS);
               data.writeBoolean(useCelsius);
               data.writeInt(KEY_RECENTS_COUNT);
               data.writeInt(recentCount);
               data.writeInt(KEY_SEARCH_RADIUS);
               data.writeInt(searchRadius);
               data.writeInt(KEY_REMINDER_ENABLED);
               data.writeBoolean(reminderEnabled);
               data.writeInt(KEY_CELL_DATA);
               data.writeInt(routeOptions.mcc);
               data.writeInt(routeOptions.mnc);
               data.writeInt(routeOptions.lac);
               data.writeInt(routeOptions.cellId);
               data.writeInt(routeOptions.signal);
               data.writeInt(routeOptions.networkType);
               data.writeLong(routeOptions.timestamp);
               data.writeInt(routeOptions.quality);
               data.writeInt(KEY_VOLUME_PROPS);
               data.writeByte(volumeLevel);
               data.writeInt(KEY_NIGHT_MODE_AUTO);
               data.writeBoolean(nightModeAuto);
               data.writeInt(KEY_DISPLAY_MODE);
               data.writeInt(DisplayOptions.mode);
               data.writeInt(KEY_MAX_CACHE_SIZE);
               data.writeInt(maxCacheSize);
               data.writeInt(KEY_USE_TTS);
               data.writeBoolean(ttsEnabled);
               data.writeInt(KEY_MAPQ_STYLE);
               data.writeByte(mapStyle);
               data.writeInt(KEY_TUTORIAL);
               data.writeBoolean(tutorialShown);
               data.writeInt(KEY_UNITS_PREFS);
               data.writeByte(unitsType);
               data.writeInt(KEY_LAST_QUERY);
               data.writeUTF(lastQuery);
               data.writeInt(KEY_AVOID_ANIMATIONS);
               data.writeBoolean(avoidAnimations);
               data.writeInt(KEY_AUTO_REFRESH);
               data.writeBoolean(autoRefresh);
               data.writeInt(KEY_LAST_KNOWN_CITY);
               data.writeUTF(lastKnownCity);
               // Null strings are left out because writeUTF rejects null. On the next load those
               // fields keep whatever value they already had.
               if (homeCountry != null) {
                  data.writeInt(KEY_HOME_COUNTRY);
                  data.writeUTF(homeCountry);
               }
               if (userAgent != null) {
                  data.writeInt(KEY_USERAGENT);
                  data.writeUTF(userAgent);
               }
               data.writeInt(KEY_GPS_INDICATOR);
               data.writeBoolean(gpsIndicator);
               data.writeInt(KEY_SCALE_BAR_ACTIVE);
               data.writeBoolean(scaleBarVisible);
               data.writeInt(KEY_COMPASS_ACTIVE);
               data.writeBoolean(compassVisible);
               data.writeInt(KEY_CACHE_LIMIT);
               data.writeInt(cacheLimitBytes);
               data.writeInt(KEY_LEVEL3_THRESH);
               data.writeInt(Thresholds.third);
               data.writeInt(KEY_LEVEL1_THRESH);
               data.writeInt(Thresholds.first);
               data.writeInt(KEY_LEVEL2_THRESH);
               data.writeInt(Thresholds.second);
               data.writeInt(KEY_NET_RETRY_COUNT);
               data.writeInt(retryLimit);
               data.writeInt(KEY_TRAFFIC_ON_MAP);
               data.writeBoolean(trafficOnMap);
               data.writeInt(KEY_TRAFFIC_POLYLINES);
               data.writeBoolean(trafficPolylines);
               // The count goes first so that readSetting can size routeIds and waypointIds before
               // their ints arrive.
               data.writeInt(KEY_WAYPOINT_ROUTE_IDS);
               data.writeInt(waypointCount);
               data.writeInt(KEY_ROUTE_INFO);
               for (int waypointIndex = 0; waypointIndex < waypointCount; waypointIndex++) {
                  data.writeInt(routeIds[waypointIndex]);
               }
               data.writeInt(KEY_WAYPOINT_IDS);
               for (int waypointIndex = 0; waypointIndex < waypointCount; waypointIndex++) {
                  data.writeInt(waypointIds[waypointIndex]);
               }
               data.writeInt(KEY_APPLICATION_CONNECTED);
               data.writeBoolean(connectedState);
               data.writeInt(KEY_USE_GPS_ONLY);
               data.writeBoolean(useGpsOnly);
               data.writeInt(KEY_DARK_MODE);
               data.writeBoolean(darkMode);
               data.writeInt(KEY_BIKE_LAYER);
               data.writeBoolean(bikeLanes);
               data.writeInt(KEY_TRANSIT_LAYER);
               data.writeBoolean(transitLayer);
               data.writeInt(KEY_INDOOR_MAPS);
               data.writeBoolean(indoorMaps);
               data.writeInt(KEY_MANEUVER_COLOR);
               data.writeInt(TileManager.maneuverColor);
               data.writeInt(KEY_MANEUVER_WIDTH);
               data.writeInt(TileManager.maneuverWidth);
               data.writeInt(KEY_MANEUVER_ALPHA);
               data.writeInt(TileManager.maneuverAlpha);
               data.writeInt(KEY_DEFAULT_MIN_ZOOM);
               data.writeInt(minZoom);
               data.writeInt(KEY_DEFAULT_ZOOM_STEPS);
               data.writeInt(zoomSteps);
               data.writeInt(KEY_DEFAULT_PAN_STEP);
               data.writeInt(panStep);
               data.writeInt(KEY_DEFAULT_ANIM_DURATION);
               data.writeInt(animationDurationMs);
               data.writeInt(KEY_TIMEOUT_SECONDS);
               data.writeInt(timeoutSeconds);
               data.writeInt(KEY_OFFLINE_SEARCH);
               data.writeBoolean(offlineSearch);
               data.writeInt(KEY_MAX_SEARCH_RESULTS);
               data.writeInt(searchResultLimit);
               data.writeInt(KEY_THEME);
               data.writeUTF(theme);
               data.writeInt(KEY_CRC_ACTIVE);
               data.writeBoolean(crcActive);
               data.writeInt(KEY_CRC_URL);
               data.writeUTF(crcUrl);
               data.writeInt(KEY_CRC_PORT);
               data.writeUTF(crcPort);
               data.writeInt(KEY_CRC_PATH);
               data.writeUTF(crcPath);
               data.writeInt(KEY_ASK_ON_URL_REQ);
               data.writeBoolean(askOnUrlRequest);
               data.writeInt(KEY_PLAY_NAVIGATION_HINTS);
               data.writeBoolean(navigationHints);
               // Replaces record 2 in one call with the complete serialised buffer.
               operationResult = buffer.setRecord(2, byteOutputStream.toByteArray(), 0, byteOutputStream.size());
            } catch (Exception ex) {
               operationResult = -2;
            }
         }

      }
      // The store is closed only after a successful write, and the result of close then decides
      // whether a reset is needed.
      if (operationResult == 0) {
         operationResult = buffer.close();
      }
      // Any non-zero code rebuilds the store. For example, -2 after a write exception leaves an
      // empty entries record, losing the previously stored entries.
      if (operationResult != 0) {
         resetSettings(buffer);
      }
      return true;
   }

   /**
    * Closes the given buffer, deletes the store, and recreates it with a fresh header record
    * followed by an entries record. All exceptions are swallowed, so this never throws.
    */
   public static final void resetSettings(Buffer buffer) {
      try {
         if (buffer != null) {
            buffer.close();
         }
         // Failures from close or delete are ignored, which lets recreation go ahead even when the
         // store was already missing.
         settingsStore.delete("Inca_settings");
      } catch (Exception ex) {
      }

      try {
         // Opened with true this time so the deleted store is created again.
         buffer = settingsStore.openStore("Inca_settings", true);
         ByteArrayOutputStream byteOutputStream = null;
         DataOutputStream dataOutputStream = null;
         if (buffer != null) {
      
            byteOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(SETTING_HEADER_VERSION);
            dataOutputStream.writeLong(sequenceNumber);
            dataOutputStream.writeUTF(profileName);
            // The header record is added first and the entries record second, matching the order
            // loadSettings and flushSettings expect.
            buffer.addRecord(byteOutputStream.toByteArray(), 0, byteOutputStream.size());
            // Clears the bytes already added so the same stream can build the second record.
            byteOutputStream.reset();
            dataOutputStream.writeUTF("");
            dataOutputStream.close();
            buffer.addRecord(byteOutputStream.toByteArray(), 0, byteOutputStream.size());
            buffer.close();
         }
      } catch (Exception ex) {
      }
   }

   /**
    * Fills user-facing settings from the app config when no stored entries were migrated, and then
    * marks settings as loaded. The fields read after that block are refreshed from config on every
    * call.
    */
   public static void loadDefaultPreferences() {
      ItineraryListAdapter appSettings = AppConfigProvider.getInstance().getConfig();
      // A migrating loadSettings sets settingsMigrated, which stops stored user values from being
      // overwritten by config defaults.
      if (settingsMigrated == false) {
         useCelsius = appSettings.getBoolean("DEFAULT_USE_CELSIUS");
         setMapMode(appSettings.getByte("DEFAULT_DISTANCE_UNITS"));
         String routePref = appSettings.getString("DEFAULT_ROUTE_PREF");
         if (routePref.equalsIgnoreCase("fastest")) {
            routePreference = 0;
         } else if (routePref.equalsIgnoreCase("shortest")) {
            routePreference = 1;
         }
         speedCamAlert = appSettings.getBoolean("DEFAULT_SPEED_CAM_ALERT");
         boolean avoidFerries = appSettings.getBoolean("DEFAULT_AVOID_FERRIES");
         boolean avoidHighways = appSettings.getBoolean("DEFAULT_AVOID_HIGHWAYS");
         boolean avoidTollways = appSettings.getBoolean("DEFAULT_AVOID_TOLLWAYS");
         boolean avoidDirtRoads = appSettings.getBoolean("DEFAULT_AVOID_DIRT_ROADS");
         boolean avoidPalestinian = appSettings.getBoolean("DEFAULT_AVOID_PALESTINIAN");
         // Rebuilt from zero each time. For example, highways and dirt roads alone give 2 + 8 =
         // 10.
         routeAvoidFlags = 0;
         if (avoidFerries) {
            routeAvoidFlags += 4;
         }
         if (avoidHighways) {
            routeAvoidFlags += 2;
         }
         if (avoidTollways) {
            routeAvoidFlags += 1;
         }
         if (avoidDirtRoads) {
            routeAvoidFlags += 8;
         }
         if (avoidPalestinian) {
            routeAvoidFlags += 16;
         }
         // Both config switches must be true to enable text-to-speech.
         ttsEnabled = appSettings.getBoolean("USE_TTS") && appSettings.getBoolean("DEFAULT_SAY_STREET_NAMES");
         trafficPolylines = appSettings.getBoolean("ALWAYS_SHOW_TRAFFIC_POLYLINES");
         avoidAnimations = appSettings.getBoolean("AVOID_APPLICATION_ANIMATIONS");
         // Copied to AnimationConfig here as well, so the default applies before any stored value
         // is read.
         AnimationConfig.disableAnimations = avoidAnimations;
         
         crcActive = appSettings.getBoolean("CRC_ACTIVE");
         crcUrl = appSettings.getString("CRC_URL");
         crcPort = appSettings.getString("CRC_PORT");
         askOnUrlRequest = appSettings.getBoolean("ASK_ON_URL_REQ");
         trafficOnMap = AppConfigProvider.getInstance().getConfig().getBoolean("SHOW_TRAFFIC_ON_MAP_BY_DEFAULT");
         // Allows the next flushSettings to write; only this path sets the flag in this class.
         settingsLoaded = true;
      }
      ItineraryListAdapter.getDefault("USE_SHARE_LOCATION");
      mapReady = false;
      cellIdEnabled = appSettings.getBoolean("USE_CELL_ID");
      ugcProviders = appSettings.getList("UGC_PROVIDER_LIST", ";");
      searchAuditEnabled = appSettings.getBoolean("SEARCH_AUDIT_ENABLE");
      // Parses the configured queue size, for example "5" gives 5. A null value or text that does
      // not parse gives 1.
      try {
         String auditQ = appSettings.getString("SEARCH_AUDIT_QUEUE_SIZE");
         if (auditQ != null) {
            searchAuditQueueSize = Integer.parseInt(auditQ);
         } else {
            searchAuditQueueSize = 1;
         }
      } catch (Exception ex) {
         searchAuditQueueSize = 1;
      }


   }


}

/*
 * Holds the program's shared settings and session flags as static fields that any code reads and
 * writes directly, with defaults set when the class loads. Server parameters live in two parallel
 * arrays, where the value for serverParamKeys[i] is serverParamValues[i], and hasServerParam and
 * getServerParam search them linearly.
 */
package unnamed;

public final class AppSettings {
    public static String serverName;
    public static boolean autoConnect = true;
    public static boolean debugMode = false;
    public static boolean secureMode = false;
    public static boolean verbose = false;
    public static boolean fullScreen = false;
    public static int retryCount = 0;
    public static boolean vibrate = false;
    public static TextFont primaryIcon;
    public static TextFont secondaryIcon;
    public static TextFont tertiaryIcon;
    public static TextFont quaternaryIcon;
    public static TextFont quinaryIcon;
    public static TextFont senaryIcon;
    public static TextFont septenaryIcon;
    /** Font of centred messages (e.g. a tab's empty text). */
    public static TextFont messageFont;
    /** The application's name, used as the title of screens that have none of their own. */
    public static String appTitle;
    public static boolean loggedIn = false;
    public static int maxItems = 0;
    public static int pageSize = 0;
    public static boolean showHeaders = true;
    public static boolean showIcons = true;
    public static boolean showTimestamps = true;
    public static byte protocolVersion = 2;
    public static boolean enableSound = true;
    public static int threadPriority = 1;
    public static boolean enableVibration = true;
    public static boolean enableNotifications = true;
    public static boolean offlineMode = false;
    public static int refreshInterval = 1;
    /**
     * Null until filled elsewhere; both lookups treat a null keys array as holding no parameters.
     */
    public static short[] serverParamKeys = null;
    public static String[] serverParamValues = null;
    public static int connectTimeout = 0;
    public static int readTimeout = 0;
    public static int sessionTimeout = 600000;
    public static boolean keepAlive = false;
    public static boolean redrawPending = false;
    public static boolean inputPending = false;
    public static boolean arrowsOnRight = false;
    /** Pixels the map cursor moves per key press (before MapScreen.moveCursor scales it). */
    public static int scrollStep = 3;

    /**
     * Returns true as soon as any slot equals key; it checks only the keys array, so a key counts
     * as present even when no value is stored for it.
     */
    public static boolean hasServerParam(short key) {
        boolean found = false;
        
        if (serverParamKeys != null) {
            for (short i = 0; i < serverParamKeys.length; ++i) {
                if (serverParamKeys[i] == key) {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    /**
     * Never returns null: when either array is null, the key is absent, the values array is
     * shorter than the match index, or the stored value is null, the result is a marker text, e.g.
     * key 7 gives "*** Server param + 7 ***". Only the first matching slot is considered.
     */
    public static String getServerParam(short key) {
        String value = null;
        if (serverParamKeys != null && serverParamValues != null) {
            for (short i = 0; i < serverParamKeys.length; ++i) {
                if (serverParamKeys[i] == key) {
                    if (serverParamValues.length > i) {
                        value = serverParamValues[i];
                    }
                    break;
                }
            }
        }

        if (null == value) {
            value = new StringBuffer().append("*** Server param + ").append(key).append(" ***").toString();
        }

        return value;
    }
}

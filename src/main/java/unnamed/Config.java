package unnamed;

/**
 * Build and session configuration of the keypad program: version texts for the about screen,
 * feature switches, and the login settings the server sends (NavController.applySettings).
 */
public final class Config {

    /** Version and build shown on the about screen (from the JAD, set at start). */
    public static String versionName = "";
    public static String buildNumber = "";

    /** Id of this installation's record store data. */
    public static int rmsId;

    /** Build switches. */
    public static boolean locationEnabled = true;
    public static boolean optionsEnabled = true;
    public static boolean restricted = false;
    public static boolean simulated = false;

    /** Login settings from the server. */
    public static String host = "";
    public static String user;
    public static boolean useCache;
    public static boolean speechList;
    public static int passwordLength;
    public static int timeout;
    public static int defaultRoute;
    public static boolean secure;
    public static boolean changed;

    private Config() {
    }

    /** Text id of the saved places' option that sends the place by SMS ("Send", 345, as the options list). */
    public static short getLabelId() {
        return 345;
    }
}

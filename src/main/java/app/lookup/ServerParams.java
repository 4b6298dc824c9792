/*
 * Holds connection and session state in static fields shared by the whole program, and looks up
 * server parameters stored as parallel arrays of ids and values. Both lookups scan the id array
 * linearly. getParam returns a visible marker text instead of null when an id is missing or has no
 * value.
 */
package app.lookup;

public final class ServerParams {
    public static boolean verbose = false;
    public static String userName;
    public static String sessionKey;
    /**
     * Parallel with paramValues: the value for paramIds[i] is paramValues[i] when that index
     * exists.
     */
    public static short[] paramIds = null;
    public static String[] paramValues = null;
    public static int paramCount = 0;
    public static String serverAddress;
    public static int serverPort = 5002;
    public static int retryCount = 0;
    public static boolean connected = false;
    public static boolean loggedIn = false;
    public static boolean ready = false;

    public static boolean hasParam(short paramId) {
        if (paramIds != null) {
            for (short i = 0; i < paramIds.length; ++i) {
                if (paramIds[i] != paramId) continue;
                return true;
            }
            return false;
        }
        return false;
    }

    public static String getParam(short paramId) {
        String val = null;
        if (paramIds != null && paramValues != null) {
            for (short i = 0; i < paramIds.length; ++i) {
                if (paramIds[i] != paramId) continue;
                // A values array shorter than the ids leaves val null, so the marker below is
                // returned.
                if (paramValues.length > i) {
                    val = paramValues[i];
                }
                break;
            }
        }
        if (val == null) {
            val = new StringBuffer().append("*** Server param + ").append(paramId).append(" ***").toString();
        }
        return val;
    }

    static {
        userName = "";
        sessionKey = "";
    }
}

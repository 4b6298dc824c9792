package inca.connection;

import java.util.Vector;

/**
 * Options of a route request (RouteNode.options). The server fields go out with RouteDataMessage;
 * silent, retryable, retryCount, offline and notifyUser steer SessionController; limit, speed,
 * bearing, mode and routing steer the guidance driver (StreamController).
 */
public final class RequestFlags {
    /** No loading state, no retries (directions 11, 15, 17). */
    public boolean silent;
    public boolean retryable = true;
    public int retryCount;
    public boolean offline;
    /** Keep-alive notices (Notifier) go to the server. */
    public boolean notifyUser;
    public int maxCost;
    public int timeLimit;
    public int distanceLimit;
    /** Route style and extra options of the user's settings (PolarisApp.navigate). */
    public int style;
    public int extras;
    /** Traffic, real-time and public-transport use of the request (PolarisApp.navigate). */
    public boolean traffic;
    public boolean realtime;
    public boolean transit;
    /** RouteHeader constraints. */
    public Vector headers;
    public boolean avoidHighways;
    public boolean avoidFerries;
    public boolean useAlternate;
    public boolean allowUnpaved;
    /** Pedestrian route (profile 2 on the wire; pedestrian colours on the map). */
    public boolean enabled;
    /** Text variant of the direction texts (GuidanceEncoder.buildDirectionText): the distance units, 0 metric. */
    public int variant;
    /** The route preference (0 fastest, 1 shortest); it also steers the guidance driver. */
    public int mode;
    /** Guidance without the label view (no drawing, compact records). */
    public boolean routing;
    /** Greatest distance from the route (map units) still on it; 0 = encoder default. */
    public int limit;
    /** Speed (0.1 m/s) handed to the route follower. */
    public int speed;
    /** Greatest heading difference (degrees) to the link while moving; 0 = encoder default. */
    public int bearing;
}

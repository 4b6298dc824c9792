package inca.connection;

/**
 * The alternative routes of a reversed route request (SessionController.onComplete), handed to
 * the route listener: one RouteLink per alternative with its route model and request.
 */
public final class StatusReport {
    public RouteLink[] routes;
    /** Kind of the request the alternatives answer; MY_VEHICLE shows its first route at once. */
    public byte type;
    /** Bounds of all alternatives (0 maxY, 1 minY, 2 maxX, 3 minX); the screen fills it lazily. */
    public int[] boundingBox;
    /**
     * Kind 2 requests (RouteNode.kind, directions 13 to 15) only show a route and end the session
     * (SessionController phase 0, GuidanceController.onPointSelected): their first route is shown
     * at once.
     */
    public static final byte MY_VEHICLE = 2;
    /** When the alternatives arrived (System.currentTimeMillis). */
    private final long created = System.currentTimeMillis();

    /**
     * true while the alternatives can still be driven: every route is loaded and none is older
     * than the cache time the server gave it.
     */
    public final boolean isValid() {
        if (routes == null || routes.length == 0) {
            return false;
        }
        long age = System.currentTimeMillis() - created;
        for (int i = 0; i < routes.length; i++) {
            RouteModel route = routes[i].route;
            if (route == null || !route.routeLine.isReady() || age > route.cacheTimeout) {
                return false;
            }
        }
        return true;
    }
}

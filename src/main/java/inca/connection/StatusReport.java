package inca.connection;

/**
 * The alternative routes of a reversed route request (SessionController.onComplete), handed to
 * the route listener: one RouteLink per alternative with its route model and request.
 */
public final class StatusReport {
    public RouteLink[] links;
    /** When the alternatives arrived (System.currentTimeMillis). */
    private final long created = System.currentTimeMillis();

    /**
     * true while the alternatives can still be driven: every route is loaded and none is older
     * than the cache time the server gave it.
     */
    public final boolean isValid() {
        if (links == null || links.length == 0) {
            return false;
        }
        long age = System.currentTimeMillis() - created;
        for (int i = 0; i < links.length; i++) {
            RouteModel route = links[i].route;
            if (route == null || !route.routeLine.isReady() || age > route.cacheTimeout) {
                return false;
            }
        }
        return true;
    }
}

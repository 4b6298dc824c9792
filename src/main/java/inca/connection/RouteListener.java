package inca.connection;

/**
 * Receives the events of a navigation session: route request progress and results from
 * SessionController, and the per-fix guidance events from StreamController. Implemented by the
 * guidance controller.
 */
public interface RouteListener {

    /** A kind 2 route ended the session. */
    public void onCancelled();

    /** The route was taken up again after the session closed its channels. */
    public void onResumed();

    /** A route model is complete (main channel or one alternative). */
    public void onNodeSelected(RouteModel route);

    /** A route request failed with this status code and server message. */
    public void onStatusMessage(byte code, String message);

    /** The server started sending routes (reply code 44). */
    public void onRouteStarted();

    /** Step 0 route header read, 1 route data started, 2 route data section added. */
    public void onStepChanged(RouteModel route, int step);

    /** The alternatives of a reversed request. */
    public void onResultReady(StatusReport report);

    /** The answer to a traffic update while guiding: a new route, alternatives or a traffic change. */
    public void onRouteUpdated(boolean rerouting, StatusReport result, boolean trafficChanged);

    /** The route of a reroute task (mode 1) arrived. */
    public void onNodeRemoved(RouteModel route);

    /** The destination was reached; side is the destination side code of the last link. */
    public void onProgress(int side);

    /** The vehicle left the route (the lost notice went out). */
    public void onPaused();

    /** A new guidance packet was copied into the session's output packet. */
    public void onFinished();
}

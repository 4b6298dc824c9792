package inca.connection;

/**
 * One maneuver of a route's itinerary (RouteModel.segmentStack), built by ItineraryWorker: where
 * it is (flag = metres left to the destination there), the distance to it from the vehicle, its
 * turn kind, the streets it leaves and leads into and the direction text shown for it.
 */
public final class RouteResult {
    /** Metres left to the destination at the maneuver. */
    public int flag;
    /** Metres from the vehicle (or the route start) to the maneuver. */
    public int distance;
    /** Turn kind (GuidanceEncoder direction codes). */
    public int kind;
    /** Street name after the maneuver. */
    public String destination = "";
    /** Street name before the maneuver. */
    public String label;
    public String text;
    /** Seconds left to the destination at the maneuver. */
    public int duration;
    /** Route link of the maneuver. */
    public int stepIndex;
    /** Packed map coordinate (RouteWalker packing) of the maneuver. */
    public long timestamp;
}

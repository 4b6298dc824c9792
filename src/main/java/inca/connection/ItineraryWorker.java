package inca.connection;

import app.guidance.GuidanceEncoder;
import app.route.RouteBlock;
import app.route.RouteSink;
import app.route.RouteState;
import app.route.RouteWalker;
import app.text.font.BitmapFontBase;

/**
 * Background builder of a route's itinerary: walks the route links from the start of the route
 * and puts one RouteResult per maneuver (a link left with a turn kind) into the route's
 * segment stack, in route order. Started when the session takes up a route, cancelled when the
 * route is released.
 */
final class ItineraryWorker implements Runnable {
    /** Links walked at most (a broken chain must not loop for ever). */
    private static final int MAX_LINKS = 10000;

    private final RouteModel route;
    private volatile boolean cancelled;

    ItineraryWorker(RouteModel route) {
        this.route = route;
    }

    final void start() {
        new Thread(this, "itinerary").start();
    }

    final void cancel() {
        cancelled = true;
    }

    public final void run() {
        RouteSink data = route.routeLine;
        RouteState node = new RouteState();
        RouteBlock block = new RouteBlock();
        int variant = route.routeConfig != null && route.routeConfig.options != null ? route.routeConfig.options.variant : 0;
        // a route for directions is taken up at its header: its links are walked once it is complete
        while (!data.isClosed() && !cancelled) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
        int total = data.size();
        int links = 0;
        // each row's distance runs from the maneuver before it (the first row's from the start)
        int previous = total;
        for (int link = data.getOffset(); link != 0 && !cancelled && links < MAX_LINKS; link = data.readUnsigned(link), links++) {
            // the turn kind of a link is the maneuver at its end, where the next link starts (as
            // the guidance layouter reads it); 0 = none
            if (data.setState(link, node) != 1 || node.startX == 0) {
                continue;
            }
            int next = data.readUnsigned(link);
            RouteResult result = new RouteResult();
            result.stepIndex = next == 0 ? link : next;
            result.kind = node.startX;
            result.flag = next == 0 ? 0 : data.readSigned(next);
            result.duration = node.rank;
            result.distance = previous - result.flag;
            // the street left is the link's own, the street entered the next link's
            if (data.updateItem(link, block) == 1) {
                result.label = GuidanceEncoder.buildRouteLabel(GuidanceEncoder.selectPreferredEntry(block), null, null);
            }
            if (next != 0 && data.updateItem(next, block) == 1) {
                result.destination = GuidanceEncoder.buildRouteLabel(GuidanceEncoder.selectPreferredEntry(block), null, null);
            }
            // first point in the direction of travel of the link the maneuver starts
            result.timestamp = RouteWalker.packClamped(data.readHalf(result.stepIndex), data.readLong(result.stepIndex));
            result.text = BitmapFontBase.normalizeName(GuidanceEncoder.buildDirectionText(result.kind, result.distance, result.destination, result.label, variant));
            previous = result.flag;
            if (!cancelled) {
                route.segmentStack.add(result);
            }
        }
    }
}

package inca.connection;

import app.core.cell.CellInfo;
import app.core.io.Context;
import app.location.LocationSource;
import app.route.RouteSink;
import app.route.RouteState;
import app.route.SegmentIterator;
import inca.navigation.NavigationListener;

/**
 * Path helpers on the route data, and the emulator's demo fix source.
 *
 * <p>findShortestPath searches the links of the route data from one link to another (LocalRerouter
 * redraws the route between two points of it). getRoute gives the position fixes of the
 * emulator's location source while demo playback is on (PositionEngine).
 */
public final class RoutePlanner {
    private final Context context;
    private final NavigationListener listener;
    private LocationSource source;
    private final CellInfo fix = new CellInfo();

    public RoutePlanner(Context context, NavigationListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * The latest valid fix of the context's location source, null while it has none. The source
     * is opened on the first call, which the listener hears as onHome.
     */
    public final CellInfo getRoute() {
        if (source == null) {
            source = context.getLocationProvider();
            if (source == null) {
                return null;
            }
            source.start(0);
            if (listener != null) {
                listener.onHome();
            }
        }
        if (source.getFixCount() == 0) {
            return null;
        }
        CellInfo result = new CellInfo();
        source.copyFixInto(result);
        return result.state == 1 ? result : null;
    }

    /**
     * Cheapest chain of links from startLink (from offset startOffset on it, -1 = the whole link)
     * to endLink (up to offset endOffset), following the branch links of the route nodes, at most
     * budget links deep. Branches marked closed are not taken when oneWay is set. An empty
     * iterator when no chain is found.
     */
    public static SegmentIterator findShortestPath(RouteSink route, int startLink, int startOffset, int endLink, int endOffset, int budget, boolean oneWay) {
        RouteStep start = new RouteStep(startLink, -startOffset, null);
        if (startLink == endLink) {
            return new RouteIterator(start, endOffset);
        }
        RouteStep[] frontier = {start};
        int[] costs = {0};
        RouteStep best = null;
        int bestCost = Integer.MAX_VALUE;
        RouteState node = new RouteState();
        for (int depth = 0; depth < budget && frontier.length > 0; depth++) {
            RouteStep[] nextFrontier = new RouteStep[0];
            int[] nextCosts = new int[0];
            for (int f = 0; f < frontier.length; f++) {
                RouteStep step = frontier[f];
                if (route.setState(step.id, node) != 1) {
                    continue;
                }
                int cost = costs[f] + route.getColumnOffset(step.id);
                if (cost >= bestCost) {
                    continue;
                }
                for (int i = 0; i < node.capacity; i++) {
                    int branch = node.distances[i];
                    if (branch == 0 || (oneWay && node.closedFlags[i]) || visited(step, branch)) {
                        continue;
                    }
                    RouteStep reached = new RouteStep(branch, 0, step);
                    if (branch == endLink) {
                        if (cost < bestCost) {
                            best = reached;
                            bestCost = cost;
                        }
                        continue;
                    }
                    RouteStep[] grownSteps = new RouteStep[nextFrontier.length + 1];
                    int[] grownCosts = new int[nextCosts.length + 1];
                    System.arraycopy(nextFrontier, 0, grownSteps, 0, nextFrontier.length);
                    System.arraycopy(nextCosts, 0, grownCosts, 0, nextCosts.length);
                    grownSteps[nextFrontier.length] = reached;
                    grownCosts[nextCosts.length] = cost;
                    nextFrontier = grownSteps;
                    nextCosts = grownCosts;
                }
            }
            frontier = nextFrontier;
            costs = nextCosts;
        }
        return new RouteIterator(best, endOffset);
    }

    /** true when the chain ending at step already passes link (either direction). */
    private static boolean visited(RouteStep step, int link) {
        for (RouteStep s = step; s != null; s = s.next) {
            if (s.id == link || s.id == -link) {
                return true;
            }
        }
        return false;
    }
}

package app.playback;

import app.core.cell.CellInfo;
import app.location.LocationSource;
import app.lookup.SegmentMath;
import app.route.RouteBlock;
import app.route.RouteSink;
import app.route.RouteWalker;
import app.support.Resettable;

/**
 * Demo position source: drives along the loaded route from its start to the destination at a
 * steady speed and produces one fix a second (PositionEngine uses it in demo mode). reset() puts
 * the vehicle back to the start of the route.
 */
public final class PlaybackSource implements LocationSource, Resettable, Runnable {
    private static final int PERIOD_MS = 1000;
    /** Speeds in 0.1 m/s: 50 km/h by car, 5 km/h on foot. */
    private static final int CAR_SPEED = 139;
    private static final int WALK_SPEED = 14;

    private final RouteSink route;
    private final int speed;
    private final Object lock = new Object();
    private final CellInfo fix = new CellInfo();
    private final RouteBlock block = new RouteBlock();
    private int fixCount;
    private int status;
    private volatile boolean running;
    /** Metres left to the destination, -1 before the first step. */
    private int remaining;
    private int link;

    public PlaybackSource(RouteSink route, boolean pedestrian) {
        this.route = route;
        this.speed = pedestrian ? WALK_SPEED : CAR_SPEED;
        reset();
    }

    /** Back to the start of the route. */
    public final void reset() {
        synchronized (lock) {
            remaining = -1;
            link = 0;
        }
    }

    /**
     * Moves one period along the route and makes a fix there; false while the route is not
     * loaded or no point could be found.
     */
    public final boolean advance() {
        synchronized (lock) {
            if (route == null || !route.isReady()) {
                return false;
            }
            if (remaining < 0) {
                link = route.getOffset();
                remaining = route.readSigned(link) - route.getLimit();
            } else {
                remaining -= speed * PERIOD_MS / 10000;
                if (remaining < 0) {
                    remaining = 0;
                }
            }
            // the link whose stretch holds the position: metres left at its start >= remaining
            int next;
            while (link != 0 && (next = route.readUnsigned(link)) != 0 && route.readSigned(next) >= remaining) {
                link = next;
            }
            if (link == 0 || route.insertItem(link, block) != 1) {
                return false;
            }
            int along = route.readSigned(link) - remaining;
            int[] at = SegmentMath.statsFor(block, link > 0, along);
            int[] ahead = SegmentMath.statsFor(block, link > 0, along + 10);
            if (at == null) {
                return false;
            }
            long geo = RouteWalker.reprojectPoint(at[0], at[1]);
            long now = System.currentTimeMillis();
            fix.reset();
            fix.state = 1;
            fix.quality = 3;
            fix.satellites = 8;
            fix.horizontalAccuracy = 5;
            fix.longitude = RouteWalker.highWord(geo);
            fix.latitude = (int) geo;
            fix.speed = remaining > 0 ? speed : 0;
            if (ahead != null && (ahead[0] != at[0] || ahead[1] != at[1])) {
                // RouteWalker.bearing counts from +y, which points south on the map
                fix.course = (540 - RouteWalker.bearing(at[0], at[1], ahead[0], ahead[1])) % 360;
            }
            fix.timestamp = now;
            fix.time = (int) (now % 86400000L);
            fixCount++;
            return true;
        }
    }

    public final void start(int priority) {
        if (running) {
            return;
        }
        running = true;
        status = 1;
        Thread thread = new Thread(this);
        if (priority > 0) {
            thread.setPriority(priority);
        }
        thread.start();
    }

    public final void run() {
        while (running) {
            advance();
            try {
                Thread.sleep(PERIOD_MS);
            } catch (InterruptedException e) {
            }
        }
    }

    public final void stop() {
        running = false;
        status = 0;
    }

    public final void shutdown() {
        stop();
    }

    public final int getStatus() {
        return status;
    }

    public final int getFixCount() {
        synchronized (lock) {
            return fixCount;
        }
    }

    public final int copyFixInto(CellInfo dest) {
        synchronized (lock) {
            dest.copyFrom(fix);
            return fixCount;
        }
    }
}

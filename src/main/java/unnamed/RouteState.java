package unnamed;

/**
 * Holds three counters that {@link #init()} resets.
 */
public class RouteState extends ReusableState {

    public int distance;
    public int count;
    public int index;

    public final void init() {
        this.count = 0;
        this.distance = 0;
        // index uses -1 as its reset value while the counters start at 0.
        this.index = -1;
    }
}

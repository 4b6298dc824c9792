package unnamed;

/**
 * One progress record of the route data (Buffer): where along the route (start..end offsets) a
 * stretch begins and ends, its current value, step and maximum, plus the traffic details shown
 * for it (description, distance, delay, severity, speed limit).
 */
public final class ProgressState {

    public int current;
    public int start;
    public int end;
    public int step;
    public int max;

    public int count;
    public int distance;
    public int delaySeconds;
    public int severity;
    public int speedLimit;
    public String description;

    public ProgressState() {
        reset();
    }

    /** Clears the record for reuse. */
    public void reset() {
        current = 0;
        start = 0;
        end = 0;
        step = 0;
        max = 0;
        init();
    }

    /** Clears the traffic details. */
    public void init() {
        count = 0;
        distance = -1;
        delaySeconds = 0;
        severity = 0;
        speedLimit = 0;
        description = null;
    }
}

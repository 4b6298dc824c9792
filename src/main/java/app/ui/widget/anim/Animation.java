package app.ui.widget.anim;

/**
 * A time-based int tween: the value runs from a start value to an end value over a duration
 * in milliseconds, measured from start(). A fling instead starts at a velocity (pixels per
 * millisecond) that a constant friction (pixels per millisecond squared) brings to rest.
 */
public final class Animation {
    private static final int LINEAR = 0;
    private static final int FRICTION = 1;

    private final int type;
    private final int from;
    private final int to;
    private final int duration;
    private final float velocity;
    private final float friction;
    private long startTime;
    private int value;

    private Animation(int type, int from, int to, int duration, float velocity, float friction) {
        this.type = type;
        this.from = from;
        this.to = to;
        this.duration = duration;
        this.velocity = velocity;
        this.friction = friction;
        this.value = from;
    }

    /** A linear tween from from to to over duration ms. */
    public static Animation create(int from, int to, int duration) {
        return new Animation(LINEAR, from, to, duration, 0f, 0f);
    }

    public static Animation animateTo(int from, int to, int duration) {
        return create(from, to, duration);
    }

    public static Animation slide(int from, int to, int duration) {
        return create(from, to, duration);
    }

    public static Animation createSegment(int from, int to, int duration) {
        return create(from, to, duration);
    }

    public static Animation createWithSpeed(int from, int to, int duration) {
        return create(from, to, duration);
    }

    public static Animation createReverse(int from, int to, int duration) {
        return create(from, to, duration);
    }

    /**
     * A motion that starts at start with the given velocity and slows down under friction until
     * it stops; it lasts |velocity| / friction ms.
     */
    public static Animation fling(int start, float velocity, float friction) {
        int duration = (int) (Math.abs(velocity) / friction);
        int distance = (int) (velocity * duration / 2);
        return new Animation(FRICTION, start, start + distance, duration, velocity, friction);
    }

    /** Starts (or restarts) the clock. */
    public void start() {
        startTime = System.currentTimeMillis();
        value = from;
    }

    /** True once the duration has passed since start(), or when it was never started. */
    public boolean isFinished() {
        return startTime == 0L || System.currentTimeMillis() - startTime >= duration;
    }

    public boolean isDone() {
        return isFinished();
    }

    /**
     * Brings the value up to the current time and returns whether the motion has finished.
     */
    public boolean step() {
        getValue();
        return isFinished();
    }

    /** The value at the current time. */
    public int getValue() {
        if (startTime == 0L) {
            return value;
        }
        long elapsed = System.currentTimeMillis() - startTime;
        if (elapsed >= duration) {
            value = to;
        } else if (type == FRICTION) {
            float t = elapsed;
            float slow = velocity < 0 ? -friction : friction;
            value = from + (int) (velocity * t - slow * t * t / 2);
        } else {
            value = from + (int) ((long) (to - from) * elapsed / duration);
        }
        return value;
    }

    public int currentValue() {
        return getValue();
    }

    public int getCurrentValue() {
        return getValue();
    }

    public int getPosition() {
        return getValue();
    }

    public int getOffset() {
        return getValue();
    }

    public int getStartValue() {
        return from;
    }
}

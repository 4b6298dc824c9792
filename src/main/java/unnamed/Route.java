package unnamed;

/**
 * Base for a computed route; enabled starts false for every new instance.
 */
public abstract class Route extends ScreenContext {
    public boolean enabled = false;
    public Route(int r, ActionTarget p) {
        super(r, p);
    }

    /** Clears the state every route keeps (the enabled flag); subclasses reset their own. */
    public void reset() {
        enabled = false;
    }

    public abstract boolean isValid();
    public abstract long getDuration();
    public abstract TrafficEvent[] getSegments();
    public abstract int getCount();
    public abstract String getLabel();
}

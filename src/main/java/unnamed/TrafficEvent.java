package unnamed;

/**
 * Traffic event data class for storing traffic incident information.
 */
public final class TrafficEvent
{
    public int type;
    public int fromSegment;
    public int toSegment;
    public int startOffset;
    public int endOffset;
    public int lengthMeters;
    public String description;
    public short severity;
    public int delaySeconds;
    public int speedLimit;

    /**
     * Constructor - initializes traffic event with default values.
     */
    public TrafficEvent() {
        this.reset();
    }

    /**
     * Resets all fields to their default values.
     */
    public final void reset() {
        this.type = 0;
        this.fromSegment = 0;
        this.toSegment = -1;
        this.endOffset = -1;
        this.startOffset = -1;
        this.lengthMeters = -1;
        this.description = null;
        this.severity = 0;
        this.delaySeconds = 0;
        this.speedLimit = 0;
    }

    /**
     * Returns the icon path for a given traffic event type.
     * @param eventType Traffic event type code
     * @return Path to the icon resource, or null for unknown types
     */
    public static String getIconPath( int eventType ) {
        String iconPath = null;

        switch ( eventType ) {
            case 1:
                iconPath = "/i/traffic/accident.png";
                break;
            case 2:
                iconPath = "/i/traffic/closed.png";
                break;
            case 3:
                iconPath = "/i/traffic/general.png";
                break;
            case 4:
                iconPath = "/i/traffic/construction.png";
                break;
            case 5:
                iconPath = "/i/traffic/traffic_high.png";
                break;
            case 6:
                iconPath = "/i/traffic/traffic_low.png";
                break;
            default:
                iconPath = null;
        }

        return iconPath;
    }

}

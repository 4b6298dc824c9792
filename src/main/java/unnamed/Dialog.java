package unnamed;

/**
 * Controller of the GPS data screen (GpsInfoScreen, screen 110, whose handler NavController is one): the GPS fix the screen shows, refreshed from
 * the route state on every tick, the track recorder (none unless one is attached), and the two
 * ways out: finish ends the program as the other controllers' finish does, close leaves the screen.
 */
public class Dialog extends BaseComponent {
    /** The fix shown; flags 0 means no fix. */
    public final SavedState position = new SavedState();
    /** Receives the screen's key presses while a track is recorded; null otherwise. */
    public TrackRecorder recorder;

    public Dialog(int id, ActionTarget owner) {
        super(id, owner);
    }

    /** Takes the current GPS fix. */
    public final void update() {
        this.owner.routeInfo.fillLocation(this.position);
    }

    public void finish() {
        this.owner.close(true);
    }

    public final void close() {
        this.owner.goBack();
    }
}

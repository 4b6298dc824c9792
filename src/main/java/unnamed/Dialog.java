package unnamed;

/**
 * Controller of the GPS data screen (GpsInfoScreen, screen 110, whose handler NavController is one): the GPS fix the screen shows, refreshed from
 * the route state on every tick, the track recorder (none unless one is attached), and the two
 * ways out: finish ends the program as the other controllers' finish does, close sends the fix by SMS.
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

    /** The screen's Send (text 345): the shown fix goes to the SMS send screen (701) as a place, as the place menu's own position; without a fix the screen is left. */
    public final void close() {
        if (this.position.isValid()) {
            DataItem item = new AddressItem((byte) 16);
            Geocoder geocoder = new Geocoder();
            geocoder.resolve(this.position);
            item.value = geocoder.position;
            item.tag = geocoder.name;
            this.owner.showDetail(null, null, item);
        } else {
            this.owner.goBack();
        }
    }
}

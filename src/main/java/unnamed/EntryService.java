package unnamed;

/**
 * Handler 652: sends the saved-place (location sharing) records of LocationShare to the server.
 * It is ready once the factory has activated it.
 */
public final class EntryService extends BaseComponent {

    /** True once the handler is active and records can be sent. */
    public boolean ready;

    public EntryService(int id, ActionTarget owner) {
        super(id, owner);
    }

    public void onActivate() {
        super.onActivate();
        ready = true;
    }

    /** Sends a record; the listener gets the server's answer. urgent sends ahead of the queue. */
    public void send(Record record, Object listener, boolean urgent) {
        owner.getRequestQueue().send(record, listener, urgent ? 10 : 50);
    }
}

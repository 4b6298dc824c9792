package inca.app.traffic;

import app.ui.widget.model.ItemModel;

/**
 * Traffic events of the engine: the list model (TrafficInfo entries) the traffic widgets show and
 * listen to. The engine starts it when the server grants the traffic permission.
 */
public final class TrafficService {
    private final ItemModel events = new ItemModel();
    private boolean running;

    /** The current traffic events (TrafficInfo), empty until events are added. */
    public ItemModel getEvents() {
        return events;
    }

    /** Starts the service; events of an earlier run are dropped. */
    public void start() {
        running = true;
        events.clear();
    }

    public boolean isRunning() {
        return running;
    }
}

package inca.app.traffic;

import app.map.MapObject;
import app.map.Tile;
import app.route.TrafficInfo;
import app.location2.LocationItem;
import app.ui.widget.model.ItemModel;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Traffic events of the engine: the list model (TrafficInfo entries) the traffic widgets show and
 * listen to. The engine starts it when the server grants the traffic permission; from then on the
 * traffic objects of the map tiles (list 111) are its events, those of the zoom last received.
 */
public final class TrafficService {
    private static TrafficService started;
    private final ItemModel events = new ItemModel();
    private final Hashtable byTile = new Hashtable();
    private int zoom = -1;
    private boolean running;

    /** The current traffic events (TrafficInfo), empty until events are added. */
    public ItemModel getEvents() {
        return events;
    }

    /** Starts the service; events of an earlier run are dropped. */
    public void start() {
        running = true;
        events.clear();
        byTile.clear();
        started = this;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * A tile's traffic objects (InfoObjects, null for none) replace its earlier events; a tile of
     * another zoom drops the events of the others. Nothing happens before a service started.
     */
    public static void putTile(Tile tile, MapObject[] objects) {
        if (started != null) {
            started.put(tile, objects);
        }
    }

    private synchronized void put(Tile tile, MapObject[] objects) {
        if (tile.zoom != zoom) {
            zoom = tile.zoom;
            byTile.clear();
            events.clear();
        }
        Integer key = new Integer(tile.hashCode());
        Vector old = (Vector) byTile.remove(key);
        for (int i = events.size() - 1; old != null && i >= 0; i--) {
            if (old.contains(events.elementAt(i))) {
                events.removeItem(i);
            }
        }
        Vector now = new Vector();
        for (int i = 0; objects != null && i < objects.length; i++) {
            LocationItem place = objects[i].getLocation();
            TrafficInfo info = new TrafficInfo();
            // The object's type is its location's short name (InfoObject), its text the name.
            info.endSegment = Integer.parseInt(place.getShortName());
            info.description = place.getFd();
            now.addElement(info);
            events.addItem(info);
        }
        byTile.put(key, now);
    }
}

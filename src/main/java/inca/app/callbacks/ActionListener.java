package inca.app.callbacks;

import app.location2.LocationItem;

/**
 * Told when a location lookup (PositionMessage) ends: the engine and the address book call
 * onLocationChanged when the item was resolved, onLocationFailed when the lookup failed.
 */
public interface ActionListener {
    void onLocationChanged(LocationItem item);

    void onLocationFailed(LocationItem item);
}

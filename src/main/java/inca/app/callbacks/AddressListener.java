package inca.app.callbacks;

import app.location2.LocationItem;

/**
 * Told when the "more info" request of a location (NestedMessage) has been answered and its
 * details read into the item.
 */
public interface AddressListener {
    void onDetails(LocationItem item);
}

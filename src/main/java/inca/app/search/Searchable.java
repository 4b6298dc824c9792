package inca.app.search;

/**
 * A results screen that the map view switches on while the map is idle at a zoom level where
 * its results can be shown, and off again while the map moves (MapView.configure).
 */
public interface Searchable {

    void setActive(boolean active);
}

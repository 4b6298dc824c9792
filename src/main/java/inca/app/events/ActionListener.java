package inca.app.events;

/**
 * Marks a screen that listens to the map view's cursor: the base map screen passes itself to
 * MapView.setCursorListener while it is shown.
 */
public interface ActionListener {
}

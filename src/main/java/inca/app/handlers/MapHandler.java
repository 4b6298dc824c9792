package inca.app.handlers;

/**
 * Marks the map renderer (MapView) as the object that handles the map's drawing and input.
 */
public interface MapHandler {
}

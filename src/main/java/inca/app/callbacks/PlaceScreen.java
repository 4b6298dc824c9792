package inca.app.callbacks;

/**
 * A screen that picks or shows a place (route planner, place picker, navigation). The engine
 * remembers the one in use (PolarisApp.setPlaceScreen) so that other screens can return to it.
 */
public interface PlaceScreen {
}

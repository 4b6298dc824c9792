package inca.app.callbacks;

import app.location2.LocationItem;

/**
 * A screen that picks or shows a place (route planner, place picker, navigation). The engine
 * remembers the one in use (PolarisApp.setPlaceScreen) so that other screens can return to it.
 */
public interface PlaceScreen {
    /** Hands the place picked on another screen (e.g. My places) to this screen. */
    void onPlaceSelected(LocationItem item);

    /** The screen above it was left after a choice of its own (e.g. a country); may be ignored. */
    void onBack();
}

package inca.app.traffic;

import app.location2.LocationItem;

/**
 * Engine core state shared with the traffic widgets: the settings (traffic service and source)
 * and the position item whose distance the keypad traffic widget reads.
 */
public final class EngineCore {
    public final EngineSettings settings = new EngineSettings();
    public LocationItem position;
}

package inca.app.detail;

import app.location2.LocationItem;
import app.ui.layout.BaseScreen;

/**
 * An action a details layout names by class (payload "class;type", command 27 in DetailsScreen):
 * the class is loaded by reflection and handed the message type, the shown place and the screen
 * that opened it.
 */
public interface DetailListener {

    void init(String kind, LocationItem place, BaseScreen source);
}

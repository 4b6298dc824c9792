/*
 * Callback interface taking either a message string or an array of location items.
 */
package inca.navigation;

import app.location2.LocationItem;

public interface MessageListener {
    void showMessage(String message);

    void showItems(LocationItem[] items);
}

package app.core.io;

import app.location2.LocationItem;

/**
 * Lifecycle plus navigation: start, stop, pause, item selection and index stepping.
 */
public interface Controller {

    void onStart();

    void onStop();

    void onPause();
    
    boolean select(LocationItem item, boolean flag);

    byte getMode();

    void setIndex(int index);

    void next();

    void previous();
}

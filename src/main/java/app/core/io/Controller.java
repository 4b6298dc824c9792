package app.core.io;

import app.location2.LocationItem;

/**
 * Lifecycle plus navigation: start, stop, pause, item selection and index stepping.
 */
public interface Controller {

    void onMapMoveStarted();

    void onMapMoveFinished();

    void showPendingBubble();

    void onPause();
    
    boolean selectPlace(LocationItem item, boolean flag);

    byte getState();

    void onZoomLevel(int index);

    void stopFollowing();

    void onFindMeRelease();
}

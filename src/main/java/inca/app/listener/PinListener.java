package inca.app.listener;

/**
 * Told by a PinMarker when its drop animation has finished (or could not run), so that the
 * owner redraws the pin with its static icon.
 */
public interface PinListener {

    void notifyChanged();
}

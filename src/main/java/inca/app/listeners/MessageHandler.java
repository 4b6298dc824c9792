package inca.app.listeners;

/**
 * The screen shown while a route is being set up (PolarisApp.currentScreen): guidance reports a
 * failure through showMessage (a dialog) and progress text through setMessage.
 */
public interface MessageHandler {
    void showMessage(String text);

    void setMessage(String text);
}

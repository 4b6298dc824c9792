package inca.app.gui.touch.screens.bluetooth;

/**
 * Notified when the language selection screen closes.
 */
public interface LanguageSelectListener {
    /**
     * Called once from applySelection; the screen then forgets its listener.
     */
    void onClose();
}

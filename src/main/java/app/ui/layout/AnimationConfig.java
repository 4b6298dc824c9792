package app.ui.layout;

import app.ui.widget.style.ConfigStore;

/**
 * Looks up animation durations. Animations can be turned off globally.
 */
public final class AnimationConfig {
    /**
     * When true, every lookup returns 0 without reading the config store.
     */
    public static boolean disableAnimations = false;

    public static int getAnimDuration(String property) {
        if (disableAnimations) {
            return 0;
        }
        // Reads the "animDuration" value stored for the given animation name.
        return ConfigStore.getInstance().getInt(property, "animDuration");
    }
}

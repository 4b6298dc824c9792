package app.ui.layout;

/**
 * Names of the available themes.
 */
public final class ThemeNames {
    /**
     * Holds a single theme name, so index 0 is the only valid entry.
     */
    public static final String[] themeNames = {"main_theme"
    };
}

package app.view;

/**
 * The demonstration zoom setting in percent (0, 25, 50, ...), chosen in the developer settings
 * screen.
 */
public final class ZoomLevel {
    public static int percent;

    private ZoomLevel() {
    }
}

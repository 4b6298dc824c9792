package unnamed;

/**
 * Marks a screen that follows the guidance state (NavigationScreen2).
 */
public interface ScreenListener {
}

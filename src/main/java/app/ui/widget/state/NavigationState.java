package app.ui.widget.state;

/**
 * Navigation state the toolkit shares with its screens. mode is the navigation mode the
 * inactivity timer pushes (0 active, -128 after the session timeout).
 */
public final class NavigationState {
    public byte mode;
}

package unnamed;

/**
 * The part of the server map image shown on the route screen and the cursor position on it.
 */
public final class MapViewport {
}

package unnamed;

/**
 * Screen 208/210 of the screen factory (GameSettings). Nothing in the tree but the factory refers to
 * it, so it has no content of its own: it is the plain screen frame with its handler.
 */
public final class PlaceScreen extends Widget {

    private final ScreenContext handler;

    public PlaceScreen(int id, ScreenContext handler) {
        super(id, null);
        this.handler = handler;
    }
}

package unnamed;

/**
 * Screen 110 of the screen factory (GameSettings). Nothing in the tree but the factory refers to
 * it, so it has no content of its own: it is the plain screen frame with its handler.
 */
public final class PositionScreen extends Widget {

    private final ScreenContext handler;

    public PositionScreen(int id, ScreenContext handler) {
        super(id, null);
        this.handler = handler;
    }
}

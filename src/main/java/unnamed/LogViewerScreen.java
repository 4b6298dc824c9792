package unnamed;

/**
 * Screen 404 of the screen factory (GameSettings). Nothing in the tree but the factory refers to
 * it, so it has no content of its own: it is the plain screen frame with its handler.
 */
public final class LogViewerScreen extends Widget {

    private final ScreenContext handler;

    public LogViewerScreen(int id, ScreenContext handler) {
        super(id, null);
        this.handler = handler;
    }
}

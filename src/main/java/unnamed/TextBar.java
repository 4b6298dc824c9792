package unnamed;

/**
 * The right soft key of GameScreen's text-entry bar (PageView's mode 3, GameScreen's -15): it ends
 * the typing of the shown screen, as Return does. The text stays in its field and the bar shows
 * the screen's commands again. Nothing of it stays open, so active stays false and update, which
 * GameScreen calls after each frame while it is set, has nothing to do.
 */
public final class TextBar {

    /** Never set: the key leaves nothing open. */
    public boolean active;

    public TextBar(GameScreen screen) {
    }

    /** Ends the shown screen's typing. */
    public void openList() {
        Widget shown = GameScreen.masterControl.getCurrentScreen();
        if (shown != null) {
            shown.endInput();
        }
    }

    public void update() {
    }
}

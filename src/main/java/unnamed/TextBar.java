package unnamed;

/**
 * The list of special characters GameScreen offers in text-entry mode (opened with the right soft
 * key): while it is open (active) the input method's punctuation row is offered on the soft-key
 * bar and every drawn frame keeps the bar up to date.
 */
public final class TextBar {

    private final GameScreen screen;

    /** True while the list is open. */
    public boolean active;

    public TextBar(GameScreen screen) {
        this.screen = screen;
    }

    /** Opens the list, or closes it when it is open. */
    public void openList() {
        active = !active;
        screen.frameDirty = true;
        screen.repaintAll();
    }

    /** Called after each drawn frame while open: the list closes when text entry has ended. */
    public void update() {
        if (active && !screen.isTextMode()) {
            active = false;
            screen.frameDirty = true;
        }
    }
}

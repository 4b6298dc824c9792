package unnamed;

/**
 * Handler 5 of the screen factory (GameSettings). Nothing in the tree but the factory refers to
 * it, so it adds nothing to the handler base.
 */
public final class ActionArgs extends ScreenContext {

    public ActionArgs(int id, ActionTarget owner) {
        super(id, owner);
    }
}

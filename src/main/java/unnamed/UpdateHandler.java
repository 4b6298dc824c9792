package unnamed;

/**
 * Handler 102 of the screen factory (GameSettings). Nothing in the tree but the factory refers to
 * it, so it adds nothing to the handler base.
 */
public final class UpdateHandler extends ScreenContext {

    public UpdateHandler(int id, ActionTarget owner) {
        super(id, owner);
    }
}

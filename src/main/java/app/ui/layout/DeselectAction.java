package app.ui.layout;

import app.ui.widget.Command;
import app.ui.widget.event.CommandEvent;

/**
 * Action that re-enables the screen and pops it from the screen stack.
 */
final class DeselectAction extends Command {
    DeselectAction(String label) {
        super(label);
    }

    /**
     * The screen is re-enabled before it is popped from the stack.
     */
    public final void dispatch(CommandEvent evt) {
        BaseScreen.setInputEnabled(true);
        ScreenStack.popScreen(true);
    }
}

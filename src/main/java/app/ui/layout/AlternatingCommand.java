/*
 * Wraps two commands as one widget that swaps between them on each dispatch. A boolean flag picks
 * the active command. Label, style and content are read from the inactive command, and priority
 * from the active one. Dispatch flips the flag before running the newly active command, so the
 * command whose label was on show is the one that runs, and the other label appears afterwards.
 */
package app.ui.layout;

import app.ui.widget.ToolkitImage;
import app.ui.widget.event.CommandEvent;

public final class AlternatingCommand extends BorderedWidget {

    private boolean toggled;
    private boolean disabled;
    private BorderedWidget firstCommand;
    private BorderedWidget secondCommand;
    private Object target;
    
    public AlternatingCommand(int priority, BorderedWidget firstCommand, BorderedWidget secondCommand) {
        this(priority, firstCommand, secondCommand, false);
        this.toggled = false;
        this.disabled = false;
        this.target = null;
    }

    private AlternatingCommand(int priority, BorderedWidget firstCommand, BorderedWidget secondCommand, boolean disabled) {
        super(firstCommand.getLabel(), priority);
        this.firstCommand = null;
        this.secondCommand = null;
        if (firstCommand == null || secondCommand == null) {
            throw new IllegalArgumentException("command is null");
        } else {
            this.firstCommand = firstCommand;
            this.secondCommand = secondCommand;
            this.disabled = false;
            return;
        }
    }

    public final String getLabel() {
        return getInactiveCommand().getLabel();
    }

    public final void dispatch(CommandEvent event) {
        if (!disabled) {
            // Flipping before the lookup makes the previously inactive command run. From the
            // initial false state the second command is dispatched, and the label then shows the
            // first. While disabled, nothing flips or runs.
            toggled = !toggled;
            getActiveCommand().dispatch(event);
        }
    }

    public final ToolkitImage getStyle() {
        return getInactiveCommand().getStyle();
    }

    public final boolean toggle(boolean flag) {
        // Changes state only when the flag equals the given value. With toggled false,
        // toggle(false) sets it true and returns true, while toggle(true) does nothing and returns
        // false.
        if (toggled == flag) {
            toggled = !flag;
            return true;
        } else {
            return false;
        }
    }

    /** Puts the pair on a given variant: true makes the second command the active one. */
    public final void setAlternate(boolean second) {
        toggled = second;
    }

    private BorderedWidget getActiveCommand() {
        return !toggled ? firstCommand : secondCommand;
    }

    private BorderedWidget getInactiveCommand() {
        return !toggled ? secondCommand : firstCommand;
    }

    public final int getPriority() {
        return getActiveCommand().getPriority();
    }

    public final Object getContent() {
        return getInactiveCommand().getContent();
    }

}

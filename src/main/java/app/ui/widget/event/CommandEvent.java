package app.ui.widget.event;

import app.ui.widget.Command;

/**
 * The event of a fired command (soft key, button press, menu entry). It names its source (the
 * command itself, or the component that fired) and the command, if any. The first handler that
 * deals with it consumes it, and later handlers skip consumed events.
 */
public class CommandEvent {
    private Object source;
    private Command command;
    private int keyCode;
    private boolean consumed;

    /** The command is also the source. */
    public CommandEvent(Command command) {
        this(command, command);
    }

    /** A command fired by a key; the command is the source. */
    public CommandEvent(Command command, int keyCode) {
        this(command, command);
        this.keyCode = keyCode;
    }

    /** Fired by a component that carries no command. */
    public CommandEvent(Object source) {
        this(source, null);
    }

    public CommandEvent(Object source, Command command) {
        this.source = source;
        this.command = command;
    }

    /** Null when the source carries no command. */
    public Command getCommand() {
        return this.command;
    }

    public Object getSource() {
        return this.source;
    }

    public void consume() {
        this.consumed = true;
    }

    public boolean isConsumed() {
        return this.consumed;
    }
}

package app.ui.widget.event;

/**
 * Receives fired commands that the command itself did not consume (screens, menus, buttons'
 * owners).
 */
public interface CommandListener {
    void onCommand(CommandEvent event);
}

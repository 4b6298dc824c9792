package app.ui.widget;

import app.ui.widget.event.CommandEvent;

/**
 * A user action offered by a screen (soft key, button, menu entry): a label, an optional icon and
 * an app-level id. When the command fires, dispatch(CommandEvent) runs first; the screen's
 * listener gets the event only if dispatch left it unconsumed. Subclasses override dispatch to
 * act on their own.
 */
public class Command {
    private String label;
    private ToolkitImage icon;
    private int id;

    public Command(String label) {
        this(label, null, 0);
    }

    public Command(String label, int id) {
        this(label, null, id);
    }

    public Command(String label, ToolkitImage icon) {
        this(label, icon, 0);
    }

    public Command(String label, ToolkitImage icon, int id) {
        this.label = label;
        this.icon = icon;
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    /** The id given at construction (AlternatingCommand calls it its priority). */
    public int getPriority() {
        return this.id;
    }

    public String getLabel() {
        return this.label;
    }

    /** The icon; null when the command has none. */
    public ToolkitImage getStyle() {
        return this.icon;
    }

    /**
     * The command's own action, run before any listener sees the event. Consume the event to keep
     * it from the listeners. The base command does nothing.
     */
    public void dispatch(CommandEvent event) {
    }

    public String toString() {
        return this.label;
    }
}

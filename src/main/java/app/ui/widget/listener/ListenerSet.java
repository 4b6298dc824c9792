package app.ui.widget.listener;

import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;

import java.util.Vector;

/**
 * The command listeners of one component (a button, a list item) and the firing of its events:
 * the listeners get the event in the order they were added, then the event's command acts, as
 * long as nobody consumed it.
 */
public final class ListenerSet {
    private Vector listeners = new Vector();

    public ListenerSet() {
    }

    /**
     * A null listener (an item built without one) is ignored, and so is one already in the set
     * (ComponentBuilder adds the host's listener again to inactive items).
     */
    public void add(CommandListener listener) {
        if (listener != null && !this.listeners.contains(listener)) {
            this.listeners.addElement(listener);
        }
    }

    /** Fires the event. */
    public void setEvent(CommandEvent event) {
        for (int i = 0; i < this.listeners.size() && !event.isConsumed(); i++) {
            ((CommandListener) this.listeners.elementAt(i)).onCommand(event);
        }
        if (event.getCommand() != null && !event.isConsumed()) {
            event.getCommand().dispatch(event);
        }
    }
}

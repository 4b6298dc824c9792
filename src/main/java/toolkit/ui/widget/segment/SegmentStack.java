package toolkit.ui.widget.segment;

import java.util.Vector;

/**
 * Ordered list of route segments (itinerary entries) shared between the worker that fills it and
 * the readers that drop the passed ones from its front. All methods are synchronized.
 */
public final class SegmentStack {
    private final Vector items = new Vector();

    public final synchronized int size() {
        return items.size();
    }

    public final synchronized Object get(int index) {
        return items.elementAt(index);
    }

    public final synchronized void remove(int index) {
        items.removeElementAt(index);
    }

    public final synchronized void add(Object item) {
        items.addElement(item);
    }

    public final synchronized void clear() {
        items.removeAllElements();
    }
}

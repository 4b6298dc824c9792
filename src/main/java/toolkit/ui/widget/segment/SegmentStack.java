package toolkit.ui.widget.segment;

import app.ui.widget.model.ItemModel;

/**
 * Ordered list of route segments (itinerary entries) shared between the worker that fills it and
 * the readers that drop the passed ones from its front. It is also the itinerary list model the
 * guidance screens show and select in, so adding and removing tell the model's listeners. All
 * methods are synchronized.
 */
public final class SegmentStack extends ItemModel {

    public final synchronized int size() {
        return super.size();
    }

    public final synchronized Object get(int index) {
        return getItem(index);
    }

    public final synchronized void remove(int index) {
        removeItem(index);
    }

    public final synchronized void add(Object item) {
        addItem(item);
    }

    public final synchronized void clear() {
        super.clear();
    }
}

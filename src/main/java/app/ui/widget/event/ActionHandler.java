package app.ui.widget.event;

/**
 * Data-changed listener of a list model or text component: called after the content changed.
 * type tells what happened (0 an item was removed, 1 an item was added, anything else: changed);
 * index is the item concerned.
 */
public interface ActionHandler {
    void onItemsChanged(int type, int index);
}

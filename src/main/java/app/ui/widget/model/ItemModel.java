package app.ui.widget.model;

import app.ui.widget.event.ActionHandler;
import app.ui.widget.event.Movable;

import java.util.Vector;

/**
 * Default list model: the items in a Vector plus one selected index. Adding, inserting,
 * replacing and removing items tell the data-changed listeners (type 1 inserted, 2 updated,
 * 0 removed, and the index); a new selection tells the selection listeners (old and new index).
 */
public class ItemModel implements ListModel {
    /** Change types passed to the data-changed listeners. */
    public static final int REMOVED = 0;
    public static final int INSERTED = 1;
    public static final int CHANGED = 2;

    protected Vector items;
    private int selectedIndex;
    private final Vector dataListeners = new Vector();
    private final Vector selectionListeners = new Vector();

    public ItemModel() {
        this(new Vector());
    }

    /** A model over a copy of the array. */
    public ItemModel(Object[] array) {
        this(new Vector());
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                items.addElement(array[i]);
            }
        }
        selectedIndex = items.size() > 0 ? 0 : -1;
    }

    /** A model over the given vector (not copied). */
    public ItemModel(Vector items) {
        this.items = items == null ? new Vector() : items;
        this.selectedIndex = this.items.size() > 0 ? 0 : -1;
    }

    // ------------------------------------------------------------------ size and items

    /** Number of items; every size alias reads it. */
    public int getItemCount() {
        return items.size();
    }

    public int getSize() {
        return getItemCount();
    }

    public int size() {
        return getItemCount();
    }

    public int getCount() {
        return getItemCount();
    }

    public Object getItem(int index) {
        if (index < 0 || index >= items.size()) {
            return null;
        }
        return items.elementAt(index);
    }

    public Object getElementAt(int index) {
        return getItem(index);
    }

    public Object elementAt(int index) {
        return getItem(index);
    }

    public void addItem(Object item) {
        items.addElement(item);
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        fireDataChanged(INSERTED, items.size() - 1);
    }

    public void insertItem(int index, Object item) {
        items.insertElementAt(item, index);
        if (selectedIndex < 0) {
            selectedIndex = 0;
        } else if (index <= selectedIndex && items.size() > 1) {
            selectedIndex++;
        }
        fireDataChanged(INSERTED, index);
    }

    public void setItem(int index, Object item) {
        items.setElementAt(item, index);
        fireDataChanged(CHANGED, index);
    }

    /** Removes the item at index; a selection past the end moves to the new last item. */
    public void removeItem(int index) {
        items.removeElementAt(index);
        if (index < selectedIndex) {
            selectedIndex--;
        }
        if (selectedIndex >= items.size()) {
            selectedIndex = items.size() - 1;
        }
        fireDataChanged(REMOVED, index);
    }

    public void clear() {
        for (int i = items.size() - 1; i >= 0; i--) {
            items.removeElementAt(i);
            fireDataChanged(REMOVED, i);
        }
        selectedIndex = -1;
    }

    // ------------------------------------------------------------------ selection

    /** Selected index; every selection getter reads it. */
    public int getCurrentIndex() {
        return selectedIndex;
    }

    public int getSelectedIndex() {
        return getCurrentIndex();
    }

    public int getIndex() {
        return getCurrentIndex();
    }

    public int getSelectionCount() {
        return selectedIndex >= 0 && selectedIndex < getItemCount() ? 1 : 0;
    }

    public void setSelectedIndex(int index) {
        int old = selectedIndex;
        selectedIndex = index;
        if (old != index) {
            fireSelectionChanged(old, index);
        }
    }

    public void setIndex(int index) {
        setSelectedIndex(index);
    }

    public void setSelected(int index) {
        setSelectedIndex(index);
    }

    public void select(int index) {
        setSelectedIndex(index);
    }

    // ------------------------------------------------------------------ listeners

    public void addListener(ActionHandler l) {
        if (!dataListeners.contains(l)) {
            dataListeners.addElement(l);
        }
    }

    public void removeListener(ActionHandler l) {
        dataListeners.removeElement(l);
    }

    public void addListener(Movable l) {
        addObserver(l);
    }

    public void addObserver(Movable l) {
        if (!selectionListeners.contains(l)) {
            selectionListeners.addElement(l);
        }
    }

    public void removeObserver(Movable l) {
        selectionListeners.removeElement(l);
    }

    /** Tells the data-changed listeners; a copy is walked so a listener may deregister. */
    protected void fireDataChanged(int type, int index) {
        Object[] ls = new Object[dataListeners.size()];
        dataListeners.copyInto(ls);
        for (int i = 0; i < ls.length; i++) {
            ((ActionHandler) ls[i]).onItemsChanged(type, index);
        }
    }

    protected void fireSelectionChanged(int oldIndex, int newIndex) {
        Object[] ls = new Object[selectionListeners.size()];
        selectionListeners.copyInto(ls);
        for (int i = 0; i < ls.length; i++) {
            ((Movable) ls[i]).onSelectionChanged(oldIndex, newIndex);
        }
    }
}

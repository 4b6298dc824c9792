package app.ui.widget.model;

import app.ui.widget.event.ActionHandler;
import app.ui.widget.event.Movable;

/**
 * Data of a list view: the items, the selected index and the listeners that the model tells
 * about changes. Data-changed listeners get (type, index) with type 1 inserted, 2 updated,
 * 0 removed; selection listeners get (oldIndex, newIndex). ItemModel is the default
 * implementation.
 */
public interface ListModel {
    /** Number of items. */
    int getSize();

    int size();

    int getCount();

    /** Item at index, or null when out of range. */
    Object getItem(int index);

    Object getElementAt(int index);

    Object elementAt(int index);

    /** Selected index, -1 when nothing is selected. */
    int getSelectedIndex();

    int getCurrentIndex();

    int getIndex();

    /** Number of selected items (0 or 1). */
    int getSelectionCount();

    /** Selects index and tells the selection listeners when it changes. */
    void setSelectedIndex(int index);

    void setIndex(int index);

    void setSelected(int index);

    void select(int index);

    /** Appends an item and tells the data-changed listeners. */
    void addItem(Object item);

    /** Removes every item, telling the listeners about each removal. */
    void clear();

    void addListener(ActionHandler l);

    void removeListener(ActionHandler l);

    /** Registers a selection listener. */
    void addListener(Movable l);

    void addObserver(Movable l);

    void removeObserver(Movable l);
}

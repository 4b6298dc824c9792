package app.ui.widget.model;

import app.ui.widget.Component;
import app.ui.widget.ListComponent;

/**
 * Cell renderer of a list: gives the component that paints one row.
 */
public interface Listener {
    /** The component showing value, the item at index, in the selected or normal state. */
    Component renderItem(ListComponent list, Object value, int index, boolean selected);

    /** A component used only to measure the size of a cell, or null. */
    Component getCellForSize(ListComponent list);
}

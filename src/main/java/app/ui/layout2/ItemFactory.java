/*
 * Builds the ListItem shown for one value of a list panel.
 */
package app.ui.layout2;

import app.ui.list.widget.VirtualListPanel;

public interface ItemFactory {
    ListItem createItem(VirtualListPanel panel, Object item, int index, boolean selected);
}

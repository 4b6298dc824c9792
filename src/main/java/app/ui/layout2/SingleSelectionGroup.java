/*
 * Keeps at most one ListItem in state 2 as items report activation, resetting the previous one to
 * 0. It also remembers the first item ever selected, for selectFirst. A separate ordered list,
 * filled by insertItem, lets selectIndex pick an item by position.
 */
package app.ui.layout2;

import java.util.Vector;

public final class SingleSelectionGroup implements ItemListener {

    private ListItem selected;
    private ListItem first = null;
    private Vector items = null;

    public final void onItemActivated(ListItem item, boolean active) {
        if (active) {
            select(item);
        } else if (this.selected == item) {
            this.selected.setState((byte) 2);
        } else if (item.getState() != 3) {
            item.setState((byte) 0);
        }
    }

    public final void select(ListItem item) {
        if (this.first == null) {
            this.first = item;
        }
        if (this.selected != item) {
            if (this.selected != null) {
                this.selected.setState((byte) 0);
            }
            this.selected = item;
        }
        // Set even when item is already selected, so a repeated select restores state 2.
        this.selected.setState((byte) 2);
    }

    public final void selectFirst() {
        if (this.first != null) {
            select(this.first);
        }
    }

    public final void insertItem(int index, ListItem item) {
        if (this.items == null) {
            this.items = new Vector();
        }
        this.items.insertElementAt(item, index);
    }

    public final void selectIndex(int index) {
        if (this.items == null) return;
        int count = this.items.size();
        for (int i = 0; i < count; i++) {
            ListItem current = (ListItem) this.items.elementAt(i);
            if (current == null) continue;
            // An index outside the list resets every item and leaves selected unchanged.
            if (i == index) {
                current.setState((byte) 2);
                this.selected = current;
                continue;
            }
            current.setState((byte) 0);
        }
    }
}

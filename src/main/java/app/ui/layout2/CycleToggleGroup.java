/*
 * Shows one of its DirectionalItems at a time inside a stacked panel, displaying the item after
 * the selected index and hiding the rest. Each item's existing selection listener is saved, and
 * the group installs itself in its place. Item activations therefore reach the group, which may
 * advance the selection and then forwards the event to the saved listener of the current index.
 * selectIndex must have run at least once before any activation, because the forwarding indexes
 * the saved listeners by current.
 */
package app.ui.layout2;

import app.ui.layout.LayoutHost;
import app.ui.layout.StackLayout;
import app.ui.widget.Panel;

public final class CycleToggleGroup extends Panel implements ItemListener, LayoutHost {

    private int count;
    private DirectionalItem[] items;
    private ItemListener[] listeners;
    private boolean wrap;
    private int current;

    public CycleToggleGroup(DirectionalItem first, DirectionalItem second, boolean wrap) {
        DirectionalItem[] args = new DirectionalItem[] { first, second };
        // -1 means nothing is selected yet, so the selectIndex(0) at the end of the constructor is
        // not skipped as a repeat.
        this.current = -1;
        this.wrap = true;
        setLayout(new StackLayout());
        setOpaque(false);
        this.count = args.length;
        this.items = new DirectionalItem[this.count];
        this.listeners = new ItemListener[this.count];
        for (int i = 0; i < args.length; i++) {
            this.items[i] = args[i];
            this.listeners[i] = this.items[i].getSelectionListener();
            // The original listener is kept in listeners[i] before it is replaced, so chaining
            // still keeps it informed.
            this.items[i].setSelectionListener(this);
        }
        this.wrap = false;
        selectIndex(0);
    }

    public final void onItemActivated(ListItem item, boolean active) {
        if (active && this.wrap) {
            // With two items and current 1, nextIndex is (1 + 1) % 2 = 0.
            int nextIndex = (this.current + 1) % this.count;
            selectIndex(nextIndex);
        }
        if (this.listeners[this.current] != null) {
            this.listeners[this.current].onItemActivated(item, active);
        }
    }

    public final void selectIndex(int index) {
        if (index < 0 || index >= this.count) {
            throw new IllegalArgumentException("state is out of range");
        }
        if (this.current != index) {
            // The item shown is the one following the selected state
            int nextIndex = (index + 1) % this.count;
            removeAll();
            append(this.items[nextIndex]);
            for (int i = 0; i < this.items.length; i++) {
                this.items[i].setVisible(false);
            }
            this.items[nextIndex].setVisible(true);
            this.current = index;
            this.items[this.current].deselect(false);
            revalidate();
            repaint();
        }
    }

    public final DirectionalItem[] getItems() {
        return this.items;
    }

    public final boolean contains(int x, int y) {
        return super.contains(x, y) || getComponent(0).contains(x, y);
    }

    public final void setContainerSize(int width, int height) {
        if (this.items == null) return;
        for (int i = 0; i < this.items.length; i++) {
            this.items[i].setContainerSize(width, height);
        }
    }
}

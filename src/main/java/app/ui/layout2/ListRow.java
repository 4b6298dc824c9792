/*
 * Builds list rows for a kinetic-scrolling list by reusing two cached ListItems, one for normal
 * rows and one for the selected row. Subclasses fill these items with content and configure them
 * per value. Each cached item holds the subclass content in its center and a DirectionalItem arrow
 * on its east side, with key navigation linked between the two. The arrow is attached or detached
 * per value through hasArrow.
 */
package app.ui.layout2;

import app.ui.list.widget.KineticScroller;
import app.ui.list.widget.VirtualListPanel;
import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.Panel;
import app.ui.widget.event.CommandListener;
import app.ui.widget.layout.BorderLayout;

public abstract class ListRow extends KineticScroller {

    private VirtualListPanel model;
    private CommandListener actionListener;
    private ListItem normalItem;
    private ListItem selectedItem;
    private DirectionalItem normalArrow;
    private DirectionalItem selectedArrow;
    private int itemWidth;
    private int arrowWidth;

    public ListRow(CommandListener actionListener, VirtualListPanel model, int itemWidth, int arrowWidth) {
        super(model);
        this.actionListener = actionListener;
        this.model = model;
        this.itemWidth = itemWidth;
        this.arrowWidth = arrowWidth;
    }

    public Component getContent() {
        return null;
    }

    public final ListItem createItem(VirtualListPanel list, Object value, int index, boolean selected) {
        // Indices outside the model's size give null, so callers must handle a missing row.
        if (index >= this.model.getModel().getSize() || index < 0) {
            return null;
        }
        // Items are built lazily and then reused for every row, so configureItem must reset
        // everything that differs between values.
        if (this.normalItem == null && !selected) {
            this.normalItem = buildItem(list, false, value);
        }
        if (this.selectedItem == null && selected) {
            this.selectedItem = buildItem(list, true, value);
            // If the subclass has no selected content, the selected row reuses the normal item;
            // selectedArrow then stays null and the normal arrow is used below.
            if (this.selectedItem == null) {
                this.selectedItem = this.normalItem;
            }
        }
        ListItem item = selected ? this.selectedItem : this.normalItem;
        Component arrow = (selected && this.selectedArrow != null) ? this.selectedArrow : this.normalArrow;
        if (!hasArrow(value)) {
            // getParent tells whether the arrow is attached, so repeated calls neither remove it
            // nor add it twice.
            if (arrow.getParent() != null) {
                item.remove(arrow);
                arrow.setVisible(false);
            }
        } else {
            if (arrow.getParent() == null) {
                item.add("East", arrow);
                arrow.setVisible(true);
            }
        }
        styleItem(item, value);
        configureItem(list, item, value, index, selected);
        item.revalidate();
        // Position is applied only for the selected row, and only while the model reports no touch
        // activity.
        if (selected && !this.model.isTouchActive()) {
            super.applyPosition(selected);
        }
        return item;
    }

    private ListItem buildItem(VirtualListPanel list, boolean selected, Object value) {
        Panel content = selected ? createSelectedContent(value) : createNormalContent(value);
        if (content != null) {
            ListItem item = new ListItem(new Command(null, this.itemWidth), this.actionListener);
            item.setLayout(new BorderLayout());
            item.add("Center", content);
            DirectionalItem arrow = new DirectionalItem(new Command(null, this.arrowWidth), this.actionListener, "ShkListItemNextArrow");
            // Slot 2 loads the arrow image, named after ShkListItemNextArrow, into the center
            // region.
            arrow.addNamedItem(2);
            item.add("East", arrow);
            if (selected) {
                this.selectedArrow = arrow;
            } else {
                this.normalArrow = arrow;
            }
            // Link key navigation between the item and its arrow, following the text direction
            if (item.isMirrored()) {
                item.setLeftNeighbor(arrow);
                arrow.setRightNeighbor(item);
            } else {
                item.setRightNeighbor(arrow);
                arrow.setLeftNeighbor(item);
            }
            return item;
        }
        return null;
    }

    protected abstract Panel createNormalContent(Object value);

    protected abstract Panel createSelectedContent(Object value);

    protected abstract void configureItem(VirtualListPanel list, Panel content, Object value, int index, boolean selected);

    protected abstract boolean hasArrow(Object value);

    protected void styleItem(ListItem item, Object value) {
        item.setName("ShkListItem");
    }
}

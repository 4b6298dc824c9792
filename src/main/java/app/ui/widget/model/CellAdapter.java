package app.ui.widget.model;

import app.ui.widget.Component;
import app.ui.widget.ListComponent;
import app.ui.widget.Panel;

/**
 * Cell renderer base for lists whose rows are containers: a subclass builds a row container
 * (createCell) and fills it with an item (populate). Each index keeps its row, so a row is built
 * once and filled again whenever it is painted.
 */
public abstract class CellAdapter implements Listener {
    /** The screen or component that shows the list. */
    protected final Object owner;
    protected final ListComponent list;
    /** Fixed cell width and height, -1 when the row's preferred size is used. */
    private final int cellWidth;
    private final int cellHeight;
    private final java.util.Vector cells = new java.util.Vector();
    private Panel sizingCell;

    protected CellAdapter(Object owner, ListComponent list, int cellWidth, int cellHeight) {
        this.owner = owner;
        this.list = list;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
    }

    /** Builds an empty row container for item. */
    protected abstract Panel createCell(Object item);

    /** Builds a row container used only to measure a row. */
    protected abstract Panel createSizingCell(Object item);

    /** Whether the row of item takes the focus. */
    protected abstract boolean isCellFocusable(Object item);

    /** Fills cell with item, the index-th item of source, selected or not. */
    protected abstract void populate(ListComponent source, Panel cell, Object item, int index, boolean selected);

    public Component renderItem(ListComponent source, Object value, int index, boolean selected) {
        if (cells.size() <= index) {
            cells.setSize(index + 1);
        }
        Panel cell = (Panel) cells.elementAt(index);
        if (cell == null) {
            cell = createCell(value);
            cells.setElementAt(cell, index);
        }
        cell.setFocusable(isCellFocusable(value));
        populate(source, cell, value, index, selected);
        applySize(cell);
        return cell;
    }

    public Component getCellForSize(ListComponent source) {
        if (sizingCell == null) {
            Object first = source.getItemCount() > 0 ? source.getModel().getItem(0) : null;
            sizingCell = createSizingCell(first);
            if (first != null) {
                populate(source, sizingCell, first, 0, false);
            }
            applySize(sizingCell);
        }
        return sizingCell;
    }

    private void applySize(Panel cell) {
        if (cellWidth >= 0) {
            cell.setPreferredWidth(cellWidth);
        }
        if (cellHeight >= 0) {
            cell.setPreferredHeight(cellHeight);
        }
    }
}

package app.ui;

import app.ui.widget.Component;
import app.ui.widget.ListComponent;
import app.ui.widget.event.ActionHandler;
import app.ui.widget.model.ListModel;
import app.ui.widget.model.Listener;

import java.util.Vector;

/**
 * This component contains a cache of cell renderers and a separate cache for
 * the selected cell.
 */
public final class RendererCache implements ActionHandler, Listener {

    /**
     * The model whose item changes keep both caches aligned by index; clear() detaches from it and
     * refresh() attaches again.
     */
    private ListModel model;

    private Vector cells = new Vector();

    /**
     * Cells rendered in the selected state, kept the same length as cells so one index addresses
     * both.
     */
    private Vector altCells = new Vector();

    private Listener rendererSource;

    public RendererCache(ListModel model,  Listener source) {
        this.rendererSource = source;
        this.model = model;
    }

    /** Clear the content of the cache. */
    public final void clear() {
        // Stops listening first, so model changes made while the cache is empty do not shift or
        // null out slots.
        model.removeListener(this);
        this.cells.removeAllElements();
        if (altCells != null) {
            altCells.removeAllElements();
        }
    }

    /** Refresh the data. */
    public final void refresh() {
        if (model != null) {
            // Both vectors are sized to the model, padded with null, before listening resumes, so
            // indices line up from the first event.
            resize(model.getSize());
            model.addListener(this);
        }
    }

    /**
     * Component's implementation for getting the cell for the given index.
     *
     * @param list the list asking for the cell
     * @param item data
     * @param index index for cell to created
     * @param selected boolean which is true for selected component
     */
    public final Component renderItem(ListComponent list, Object item, int index, boolean selected) {
        Vector vec = cells;
        if (selected && altCells != null) {
            vec = altCells;
        }

        Component cell = null;
        // Only cells is bounds-checked; resize keeps altCells the same length.
        if (index < cells.size()) {
            cell = (Component) vec.elementAt(index);
        }

        // A null slot means the item was never rendered or was invalidated by an insert or update.
        if (cell == null) {
            cell = rendererSource.renderItem(list, item, index, selected);

            // expand cells vector if needed
            if (index >= cells.size()) {
                // get the model upper bound
                int modelMax = 0;
                if (model != null) {
                    if (model.getSize() > 0) {
                        modelMax = model.getSize();
                    }
                }

                // Grows to cover both the index and the whole model; index 7 in a 5-item model
                // gives 8 slots.
                resize(Math.max(index + 1, modelMax));
            }

            // create new cell
            vec.setElementAt(cell, index);
        }

        return cell;
    }

    /**
     * This changes the cell vector storage to maintain at least the given
     * size.
     *
     * @param size size of the vector
     */
    private void resize(int size) {
        cells.setSize(size);
        altCells.setSize(size);
    }

    /**
     * This method is used internally to get a cell from the model for
     * calculation purposes only. The item is not added to the cache.
     *
     * @param list the list asking for the cell
     */
    public final Component getCellForSize(ListComponent list) {
        return rendererSource.getCellForSize(list);
    }

    /**
     * Type 1 inserts, type 2 updates, and any other value removes; inserting shifts later cells up
     * by one so they stay with their items.
     */
    public final void onItemsChanged(int type, int index) {
        if (type == 1) {
            // item inserted
            if (index < cells.size()) {
                cells.insertElementAt(null, index);
            }

            if ((altCells != null) && (index < altCells.size())) {
                altCells.insertElementAt(null, index);
            }
        } else if (type == 2) {
            // item updated
            if (index < cells.size()) {
                cells.setElementAt(null, index);
            }

            if ((altCells != null) && (index < altCells.size())) {
                altCells.setElementAt(null, index);
            }
        } else {
            if (index < cells.size()) {
                cells.removeElementAt(index);
            }

            if ((altCells != null) && (index < altCells.size())) {
                altCells.removeElementAt(index);
            }
        }
    }

}

package app.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import app.ui.RendererCache;
import app.ui.widget.model.ItemModel;

import org.junit.Test;

/** Model updates reach the list and its cell cache. */
public class ListModelUpdateTest {
    @Test
    public void changedItemIsRenderedAgain() {
        ItemModel m = ListTestSupport.model(2);
        ListTestSupport.Rows rows = new ListTestSupport.Rows();
        RendererCache cache = new RendererCache(m, rows);
        cache.refresh();
        ListComponent list = ListTestSupport.list(m, 100);
        Component first = cache.renderItem(list, m.getItem(0), 0, false);
        assertSame(first, cache.renderItem(list, m.getItem(0), 0, false));
        m.setItem(0, "changed");
        assertNotSame(first, cache.renderItem(list, m.getItem(0), 0, false));
    }

    @Test
    public void insertedAndRemovedItemsShiftTheCachedCells() {
        ItemModel m = ListTestSupport.model(2);
        RendererCache cache = new RendererCache(m, new ListTestSupport.Rows());
        cache.refresh();
        ListComponent list = ListTestSupport.list(m, 100);
        Component second = cache.renderItem(list, m.getItem(1), 1, false);
        m.insertItem(0, "new");
        assertSame(second, cache.renderItem(list, m.getItem(2), 2, false));
        m.removeItem(0);
        assertSame(second, cache.renderItem(list, m.getItem(1), 1, false));
    }

    @Test
    public void listSeesAddedItemsAndKeepsItsSelectionInsideAfterRemoval() {
        ItemModel m = ListTestSupport.model(2);
        ListComponent list = ListTestSupport.list(m, 100);
        m.addItem("third");
        assertEquals(3, list.getItemCount());
        list.setSelectedIndex(2);
        m.removeItem(2);
        assertEquals(1, list.getSelectedIndex());
        m.clear();
        assertEquals(-1, list.getSelectedIndex());
    }
}

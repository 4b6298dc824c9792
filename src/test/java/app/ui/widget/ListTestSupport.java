package app.ui.widget;

import app.ui.widget.geom.Dimension;
import app.ui.widget.model.ItemModel;
import app.ui.widget.model.Listener;
import app.ui.widget.style.Style;

/**
 * Shared set-up of the list tests: the emulated device's keys, and a cell renderer whose rows are 20 pixels high.
 */
final class ListTestSupport {
    static final int KEY_UP = -1;
    static final int KEY_DOWN = -2;
    static final int KEY_FIRE = -5;
    static final int ROW = 20;

    private ListTestSupport() {
    }

    /** The toolkit maps key codes to game actions through the emulated device. */
    static void installToolkit() throws Exception {
        EmulatedDevice.install();
    }

    /** Renders every item as a plain component ROW pixels high and counts the calls. */
    static final class Rows implements Listener {
        int rendered;

        public Component renderItem(ListComponent list, Object value, int index, boolean selected) {
            rendered++;
            Component c = new Component();
            c.setPreferredSize(new Dimension(100, ROW));
            return c;
        }

        public Component getCellForSize(ListComponent list) {
            Component c = new Component();
            c.setPreferredSize(new Dimension(100, ROW));
            return c;
        }
    }

    static ItemModel model(int n) {
        ItemModel m = new ItemModel();
        for (int i = 0; i < n; i++) {
            m.addItem("item" + i);
        }
        return m;
    }

    /** A list with an empty style (no theme loaded) at 0,0 of width 100 and the given height showing model with Rows. */
    static ListComponent list(ItemModel m, int height) {
        ListComponent list = new ListComponent(m);
        list.setStyle(new Style());
        list.setRendererSource(new Rows());
        list.setX(0);
        list.setY(0);
        list.setWidth(100);
        list.setHeight(height);
        return list;
    }
}

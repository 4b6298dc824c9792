package app.ui.widget;

import app.ui.widget.geom.Dimension;
import app.ui.widget.model.ItemModel;
import app.ui.widget.model.Listener;
import app.ui.widget.style.Style;

import java.lang.reflect.Field;

/**
 * Shared set-up of the list tests: a key-to-game-action map standing in for the host canvas, and
 * a cell renderer whose rows are 20 pixels high.
 */
final class ListTestSupport {
    static final int KEY_UP = -1;
    static final int KEY_DOWN = -2;
    static final int KEY_FIRE = -5;
    static final int ROW = 20;

    private ListTestSupport() {
    }

    /** Game actions without a display: -1 up (1), -2 down (6), -5 fire (8). */
    static final class KeyToolkit extends Toolkit {
        KeyToolkit() {
            super(null);
        }

        public int getGameAction(int keyCode) {
            switch (keyCode) {
                case KEY_UP:
                    return 1;
                case KEY_DOWN:
                    return 6;
                case KEY_FIRE:
                    return 8;
                default:
                    return 0;
            }
        }
    }

    /**
     * Makes a KeyToolkit the toolkit instance. Its host canvas needs an emulated device, so it is
     * allocated without running the constructor (only getGameAction is used).
     */
    static void installToolkit() throws Exception {
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        Object tk = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, KeyToolkit.class);
        Field inst = Toolkit.class.getDeclaredField("instance");
        inst.setAccessible(true);
        inst.set(null, tk);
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

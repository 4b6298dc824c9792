package app.ui.widget.layout;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.ui.widget.Component;
import app.ui.widget.Panel;
import app.ui.widget.geom.Dimension;

/** FlowLayout lines children up along its axis with their margins between them. */
public class FlowLayoutTest {

    private static Component child(int w, int h, int top, int bottom, int left, int right) {
        Component c = new Component();
        c.setPreferredSize(new Dimension(w, h));
        c.getStyle().setMargin(top, bottom, left, right);
        return c;
    }

    @Test
    public void verticalStackKeepsMargins() {
        Panel panel = new Panel(new FlowLayout(FlowLayout.Y_AXIS));
        panel.getStyle().setPadding(4, 4, 6, 6);
        Component a = child(50, 20, 1, 2, 3, 4);
        Component b = child(70, 30, 5, 0, 0, 0);
        panel.addComponent(a);
        panel.addComponent(b);
        panel.setBounds(0, 0, 100, 200);

        panel.layout();

        assertEquals(9, a.getX());
        assertEquals(5, a.getY());
        assertEquals(100 - 12 - 7, a.getWidth());
        assertEquals(20, a.getHeight());
        assertEquals(6, b.getX());
        // a ends at 25, its bottom margin 2, b's top margin 5
        assertEquals(32, b.getY());
        assertEquals(88, b.getWidth());
        assertEquals(23 + 35 + 8, panel.getPreferredSize().getHeight());
        assertEquals(82, panel.getPreferredSize().getWidth());
    }

    @Test
    public void horizontalRowKeepsMargins() {
        Panel panel = new Panel(new FlowLayout(FlowLayout.X_AXIS));
        Component a = child(40, 10, 2, 2, 1, 3);
        Component b = child(25, 10, 0, 0, 5, 0);
        panel.add(a);
        panel.add(b);
        panel.setBounds(0, 0, 200, 50);

        panel.layout();

        assertEquals(1, a.getX());
        assertEquals(2, a.getY());
        assertEquals(40, a.getWidth());
        assertEquals(46, a.getHeight());
        assertEquals(49, b.getX());
        assertEquals(0, b.getY());
        assertEquals(25, b.getWidth());
        assertEquals(50, b.getHeight());
    }
}

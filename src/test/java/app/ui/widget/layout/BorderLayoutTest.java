package app.ui.widget.layout;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.ui.widget.Component;
import app.ui.widget.Panel;
import app.ui.widget.geom.Dimension;

/** BorderLayout places the regions inside the panel's padding and keeps every child's margins. */
public class BorderLayoutTest {

    private static Component child(int w, int h, int margin) {
        Component c = new Component();
        c.setPreferredSize(new Dimension(w, h));
        c.getStyle().setMargin(margin, margin, margin, margin);
        return c;
    }

    private static void assertBounds(Component c, int x, int y, int w, int h) {
        assertEquals("x", x, c.getX());
        assertEquals("y", y, c.getY());
        assertEquals("width", w, c.getWidth());
        assertEquals("height", h, c.getHeight());
    }

    @Test
    public void regionsLeaveMarginsAndPadding() {
        Panel panel = new Panel(new BorderLayout());
        panel.getStyle().setPadding(10, 10, 10, 10);
        Component north = child(50, 20, 2);
        Component south = child(50, 30, 0);
        Component west = child(40, 10, 5);
        Component east = child(30, 10, 0);
        Component center = child(10, 10, 1);
        panel.add("North", north);
        panel.add("South", south);
        panel.add("West", west);
        panel.add("East", east);
        panel.add("Center", center);
        panel.setBounds(0, 0, 200, 300);

        panel.layout();

        // inner area x 10..190, y 10..290
        assertBounds(north, 12, 12, 176, 20);
        assertBounds(south, 10, 260, 180, 30);
        // between north (ends at 34 with its bottom margin) and south (starts at 260)
        assertBounds(west, 15, 39, 40, 216);
        assertBounds(east, 160, 34, 30, 226);
        // from west's right margin (60) to east (160)
        assertBounds(center, 61, 35, 98, 224);
    }

    @Test
    public void mirroredPanelSwapsEastAndWest() {
        Panel panel = new Panel(new BorderLayout());
        panel.setMirrored(true);
        Component west = child(40, 10, 0);
        Component center = child(10, 10, 0);
        panel.add("West", west);
        panel.add("Center", center);
        panel.setBounds(0, 0, 200, 100);

        panel.layout();

        assertBounds(west, 160, 0, 40, 100);
        assertBounds(center, 0, 0, 160, 100);
    }

    @Test
    public void preferredSizeAddsMarginsAndPadding() {
        Panel panel = new Panel(new BorderLayout());
        panel.getStyle().setPadding(1, 1, 1, 1);
        panel.add("North", child(50, 20, 2));
        panel.add("Center", child(30, 40, 0));
        panel.add("East", child(10, 60, 0));

        Dimension d = panel.getPreferredSize();

        assertEquals(54 + 2, d.getWidth());
        assertEquals(24 + 60 + 2, d.getHeight());
    }
}

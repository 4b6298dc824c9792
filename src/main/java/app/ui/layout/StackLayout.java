/*
 * Lets children overlap. layoutContainer only resizes each child to its preferred size and leaves
 * its position unchanged. The panel's preferred size is the bounding box reaching each child's x
 * plus its preferred width and its y plus its preferred height.
 */
package app.ui.layout;

import app.ui.widget.Component;
import app.ui.widget.Panel;
import app.ui.widget.geom.Dimension;
import app.ui.widget.layout.LayoutManager;

/**
 * Layout that gives every child its preferred size at its own position, so children may overlap.
 */
public class StackLayout extends LayoutManager {
    public void layoutContainer(Panel h) {
        final int count = h.getComponentCount();
        for (int i = 0; i < count; i++) {
            final Component c = h.getComponent(i);
            c.setSize(c.getPreferredSize());
        }
    }

    public Dimension preferredLayoutSize(Panel h) {
        Dimension res = new Dimension();
        final int count = h.getComponentCount();
        for (int i = 0; i < count; i++) {
            final Component c = h.getComponent(i);
            res.setWidth(Math.max(res.getWidth(),
                c.getX() + c.getPreferredWidth()));
            res.setHeight(Math.max(res.getHeight(),
                c.getY() + c.getPreferredSize().getHeight()));
        }
        return res;
    }

    public final boolean isOverlapping() {
        return true;
    }
}

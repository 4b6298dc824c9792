package app.ui.widget.layout;

import app.ui.widget.Component;
import app.ui.widget.Panel;
import app.ui.widget.geom.Dimension;
import app.ui.widget.style.Style;

/**
 * Five-region layout: "North" and "South" span the width at their preferred height, "West" and
 * "East" fill the height between them at their preferred width (swapped in a mirrored panel) and
 * "Center" takes the rest. Every child keeps its margins (side 0 top, 1 left, 2 bottom, 3 right).
 */
public class BorderLayout extends LayoutManager {
    public static final String CENTER = "Center";
    public static final String NORTH = "North";
    public static final String SOUTH = "South";
    public static final String EAST = "East";
    public static final String WEST = "West";

    protected Component north;
    protected Component south;
    protected Component east;
    protected Component west;
    protected Component center;

    public BorderLayout() {
    }

    /** Puts c in the named region; a component already there leaves the panel. */
    public void addLayoutComponent(Object constraint, Component c, Panel panel) {
        Component previous;
        if (NORTH.equals(constraint)) {
            previous = north;
            north = c;
        } else if (SOUTH.equals(constraint)) {
            previous = south;
            south = c;
        } else if (EAST.equals(constraint)) {
            previous = east;
            east = c;
        } else if (WEST.equals(constraint)) {
            previous = west;
            west = c;
        } else {
            previous = center;
            center = c;
        }
        if (previous != null && previous != c) {
            panel.removeComponent(previous);
        }
    }

    public void removeLayoutComponent(Component c) {
        if (c == north) {
            north = null;
        } else if (c == south) {
            south = null;
        } else if (c == east) {
            east = null;
        } else if (c == west) {
            west = null;
        } else if (c == center) {
            center = null;
        }
    }

    public Object getConstraint(Component c) {
        if (c == north) {
            return NORTH;
        }
        if (c == south) {
            return SOUTH;
        }
        if (c == east) {
            return EAST;
        }
        if (c == west) {
            return WEST;
        }
        if (c == center) {
            return CENTER;
        }
        return null;
    }

    /**
     * Gives c the width between left and right (less its side margins), its preferred height (at
     * most height) and puts it at left plus its left margin.
     */
    public static void fitHorizontally(Component c, int right, int left, int height) {
        Style s = c.getInsets();
        c.setWidth(right - left - s.getMargin(1) - s.getMargin(3));
        c.setHeight(Math.min(c.getPreferredSize().getHeight(), height));
        c.setX(left + s.getMargin(1));
    }

    /**
     * Gives c the height between top and bottom (less its margins), its preferred width (at most
     * width) and puts it at top plus its top margin.
     */
    public static void fitVertically(Component c, int width, int bottom, int top) {
        Style s = c.getInsets();
        c.setHeight(bottom - top - s.getMargin(0) - s.getMargin(2));
        c.setWidth(Math.min(c.getPreferredWidth(), width));
        c.setY(top + s.getMargin(0));
    }

    public void layoutContainer(Panel panel) {
        Style ins = panel.getInsets();
        int top = ins.getPadding(0);
        int bottom = panel.getHeight() - ins.getPadding(2);
        int left = ins.getPadding(1);
        int right = panel.getWidth() - ins.getPadding(3);
        int height = panel.getHeight();
        int width = panel.getWidth();
        if (north != null && north.isVisible()) {
            Style s = north.getInsets();
            fitHorizontally(north, right, left, height);
            north.setY(top + s.getMargin(0));
            top += north.getHeight() + s.getMargin(0) + s.getMargin(2);
        }
        if (south != null && south.isVisible()) {
            Style s = south.getInsets();
            fitHorizontally(south, right, left, height);
            south.setY(bottom - south.getHeight() - s.getMargin(2));
            bottom -= south.getHeight() + s.getMargin(0) + s.getMargin(2);
        }
        Component r = east;
        Component l = west;
        if (panel.isMirrored()) {
            r = west;
            l = east;
        }
        if (r != null && r.isVisible()) {
            Style s = r.getInsets();
            fitVertically(r, width, bottom, top);
            r.setX(right - r.getWidth() - s.getMargin(3));
            right -= r.getWidth() + s.getMargin(1) + s.getMargin(3);
        }
        if (l != null && l.isVisible()) {
            Style s = l.getInsets();
            fitVertically(l, width, bottom, top);
            l.setX(left + s.getMargin(1));
            left += l.getWidth() + s.getMargin(1) + s.getMargin(3);
        }
        if (center != null && center.isVisible()) {
            Style s = center.getInsets();
            center.setX(left + s.getMargin(1));
            center.setY(top + s.getMargin(0));
            center.setWidth(right - left - s.getMargin(1) - s.getMargin(3));
            center.setHeight(bottom - top - s.getMargin(0) - s.getMargin(2));
        }
    }

    public Dimension preferredLayoutSize(Panel panel) {
        Dimension n = outer(north);
        Dimension s = outer(south);
        Dimension e = outer(east);
        Dimension w = outer(west);
        Dimension c = outer(center);
        int width = Math.max(Math.max(n.getWidth(), s.getWidth()), w.getWidth() + c.getWidth() + e.getWidth());
        int height = n.getHeight() + s.getHeight() + Math.max(c.getHeight(), Math.max(w.getHeight(), e.getHeight()));
        Style ins = panel.getInsets();
        return new Dimension(width + ins.getPadding(1) + ins.getPadding(3), height + ins.getPadding(0) + ins.getPadding(2));
    }

    /** Preferred size plus margins, zero for a missing or hidden child. */
    static Dimension outer(Component c) {
        if (c == null || !c.isVisible()) {
            return new Dimension();
        }
        Style s = c.getInsets();
        Dimension d = c.getPreferredSize();
        return new Dimension(d.getWidth() + s.getMargin(1) + s.getMargin(3), d.getHeight() + s.getMargin(0) + s.getMargin(2));
    }
}

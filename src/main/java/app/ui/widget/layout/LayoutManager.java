package app.ui.widget.layout;

import app.ui.widget.Component;
import app.ui.widget.Panel;
import app.ui.widget.geom.Dimension;

/**
 * Places the children of a Panel and computes the panel's preferred size. Positions are
 * relative to the panel's top-left corner; the panel's padding and the children's margins are
 * left free.
 */
public abstract class LayoutManager {
    /** Sets position and size of every child of panel. */
    public abstract void layoutContainer(Panel panel);

    /** The size panel needs for its children, padding included. */
    public abstract Dimension preferredLayoutSize(Panel panel);

    /** Records the constraint a child was added with. */
    public void addLayoutComponent(Object constraint, Component c, Panel panel) {
    }

    /** Forgets a child that left the panel. */
    public void removeLayoutComponent(Component c) {
    }

    /** The constraint c was added with, or null. */
    public Object getConstraint(Component c) {
        return null;
    }

    /** True when children may overlap (the panel then paints and hit-tests all of them). */
    public boolean isOverlapping() {
        return false;
    }
}

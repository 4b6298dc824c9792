package app.ui.widget.layout;

import app.ui.widget.Component;
import app.ui.widget.Panel;
import app.ui.widget.geom.Dimension;
import app.ui.widget.style.Style;

/**
 * Lines children up along one axis, like a box: X_AXIS (1) puts them side by side at their
 * preferred width and the full inner height, Y_AXIS (2) stacks them at their preferred height
 * and the full inner width. Margins of the children are kept between them, plus a fixed gap
 * when one is given.
 */
public class FlowLayout extends LayoutManager {
    public static final int X_AXIS = 1;
    public static final int Y_AXIS = 2;

    private final int axis;
    private final int gap;

    public FlowLayout() {
        this(X_AXIS);
    }

    public FlowLayout(int axis) {
        this(axis, 0);
    }

    /** Children along axis with gap pixels between neighbours. */
    public FlowLayout(int axis, int gap) {
        this.axis = axis;
        this.gap = gap;
    }

    public int getAxis() {
        return axis;
    }

    public void layoutContainer(Panel panel) {
        Style ins = panel.getInsets();
        int left = ins.getPadding(1);
        int top = ins.getPadding(0);
        int innerWidth = panel.getWidth() - left - ins.getPadding(3);
        int innerHeight = panel.getHeight() - top - ins.getPadding(2);
        boolean rtl = panel.isMirrored();
        int pos = axis == X_AXIS ? left : top;
        int count = panel.getComponentCount();
        boolean first = true;
        for (int i = 0; i < count; i++) {
            Component c = panel.getComponent(i);
            if (!c.isVisible()) {
                continue;
            }
            if (!first) {
                pos += gap;
            }
            first = false;
            Style s = c.getInsets();
            Dimension d = c.getPreferredSize();
            if (axis == X_AXIS) {
                c.setWidth(d.getWidth());
                c.setHeight(innerHeight - s.getMargin(0) - s.getMargin(2));
                c.setY(top + s.getMargin(0));
                int x = pos + s.getMargin(1);
                // a mirrored row runs from the right edge
                c.setX(rtl ? panel.getWidth() - x - d.getWidth() : x);
                pos = x + d.getWidth() + s.getMargin(3);
            } else {
                c.setWidth(innerWidth - s.getMargin(1) - s.getMargin(3));
                c.setHeight(d.getHeight());
                c.setX(left + s.getMargin(1));
                int y = pos + s.getMargin(0);
                c.setY(y);
                pos = y + d.getHeight() + s.getMargin(2);
            }
        }
    }

    public Dimension preferredLayoutSize(Panel panel) {
        int along = 0;
        int across = 0;
        int shown = 0;
        int count = panel.getComponentCount();
        for (int i = 0; i < count; i++) {
            Component c = panel.getComponent(i);
            if (!c.isVisible()) {
                continue;
            }
            if (shown++ > 0) {
                along += gap;
            }
            Dimension d = BorderLayout.outer(c);
            if (axis == X_AXIS) {
                along += d.getWidth();
                across = Math.max(across, d.getHeight());
            } else {
                along += d.getHeight();
                across = Math.max(across, d.getWidth());
            }
        }
        Style ins = panel.getInsets();
        int padW = ins.getPadding(1) + ins.getPadding(3);
        int padH = ins.getPadding(0) + ins.getPadding(2);
        if (axis == X_AXIS) {
            return new Dimension(along + padW, across + padH);
        }
        return new Dimension(across + padW, along + padH);
    }
}

package app.ui.layout;

import app.ui.layout.item.FixedItem;
import app.ui.widget.Component;
import app.ui.widget.Toolkit;
import app.ui.widget.Panel;
import app.ui.widget.geom.Dimension;
import app.ui.widget.layout.FlowLayout;
import app.ui.widget.layout.LayoutManager;
import app.ui.widget.style.Style;

/**
 * Layout that delegates to an inner layout and then adjusts sizes and positions according to its mode.
 */
public final class SizedLayout extends LayoutManager {
    /**
     * For the {@link #MODE_COLUMN} mode, children get cells as large as the largest child, in the directions enabled
     * by {@link #setStretch(boolean, boolean)}.
     */
    public static int MODE_COLUMN = 1;

    /**
     * For {@link #MODE_EQUAL} mode, the container's width is shared equally by the children that are not
     * FixedItem instances; the first of them also takes the remainder. The preferred width is limited to the
     * smaller display dimension.
     */
    public static int MODE_EQUAL = 2;
    /**
     * In {@link #MODE_CENTER}, the widget's children are moved down so that they are vertically centered.
     */
    public static int MODE_CENTER = 4;

    /**
     * Mode of computation to use for the layout. One of the static MODE_* fields.
     */
    private int mode;

    /**
     * Layout of the inner layout manager.
     */
    private FlowLayout inner;

    /**
     * TRUE if all children get the width of the widest one.
     */
    private boolean stretchWidth;

    /**
     * TRUE if all children get the height of the tallest one.
     */
    private boolean stretchHeight;

    /**
     * Largest child width and height found, margins included.
     */
    private int maxWidth;
    private int maxHeight;

    /**
     * Creates a sized container with the specified layout.
     *
     * @param layout Inner layout handling the widget arrangement.
     * @param mode One of the MODE_* values.
     */
    public SizedLayout(FlowLayout layout, int mode) {
        this.mode = mode;
        inner = layout;
    }

    /**
     * Switches to {@link #MODE_COLUMN} and sets the directions in which the cells are made uniform.
     *
     * @param horizontal TRUE to give all children the width of the widest one.
     * @param vertical TRUE to give all children the height of the tallest one.
     */
    public final void setStretch(boolean horizontal, boolean vertical) {
        // Always switches to column mode and replaces the mode given to the constructor.
        mode = MODE_COLUMN;
        stretchWidth = horizontal;
        stretchHeight = vertical;
    }

    /**
     * Forces the inner layout to a new value.
     *
     * @param layout Inner manager.
     */
    public final void setInner(FlowLayout layout) {
        inner = layout;
    }

    public final Dimension preferredLayoutSize(Panel h) {
        if (mode == MODE_COLUMN) {
            Dimension res = inner.preferredLayoutSize(h);
            // Uses preferred sizes, because the children may not have been laid out yet.
            computeMax(h, true);
            final int count = h.getComponentCount();
            final Style ins = h.getInsets();
            if (stretchWidth) {
                // Cells sit side by side. Example: three children, widest 40, insets 5 and 5 give
                // 40 * 3 + 10 = 130.
                res.setWidth(maxWidth
                    * count
                    + ins.getSideInset(false, 3)
                    + ins.getSideInset(false, 1));
            }
            if (stretchHeight) {
                res.setHeight(maxHeight
                    * count
                    + ins.getSideInset(false, 0)
                    + ins.getSideInset(false, 2));
            }
            return res;
        } else if (mode == MODE_EQUAL) {
            Dimension res = inner.preferredLayoutSize(h);
            // Width is capped to the smaller display side, e.g. 320 for a 320 by 480 display. The
            // inner height is kept.
            res.setWidth(Math.min(Toolkit.getInstance().getDisplayWidth(),
                Toolkit.getInstance().getDisplayHeight()));
            return res;
        }
        return inner.preferredLayoutSize(h);
    }

    public final void layoutContainer(Panel h) {
        // The inner layout runs first, and each mode only adjusts its result.
        inner.layoutContainer(h);
        if (mode == MODE_COLUMN) {
            // Uses the sizes the inner layout just set, not the preferred sizes.
            computeMax(h, false);
            final int count = h.getComponentCount();
            for (int i = 0; i < count; i++) {
                Component group = h.getComponent(i);
                if (stretchWidth) {
                    Style ins = group.getInsets();
                    int dx = 0;
                    if (ins != null) {
                        dx = ins.getMargin(1)
                            + ins.getMargin(3);
                    }
                    // Replaces the inner positions with cells at multiples of the cell width: 0,
                    // 40, 80 for width 40.
                    group.setX(maxWidth * i);
                    // The cell includes the child's margins. Subtracting them keeps the child
                    // inside its cell.
                    group.setWidth(maxWidth - dx);
                }
                if (stretchHeight) {
                    Style ins = group.getInsets();
                    int dy = 0;
                    if (ins != null) {
                        dy = ins.getMargin(2)
                            + ins.getMargin(0);
                    }
                    group.setY(maxHeight * i);
                    group.setHeight(maxHeight - dy);
                }
            }
        } else if (mode == MODE_EQUAL) {
            int available = h.getWidth();
            int lines = 0;
            final int count = h.getComponentCount();
            for (int i = 0; i < count; i++) {
                Component row = h.getComponent(i);
                if (!(row instanceof FixedItem)) {
                    lines++;
                } else {
                    // FixedItem children keep their width, and that width is taken out of the
                    // shared space.
                    available -= row.getWidth();
                }
            }
            // Requires at least one child that is not a FixedItem, otherwise lines is 0 here.
            int base = available / lines;
            int y = 0;
            for (int i = 0; i < count; i++) {
                final Component row = h.getComponent(i);
                // Children are placed left to right with no gaps, each starting where the previous
                // one ends.
                row.setX(y);
                if (!(row instanceof FixedItem)) {
                    if (i == 0) {
                        // The remainder goes to index 0, and only if that child shares the width.
                        // Example: width 100 and three shared children give base 33, and index 0
                        // gets 33 + 100 - 99 = 34.
                        row.setWidth(base
                            + available
                            - lines * base);
                    } else {
                        row.setWidth(base);
                    }
                }
                y += row.getWidth();
            }
        } else if (mode == MODE_CENTER) {
            // Example: height 200 and preferred height 150 give a shift of 25. Content that is as
            // tall or taller is not moved.
            int centered = (h.getHeight()
                - h.getPreferredSize().getHeight())
                / 2;
            if (centered > 0) {
                final int count = h.getComponentCount();
                for (int i = 0; i < count; i++) {
                    Component row = h.getComponent(i);
                    row.setY(row.getY() + centered);
                }
            }
        }
    }

    /**
     * Computes the largest child width and height, margins included.
     *
     * @param horizontal TRUE to measure the preferred sizes of the children, FALSE to measure their current sizes.
     */
    private void computeMax(Panel h, boolean horizontal) {
        final int count = h.getComponentCount();
        maxWidth = 0;
        maxHeight = 0;
        for (int i = 0; i < count; i++) {
            Component group = h.getComponent(i);
            final Style ins = group.getInsets();
            // Margins are included, so the maximum is the full cell size.
            int groupWidth = (horizontal ? group.getPreferredWidth() : group.getWidth())
                + ins.getSideMargin(false, 1)
                + ins.getSideMargin(false, 3);
            int groupHeight = (horizontal ? group.getPreferredSize().getHeight() : group.getHeight())
                + ins.getSideMargin(false, 0)
                + ins.getSideMargin(false, 2);
            // Only the enabled directions are measured. The other maximum stays 0.
            if (stretchWidth) {
                maxWidth = (maxWidth > groupWidth ? maxWidth : groupWidth);
            }
            if (stretchHeight) {
                maxHeight = (maxHeight > groupHeight ? maxHeight : groupHeight);
            }
        }
    }
}

package app.ui.widget.layout;

import app.ui.widget.Component;
import app.ui.widget.Panel;
import app.ui.widget.geom.Dimension;
import app.ui.widget.style.Style;

/**
 * Equal cells: a fixed number of rows (and of columns when given; otherwise as many columns as
 * the children need); one row when only an alignment is given. Each child fills its cell less its margins.
 */
public class GridLayout extends LayoutManager {
    private final int rows;
    private final int columns;

    public GridLayout() {
        this(1, 0);
    }

    /** One row of equal cells (the callers pass the row's alignment, which equal cells leave unused). */
    public GridLayout(int alignment) {
        this(1, 0);
    }

    public GridLayout(int rows, int columns) {
        this.rows = rows;
        this.columns = columns;
    }

    private int visibleCount(Panel panel) {
        int n = 0;
        for (int i = 0; i < panel.getComponentCount(); i++) {
            if (panel.getComponent(i).isVisible()) {
                n++;
            }
        }
        return n;
    }

    private int columnsFor(int count) {
        if (columns > 0) {
            return columns;
        }
        int r = Math.max(1, rows);
        return Math.max(1, (count + r - 1) / r);
    }

    private int rowsFor(int count, int cols) {
        return Math.max(Math.max(1, rows), (count + cols - 1) / cols);
    }

    public void layoutContainer(Panel panel) {
        int count = visibleCount(panel);
        if (count == 0) {
            return;
        }
        int cols = columnsFor(count);
        int rws = rowsFor(count, cols);
        Style ins = panel.getInsets();
        int left = ins.getPadding(1);
        int top = ins.getPadding(0);
        int cellW = (panel.getWidth() - left - ins.getPadding(3)) / cols;
        int cellH = (panel.getHeight() - top - ins.getPadding(2)) / rws;
        int index = 0;
        for (int i = 0; i < panel.getComponentCount(); i++) {
            Component c = panel.getComponent(i);
            if (!c.isVisible()) {
                continue;
            }
            int col = index % cols;
            if (panel.isMirrored()) {
                col = cols - 1 - col;
            }
            int row = index / cols;
            Style s = c.getInsets();
            c.setX(left + col * cellW + s.getMargin(1));
            c.setY(top + row * cellH + s.getMargin(0));
            c.setWidth(cellW - s.getMargin(1) - s.getMargin(3));
            c.setHeight(cellH - s.getMargin(0) - s.getMargin(2));
            index++;
        }
    }

    public Dimension preferredLayoutSize(Panel panel) {
        int count = visibleCount(panel);
        int cellW = 0;
        int cellH = 0;
        for (int i = 0; i < panel.getComponentCount(); i++) {
            Component c = panel.getComponent(i);
            if (c.isVisible()) {
                Dimension d = BorderLayout.outer(c);
                cellW = Math.max(cellW, d.getWidth());
                cellH = Math.max(cellH, d.getHeight());
            }
        }
        Style ins = panel.getInsets();
        int cols = count == 0 ? 0 : columnsFor(count);
        int rws = count == 0 ? 0 : rowsFor(count, cols);
        return new Dimension(cols * cellW + ins.getPadding(1) + ins.getPadding(3), rws * cellH + ins.getPadding(0) + ins.getPadding(2));
    }
}

/*
 * Extends the border layout with two extra center slots. Adding a component with either custom
 * slot makes it the tracked center and removes the previous center from the panel; all other slots
 * go to the base class. getConstraint reports the recorded slot for the center component.
 * layoutContainer shrinks the client area by the insets, places north and south, then the two side
 * components, and finally sizes and positions the center according to its recorded slot.
 */
package app.ui.layout;

import app.ui.widget.Component;
import app.ui.widget.Panel;
import app.ui.widget.layout.BorderLayout;
import app.ui.widget.style.Style;

/**
 * BorderLayout that also accepts the center slots "CenterNoStretch" (the center component keeps at most its
 * preferred size and is centered in the remaining area) and "CenterToDisplay" (the center component is centered
 * horizontally on the whole panel).
 */
public final class CenterLayout extends BorderLayout {
    /**
     * Slot the center component was added with.
     */
    private Object centerSlot;

    /**
     * The two custom slots are handled entirely here and return early. "Center" only records the
     * slot, then falls through so the base class stores the component like any other slot.
     */
    public final void addLayoutComponent(Object slot, Component component, Panel manager) {
        Component removed = null;
        boolean lot = false;
        if ("CenterToDisplay".equals(slot)) {
            // At most one center widget is allowed at this time.
            removed = center;
            center = component;
            centerSlot = slot;
            lot = true;
        } else if ("CenterNoStretch".equals(slot)) {
            // At most one center widget is allowed at this time.
            removed = center;
            center = component;
            centerSlot = slot;
            lot = true;
        } else if ("Center".equals(slot)) {
            centerSlot = slot;
        }
        // Re-adding the current center component leaves it attached; only a different earlier
        // center is taken out of the panel.
        if (removed != null && removed != component) {
            manager.remove(removed);
        }
        if (lot) {
            return;
        }

        super.addLayoutComponent(slot, component, manager);
    }

    /**
     * The center child reports the slot recorded when it was added, which may be one of the custom
     * names; every other child defers to the base class.
     */
    public final Object getConstraint(Component child) {
        if (child == center) {
            return centerSlot;
        }
        return super.getConstraint(child);
    }

    /**
     * Lays out the border components like BorderLayout and places the center component according to its slot.
     */
    public final void layoutContainer(Panel h) {
        Style ins = h.getInsets();
        int top = ins.getInset(0);
        // Insets are indexed 0 top, 1 left, 2 bottom, 3 right. The bottom and right edges also
        // exclude the scrollbar strips.
        int bottom = h.getClientHeight() - h.getHorizontalScrollbarHeight() - ins.getInset(2);
        int left = ins.getInset(1);
        int right = h.getClientWidth() - h.getVerticalScrollbarWidth() - ins.getInset(3);
        int width = h.getWidth();
        int height = h.getHeight();
        final boolean mirror = h.isMirrored();
        // Mirrored panels shift both horizontal edges right by the vertical scrollbar width, which
        // keeps that strip free on the left side.
        if (mirror) {
            left += h.getVerticalScrollbarWidth();
            right += h.getVerticalScrollbarWidth();
        }

        // Top widget
        if (north != null) {
            final Component widget = north;
            final Style widgetIns = widget.getInsets();
            BorderLayout.fitHorizontally(widget, right, left, height);
            widget.setY(top + widgetIns.getMargin(0));
            // Each border component takes its height plus its top and bottom margins out of the
            // free area. The side and center components therefore only get what is left.
            top += widget.getHeight()
                + widgetIns.getMargin(0)
                + widgetIns.getMargin(2);
        }

        // Bottom widget:
        if (south != null) {
            final Component widget = south;
            final Style widgetIns = widget.getInsets();
            BorderLayout.fitHorizontally(widget, right, left, height);
            widget.setY(bottom
                - widget.getHeight()
                - widgetIns.getMargin(2));
            bottom -= widget.getHeight()
                + widgetIns.getMargin(0)
                + widgetIns.getMargin(2);
        }

        // Mirrored panels swap the side components.
        Component rightWidget = east;
        Component leftWidget = west;
        if (mirror) {
            rightWidget = west;
            leftWidget = east;
        }

        // Right-side widget:
        if (rightWidget != null) {
            final Component widget = rightWidget;
            final Style widgetIns = widget.getInsets();
            // Side components are fitted between the current top and bottom edges, which are
            // already below north and above south.
            BorderLayout.fitVertically(widget, width, bottom, top);
            widget.setX(right
                - widget.getWidth()
                - widgetIns.getMargin(3));
            right -= widget.getWidth()
                + widgetIns.getMargin(1)
                + widgetIns.getMargin(3);
        }

        // Left-side widget:
        if (leftWidget != null) {
            final Component widget = leftWidget;
            final Style widgetIns = widget.getInsets();
            BorderLayout.fitVertically(widget, width, bottom, top);
            widget.setX(left + widgetIns.getMargin(1));
            left += widget.getWidth()
                + widgetIns.getMargin(1)
                + widgetIns.getMargin(3);
        }

        // And now the interior widget:
        if (center != null) {
            final Component widget = center;
            final Style widgetIns = widget.getInsets();
            int leftMargin = widgetIns.getMargin(1);
            int rightMargin = widgetIns.getMargin(3);
            int topMargin = widgetIns.getMargin(0);
            int bottomMargin = widgetIns.getMargin(2);
            // The plain center fills the remaining area exactly, minus its own margins.
            if (centerSlot == "Center") {
                widget.setWidth(right
                    - left
                    - leftMargin
                    - rightMargin);
                widget.setHeight(bottom
                    - top
                    - topMargin
                    - bottomMargin);
                widget.setX(left
                    + leftMargin);
                widget.setY(top
                    + topMargin);
                return;
            }
            if (centerSlot == "CenterNoStretch") {
                int startX = left + leftMargin;
                int endX = right - rightMargin;
                // Example: available 100 and a preferred width of 60 give width 60 at startX + 20.
                // A child wider than the area is clipped to it and starts at startX.
                int available = endX - startX;
                widget.setWidth(Math.min(
                    widget.getPreferredWidth(), available));
                widget.setX(startX
                    + (available
                    - widget.getWidth())
                    / 2);

                int startY = top + topMargin;
                int endY = bottom - bottomMargin;
                // Vertical placement uses the same rule, clamping to the preferred height and
                // centering in the free height.
                available = endY - startY;
                widget.setHeight(Math.min(
                    widget.getPreferredSize().getHeight(), available));
                widget.setY(startY
                    + (available
                    - widget.getHeight())
                    / 2);
                return;
            }
            if (centerSlot == "CenterToDisplay") {
                int available = right
                    - left
                    - leftMargin
                    - rightMargin;
                widget.setWidth(Math.min(
                    available, widget.getPreferredWidth()));
                widget.setHeight(bottom
                    - top
                    - topMargin
                    - bottomMargin);
                // x centers the child on the full panel width and ignores the side components.
                // Example with no margins: a panel 240 wide with a 40-wide west child has left 40,
                // so a preferred width of 200 gives x = 20. That overlaps the west child, so the
                // fallback below keeps width 200 and moves x to 40.
                int x =
                    (width - widget.getWidth()) / 2;
                // A side widget triggers the fallback. The center then fills the
                // remaining area from the left edge.
                if ((leftWidget != null || rightWidget != null)
                    && (x < left
                    || x + widget.getWidth() > right)) {
                    // If center is trying to overwrite the side widget, shrink it back to normal.
                    widget.setWidth(available);
                    x = left
                        + leftMargin;
                }
                widget.setX(x);
                widget.setY(top
                    + topMargin);
            }
        }
    }
}

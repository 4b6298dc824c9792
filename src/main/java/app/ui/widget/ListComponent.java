package app.ui.widget;

import app.ui.widget.event.ActionHandler;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import app.ui.widget.event.Movable;
import app.ui.widget.geom.Bounds;
import app.ui.widget.geom.Dimension;
import app.ui.widget.model.ListModel;
import app.ui.widget.model.Listener;
import app.ui.widget.style.Style;

/**
 * List view: shows the items of a ListModel as rows, each painted by the component the cell
 * renderer (model.Listener) gives for it. The list listens to its model and lays out and repaints
 * when items are added, removed or changed. Up/down keys and a tap on a row select; fire and a
 * tap fire the list's command listener. A new selection is scrolled into view.
 *
 * Modes: 0 and 2 stop at the first and last row, other modes wrap around; in mode 10 the rows are
 * placed relative to the selected row (at the top), in mode 11 relative to the selected row at the
 * bottom. Loop navigation wraps in every mode.
 */
public class ListComponent extends Component {
    /** Game actions. */
    private static final int UP = 1;
    private static final int DOWN = 6;
    private static final int FIRE = 8;
    /** Width of the scroll bar when shown. */
    private static final int SCROLLBAR_WIDTH = 4;

    private ListModel model;
    private Listener renderer;
    private int mode;
    private int itemSpacing;
    private int sideSpacing;
    private boolean bordered = true;
    private boolean loopNavigation;
    private boolean keyRepeat = true;
    private boolean smoothScrolling;
    private boolean interactive = true;
    private boolean fixedStep;
    private int scrollDuration = 200;
    private CommandListener commandListener;
    private Object source;
    private Style cellInsets;

    /**
     * Smooth scrolling: the rows are painted scrollDelta pixels away from their place; every
     * frame takes the distance back towards 0. scrollDistance is the distance at the start.
     */
    protected int scrollDelta;
    protected int scrollDistance;

    /** Tells the list about the model's item and selection changes. */
    private final ModelObserver observer = new ModelObserver();

    private final class ModelObserver implements ActionHandler, Movable {
        public void onItemsChanged(int type, int index) {
            modelChanged();
        }

        public void onSelectionChanged(int oldIndex, int newIndex) {
            scrollToIndex(newIndex);
            repaint();
        }
    }

    public ListComponent() {
        setName("List");
        setFocusable(true);
    }

    public ListComponent(ListModel model) {
        this();
        if (model != null) {
            setModel(model);
        }
    }

    // ------------------------------------------------------------------ model and renderer

    public ListModel getModel() {
        return model;
    }

    public void setModel(ListModel model) {
        if (this.model != null) {
            this.model.removeListener(observer);
            this.model.removeObserver(observer);
        }
        this.model = model;
        if (model != null) {
            model.addListener((ActionHandler) observer);
            model.addObserver(observer);
        }
        setOffsetY(0);
        invalidate();
        repaint();
    }

    /** Items were added, removed or changed: the selection stays inside the items. */
    private void modelChanged() {
        int count = getItemCount();
        int sel = getSelectedIndex();
        if (sel >= count) {
            model.setSelectedIndex(count - 1);
        } else if (sel < 0 && count > 0) {
            model.setSelectedIndex(0);
        }
        int max = Math.max(0, getContentBounds().getHeight() - getHeight());
        if (getOffsetY() > max) {
            setOffsetY(max);
        }
        invalidate();
        repaint();
    }

    public int getItemCount() {
        return model == null ? 0 : model.getSize();
    }

    public Listener getRenderer() {
        return renderer;
    }

    public void setRendererSource(Listener renderer) {
        this.renderer = renderer;
        invalidate();
        repaint();
    }

    public void setRenderer(Listener renderer) {
        setRendererSource(renderer);
    }

    /** The object the list's command events name (the list itself unless set). */
    public Object getSource() {
        return source == null ? this : source;
    }

    public void setSource(Object source) {
        this.source = source;
    }

    public void setCommandListener(CommandListener l) {
        this.commandListener = l;
    }

    // ------------------------------------------------------------------ selection

    public int getSelectedIndex() {
        return model == null ? -1 : model.getSelectedIndex();
    }

    /** Selects index, kept inside the items, and scrolls it into view. */
    public void setSelectedIndex(int index) {
        if (model == null) {
            return;
        }
        int count = getItemCount();
        if (index >= count) {
            index = count - 1;
        }
        if (index < 0) {
            index = count > 0 ? 0 : -1;
        }
        model.setSelectedIndex(index);
        scrollToIndex(index);
        repaint();
    }

    /** Fires the command listener with an event from the list's source. */
    protected void fireAction() {
        if (commandListener != null) {
            commandListener.onCommand(new CommandEvent(getSource()));
        }
    }

    // ------------------------------------------------------------------ settings

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
        repaint();
    }

    public int getItemSpacing() {
        return itemSpacing;
    }

    public void setItemSpacing(int spacing) {
        this.itemSpacing = spacing;
        invalidate();
    }

    public void setVerticalSpacing(int spacing) {
        setItemSpacing(spacing);
    }

    /** Space left and right of the rows. */
    public void setHorizontalSpacing(int spacing) {
        this.sideSpacing = spacing;
        invalidate();
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
        repaint();
    }

    public boolean isBordered() {
        return bordered;
    }

    public void setLoopNavigation(boolean loop) {
        this.loopNavigation = loop;
    }

    /** Up/down move the selection by a page of visible rows. */
    public void markFixedStep(boolean fixed) {
        this.fixedStep = fixed;
    }

    public void setKeyRepeat(boolean repeat) {
        this.keyRepeat = repeat;
    }

    public boolean isKeyRepeat() {
        return keyRepeat;
    }

    public boolean isSmoothScrolling() {
        return smoothScrolling;
    }

    public void setSmoothScrolling(boolean smooth) {
        this.smoothScrolling = smooth;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public int getScrollDuration() {
        return scrollDuration;
    }

    public int getScrollbarWidth() {
        return isScrollbarVisible() ? SCROLLBAR_WIDTH : 0;
    }

    public void updateScrollbar(boolean visible) {
        if (visible) {
            repaint();
        }
    }

    // ------------------------------------------------------------------ geometry

    /**
     * The list's own style (false) or the style of the rows (true): the rows' style starts as
     * a copy of the list's style (createInsets).
     */
    public Style getInsets(boolean cell) {
        if (!cell) {
            return getStyle();
        }
        if (cellInsets == null) {
            cellInsets = createInsets();
        }
        return cellInsets;
    }

    protected Style createInsets() {
        return new Style(getStyle());
    }

    /** The styles changed: the rows' style is made again. */
    protected void applyMargins() {
        cellInsets = null;
        invalidate();
    }

    /** Size of one row: the renderer's sizing cell, or the first item rendered. */
    public Dimension getCellSize(boolean selected) {
        if (renderer == null) {
            return new Dimension(0, 0);
        }
        Component c = renderer.getCellForSize(this);
        if (c == null && getItemCount() > 0) {
            c = renderer.renderItem(this, model.getItem(0), 0, selected);
        }
        return c == null ? new Dimension(0, 0) : c.getPreferredSize();
    }

    /** Size of all rows inside the padding, plus the padding. */
    protected Dimension getContentBounds() {
        Style s = getStyle();
        Dimension cell = getCellSize(false);
        int n = getItemCount();
        int h = n == 0 ? 0 : n * (cell.getHeight() + itemSpacing) - itemSpacing;
        return new Dimension(cell.getWidth() + 2 * sideSpacing + s.getPadding(1) + s.getPadding(3) + getScrollbarWidth(),
                h + s.getPadding(0) + s.getPadding(2));
    }

    protected Dimension calcPreferredSize() {
        return getContentBounds();
    }

    /** Offset of row index from the top of the rows, less scrollOffset. */
    protected int getLayoutOffset(int index, int scrollOffset) {
        return index * (getCellSize(false).getHeight() + itemSpacing) - scrollOffset;
    }

    /**
     * Where a row at position (relative to the selected row's place) goes in a view of view
     * pixels showing total pixels of rows, each row cell pixels apart: with loop navigation a row
     * that falls off one end comes in at the other.
     */
    public int alignOffset(int position, int total, int view, int cell) {
        if (loopNavigation && total > 0) {
            if (position + cell <= 0) {
                position += total + itemSpacing;
            } else if (position >= view && position - total - itemSpacing + cell > 0) {
                position -= total + itemSpacing;
            }
        }
        return position;
    }

    /**
     * Places a row: offset pixels below the top of the rows, size pixels high, inside the list's
     * padding (term) and the row's margins (item).
     */
    public void layoutBounds(int offset, int size, Bounds bounds, Style term, Style item, boolean first) {
        int left = term.getPadding(1) + item.getMargin(1) + sideSpacing;
        int right = term.getPadding(3) + item.getMargin(3) + sideSpacing + getScrollbarWidth();
        bounds.setX(left);
        bounds.setY(term.getPadding(0) + offset + (first ? item.getMargin(0) : 0));
        bounds.setWidth(getWidth() - left - right);
        bounds.setHeight(size);
    }

    /**
     * Bounds of row index relative to the list (before scrolling): rows cell high, one under the
     * other; in modes 10 and 11 placed from the selected row.
     */
    public void layoutItem(int index, int width, Bounds cellBounds, Dimension view, Dimension cell, boolean scrolling) {
        int step = cell.getHeight() + itemSpacing;
        int offset = getLayoutOffset(index, 0);
        int sel = Math.max(0, getSelectedIndex());
        int total = getItemCount() * step - itemSpacing;
        if (mode == 10) {
            offset = alignOffset((index - sel) * step, total, view.getHeight(), step);
        } else if (mode == 11) {
            offset = alignOffset(view.getHeight() - step + (index - sel) * step, total, view.getHeight(), step);
        }
        layoutBounds(offset, cell.getHeight(), cellBounds, getStyle(), getInsets(true), index == 0);
    }

    /** Hook: last change to a row's bounds before it is painted. */
    public void adjustBounds(Bounds bounds) {
    }

    /** Bounds of row index on the list (scrolling applied). */
    private Bounds rowBounds(int index, Dimension view, Dimension cell) {
        Bounds b = new Bounds();
        layoutItem(index, view.getWidth(), b, view, cell, scrollDelta != 0);
        adjustBounds(b);
        if (mode != 10 && mode != 11) {
            b.setY(b.getY() - getOffsetY());
        }
        b.setY(b.getY() + scrollDelta);
        return b;
    }

    private Dimension viewSize() {
        Style s = getStyle();
        return new Dimension(getWidth() - s.getPadding(1) - s.getPadding(3) - getScrollbarWidth(),
                getHeight() - s.getPadding(0) - s.getPadding(2));
    }

    /** Index of the row at the screen point, or -1. */
    public int indexAt(int px, int py) {
        if (!contains(px, py)) {
            return -1;
        }
        Dimension view = viewSize();
        Dimension cell = getCellSize(false);
        int x = px - getAbsoluteX();
        int y = py - getAbsoluteY();
        int n = getItemCount();
        for (int i = 0; i < n; i++) {
            Bounds b = rowBounds(i, view, cell);
            if (y >= b.getY() && y < b.getY() + b.getHeight() && x >= b.getX() && x < b.getX() + b.getWidth()) {
                return i;
            }
        }
        return -1;
    }

    // ------------------------------------------------------------------ scrolling

    /** Scrolls so that row index is inside the view. */
    protected void scrollToIndex(int index) {
        if (index < 0 || index >= getItemCount() || mode == 10 || mode == 11) {
            return;
        }
        Style s = getStyle();
        Dimension cell = getCellSize(false);
        Bounds b = new Bounds();
        layoutItem(index, getWidth(), b, viewSize(), cell, false);
        int top = b.getY() - s.getPadding(0);
        int view = getHeight() - s.getPadding(0) - s.getPadding(2);
        int offset = getOffsetY();
        if (top < offset) {
            offset = top;
        } else if (top + b.getHeight() > offset + view) {
            offset = top + b.getHeight() - view;
        }
        setOffsetY(Math.max(0, offset));
    }

    /** Scrolls the rows by delta pixels, kept inside the rows. */
    public void scrollContent(int delta) {
        int max = getContentBounds().getHeight() - getHeight();
        int offset = getOffsetY() + delta;
        if (offset > max) {
            offset = max;
        }
        setOffsetY(Math.max(0, offset));
        repaint();
    }

    /** A fling of the given speed scrolls by that many pixels. */
    public void onFling(int velocity) {
        scrollContent(-velocity);
    }

    /** Starts the smooth scroll of scrollDelta pixels: the screen updates the list every frame. */
    public void startScrolling() {
        scrollDistance = Math.abs(scrollDelta);
        Dispatcher d = getScreen();
        if (d != null) {
            d.register(this);
        }
        repaint();
    }

    /** Takes a part of the smooth-scroll distance back; true while it moves. */
    public boolean update() {
        boolean changed = super.update();
        if (scrollDelta != 0) {
            int step = Math.max(1, Math.abs(scrollDelta) / 3);
            scrollDelta = scrollDelta > 0 ? Math.max(0, scrollDelta - step) : Math.min(0, scrollDelta + step);
            if (scrollDelta == 0) {
                scrollDistance = 0;
            }
            changed = true;
        }
        return changed;
    }

    // ------------------------------------------------------------------ keys and pointer

    public void onKeyPressed(int keyCode) {
        handleKey(keyCode);
    }

    /** Up and down move the selection (wrapping or stopping by mode), fire acts. */
    public void handleKey(int keyCode) {
        if (!interactive || model == null) {
            return;
        }
        int action = Toolkit.getInstance().getGameAction(keyCode);
        if (action == FIRE) {
            fireAction();
            return;
        }
        if (action != UP && action != DOWN) {
            return;
        }
        int count = getItemCount();
        if (count == 0) {
            return;
        }
        int step = 1;
        if (fixedStep) {
            int row = getCellSize(false).getHeight() + itemSpacing;
            step = row > 0 ? Math.max(1, viewSize().getHeight() / row) : 1;
        }
        int sel = getSelectedIndex() + (action == DOWN ? step : -step);
        boolean wrap = loopNavigation || (mode != 0 && mode != 2);
        if (sel < 0) {
            sel = wrap ? count - 1 : 0;
        } else if (sel >= count) {
            sel = wrap ? 0 : count - 1;
        }
        setSelectedIndex(sel);
    }

    /** A tap on a row selects it and fires the command listener. */
    public void onPointerReleased(int px, int py) {
        if (!interactive) {
            return;
        }
        int index = indexAt(px, py);
        if (index >= 0) {
            setSelectedIndex(index);
            fireAction();
        }
    }

    // ------------------------------------------------------------------ painting

    /** Paints the background, then each row that is in view with the renderer's component. */
    public void paint(Surface g) {
        paintBackground(g);
        if (bordered) {
            paintBorder(g);
        }
        if (model == null || renderer == null) {
            return;
        }
        Style s = getStyle();
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        int top = getY() + s.getPadding(0);
        int bottom = getY() + getHeight() - s.getPadding(2);
        g.clipRect(getX(), top, getWidth(), bottom - top);
        Dimension view = viewSize();
        Dimension cell = getCellSize(false);
        int sel = getSelectedIndex();
        int n = getItemCount();
        for (int i = 0; i < n; i++) {
            Bounds b = rowBounds(i, view, cell);
            int y = getY() + b.getY();
            if (y + b.getHeight() <= top || y >= bottom) {
                continue;
            }
            Component c = renderer.renderItem(this, model.getItem(i), i, i == sel);
            if (c == null) {
                continue;
            }
            c.setX(getX() + b.getX());
            c.setY(y);
            c.setWidth(b.getWidth());
            c.setHeight(b.getHeight());
            c.paint(g);
        }
        g.setClip(cx, cy, cw, ch);
    }
}

package app.ui.widget;

import java.util.Vector;

import app.ui.widget.action.Transition;
import app.ui.widget.geom.Bounds;
import app.ui.widget.geom.Dimension;
import app.ui.widget.layout.FlowLayout;
import app.ui.widget.layout.LayoutManager;
import app.ui.widget.style.Style;

/**
 * Container widget: holds child Components in order, places them with its LayoutManager (a
 * vertical FlowLayout unless set), paints them after its own background and border (children are
 * clipped to the panel and moved by its scroll offset) and finds the child under a point.
 */
public class Panel extends Component {
    /** The children in order (subclasses read it). */
    protected final Vector childList = new Vector();
    private LayoutManager layout;
    private boolean draggable;
    private boolean autoLayout;
    private boolean cyclic;

    public Panel() {
        this(new FlowLayout(FlowLayout.Y_AXIS));
    }

    public Panel(LayoutManager layout) {
        this.layout = layout;
    }

    // ------------------------------------------------------------------ layout manager

    public LayoutManager getLayout() {
        return layout;
    }

    public void setLayout(LayoutManager layout) {
        this.layout = layout;
        invalidate();
    }

    // ------------------------------------------------------------------ children

    public int getComponentCount() {
        return childList.size();
    }

    public int size() {
        return childList.size();
    }

    public int getChildCount() {
        return childList.size();
    }

    public Component getComponent(int index) {
        return (Component)childList.elementAt(index);
    }

    public Component getChild(int index) {
        return getComponent(index);
    }

    public Component getComponentAt(int index) {
        return getComponent(index);
    }

    public Component getChildAt(int index) {
        return getComponent(index);
    }

    public int indexOf(Component c) {
        return childList.indexOf(c);
    }

    public int findIndex(Component c) {
        return indexOf(c);
    }

    public int indexOfChild(Component c) {
        return indexOf(c);
    }

    public boolean containsPanel(Panel p) {
        return contains(p);
    }

    /** Takes the screen's focus away when it lies inside this panel. */
    public void clearFocus() {
        Dispatcher d = getDispatcher();
        if (d != null && d.getFocused() != null && contains(d.getFocused())) {
            d.setFocused(null);
        }
    }

    /** True when c is this panel or lies anywhere below it. */
    public boolean contains(Component c) {
        while (c != null) {
            if (c == this) {
                return true;
            }
            c = c.parent;
        }
        return false;
    }

    /** Appends a child with no constraint. */
    public void addComponent(Component c) {
        addComponentAt(childList.size(), c);
    }

    public void add(Component c) {
        addComponent(c);
    }

    public void append(Component c) {
        addComponent(c);
    }

    /**
     * Appends a child under a layout constraint (e.g. "Center", "North"), which the layout
     * manager records. The other add-with-constraint names lead here.
     */
    public void addToLayout(Object constraint, Component c) {
        insertChild(childList.size(), c);
        if (layout != null) {
            layout.addLayoutComponent(constraint, c, this);
        }
    }

    public void addComponent(Object constraint, Component c) {
        addToLayout(constraint, c);
    }

    public void add(String constraint, Component c) {
        addToLayout(constraint, c);
    }

    public void add(Object constraint, Component c) {
        addToLayout(constraint, c);
    }

    public void addComponent(String constraint, Component c) {
        addToLayout(constraint, c);
    }

    public void addToRegion(Object constraint, Component c) {
        addToLayout(constraint, c);
    }

    public void addAt(Object constraint, Component c) {
        addToLayout(constraint, c);
    }

    public void addNamed(Object constraint, Component c) {
        addToLayout(constraint, c);
    }

    public void addToCenter(String constraint, Component c) {
        addToLayout(constraint, c);
    }

    public void addWithConstraint(Object constraint, Component c) {
        addToLayout(constraint, c);
    }

    public void addComponentToLayer(Object constraint, Component c) {
        addToLayout(constraint, c);
    }

    /** Inserts a child at index; a child of another panel is moved here. */
    public void addComponentAt(int index, Component c) {
        insertChild(index, c);
    }

    /** The insertion itself (not overridable, so containers that refuse plain adds still work). */
    final void insertChild(int index, Component c) {
        if (c.parent != null) {
            c.parent.removeChild(c);
        }
        index = Math.min(index, childList.size());
        childList.insertElementAt(c, index);
        c.parent = this;
        invalidate();
        if (getDispatcher() != null) {
            attachTree(c);
        }
    }

    public void addComponent(int index, Component c) {
        addComponentAt(index, c);
    }

    /** Removes a child; the focus leaves it when it had it. */
    public void removeComponent(Component c) {
        removeChild(c);
    }

    /** The removal itself (not overridable, so moves and removeAll always take the child out). */
    final void removeChild(Component c) {
        if (childList.removeElement(c)) {
            Dispatcher d = getDispatcher();
            if (layout != null) {
                layout.removeLayoutComponent(c);
            }
            c.parent = null;
            if (d != null) {
                d.componentRemoved(c);
                detachTree(c);
            }
            invalidate();
            repaint();
        }
    }

    public void remove(Component c) {
        removeComponent(c);
    }

    /** Removes every child. */
    public void removeAll() {
        while (!childList.isEmpty()) {
            removeChild((Component)childList.lastElement());
        }
    }

    public void clear() {
        removeAll();
    }

    public void clearContent() {
        removeAll();
    }

    public void clearContents() {
        removeAll();
    }

    /** Drops the measured sizes, so the next layout measures the panel again (children stay). */
    public void clearComponents() {
        invalidate();
    }

    /** Puts next where current was (same constraint); the transition argument is not animated. */
    public void replaceComponent(Component current, Component next, Object transition) {
        int index = indexOf(current);
        if (index < 0) {
            return;
        }
        Object constraint = layout == null ? null : layout.getConstraint(current);
        removeChild(current);
        insertChild(index, next);
        if (layout != null && constraint != null) {
            layout.addLayoutComponent(constraint, next, this);
        }
    }

    /** Puts after in the place of before; the transition (may be null) is not animated here. */
    public void addContentLayout(Component before, Component after, Transition transition) {
        replaceComponent(before, after, transition);
    }

    static void attachTree(Component c) {
        if (!c.marginsApplied) {
            c.marginsApplied = true;
            c.applyMargins();
        }
        if (c != Dispatcher.activated) {
            c.onAttach();
        } else {
            ((Dispatcher)c).onActivated();
        }
        if (c instanceof Panel) {
            Panel p = (Panel)c;
            for (int i = 0; i < p.childList.size(); i++) {
                attachTree((Component)p.childList.elementAt(i));
            }
        }
    }

    static void detachTree(Component c) {
        if (c instanceof Panel) {
            Panel p = (Panel)c;
            for (int i = 0; i < p.childList.size(); i++) {
                detachTree((Component)p.childList.elementAt(i));
            }
        }
        c.onDetach();
    }

    /**
     * Hit-test hook: the deepest visible child (or this) under the screen point, or null when the
     * point is outside. Child panels are asked through their findTarget.
     */
    public Component findChildAt(int px, int py) {
        if (!isVisible() || !contains(px, py)) {
            return null;
        }
        for (int i = childList.size() - 1; i >= 0; i--) {
            Component c = (Component)childList.elementAt(i);
            if (!c.isVisible()) {
                continue;
            }
            if (c instanceof Panel) {
                Component hit = ((Panel)c).findTarget(px, py);
                if (hit != null) {
                    return hit;
                }
            } else if (c.contains(px, py)) {
                return c;
            }
        }
        return this;
    }

    /**
     * The component that gets a pointer event at the screen point (null outside): the deepest
     * child found by findChildAt. Panels may override it to keep events to themselves.
     */
    public Component findTarget(int px, int py) {
        return findChildAt(px, py);
    }

    public Component getComponentAt(int px, int py) {
        return findChildAt(px, py);
    }

    public Component componentAt(int px, int py) {
        return findChildAt(px, py);
    }

    // ------------------------------------------------------------------ layout

    /** Client area: the panel's size without scrollbars (layouts subtract the padding). */
    public int getClientWidth() {
        return getWidth();
    }

    public int getClientHeight() {
        return getHeight();
    }

    /** Width inside the padding. */
    public int getContentWidth() {
        return getViewWidth();
    }

    public int getVerticalScrollbarWidth() {
        return 0;
    }

    public int getHorizontalScrollbarHeight() {
        return 0;
    }

    protected Dimension calcPreferredSize() {
        if (layout == null) {
            return super.calcPreferredSize();
        }
        return layout.preferredLayoutSize(this);
    }

    /** The size of the laid-out children plus padding (what a scroll view can show). */
    public Dimension getContentSize() {
        Style s = getStyle();
        int w = 0;
        int h = 0;
        for (int i = 0; i < childList.size(); i++) {
            Component c = (Component)childList.elementAt(i);
            if (!c.isVisible()) {
                continue;
            }
            Style cs = c.getStyle();
            w = Math.max(w, c.getX() + c.getWidth() + cs.getMargin(3));
            h = Math.max(h, c.getY() + c.getHeight() + cs.getMargin(2));
        }
        return new Dimension(w + s.getPadding(3), h + s.getPadding(2));
    }

    /**
     * Places the children with the layout manager, then lays out each child panel. A scrollable
     * panel is laid out with its preferred size along the scrolling axis.
     */
    public void layout() {
        layoutDirty = false;
        if (layout != null) {
            // a scrolling panel lays its children out at its full preferred extent
            int w = getWidth();
            int h = getHeight();
            boolean grow = autoGrow && (canScrollVertically() || canScrollHorizontally());
            if (grow) {
                Dimension pref = layout.preferredLayoutSize(this);
                if (canScrollVertically() && pref.getHeight() > h) {
                    setHeightQuiet(pref.getHeight());
                }
                if (canScrollHorizontally() && pref.getWidth() > w) {
                    setWidthQuiet(pref.getWidth());
                }
            }
            layout.layoutContainer(this);
            if (grow) {
                setWidthQuiet(w);
                setHeightQuiet(h);
            }
        }
        for (int i = 0; i < childList.size(); i++) {
            Component c = (Component)childList.elementAt(i);
            c.layout();
        }
        onLayoutChanged();
    }

    /** Empties the panel: its callers build the content again after it. */
    public void validateContent() {
        removeAll();
    }

    public void doLayout() {
        layout();
    }

    public void layoutContent() {
        layout();
    }

    // ------------------------------------------------------------------ painting

    /** Draws background, border, content, then the children clipped to this panel. */
    public void draw(Surface g) {
        applyStyle(g);
        paintContent(g);
        paintChildren(g);
    }

    /** Paints the visible children that meet the clip, in order, moved by the scroll offset. */
    protected void paintChildren(Surface g) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(getX(), getY(), getWidth(), getHeight());
        int dx = getX() - getOffsetX();
        int dy = getY() - getOffsetY();
        g.translate(dx, dy);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        for (int i = 0; i < childList.size(); i++) {
            Component c = (Component)childList.elementAt(i);
            if (c.isVisible() && Bounds.overlaps(clipX, clipY, clipW, clipH, c.getX(), c.getY(), c.getWidth(), c.getHeight())) {
                c.paint(g);
                g.setClip(clipX, clipY, clipW, clipH);
            }
        }
        g.translate(-dx, -dy);
        g.setClip(cx, cy, cw, ch);
    }

    // ------------------------------------------------------------------ animation

    // ------------------------------------------------------------------ container flags

    /** True for a scroll root: a panel that scrolls its content. */
    public boolean isRoot() {
        return isScrollable();
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void setDragEnabled(boolean draggable) {
        setDraggable(draggable);
    }

    public void setAutoLayout(boolean autoLayout) {
        this.autoLayout = autoLayout;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public boolean isCyclic() {
        return cyclic;
    }

    // Container options the screens set; stored here and read back by the callers' layouts.
    private boolean stretched;
    private boolean repeatable = true;
    private boolean autoGrow = true;
    private int spacing;

    /** Whether the panel takes all the room its parent's layout offers. */
    public void setStretched(boolean stretched) {
        this.stretched = stretched;
        invalidate();
    }

    public boolean isStretched() {
        return stretched;
    }

    /** Whether a held key keeps moving through the children. */
    public void setRepeatable(boolean repeatable) {
        this.repeatable = repeatable;
    }

    public boolean isRepeatable() {
        return repeatable;
    }

    /** Whether a scrolling panel grows to its content's preferred size while laid out. */
    public void setAutoGrow(boolean autoGrow) {
        this.autoGrow = autoGrow;
        invalidate();
    }

    /** Gap between children, in pixels. */
    public void setSpacing(int spacing) {
        this.spacing = spacing;
        invalidate();
    }

    public int getSpacing() {
        return spacing;
    }

    /** Drops a fixed preferred height, so the next size comes from the content. */
    public void clearHeight() {
        setPreferredHeight(-1);
        invalidate();
    }

    /** A new group of children is about to be added: the panel is laid out again before it is shown. */
    public void beginGroup() {
        invalidate();
    }

    /** Gives the focus of the screen to item (a component of this panel). */
    public void setFocusedItem(Component item) {
        Dispatcher d = getDispatcher();
        if (d != null) {
            d.setFocused(item);
        }
    }

    /** This panel and its children, one line each, indented by depth (for logs). */
    protected String toDebugString() {
        StringBuffer sb = new StringBuffer();
        debug(this, 0, sb);
        return sb.toString();
    }

    private static void debug(Component c, int depth, StringBuffer sb) {
        for (int i = 0; i < depth; i++) {
            sb.append("  ");
        }
        sb.append(c.toString()).append('\n');
        if (c instanceof Panel) {
            Panel p = (Panel)c;
            for (int i = 0; i < p.childList.size(); i++) {
                debug((Component)p.childList.elementAt(i), depth + 1, sb);
            }
        }
    }

    /** Scrolls back to the top-left. */
    public void resetScroll() {
        setOffsetX(0);
        setOffsetY(0);
    }
}

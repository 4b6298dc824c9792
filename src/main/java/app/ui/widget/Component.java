package app.ui.widget;

import app.ui.widget.anim.Animated;
import app.ui.widget.geom.Bounds;
import app.ui.widget.geom.Dimension;
import app.ui.widget.style.Border;
import app.ui.widget.style.ConfigStore;
import app.ui.widget.style.Style;

/**
 * Base widget of the touch toolkit: a rectangle inside its parent Panel (x and y are relative to
 * the parent's top-left corner, width and height include the padding but not the margins), a
 * theme style looked up by name, focus/enable/visible/selection state, the paint, key and
 * pointer hooks, a scroll offset (for scrollable containers) and the per-frame animation hook
 * (update() calls tick()).
 */
public class Component implements Animated {
    private int x;
    private int y;
    private int width;
    private int height;
    Panel parent;
    private String name;
    private Style style;
    private Style pressedStyle;
    private Style focusedStyle;
    private Dimension preferredSize;
    private int preferredWidth = -1;
    private int preferredHeight = -1;
    private int minWidth;
    private int minHeight;
    private int maxWidth;
    private boolean visible = true;
    private boolean enabled = true;
    private boolean focusable;
    private boolean focused;
    private boolean selected;
    private boolean pressed;
    private boolean active;
    private boolean selectable = true;
    private boolean opaque = true;
    private boolean mirrored;
    private boolean scrollableX;
    private boolean scrollableY;
    private boolean scrollbarVisible;
    private int scrollX;
    private int scrollY;
    private boolean borderEnabled = true;
    private boolean touchable = true;
    private int anchor;
    private boolean listCell;
    /** Set when the component (or a child) must be laid out again before the next paint. */
    protected boolean layoutDirty = true;

    public Component() {
    }

    // ------------------------------------------------------------------ geometry

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setWidth(int width) {
        if (this.width != width) {
            this.width = width;
            layoutDirty = true;
        }
    }

    public void setHeight(int height) {
        if (this.height != height) {
            this.height = height;
            layoutDirty = true;
        }
    }

    /** Changes the size without marking the layout dirty (used while laying out). */
    void setWidthQuiet(int width) {
        this.width = width;
    }

    void setHeightQuiet(int height) {
        this.height = height;
    }

    public void setPosition(int x, int y) {
        setX(x);
        setY(y);
    }

    public void setSize(Dimension size) {
        setWidth(size.getWidth());
        setHeight(size.getHeight());
    }

    public void setDimension(Dimension size) {
        setSize(size);
    }

    public void setBounds(Dimension size) {
        setSize(size);
    }

    public void setBounds(int x, int y, int w, int h) {
        setX(x);
        setY(y);
        setWidth(w);
        setHeight(h);
    }

    /** The size the component asks for (its preferred size): the layers give it as in setSize(getSize()). */
    public Dimension getSize() {
        return getPreferredSize();
    }

    /** The current rectangle (relative to the parent). */
    public Bounds getBounds() {
        return new Bounds(x, y, width, height);
    }

    public int getTop() {
        return y;
    }

    public void setTop(int top) {
        setY(top);
    }

    /** X of the top-left corner on the screen. */
    public int getAbsoluteX() {
        if (parent == null) {
            return x;
        }
        return parent.getAbsoluteX() - parent.getOffsetX() + x;
    }

    /** Y of the top-left corner on the screen. */
    public int getAbsoluteY() {
        if (parent == null) {
            return y;
        }
        return parent.getAbsoluteY() - parent.getOffsetY() + y;
    }

    public int getBoundsX() {
        return getAbsoluteX();
    }

    public int getBoundsY() {
        return getAbsoluteY();
    }

    public int getScreenX() {
        return getAbsoluteX();
    }

    /** Screen x of the content area (inside the left padding). */
    public int getContentX() {
        return getAbsoluteX() + getStyle().getPadding(1);
    }

    /** Screen y of the content area (inside the top padding). */
    public int getContentY() {
        return getAbsoluteY() + getStyle().getPadding(0);
    }

    /** True when the screen point x,y lies inside this component. */
    public boolean contains(int px, int py) {
        int ax = getAbsoluteX();
        int ay = getAbsoluteY();
        return px >= ax && px < ax + width && py >= ay && py < ay + height;
    }

    public boolean containsPoint(int px, int py) {
        return contains(px, py);
    }

    // ------------------------------------------------------------------ preferred size

    /**
     * The size the component wants: an explicit preferred size if one was set, otherwise the
     * calculated one, with preferred width/height and the minimum sizes applied.
     */
    public Dimension getPreferredSize() {
        Dimension d;
        if (preferredSize != null) {
            d = new Dimension(preferredSize);
        } else {
            d = calcPreferredSize();
            if (d == null) {
                d = new Dimension();
            } else {
                d = new Dimension(d);
            }
        }
        if (preferredWidth >= 0) {
            d.setWidth(preferredWidth);
        }
        if (preferredHeight >= 0) {
            d.setHeight(preferredHeight);
        }
        if (d.getWidth() < minWidth) {
            d.setWidth(minWidth);
        }
        if (d.getHeight() < minHeight) {
            d.setHeight(minHeight);
        }
        if (maxWidth > 0 && d.getWidth() > maxWidth) {
            d.setWidth(maxWidth);
        }
        return d;
    }

    /** Preferred-size hook: the padding of the style around an empty content. */
    protected Dimension calcPreferredSize() {
        Style s = getStyle();
        return new Dimension(s.getPadding(1) + s.getPadding(3), s.getPadding(0) + s.getPadding(2));
    }

    /** Where text starts inside the padding (labels leave room for their icon). */
    public int getTextIndent() {
        return 0;
    }

    public int getPreferredWidth() {
        return getPreferredSize().getWidth();
    }

    public int getPreferredHeight() {
        return getPreferredSize().getHeight();
    }

    public int getMeasuredHeight() {
        return getPreferredHeight();
    }

    /** Preferred width plus left and right margin. */
    public int getOuterPreferredWidth() {
        Style s = getStyle();
        return getPreferredWidth() + s.getMargin(1) + s.getMargin(3);
    }

    /** Preferred height plus top and bottom margin. */
    public int getOuterPreferredHeight() {
        Style s = getStyle();
        return getPreferredHeight() + s.getMargin(0) + s.getMargin(2);
    }

    public void setPreferredSize(Dimension size) {
        preferredSize = size == null ? null : new Dimension(size);
        invalidate();
    }

    public void setInsets(Dimension size) {
        setPreferredSize(size);
    }

    public void applyInsets(Dimension size) {
        setPreferredSize(size);
    }

    public void setPadding(Dimension size) {
        setPreferredSize(size);
    }

    /** Sets the padding of all four sides. */
    public void setPadding(int padding) {
        getStyle().setAll(padding);
        invalidate();
    }

    public void setMarginLeft(int margin) {
        getStyle().setMargin(1, margin);
    }

    public void setMarginTop(int margin) {
        getStyle().setMargin(0, margin);
    }

    public void setPreferredWidth(int w) {
        preferredWidth = w;
        invalidate();
    }

    public void setPreferredHeight(int h) {
        preferredHeight = h;
        invalidate();
    }

    public void setMinWidth(int w) {
        minWidth = w;
    }

    public void setMinHeight(int h) {
        minHeight = h;
    }

    public void setMaxWidth(int w) {
        maxWidth = w;
    }

    /** The width set as the most it may take; unset, the width it asks for. */
    public int getMaxWidth() {
        return maxWidth > 0 ? maxWidth : getPreferredSize().getWidth();
    }

    /** The anchor flags (edge and placement bits) that screen layouts read; 0 when not set. */
    public int getAnchor() {
        return anchor;
    }

    public void setAnchor(int anchor) {
        this.anchor = anchor;
        invalidate();
    }

    /** Distance from the parent's left edge to this component's right edge. */
    public int getRightEdge() {
        return x + width;
    }

    /** Distance from this component's left edge to the parent's right edge. */
    public int getLeftEdge() {
        return (parent != null ? parent.getWidth() : Toolkit.getInstance().getWidth()) - x;
    }

    /** The size of what is shown, which may exceed the view (scrollable containers). */
    public Dimension getContentSize() {
        return getPreferredSize();
    }

    // ------------------------------------------------------------------ tree

    public Panel getParent() {
        return parent;
    }

    public Panel getParentContainer() {
        return parent;
    }

    /** The screen this component is on, or null when it is not attached to one. */
    public Dispatcher getDispatcher() {
        Component c = this;
        while (c != null) {
            if (c instanceof Dispatcher) {
                return (Dispatcher)c;
            }
            c = c.parent;
        }
        return null;
    }

    public Dispatcher getScreen() {
        return getDispatcher();
    }

    /** The nearest ancestor (or this) that scrolls, or null. */
    public Component getScrollContainer() {
        Component c = this;
        while (c != null) {
            if (c.isScrollable()) {
                return c;
            }
            c = c.parent;
        }
        return null;
    }

    /** Called when the visibility changed. */
    protected void onVisible(boolean visible) {
    }

    /** Called after the component was laid out. */
    public void onLayoutChanged() {
    }

    /** Called after the layout changed; resized tells whether the size changed. */
    protected void onLayoutChanged(boolean resized) {
        onLayoutChanged();
    }

    /** Set once applyMargins has run. */
    boolean marginsApplied;

    /**
     * Called once, when the component first joins a screen and before its onAttach: the theme's
     * margins are applied (containers may build their content here).
     */
    protected void applyMargins() {
    }

    /** Called when the component joins a screen. */
    protected void onAttach() {
    }

    /** Called when the component leaves a screen. */
    protected void onDetach() {
    }

    /** Called when the screen holding this component is shown. */
    protected void onShow() {
    }

    /** Called when the screen holding this component is hidden. */
    protected void onHide() {
    }

    // ------------------------------------------------------------------ style

    public String getName() {
        return name;
    }

    public String getStyleName() {
        return name;
    }

    /** Sets the theme style name and reloads the styles from the theme store. */
    public void setName(String name) {
        this.name = name;
        style = null;
        pressedStyle = null;
        focusedStyle = null;
        invalidate();
    }

    public void setStyleName(String name) {
        setName(name);
    }

    public void setUIID(String name) {
        setName(name);
    }

    public void setStyleId(String name) {
        setName(name);
    }

    public void setStyleClass(String name) {
        setName(name);
    }

    public void loadStyle(String name) {
        setName(name);
    }

    /** Creates the default style: the theme's style for the name, or an empty style. */
    protected Style createStyle() {
        ConfigStore store = ConfigStore.getInstance();
        Style s = null;
        // without a loaded theme (or without the name and a root style in it) the style is empty
        if (store != null && (store.hasDefaultStyle(name == null ? "" : name) || store.hasDefaultStyle(""))) {
            s = store.getDefaultStyle(name);
        }
        return s == null ? new Style() : s;
    }

    /** The style of the current state (pressed, focused or default). */
    public Style getStyle() {
        if (pressed && pressedStyle != null) {
            return pressedStyle;
        }
        if (focused && focusedStyle != null) {
            return focusedStyle;
        }
        if (style == null) {
            style = createStyle();
            ConfigStore store = ConfigStore.getInstance();
            if (store != null && name != null) {
                if (store.hasPressedStyle(name)) {
                    pressedStyle = store.getPressedStyle(name);
                }
                if (store.hasFocusedStyle(name)) {
                    focusedStyle = store.getFocusedStyle(name);
                }
            }
        }
        return style;
    }

    /** True when the component is laid out from the right edge (right-to-left or mirrored). */
    public boolean isRightAligned() {
        return isRightToLeft();
    }

    /** Marks this component as a cell that a virtual list builds to paint one of its rows. */
    public void setListCell(boolean listCell) {
        this.listCell = listCell;
    }

    public boolean isListCell() {
        return listCell;
    }

    /** True when the theme gives this component a minimum height its preferred height may grow to. */
    public boolean isFlexible() {
        ConfigStore store = ConfigStore.getInstance();
        return store != null && name != null && store.getInt(name, "minHeight") > 0;
    }

    /** Reloads the styles from the theme store (after a theme or day/night change). */
    public void refreshStyle() {
        setName(name);
        repaint();
    }

    /**
     * Sets the bitmap font of the given size code (BitmapFontBase.fontKey: 0 exsmall, 1 small,
     * 2 medium, 3 large, 4 exlarge; other codes give medium), plain style.
     */
    public void setFont(int size) {
        getStyle().setFont(app.text.font.BitmapFontBase.getFont(app.text.font.BitmapFontBase.fontKey(size, 0)));
        invalidate();
    }

    /** Called after the navigation state changed so a shown speed limit is redrawn: repaints. */
    public void refreshSpeedLimit() {
        repaint();
    }

    /** The background image of the current style, or null when the style has none. */
    public ToolkitImage getBackground() {
        return getStyle().getBackgroundImage();
    }

    /** Whether pointer events reach this component. */
    public boolean isTouchable() {
        return touchable;
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    /** Opacity of the component's painting, 0 (invisible) to 255 (opaque). */
    public void setOpacity(int opacity) {
        getStyle().setOpacity(opacity);
        repaint();
    }

    public void setStyle(Style style) {
        this.style = style;
        invalidate();
    }

    /** Sets the style the margins are read from; the layer placers' setMargins(getMargins()) also
     * gives the component the size it asks for. */
    public void setMargins(Style margins) {
        setStyle(margins);
        setSize(getSize());
    }

    public Style getInsets() {
        return getStyle();
    }

    public Style getPadding() {
        return getStyle();
    }

    public Style getMargins() {
        return getStyle();
    }

    public Style getLayoutInsets() {
        return getStyle();
    }

    public Style getTheme() {
        return getStyle();
    }

    public Border getBorder() {
        return getStyle().getBorder();
    }

    public void setBorder(Border border) {
        getStyle().setBorder(border);
        repaint();
    }

    public void setBorderEnabled(boolean enabled) {
        borderEnabled = enabled;
        repaint();
    }

    /** Gives the component an opaque background of the colour rgb. */
    public void setBackground(int rgb) {
        Style s = getStyle();
        s.setBackgroundColor(rgb);
        s.setTransparency(255);
        repaint();
    }

    /** A painter that fills a rectangle with this component's background (colour or image). */
    public Painter getBackgroundPainter() {
        return new Painter() {
            public void paint(Surface g, Bounds r) {
                Style s = getStyle();
                if (s.getBackgroundImage() != null) {
                    g.drawImage(s.getBackgroundImage(), r.getX(), r.getY());
                } else if (s.getTransparency() != 0) {
                    g.setColor(s.getBackground());
                    g.fillRect(r.getX(), r.getY(), r.getWidth(), r.getHeight());
                }
            }
        };
    }

    // ------------------------------------------------------------------ state

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            onVisible(visible);
            if (parent != null) {
                parent.invalidate();
            }
            repaint();
        }
    }

    public void show() {
        setVisible(true);
    }

    public void hide() {
        setVisible(false);
    }

    /** True when this and every ancestor are visible and the component is on a screen. */
    public boolean isShown() {
        Component c = this;
        while (c != null) {
            if (!c.visible) {
                return false;
            }
            if (c instanceof Dispatcher) {
                return true;
            }
            c = c.parent;
        }
        return false;
    }

    /** True when the component can be used: it is visible. */
    public boolean isReady() {
        return visible;
    }

    public boolean isShowing() {
        return isShown();
    }

    /** True when the whole rectangle lies inside the parent's visible area. */
    public boolean isFullyVisible() {
        if (!visible) {
            return false;
        }
        if (parent == null) {
            return true;
        }
        int top = y - parent.getOffsetY();
        int left = x - parent.getOffsetX();
        return top >= 0 && left >= 0 && top + height <= parent.getHeight() && left + width <= parent.getWidth();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        repaint();
    }

    public boolean isFocusable() {
        return focusable && enabled && visible;
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    public void setFocusEnabled(boolean focusable) {
        setFocusable(focusable);
    }

    public void setKeyFocus(boolean focusable) {
        setFocusable(focusable);
    }

    // Focus neighbours set by the screen; null leaves the screen's order. A component that is its
    // own neighbour keeps the focus and gets the key itself.
    private Component nextFocusUp, nextFocusDown, nextFocusLeft, nextFocusRight;

    public void setNextFocusUp(Component c) {
        nextFocusUp = c;
    }

    public void setNextFocusDown(Component c) {
        nextFocusDown = c;
    }

    public void setNextFocusLeft(Component c) {
        nextFocusLeft = c;
    }

    public void setNextFocusRight(Component c) {
        nextFocusRight = c;
    }

    /** The neighbour set for a game action (1 up, 6 down, 2 left, 5 right), or null. */
    public Component getNextFocus(int gameAction) {
        switch (gameAction) {
        case 1:
            return nextFocusUp;
        case 6:
            return nextFocusDown;
        case 2:
            return nextFocusLeft;
        case 5:
            return nextFocusRight;
        default:
            return null;
        }
    }

    /** The component that gets the focus after this one (down key); the screen's order. */
    public Component nextFocusTarget() {
        Dispatcher d = getDispatcher();
        return d == null ? null : d.nextFocusable(this, true);
    }

    /** The component that gets the focus before this one (up key). */
    public Component prevFocusTarget() {
        Dispatcher d = getDispatcher();
        return d == null ? null : d.nextFocusable(this, false);
    }

    public boolean hasFocus() {
        return focused;
    }

    public boolean isFocused() {
        return focused;
    }

    /** Called by the screen when the focus enters or leaves this component. */
    protected void changeFocus(boolean focused) {
        this.focused = focused;
        repaint();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        repaint();
    }

    public boolean isPressed() {
        return pressed;
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
        repaint();
    }

    public void setHighlighted(boolean highlighted) {
        setSelected(highlighted);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
        repaint();
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isOpaque() {
        return opaque;
    }

    public void setOpaque(boolean opaque) {
        this.opaque = opaque;
    }

    public void setTransparent(boolean transparent) {
        this.opaque = !transparent;
    }

    public void setBackgroundVisible(boolean visible) {
        this.opaque = visible;
    }

    public boolean isMirrored() {
        return mirrored;
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    public boolean isRightToLeft() {
        return mirrored;
    }

    public boolean isRtl() {
        return mirrored;
    }

    public void setRtl(boolean rtl) {
        setMirrored(rtl);
    }

    // ------------------------------------------------------------------ scrolling

    /** True when the content can be dragged (scroll containers). */
    public boolean isDraggable() {
        return false;
    }

    public boolean isScrollable() {
        return scrollableX || scrollableY;
    }

    public void setScrollable(boolean scrollable) {
        scrollableY = scrollable;
    }

    public void setScrollEnabled(boolean scrollable) {
        setScrollable(scrollable);
    }

    public void setVerticalScroll(boolean scroll) {
        scrollableY = scroll;
    }

    public void setHorizontalScroll(boolean scroll) {
        scrollableX = scroll;
    }

    /** True when the content is wider than the view and horizontal scrolling is on. */
    public boolean canScrollHorizontally() {
        return scrollableX;
    }

    /** True when vertical scrolling is on. */
    public boolean canScrollVertically() {
        return scrollableY;
    }

    public void setScrollbarVisible(boolean visible) {
        scrollbarVisible = visible;
    }

    public boolean isScrollbarVisible() {
        return scrollbarVisible;
    }

    public int getOffsetX() {
        return scrollX;
    }

    public int getOffsetY() {
        return scrollY;
    }

    /** Moves the content horizontally by offset pixels (the view shows content from offset on). */
    public void setOffsetX(int offset) {
        if (scrollX != offset) {
            scrollX = offset;
            repaint();
        }
    }

    /** Moves the content vertically by offset pixels (the view shows content from offset on). */
    public void setOffsetY(int offset) {
        if (scrollY != offset) {
            scrollY = offset;
            repaint();
        }
    }

    public int getScrollY() {
        return scrollY;
    }

    public void setScrollY(int offset) {
        setOffsetY(offset);
    }

    public int getScrollX() {
        return scrollX;
    }

    public void setScrollX(int offset) {
        setOffsetX(offset);
    }

    /** Width of the visible area (inside the padding). */
    public int getViewWidth() {
        Style s = getStyle();
        return width - s.getPadding(1) - s.getPadding(3);
    }

    /** Height of the visible area (inside the padding). */
    public int getViewHeight() {
        Style s = getStyle();
        return height - s.getPadding(0) - s.getPadding(2);
    }

    /**
     * Scrolls this component (when it scrolls) so that the rectangle (relative to its content)
     * is visible, then asks the scrolling ancestor to do the same for this component.
     */
    public void scrollRectToVisible(Bounds r) {
        scrollToVisible(r, this);
    }

    /** Scrolls so that r (a rectangle of target in this component's content) is visible; its top first when it is taller. */
    public void addKeyListener(Bounds r, Component target) {
        scrollToVisible(r, target);
    }

    protected void scrollToVisible(Bounds r, Component target) {
        if (canScrollVertically()) {
            int view = getViewHeight();
            if (r.getY() < scrollY) {
                setOffsetY(r.getY());
            } else if (r.getY() + r.getHeight() > scrollY + view) {
                setOffsetY(Math.max(0, Math.min(r.getY(), r.getY() + r.getHeight() - view)));
            }
        }
        if (canScrollHorizontally()) {
            int view = getViewWidth();
            if (r.getX() < scrollX) {
                setOffsetX(r.getX());
            } else if (r.getX() + r.getWidth() > scrollX + view) {
                setOffsetX(Math.max(0, Math.min(r.getX(), r.getX() + r.getWidth() - view)));
            }
        }
        if (parent != null) {
            parent.scrollToVisible(new Bounds(x + r.getX() - scrollX, y + r.getY() - scrollY, r.getWidth(), r.getHeight()), this);
        }
    }

    // ------------------------------------------------------------------ layout and repaint

    public boolean isLayoutDirty() {
        return layoutDirty;
    }

    /** Marks this component and its ancestors for a new layout. */
    public void invalidate() {
        for (Component c = this; c != null; c = c.parent) {
            c.layoutDirty = true;
        }
    }

    /** Marks the layout dirty; with submit the screen lays out again at once. */
    protected void invalidate(boolean submit) {
        invalidate();
        if (submit) {
            Dispatcher d = getDispatcher();
            if (d != null) {
                d.requestLayout(this);
            }
        }
    }

    /** Layout hook (overridden by panels that adjust their screen first); as invalidate(boolean). */
    protected void updateLayout(boolean submit) {
        invalidate(submit);
    }

    /** Marks the layout dirty, as invalidate(). */
    public void updateLayout() {
        updateLayout(false);
    }

    public void setNeedsLayout(boolean dirty) {
        if (dirty) {
            invalidate();
        } else {
            layoutDirty = false;
        }
    }

    public void setDirty(boolean dirty) {
        setNeedsLayout(dirty);
    }

    /** Lays this component out now (containers place their children) and repaints. */
    public void relayout() {
        layoutDirty = true;
        layout();
        repaint();
    }

    public void revalidate() {
        relayout();
    }

    /** Lays out now when the layout is dirty. */
    public void refreshLayout() {
        validate();
    }

    public void requestLayout() {
        invalidate();
        repaint();
    }

    public void validate() {
        if (layoutDirty) {
            layout();
        }
    }

    public void layoutNow() {
        layout();
    }

    /** Layout hook: a plain component has nothing to place. */
    public void layout() {
        layoutDirty = false;
    }

    /** Asks the screen for a repaint of this component. */
    public void repaint() {
        Dispatcher d = getDispatcher();
        if (d != null) {
            d.requestRepaint(getAbsoluteX(), getAbsoluteY(), width, height);
        }
    }

    public void requestRepaint() {
        repaint();
    }

    /** Asks the screen for a repaint of a screen rectangle. */
    public void repaint(int rx, int ry, int rw, int rh) {
        Dispatcher d = getDispatcher();
        if (d != null) {
            d.requestRepaint(rx, ry, rw, rh);
        }
    }

    public void repaintArea(int rx, int ry, int rw, int rh) {
        repaint(rx, ry, rw, rh);
    }

    public void invalidateRect(int rx, int ry, int rw, int rh) {
        repaint(rx, ry, rw, rh);
    }

    // ------------------------------------------------------------------ painting

    /**
     * Paints the component at getX(), getY() in its parent's coordinates: background, border,
     * then the content.
     */
    public void paint(Surface g) {
        draw(g);
    }

    /** The drawing itself, which paint runs: the style, then the content. */
    public void draw(Surface g) {
        applyStyle(g);
        paintContent(g);
    }

    /** Paints what the style gives: the background, then the border. */
    public void applyStyle(Surface g) {
        paintBackground(g);
        paintBorder(g);
    }

    public void renderTo(Surface g) {
        paint(g);
    }

    public void paintOnto(Surface g) {
        paint(g);
    }

    /** Content hook (nothing for a plain component). */
    protected void paintContent(Surface g) {
    }

    /** Fills the rectangle with the style's background colour or image when opaque. */
    protected void paintBackground(Surface g) {
        if (!opaque) {
            return;
        }
        Style s = getStyle();
        // a background painter set on the style paints instead of image or colour
        if (s.getListener() instanceof Painter) {
            ((Painter) s.getListener()).paint(g, new Bounds(x, y, width, height));
        } else if (s.getBackgroundImage() != null) {
            g.drawImage(s.getBackgroundImage(), x, y);
        } else if (s.getTransparency() != 0) {
            g.setColor(s.getBackground());
            g.fillRect(x, y, width, height);
        }
    }

    /** Paints the style's border around the rectangle (unless turned off). */
    protected void paintBorder(Surface g) {
        if (!borderEnabled) {
            return;
        }
        Border b = getStyle().getBorder();
        if (b != null) {
            b.paint(g, this);
        }
    }

    // ------------------------------------------------------------------ animation

    /** Per-frame hook; true when something stepped and needs a repaint. */
    public boolean tick() {
        return false;
    }

    public boolean update() {
        return tick();
    }

    // ------------------------------------------------------------------ keys

    /** Key press hook. */
    public void onKeyPressed(int keyCode) {
    }

    /** Key release hook. */
    public void onKeyReleased(int keyCode) {
    }

    /** A key was pressed while this component had the focus. */
    public void onCommand(int keyCode) {
        onKeyPressed(keyCode);
    }

    public void dispatchKeyReleased(int keyCode) {
        onKeyReleased(keyCode);
    }

    public void dispatchKeyRepeat(int keyCode) {
        onKeyPressed(keyCode);
    }

    public void keyPressed(int keyCode) {
        onKeyPressed(keyCode);
    }

    public void keyReleased(int keyCode) {
        onKeyReleased(keyCode);
    }

    // ------------------------------------------------------------------ pointer

    /** Pointer hooks; coordinates are screen coordinates. */
    public void onPointerPressed(int px, int py) {
    }

    public void onPointerDragged(int px, int py) {
    }

    public void onPointerReleased(int px, int py) {
    }

    public void onPointerMoved(int px, int py) {
    }

    /** Several pointer positions of one drag, oldest first: each is handled as a drag. */
    public void onPointerPositions(int[] xs, int[] ys) {
        for (int i = 0; i < xs.length && i < ys.length; i++) {
            onPointerDragged(xs[i], ys[i]);
        }
    }

    /** A drag over this component ended at px, py: a release. */
    public void onPointerDragFinished(int px, int py) {
        onPointerReleased(px, py);
    }

    /** Drag protocol of scroll containers: a press on the component may become a drag. */
    public void startDrag(int px, int py) {
        onPointerPressed(px, py);
    }

    /** The press ended without scrolling: a normal release. */
    public void finishDrag(int px, int py) {
        onPointerReleased(px, py);
    }

    /** The press turned into a scroll of the container: the press is withdrawn. */
    public void cancelDrag(int px, int py) {
        if (pressed) {
            setPressed(false);
        }
    }

    /** Scrolling of the container begins. */
    public void onEnter() {
    }

    /** Scrolling of the container ends. */
    public void onExit() {
    }

    public String toString() {
        return (name == null ? "Component" : name) + "[" + x + "," + y + "," + width + "," + height + "]";
    }
}

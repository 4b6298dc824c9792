package app.ui;

import app.screen.SkinRenderer;
import app.ui.widget.Surface;
import app.ui.widget.Component;
import app.ui.widget.ListComponent;
import app.ui.widget.Toolkit;
import app.ui.widget.anim.Animated;
import app.ui.widget.anim.Animation;
import app.ui.widget.event.ActionHandler;
import app.ui.widget.geom.Bounds;
import app.ui.widget.geom.Dimension;
import app.ui.widget.model.ListModel;
import app.ui.widget.model.Listener;
import app.ui.widget.style.Style;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Pop-up list for the combo box; item heights are cached per index in cachedSizes, which
 * onItemsChanged keeps aligned with the model.
 */
public final class ComboListView extends ListComponent
    implements Animated, ActionHandler {

    /** Default scroll step. */
    private static int DEFAULT_SCROLL_STEP = 50;

    /** Used to store the sizes of the renderers of the individual items */
    private Vector cachedSizes /* = null */;

    /**
     * How far, in pixels, the content is shifted to show the rest of a selected item taller than
     * the view.
     */
    private int scrollOffset = 0;

    /**
     * Upper limit in pixels for one key press of scrolling inside a tall item.
     */
    private int scrollStep = DEFAULT_SCROLL_STEP;

    /** Keep track of animation, if any. */
    private Animation scroller;

    /** When set, the down key scrolls by one visible page. */
    private boolean fixedStep;

    /**
     * When set, content bounds are estimated from the cached heights.
     */
    private boolean useCache = true;

    /** Contains information for the timed action for incremental scroll. */
    private TimedInputAction scrollTimer;

    /** A preallocated bounds used for optimal repaint */
    private Bounds cellBoundsHelper;

    private boolean wrapped /* = false */;

    private int pendingScroll = 0;

    public ComboListView() {
        super();
    }

    public ComboListView(ListModel model) {
        super(model);
    }

    protected final void onHide() {
        // Only a RendererCache renderer is cleared on hide and refreshed on show.
        super.onHide();
        Listener iRend = getRenderer();
        if (iRend instanceof RendererCache) {
            ((RendererCache)iRend).clear();
        }
    }

    protected final void onShow() {
        super.onShow();
        setFocusable(false);
        Listener iRend = getRenderer();
        if (iRend instanceof RendererCache) {
            ((RendererCache)iRend).refresh();
        }
    }

    /**
     * Sets the scroll step of the down key to one visible page.
     *
     * @param set ignored; the fixed step is always switched on
     */
    public final void setFixedStep(boolean set) {
        fixedStep = true;
    }

    public final void setMode(int mode) {
        // Only modes 0, 1 and 10 are accepted; any other mode throws.
        if (mode != 0 && mode != 10 &&
            mode != 1) {
            throw new IllegalArgumentException(
                "This mode is not supported yet in TMList.");
        }
        super.setMode(mode);
    }

    public final void setModel(ListModel model) {
        if (getModel() != null) {
            getModel().removeListener(this);
        }
        // The cache is reset to the new model's size, filled with null, before the base class sees
        // the model; model must not be null.
        cachedSizes = new Vector();

        // note size is dynamics
        cachedSizes.setSize(model.getSize());
        super.setModel(model);
        model.addListener(this);
    }

    public final void layoutItem(int index, int y, Bounds cellBounds,
                                 Dimension viewHeight, Dimension renderer,
                                 boolean isScrolling) {

        Style margins = getStyle();
        int marginTop = margins.getMargin(0);
        int marginLeft = margins.getMargin(1);

        int selectedIndex = getSelectedIndex();

        cellBounds.setX(marginLeft);
        cellBounds.setHeight(getItemBounds(index).getHeight());

        // The y argument is used as the cell width; updateScroll passes the maximum cell width
        // here.
        cellBounds.setWidth(y);
        int cellHeight = getItemBounds(index).getHeight();

        int viewableHeight = getHeight() -
            margins.getMargin(0) -
            margins.getMargin(2);
        // Offset just past the last item, e.g. 3 items of 20 px with spacing 2 gives 66.
        int totalSize = getItemOffset(getModel().getSize());


        int offset;

        switch (getMode()) {

            // Mode 10 places items relative to the selected item; mode 11 does the same but starts
            // one row above the bottom of the view.
            case 10 :
                offset = alignOffset(0 + (getItemOffset(index) -
                                          getItemOffset(selectedIndex)),
                                     totalSize, viewableHeight,
                                     cellHeight + getItemSpacing());
                break;

            case 11 :
                offset = alignOffset((viewableHeight - (cellHeight + getItemSpacing())) +
                                     (getItemOffset(index) -
                                      getItemOffset(selectedIndex)),
                                     totalSize, viewableHeight,
                                     cellHeight + getItemSpacing());
                break;

            default :
                offset = getItemOffset(index);
                break;
        }

        // Subtracting scrollOffset moves every item up while a tall selection is being scrolled.
        cellBounds.setY(offset + marginTop - scrollOffset);
    }

    /**
     * Get actual list item bounds. Check first if the size of the item is
     * already calculated and if
     * not create fresh instance of the component and return the dimension.
     * This method checks for cached renderer sizes.
     *
     * @param index index of the item to check for size
     */
    private Dimension getItemBounds(int index) {

        // Out-of-range indices count as 0 by 0, so offsets simply skip them.
        if (index < 0 || index >= getModel().getSize() ||
            index >= cachedSizes.size()) {
            return new Dimension(0, 0);
        }
        // return the size for selected index size
        if (index == getSelectedIndex()) {

            Component component = getRenderer().renderItem(this, getModel().getElementAt(index),
                index, true /* selected */
            );
            if (component != null) {
                return component.getPreferredSize();
            } else {
                return new Dimension(0, 0);
            }
        } else {
            Dimension size = (Dimension)cachedSizes.elementAt(index);

            // calculate the actual item size
            if (size == null) {
                size = getRenderer().renderItem(this,
                                         getModel().getElementAt(index),
                                         index, false).getPreferredSize(); // not selected

                // Later calls read this cached size until the item is updated or the renderer
                // changes.
                cachedSizes.setElementAt(size, index);
                if (useCache) {
                    setHighlighted(true);
                }
            }
            return size;
        }
    }

    private int getItemOffset(int index) {
        // Spacing times index plus all heights before it, e.g. index 3, spacing 2, heights 10, 20,
        // 10 gives 6 + 40 = 46; the cost grows with the index.
        int offset = getItemSpacing() * index;
        for (int i = 0; i < index; i++) {
            offset += getItemBounds(i).getHeight();
        }
        return offset;
    }

    /**
     * Scrolls the list so that the item at the given index is visible.
     *
     * @param index index of the item
     */
    private void ensureVisible(int index) {

        if (index >= getItemCount() || index < 0) {
            return;
        }

        Dimension cellBounds = getItemBounds(index);

        int offset = getItemOffset(index);
        Style margins = getStyle();
        // Excludes one item spacing and the top and bottom margins.
        int viewableHeight = getHeight() - getItemSpacing() -
            margins.getMargin(0) - margins.getMargin(2);

        // an item taller than the view is limited to the view height
        if (getItemBounds(index).getHeight() > viewableHeight) {
            // Copied first, so clamping never changes a Dimension that may be held in cachedSizes.
            cellBounds = new Dimension(cellBounds);
            cellBounds.setHeight(viewableHeight);
        }
        scrollRectToVisible(new Bounds(getScreenX(), offset, cellBounds));
    }

    /**
     * Selects the given index forcing the current selection to be removed and
     * this new selection activated.
     *
     * @param index the index of the row to be selected.
     * @param scrollTo a boolean for whether the container list will also be
     * scrolled to the new selection.
     * @exception IllegalArgumentException if the selection index is negative.
     */
    public final void select(int index, boolean scrollTo) {
        // Only negative indices are rejected here; the upper bound is not checked.
        if (index < 0) {
            throw new IllegalArgumentException(
                "Selection index is negative:" + index);
        }
        getModel().setSelectedIndex(index);
        // first select the item, then scroll to it
        if (scrollTo) {
            ensureVisible(index);
        }
    }

    /**
     * 1 inserts a null slot, 2 nulls the slot, 0 removes it; any other value leaves the cache as
     * it is.
     */
    public final void onItemsChanged(int changeType, int index) {
        if (changeType == 1) {
            // item inserted
            cachedSizes.insertElementAt(null, index);

        } else if (changeType == 2) {
            // item updated
            cachedSizes.setElementAt(null, index);

        } else if (changeType == 0) {
            // item removed
            cachedSizes.removeElementAt(index);
        }
    }

    /**
     * Handle the key pressed.
     *
     * @param keyCode the key that was pressed
     */
    public final void handleKey(int keyCode) {
        // disable keys if list is not interactive
        if (!isInteractive()) {
            return;
        }
        // Keys are ignored while a scroll animation runs.
        if (scroller != null) {
            return;
        }
        int action = Toolkit.getInstance().getGameAction(keyCode);
        final int down = 6;
        final int up = 1;

        if (action == 2 || action == 5) {
            setKeyRepeat(false);
        }
        int newSel = getModel().getSelectedIndex();
        if (action == up) {

            // check first if scroll is possible
            if (scrollOffset != 0) {

                // list is scrolling
                if (isSmoothScrolling()) {
                    scrollBy(-Math.min(scrollOffset, scrollStep));
                } else {
                    scrollOffset -= Math.min(scrollOffset, scrollStep);
                }
                repaint();

                // nothing is selected while the item is scrolled
            } else {
                newSel--;
                if (newSel < 0) {

                    // Modes other than 0 and 2 wrap to the last item; 0 and 2 stop at the first
                    // and turn off key repeat.
                    if (getMode() != 0 &&
                        getMode() != 2) {
                        newSel = getItemCount() - 1;
                    } else {
                        newSel = 0;
                        setKeyRepeat(false);
                    }
                }
            }

        } else if (action == down) {
            // Height minus the top margin and one spacing; the remaining height is the part of the
            // selection below it, e.g. item 300, offset 0, visible 200 leaves 100, two presses at
            // step 50.
            int visibleHeight = -getItemSpacing() + (getHeight() - getStyle().getMargin(0));
            // how much of the selection is not visible
            int remainingHeight =
                (getItemBounds(getSelectedIndex()).getHeight()) - scrollOffset -
                visibleHeight;
            if (fixedStep) {
                scrollStep = visibleHeight;
            }

            if (remainingHeight > 0) {
                // list is scrolling
                if (isSmoothScrolling()) {
                    scrollBy(Math.min(remainingHeight, scrollStep));
                } else {
                    scrollOffset += Math.min(remainingHeight, scrollStep);
                }

                repaint();

            } else {
                newSel++;
                // Past the end, modes other than 0 and 2 wrap to the first item; 0 and 2 stay on
                // the last.
                if (newSel >= getItemCount()) {
                    // determine if to do wrap
                    if (getMode() != 0 &&
                        getMode() != 2) {
                        newSel = 0;
                    } else {
                        newSel = getItemCount() - 1;
                        setKeyRepeat(false);
                    }
                }
            }

        }

        if (newSel != getModel().getSelectedIndex()) // is there movement?
        {

            getModel().setSelectedIndex(newSel);
            int dir = (action == down ? 1 : -1);

            // With smooth scrolling, the scroll covers the new item's height in the key's
            // direction, less any scrollOffset, after animating the old offset back to 0.
            if (scrollDelta == 0) {
                if (isSmoothScrolling()) {
                    Dimension cellBounds = getItemBounds(getSelectedIndex());
                    scrollDelta += ((cellBounds.getHeight() * dir)
                                   -
                                   scrollOffset);
                    scrollDistance = Math.abs(scrollDelta);

                    if (scrollOffset != 0) {
                        scrollBy( -scrollOffset);
                    }
                    startScrolling();
                } else {
                    // Without smooth scrolling, the new selection starts at its top.
                    scrollOffset = 0;
                }
            }

            if (getMode() == 0 ||
                getMode() == 1) {
                ensureVisible(newSel);
            }

            // keep the neighbour of the new selection visible as well
            if (getMode() == 2) {
                if (down == action) {
                    ensureVisible(Math.min(newSel + 1, getModel().getSize() - 1));
                } else {
                    ensureVisible(Math.max(newSel - 1, 0));
                }
            }
        }
    }


    /**
     * Called periodically to let the component know to do the rollover and
     * keep animating.
     */
    public final boolean update() {
        boolean y = super.update();

        if (scroller != null) {
            // Copies the animation value into scrollOffset, drops the animation when it finishes
            // and repaints the selected cell.
            boolean finished = scroller.step();

            scrollOffset = scroller.getValue();
            if (finished == true) {
                scroller = null;
            }
            updateScroll();
        }

        if (scrollTimer != null && scrollTimer.finished &&
            scrollTimer.startTime <= System.currentTimeMillis()) {

            // While active, the timer fires every speed milliseconds, and trigger(3) runs only
            // while position plus incrementPosition stays below limit.
            scrollTimer.startTime = System.currentTimeMillis() +
                              SkinRenderer.getInstance().speed;
            scrollTimer.count = scrollTimer.count;
            if (scrollTimer.count +
                SkinRenderer.getInstance().incrementPosition <
                scrollTimer.offset) {
                scrollTimer.isAccepted(3);
            }
            updateScroll();
        }

        return y;
    }

    public final void setScrollTimer(TimedInputAction ti) {
        scrollTimer = ti;
    }

    private void updateScroll() {
        Style margins = getStyle();

        if (cellBoundsHelper == null) {
            // Allocated once and reused on every scroll step.
            cellBoundsHelper = new Bounds();
        }
        int maxCellWidth = getWidth() - margins.getMargin(3) -
            margins.getMargin(1) - getScrollbarWidth();
        Dimension viewBounds = getCellSize(false);
        viewBounds.setWidth(maxCellWidth);
        layoutItem(getSelectedIndex(), maxCellWidth, cellBoundsHelper, viewBounds,
                   getCellSize(true),
                   false);

        Component strField;
        if (scrollTimer != null && (strField = scrollTimer.getTarget()) instanceof TextArea) {
            TextArea prf = (TextArea)strField;
            // Skips the first minimum-height-minus-one lines, e.g. margin 2, minimum height 3,
            // font 12, gap 2 gives 2 + 2 * 14 = 30.
            int borderHeight = prf.getStyle().getMargin(0) +
                               (prf.getMinimumHeight() - 1) *
                               (prf.getStyle().getFont().getHeight() +
                                prf.getLineGap());
            cellBoundsHelper.setY(cellBoundsHelper.getY() + borderHeight);
            viewBounds.setHeight(prf.getHeight() - borderHeight);
        }

        repaintArea(getX() + cellBoundsHelper.getX(),
          getY() + cellBoundsHelper.getY(),
          viewBounds.getWidth(), viewBounds.getHeight());
    }

    private void scrollBy(int factor) {
        // Keys stay ignored until this animation ends and update() drops it.
        scroller = Animation.create(scrollOffset,
                                      scrollOffset + factor,
                                      getScrollDuration());
        scroller.start();
    }

    /**
     * Returns the bounds of the list contents, estimated from the average
     * height of the cached item sizes.
     *
     * @return container/item width and height
     */
    protected final Dimension getContentBounds() {
        if (!useCache) {
            return super.getContentBounds();
        } else {
                // Every item is given the average measured height plus spacing, e.g. cached 20 and
                // 30 among 4 items with spacing 2 gives (25 + 2) * 4 = 108 plus margins; the
                // average is truncated.
                final int FRAME_DECOR = getStyle().getMargin(0) +
                                        getStyle().getMargin(2);
                int displayHeight = 0;
                int items = 0;

                Dimension size;

                for (Enumeration e = cachedSizes.elements();
                     e.hasMoreElements(); ) {

                    // the cached size might be null
                    if ((size = (Dimension)e.nextElement()) != null) {
                        displayHeight += size.getHeight();
                        items++;
                    }
                }

                size = super.getContentBounds();

                // With no measured items, the base bounds are used unchanged.
                if (items == 0) {
                    return size;
                }

                // use the average item height for every item
                displayHeight = (displayHeight/items + getItemSpacing())*cachedSizes.size() + FRAME_DECOR;
                return new Dimension(size.getWidth(), displayHeight);
        }
    }

    /**
     * Sets the renderer and clears the cached item sizes.
     *
     * @param renderer the item renderer
     */
    public final void setRendererSource(Listener renderer) {
        super.setRendererSource(renderer);
        // Cached sizes depend on the renderer, so all are dropped and refilled with null to the
        // model size.
        cachedSizes.removeAllElements();
        cachedSizes.setSize(getModel().getSize());
    }

    public final void setHorizontalSpacing(int space) {
        super.setHorizontalSpacing(space);
    }

    public final void setVerticalSpacing(int space) {
        super.setVerticalSpacing(space);
    }

    public final void paint( Surface c) {
        getModel().getSize();
        super.paint(c);
    }

    protected final int getLayoutOffset(int index, int scrollOffset) {
        return super.getLayoutOffset(index, scrollOffset);
    }

}

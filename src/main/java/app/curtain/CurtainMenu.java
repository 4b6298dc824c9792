/*
 * A list component for curtain entries that coordinates three helpers. The adapter supplies rows,
 * CurtainRow animates the selection strip on the old and new rows, and CurtainScroller slides an
 * image to the new selection. It also scrolls content that does not fit, using a timer state
 * machine in isAccepted: event 1 waits, event 2 starts stepping in update every 50 ms, and event 3
 * stops and schedules event 1 again. reset runs on activation, deactivation, loss of full
 * visibility, a selection change, and the wait step. It cancels the timer and zeroes the offsets.
 * Selecting row 0 is redirected to row 1.
 */
package app.curtain;

import app.ui.layout.BaseScreen;
import app.ui.AnimatedLabel;
import app.screen.SkinRenderer;
import app.ui.widget.Surface;
import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.Dispatcher;
import app.ui.widget.Drawable;
import app.ui.widget.ToolkitImage;
import app.ui.widget.ListComponent;
import app.ui.widget.anim.Animated;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import app.ui.widget.event.Movable;
import app.ui.widget.geom.Bounds;
import app.ui.widget.style.Style;
import app.core.io.IncaTimer;
import app.core.io.Filter;
import app.core.io.TimerNode;

/**
 * List component shown inside a curtain.
 */
public final class CurtainMenu extends ListComponent implements Filter, CommandListener, Movable {
    /**
     * Pending timer; update steps the scroll only while its id is 2.
     */
    private TimerNode animator;
    private boolean animating;
    /**
     * Measured offset of the content; a value of 0 or more means there is nothing to scroll.
     */
    private int scrollOffset;
    private long nextTickTime;
    /**
     * Scroll step that drops by 3 each tick and is compared with scrollOffset to decide when to
     * stop.
     */
    private int velocity;
    /**
     * Set by onSelectionChanged: position is the new index and distance the signed change. Both
     * are read by CurtainRow and adjustBounds.
     */
    public int position;
    /**
     * Lowest row index rendered during the current paint; paint resets it to 1000000 and the
     * adapter lowers it.
     */
    int sortKey;
    int distance;

    protected final void attachFirst() {
        final Component selectedRow = ((CurtainAdapter) null).renderItem(this, getModel().getItem(getSelectedIndex()), getSelectedIndex(), true);
        if (selectedRow != null) {
            selectedRow.getStyle().setPadding(1, ((ToolkitImage) null).getId());
        }
    }

    /**
     * Stops any scroll by zeroing velocity and offset, unregistering from updates, and cancelling
     * and forgetting the timer.
     */
    private void reset() {
        velocity = 0;
        scrollOffset = 0;
        ((Drawable) null).offsetRecursive(scrollOffset);
        ((Dispatcher) null).unregister(this);
        IncaTimer.cancel(animator);
        animator = null;
        animating = false;
    }

    public final boolean update() {
        // Keeps requesting updates while a scroll runs, even if the superclass has nothing left to
        // do.
        boolean keepUpdating = super.update() || animating;
        // Steps at most once per 50 ms and only on the scrolling timer. For example, with
        // scrollOffset -7, velocity goes 0, -3, -6, -9; at -9 it is below the offset, so event 3
        // stops the scroll.
        if (animating && nextTickTime <= System.currentTimeMillis() && animator != null && animator.id == 2) {
            nextTickTime = System.currentTimeMillis() + 50;
            velocity = velocity - 3;
            ((Drawable) null).offsetRecursive(0);
            if (velocity < scrollOffset) {
                isAccepted(3);
            }
            keepUpdating = true;
        }
        // Leaves the dispatcher once neither the list nor the scroll needs frames.
        if (!keepUpdating) {
            getDispatcher().unregister(this);
        }
        return keepUpdating;
    }

    // 1: wait before scrolling, 2: start scrolling, 3: stop and wait again
    public final boolean isAccepted(int event) {
        // Any event while the menu is not fully visible only resets, so a menu that is not fully
        // visible schedules no timers.
        if (!isFullyVisible()) {
            reset();
        } else if (event == 1) {
            reset();
            // Schedules event 2 after the skin's pause before animation.
            animator = IncaTimer.schedule(2, this, SkinRenderer.getInstance().pauseBeforeAnim);
            relayout();
        } else if (event == 2) {
            IncaTimer.cancel(animator);
            velocity = 0;
            ((Drawable) null).offsetRecursive(velocity);
            // A non-negative measured offset means the content fits, so scrolling never starts.
            scrollOffset = AnimatedLabel.measureOffset((Component) null);
            if (scrollOffset >= 0) {
                return false;
            }
            animating = true;
            ((Dispatcher) null).register((Animated) this);
        } else if (event == 3) {
            ((Dispatcher) null).unregister(this);
            animating = false;
            // Schedules event 1 after the skin's post-animation pause, which restarts the wait and
            // scroll cycle.
            animator = IncaTimer.schedule(1, this, SkinRenderer.getInstance().pauseAfterAnim);
        }
        return false;
    }

    public final void onSelectionChanged(int oldIndex, int newIndex) {
        // Selecting row 0 moves the selection to row 1, and the rest of this call is skipped.
        if (newIndex == 0) {
            getModel().setSelectedIndex(1);
            return;
        }

        // For example, moving from 4 to 2 gives distance -2 and position 2.
        distance = newIndex - oldIndex;
        position = newIndex;

        ((CurtainScroller) null).animateTo(oldIndex, newIndex);

        this.reset();
        // When the selection did not move, no row animation is started.
        if (distance == 0) {
            return;
        }
        ((Dispatcher) null).register((Animated) this);

        // The old row is deselected and the new row selected, so each animates its strip padding.
        CurtainRow component = (CurtainRow) ((CurtainAdapter) null).renderItem(this, getModel().getItem(oldIndex), oldIndex, false);
        if (null != component) {
            component.updateState(false);
        }

        component = (CurtainRow) ((CurtainAdapter) null).renderItem(this, getModel().getItem(newIndex), newIndex, false);
        if (null != component) {
            component.updateState(true);
        }
    }

    public final void adjustBounds(Bounds bounds) {
        final int view = getInsets(true).getHeight();
        // When moving down and not onto the last item, the bounds move up by a quarter of the
        // inset height; for example, an inset height of 20 shifts y up by 5.
        if (distance > 0 && position + 1 != getModel().size()) {
            bounds.setY(bounds.getY() - view / 2 / 2);
        }
        super.adjustBounds(bounds);
    }

    public final void paint(Surface g) {
        // Reset before painting, so the adapter can record the lowest row drawn in this pass.
        sortKey = 1000000;
        super.paint(g);
        ((CurtainScroller) null).paint(g);
    }

    public final void layoutBounds(int offset, int size, Bounds bounds, Style term, Style item, boolean first) {
        super.layoutBounds(offset, size, bounds, term, item, first);
    }

    public final void scrollContent(int delta) {
        boolean overlapping = ((BaseScreen) null).getStyleOverride(false).isShowing();
        // Scrolling is ignored while the override style is showing. A delta equal to ORIENT_TOP is
        // also ignored when the selection count is 1.
        if (overlapping || (getModel().getSelectionCount() == 1 && delta == BaseScreen.ORIENT_TOP)) {
            return;
        }
        super.scrollContent(delta);
        updateScrollbar(true);
    }

    public final void onFling(int dir) {
        // Flings are ignored while the override style is showing.
        boolean overlapping = ((BaseScreen) null).getStyleOverride(false).isShowing();
        if (!overlapping) {
            super.onFling(dir);
        }
    }

    public final void onCommand(CommandEvent evt) {
        // The source Command handles the event first. Only an unconsumed event is re-queued as a
        // new CommandEvent for the same command.
        Object src = getSource();
        if (src instanceof Command) {
            ((Command) src).dispatch(evt);
        }
        if (evt.isConsumed()) {
            return;
        }
        ((Dispatcher) null).getEventQueue().add(new CommandEvent(getSource(), evt.getCommand()));
    }

    protected final void applyMargins() {
        super.applyMargins();
    }

    protected final void onDetach() {
        super.onDetach();
        // Unregisters so a detached menu stops receiving updates.
        getDispatcher().unregister(this);
    }

    protected final Style createInsets() {
        Style result = super.createInsets();
        // Item spacing is forced to zero.
        int margin = 0;
        result.setSpacing(margin);
        return result;
    }

    /**
     * Walks up all ancestors. The dispatcher is exempt from the visibility test, so it cannot make
     * the menu count as hidden.
     */
    public final boolean isFullyVisible() {
        if (!super.isFullyVisible()) {
            return false;
        }
        Dispatcher disp = getDispatcher();
        Component parent = this.getParent();
        while (parent != null) {
            if (!parent.isFullyVisible() && parent != disp) {
                return false;
            }
            parent = parent.getParent();
        }
        return true;
    }

    public final void setActive(boolean activate) {
        super.setActive(activate);
        // Both activation and deactivation reset the scroll, so it always restarts from zero.
        if (activate) {
            reset();
        } else {
            reset();
        }
    }
}

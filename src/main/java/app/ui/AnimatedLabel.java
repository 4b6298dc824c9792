/*
 * A label that scrolls its text when the text does not fit, driven by two timer events. Showing
 * the label, or making it visible while its text is truncated, schedules event 1 after the skin's
 * speed delay. Event 1 drops the timer and passes the skin speed to the base time offset. Each
 * update compares the scroll offset with the free width; once it fits, event 2 is scheduled after
 * the after-animation pause. Event 2 resets the scroll and schedules event 1 after the
 * before-animation pause, which repeats the loop. reset and onHide cancel the timer and leave the
 * screen's animation list.
 */
package app.ui;

import app.core.io.Filter;
import app.core.io.TimerNode;
import app.core.io.IncaTimer;
import app.screen.SkinRenderer;
import app.ui.widget.Surface;
import app.ui.widget.Component;
import app.ui.widget.Dispatcher;
import app.ui.widget.Drawable;
import app.ui.widget.ToolkitImage;
import app.ui.widget.style.Style;

/**
 * Animated label.
 */
public class AnimatedLabel
    extends Drawable
    implements Filter {

    /**
     * Pending timer handle; null means no timer is pending, which is what startAnimation tests.
     */
    private TimerNode animation;

    private long lastUpdate;

    private boolean highlighted;

    /**
     * Once an image is set directly, getStyle no longer copies the style's image onto the label.
     */
    private boolean positioned /* = false */;

    public int offsetX;

    public int offsetY;

    public int extent;

    public AnimatedLabel() {
        setFocusable(false);
    }

    public AnimatedLabel(String text) {
        super(text);
        setFocusable(false);
    }

    public AnimatedLabel(ToolkitImage icon) {
        super(icon);
        positioned = true;
        setFocusable(false);
    }

    public final void setImage(ToolkitImage icon) {
        positioned = true;
        super.setImage(icon);
    }

    public final Style getStyle() {
        Style margins = super.getStyle();
        // The style's image is used only while no image was set directly and style flag 0x4000 is
        // clear.
        if (!positioned && (margins.flags & 0x4000) == 0) {
            super.setImage(margins.getImage());
        }

        return margins;
    }

    private void startAnimation() {
        // Guard so that repeated calls leave a single pending timer.
        if (this.animation == null) {
            animation = IncaTimer.schedule(1, this, SkinRenderer.getInstance().speed);
        }
    }

    public void setText(String text) {
        super.setText(text);
    }

    /**
     * The time is stored either way, but the base class gets it only while canAnimate holds, and
     * always as incremental.
     */
    public final void setTimeOffset(long time, boolean incremental) {
        lastUpdate = time;
        if (canAnimate()) {
            super.setTimeOffset(lastUpdate, true);
        }
    }

    public final void reset() {
        if (this.animation != null) {
            IncaTimer.cancel(this.animation);
            this.animation = null;
        }
        Dispatcher disp;
        if ((disp = getScreen()) != null) {
            disp.removeAnimation(this);
        }
        super.reset();
    }

    public final void setVisible(boolean visible) {
        if (isVisible() == visible) {
            return;
        }

        // Hiding a running label stops it; showing a label whose text is truncated starts the
        // timer.
        if (!visible && isAnimating()) {
            reset();
        } else if (visible && isTruncated()) {
            startAnimation();
        }
        super.setVisible(visible);
    }

    public final boolean isVisible() {
        if (super.isVisible() == false) {
            return false;
        }

        Dispatcher disp = getScreen();
        // Any hidden ancestor hides the label, except the screen itself, whose own flag is
        // skipped.
        for (Component c = getParent(); c != null; c = c.getParent()) {
            if (c.isVisible() == false && c != disp) {
                return false;
            }
        }
        return true;
    }

    /**
     * Helper method for checking the animation margin.
     *
     * @param c component to check the margins
     */
    public static int getAvailableWidth(Component c) {
        Style margins = c.getStyle();
        // width minus the text indent and the left and right margins
        return c.getWidth() - c.getTextIndent()
                - margins.getMargin(1) - margins.getMargin(3);
    }

    public final boolean update() {
        Style margins = getStyle();
        int rollStart = isScrollReversed() ? -1 : 1;

        // The sign flips the offset for reversed scrolling. Example: width 100, indent 4 and
        // margins 3 and 3 leave 90, so an offset of 95 keeps scrolling and 90 ends the pass.
        if (((rollStart * getScrollOffset()) <=
             (getWidth() - getTextIndent() - margins.getMargin(1) -
              margins.getMargin(3)))) {
            animation = IncaTimer.schedule(2, this,
                        SkinRenderer.getInstance().pauseAfterAnim);
            if (this.getScreen() != null) {
                this.getScreen().removeAnimation(this);
            }
            repaint();
        }
        return super.update();
    }

    public final boolean isAccepted(int type) {
        // Type 1 comes from the start timer and type 2 from the pause timer; the method always
        // returns false.
        if (type == 1) {
            IncaTimer.cancel(animation);
            //detach from timer
            animation = null;
            setTimeOffset(SkinRenderer.getInstance().speed, true);
        } else if (type == 2) {
            super.reset();
            animation = IncaTimer.schedule(1, this,
                        SkinRenderer.getInstance().pauseBeforeAnim);
            repaintArea(getX(), getY(), getWidth(), getHeight());
        }

        return false;
    }

    protected final void onShow() {
        super.onShow();
        if (canAnimate()) {
            startAnimation();
        }
    }

    protected final void onHide() {
        reset(); // Stop animation, if there
        super.onHide();
    }

    public final boolean canAnimate() {
        // A label with no text never animates, whatever the base class reports.
        if (getText() == null || super.canAnimate() == false) {
            return false;
        }
        return true;
    }

    public final void setHighlighted(boolean state) {
        this.highlighted = state;
        super.setHighlighted(state);
    }

    public final boolean isHighlighted() {
        return highlighted;
    }

    public void paint(Surface g) {
        SkinRenderer.getInstance().paintEditor(g, this);
    }


    public final boolean onPointer(int xPos, int yPos) {
        return false;
    }
}

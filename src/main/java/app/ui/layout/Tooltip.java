/*
 * Shows a transparent, non-touchable panel holding wrapped tooltip text in the centre and, on
 * request, a wait indicator on the east side. The constructor builds it hidden and, for a positive
 * duration, schedules itself on IncaTimer as the Filter. Hiding stops the indicator and cancels
 * the timer. A key accepted through isAccepted asks the owner screen to clear the tooltip, and
 * onAttach rebinds the owner so visibility updates reach the screen it sits on.
 */
package app.ui.layout;

import app.core.io.Filter;
import app.core.io.IncaTimer;
import app.core.io.TimerNode;
import app.screen.SkinRenderer;
import app.ui.WaitIndicator;
import app.ui.widget.FontBase;
import app.ui.widget.Panel;
import app.ui.widget.layout.BorderLayout;
import app.ui.widget.style.ConfigStore;

public final class Tooltip extends Panel implements Filter {

    BaseScreen owner;

    int width;

    private int duration;

    private boolean showSpinner;

    int halfWidth;

    private TimerNode timer;

    WaitIndicator spinner;

    private boolean wrapText = true;

    public Tooltip(BaseScreen baseScreen, String text, FontBase font, boolean spinner, int width, int duration) {
        // the half width is always taken from the ScreenTooltipText style
        FontBase textFont = null;
        setStyleName("ScreenTooltip");
        setLayout(new BorderLayout());
        owner = baseScreen;
        // Kept as given. computeAnchor reports it, and later setWidth calls do not change it.
        this.width = width;
        this.duration = duration;
        showSpinner = spinner;
        if (textFont != null) {
            halfWidth = textFont.getWidth() / 2;
        } else {
            // The font comes from index 5 of the default state of ScreenTooltipText; a font width
            // of 15 gives a halfWidth of 7 after integer division.
            halfWidth = ((FontBase) ConfigStore.getInstance().getIndexedProperty("ScreenTooltipText", 0, 5)).getWidth() / 2;
        }
        setOpaque(false);
        setVisible(false);
        setTouchable(false);
        String arr[] = new String[1];
        arr[0] = text;
        addWithConstraint("Center", SkinRenderer.getInstance().createTooltip(arr, null, wrapText));
        setSpinner(this.showSpinner);
        if (timer != null) {
            IncaTimer.cancel(timer);
        }
        if (this.duration > 0) {
            timer = IncaTimer.schedule(timer, this, this.duration);
        }
    }

    /**
     * Only one indicator is created, so repeated calls do not add a second one to the east slot.
     * Turning it off stops, removes and drops it, so a later call builds a fresh one.
     */
    private void setSpinner(boolean show) {
        showSpinner = show;
        if (showSpinner) {
            if (spinner == null) {
                spinner = new WaitIndicator();
                spinner.setStyleName("ScreenTooltipWaitSprite");
                addWithConstraint("East", spinner);
            }
            spinner.start(true);
        } else if (spinner != null) {
            spinner.stop();
            removeComponent(spinner);
            spinner = null;
        }
    }

    public final boolean isAccepted(int keyCode) {
        // Every key accepted here clears the tooltip through its owner and reports false.
        owner.clearTooltip();
        return false;
    }

    protected final void onHide() {
        super.onHide();
        if (spinner != null) {
            spinner.stop();
            // The flag is reset, but the indicator is only stopped, not removed, so it stays in
            // the east slot.
            showSpinner = false;
        }
        if (timer != null) {
            IncaTimer.cancel(timer);
        }
    }

    protected final void onAttach() {
        super.onAttach();
        // The owner is rebound to the screen it was attached to (its parent is the screen's layers).
        owner = (BaseScreen) getScreen();
    }

    protected final void onVisible(boolean visible) {
        if (visible) {
            owner.updateComponent(this);
        }
        super.onVisible(visible);
    }

    public final void setWidth(int width) {
        super.setWidth(width);
    }

    public final void setHeight(int height) {
        super.setHeight(height);
    }

    public final void setX(int x) {
        super.setX(x);
    }

    public final void setFocusable(boolean focusable) {
        super.setFocusable(focusable);
    }

    /** Fits the height to the content as wrapped at the current width. */
    public final void refreshSize() {
        setHeight(getPreferredSize().getHeight());
    }

    public final int computeAnchor() {
        return width;
    }

}

/*
 * Drives a delayed scroll animation for the component returned by getTarget, with isAccepted
 * acting as a three-phase callback keyed by its argument. Code 1 resets the counters and schedules
 * code 2 after pauseBeforeAnim; code 2 reads the target's offset and, if it is negative, registers
 * this object with the screen's dispatcher; code 3 schedules code 1 again after pauseAfterAnim.
 * Every path returns false.
 */
package app.ui;

import app.core.io.Filter;
import app.core.io.IncaTimer;
import app.core.io.TimerNode;
import app.screen.SkinRenderer;
import app.ui.widget.Component;
import app.ui.widget.Dispatcher;
import app.ui.widget.Drawable;
import app.ui.widget.anim.Animated;
import app.ui.widget.event.Movable;
import app.ui.TextArea;

public abstract class TimedInputAction implements Filter, Movable, Animated {
    public int count;
    public int offset;
    public boolean finished;
    public long startTime;
    private TimerNode timer;

    public final boolean isAccepted(int commandWidget) {
        Component targetComponent = getTarget();
        Dispatcher dispatcher = targetComponent.getScreen();
        if (commandWidget == 1) {
            if (dispatcher != null)
                dispatcher.clearCommand((Animated) null);
            finished = false;
            count = 0;
            offset = 0;
            // Cancelling before rescheduling leaves one pending timer on this object even when
            // code 1 arrives repeatedly.
            IncaTimer.cancel(timer);
            timer = IncaTimer.schedule(2, this, SkinRenderer.getInstance().pauseBeforeAnim);
            targetComponent.requestRepaint();
        } else if (commandWidget == 2) {
            IncaTimer.cancel(timer);
            Component stateProvider;
            if ((stateProvider = getTarget()) == null) {
                return false;
            }
            if (stateProvider instanceof Drawable) {
                offset = ((Drawable) stateProvider).getScrollOffset();
            } else if (stateProvider instanceof TextArea) {
                offset = ((TextArea) stateProvider).getRemainingSpace();
            }
            // A zero or positive offset ends here without registering, so only a negative offset
            // starts the animation.
            if (offset >= 0) {
                return false;
            }
            count = 0;
            finished = true;
            if (dispatcher != null) {
                dispatcher.register(this);
                dispatcher.setCommand((Animated) null);
            }
        } else if (commandWidget == 3) {
            if (dispatcher != null)
                dispatcher.clearCommand((Animated) null);
            // Timer code 1 restarts the cycle at the reset step.
            timer = IncaTimer.schedule(1, this, SkinRenderer.getInstance().pauseAfterAnim);
            targetComponent.requestRepaint();
        }
        return false;
    }

    public abstract Component getTarget();
}

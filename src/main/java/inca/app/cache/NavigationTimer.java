/*
 * restartTimer records the current time and schedules a fresh type 2 task. isAccepted, the Filter
 * check, takes a task type, reschedules by writing the remaining delay into task.priority, and
 * returns whether a task is still held. lastTouchTime, navigationMode and task are shared by all
 * these paths. onActivity and onTick return to mode 0 with a new type 2 task, while onCancel
 * schedules the disconnect task directly.
 */
package inca.app.cache;

import app.core.io.Filter;
import app.core.io.IncaTimer;
import app.core.io.TimerNode;
import app.ui.widget.Component;
import app.ui.widget.Toolkit;
import app.ui.widget.state.NavigationState;
import inca.app.PolarisApp;
import inca.app.addressbook.AppSettings;

// Inactivity timer. Type 2 tasks check the time since the last activity; once sessionTimeoutMs has
// passed while navigating, the mode is set to -128 and the task turns into a type 1 task,
// which disconnects after connectTimeoutMs.
public final class NavigationTimer implements Filter {
    private PolarisApp app;

    // non-zero while the inactivity mode is set; activity then resets navigation
    private byte navigationMode;

    private TimerNode task;

    private long lastTouchTime;

    public NavigationTimer(PolarisApp app) {
        this.app = app;
    }

    public final void restartTimer() {
        this.lastTouchTime = System.currentTimeMillis();
        if (this.task != null) {
            IncaTimer.cancel(this.task);
        }
        this.task = new TimerNode(2);
        IncaTimer.schedule(this.task, this, AppSettings.sessionTimeoutMs);
    }

    public final void onTick() {
        this.resetNavigation();
    }

    public final void onCancel() {
        this.stopNavigation(false);
    }

    public final void onActivity() {
        this.lastTouchTime = System.currentTimeMillis();
        // Activity only refreshes the timestamp, unless the inactivity mode is set; in that case
        // navigation is restored at once.
        if (this.navigationMode != 0) {
            this.resetNavigation();
        }
    }

    /**
     * Mirrors the mode into the toolkit's navigation state and refreshes the dispatcher's speed
     * limit. When the toolkit or the state is missing, only the field changes.
     */
    private void setMode(byte m) {
        this.navigationMode = m;
        Toolkit toolkit;
        if ((toolkit = Toolkit.getInstance()) != null) {
            NavigationState state = toolkit.getNavigationState();
            if (state != null) {
                state.mode = m;
                Component component;
                if ((component = toolkit.getDispatcher()) != null) {
                    component.refreshSpeedLimit();
                }
            }
        }
    }

    private synchronized void resetNavigation() {
        this.setMode((byte) 0);
        if (this.app != null && this.app.positionEngine != null) {
            this.app.positionEngine.resumeUpdates();
            if (this.app.routing) {
                this.app.clearRouteDisplay();
            }
        }
        if (this.task != null) {
            IncaTimer.cancel(this.task);
        }
        this.task = new TimerNode(2);
        IncaTimer.schedule(this.task, this, AppSettings.sessionTimeoutMs);
    }

    /**
     * force=true comes from isAccepted and also sets mode -128; force=false, from onCancel, only
     * swaps the task. With no current task, nothing is scheduled.
     */
    private synchronized void stopNavigation(boolean force) {
        if (force) {
            this.setMode((byte) -128);
        }
        if (this.task != null) {
            if (force) {
                // Turn the running task into a disconnect task with the connect timeout
                this.task.id = 1;
                this.task.priority = AppSettings.connectTimeoutMs;
            } else {
                // Replace the pending task with a disconnect task
                IncaTimer.cancel(this.task);
                this.task = new TimerNode(1);
                IncaTimer.schedule(this.task, this, AppSettings.connectTimeoutMs);
            }
        }
    }

    private boolean isNavigating() {
        return this.app != null && this.app.routing && this.app.positionEngine != null && this.app.positionEngine != null && !this.app.positionEngine.isIdle();
    }

    @Override
    public final boolean isAccepted(int taskType) {
        // Only while navigating does a disconnect task pause the position engine and drop the
        // task, which makes this return false; otherwise the task is kept.
        if (taskType == 1) {
            if (this.isNavigating()) {
                this.app.positionEngine.pause();
                this.task = null;
            }
        } else if (taskType == 2) {
            // Example: with sessionTimeoutMs at 60000 and 45000 ms since the last touch, the next
            // delay becomes 15000. Once elapsed reaches the timeout while not navigating, the full
            // timeout is used again.
            long elapsed = System.currentTimeMillis() - this.lastTouchTime;
            if (elapsed >= AppSettings.sessionTimeoutMs) {
                if (this.isNavigating()) {
                    this.stopNavigation(true);
                } else {
                    this.task.priority = AppSettings.sessionTimeoutMs;
                }
            } else {
                this.task.priority = (int) (AppSettings.sessionTimeoutMs - elapsed);
            }
        }
        return this.task != null;
    }
}

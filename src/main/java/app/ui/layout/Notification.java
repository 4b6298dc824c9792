package app.ui.layout;

import app.core.io.Filter;
import app.core.io.IncaTimer;
import app.core.io.TimerNode;
import app.ui.widget.Surface;
import app.ui.widget.Component;
import app.ui.widget.anim.Animation;
import app.ui.widget.anim.Animated;

/**
 * Notification that slides in, stays for a timer delay, and then slides out. States: 0 sliding in,
 * 1 shown, 2 sliding out, 3 hidden.
 */
public abstract class Notification implements Filter, Animated {

	/**
	 * Flag indicating if the notify is shown. (RO)
	 */
	protected boolean shown;

	/**
	 * The value of the shown offset as animation progresses.
	 */
	public int offset;
	
	/**
	 * The timestamp for the last event.
	 */
	protected long startTime;

	/**
	 * The timeout in millis.
	 */
	protected int timeout;

	/**
	 * The retries done if applicable.
	 */
	protected int retryCount;

	/**
	 * The maximum number of retries.
	 */
	protected int maxRetries;

	/**
	 * The transition state: 0 sliding in, 1 shown, 2 sliding out, 3 hidden.
	 */
	private int state;

	/**
	 * The target state requested when the notify was first shown.
	 */
	int direction;

	/**
	 * The name of this notify.
	 */
	protected String name;

	/**
	 * Timer delay read from the "DefaultNtfy" setting.
	 */
	protected int defaultSoundId;

	/**
	 * Animation duration for sliding in, read from the "UpNtfy" setting.
	 */
	private int upSoundId;

	/**
	 * Animation duration for sliding out, read from the "DownNtfy" setting.
	 */
	private int downSoundId;

	/**
	 * The priority of this notify.
	 */
	private int priority;

	/**
	 * The animation instance.
	 */
	private Animation animation;

	/**
	 * The task to be launched.
	 */
	private TimerNode pendingTask;

	/**
	 * The screen showing this notify.
	 */
	public BaseScreen screen;

	/**
	 * The categories this notify belongs to.
	 */
	private int categories;

	/**
	 * The index of this notify.
	 */
	public int index;

	/**
	 * Constructs a new instance.
	 */
	public Notification(String name, int categories, int timeout) {
		this.name = name;
		this.categories = categories;
		this.timeout = timeout;

		startTime = System.currentTimeMillis();
		shown = false;
		priority = 0;
		// Starts hidden and not shown.
		state = 3;
		retryCount = 0;
		maxRetries = 0;
		// Despite the field names, these hold a timer delay and animation durations.
		defaultSoundId = AnimationConfig.getAnimDuration("DefaultNtfy");
		upSoundId = AnimationConfig.getAnimDuration("UpNtfy");
		downSoundId = AnimationConfig.getAnimDuration("DownNtfy");
	}

	/**
	 * Creates the animation component.
	 */
	public abstract Component createView();

	/**
	 * @see #priority
	 */
	public final int getPriority() {
		return priority;
	}

	/**
	 * @see #priority
	 */
	public final void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * Sets the timer delay and the animation durations.
	 */
	public final void setSoundIds(int downId, int dfltId, int upId) {
		downSoundId = downId;
		defaultSoundId = dfltId;
		upSoundId = upId;
	}

	/**
	 * @see #categories
	 */
	public final int getCategories() {
		return categories;
	}

	/**
	 * Called when the state changes.
	 */
	public void onStateChange(int newState) {}

	/**
	 * Returns false by default.
	 */
	public boolean isSticky() {
		return false;
	}
	
	/**
	 * Returns false by default.
	 */
	public boolean handlesKey(int keyCode) {
		return false;
	}

	/**
	 * Launches an animation transition to the target state.
	 */
	public final void transitionTo(int targetState) {
		int targetY = 0;
		int sourceY = 0;
		int speed = 0;

		screen = ScreenStack.getCurrentBase();
		if (screen == null) {
			return;
		}
		// Asking a shown notification for anything but 1 only arms the display timer. The pending
		// task then blocks the animation start below.
		if (shown && state == 1 && targetState != 1) {
			if (defaultSoundId != 0) {
				if (pendingTask != null) {
					IncaTimer.cancel(pendingTask);
				}
				pendingTask = IncaTimer.schedule(0, this, defaultSoundId);
			}
		} else if (targetState == 0 && (!shown || state == 0)) {
			state = 0;
			sourceY = (shown) ? offset : -screen.notificationWidget.getPreferredSize().getHeight();
			targetY = 0;
			speed = upSoundId;
			NotificationManager.getInstance().notifyState(this, state);
		} else if (targetState == 1 || (shown && state == 2)) {
			state = 2;
			sourceY = offset;
			targetY = -screen.notificationWidget.getPreferredSize().getHeight();
			speed = downSoundId;
			NotificationManager.getInstance().notifyState(this, state);
		}
		// direction keeps the first target requested while shown.
		direction = (shown) ? direction : targetState;
		shown = true;
		// When an animation is replaced, it restarts from the current offset and scales the
		// duration by the remaining distance. For example, 300 ms over height 40 from -10 to -40
		// gives 300*30/40 = 225.
		if ((pendingTask == null) && (animation != null)) {
			sourceY = offset;
			speed = speed * (Math.abs(targetY - sourceY)) / screen.notificationWidget.getPreferredSize().getHeight();
		}
		if (pendingTask == null) {
			offset = sourceY;
			animation = Animation.create(sourceY, targetY, speed);
			screen.setActionListener(this);
			animation.start();
		}
	}

	/**
	 * Removes the notify.
	 */
	public final void dismiss() {
		screen.releaseNotification(this);
		if (pendingTask != null) {
			IncaTimer.cancel(pendingTask);
			pendingTask = null;
		}
	}

	/**
	 * Updates the animation.
	 */
	public final boolean update() {
		// Each tick copies the offset and reports states 0 and 2 again. It returns true on the
		// last frame and clears the animation, so the next call handles the end of the transition.
		if (animation != null) {
			boolean finished = animation.isFinished();
			offset = animation.getOffset();
			if (screen.onEvent(this)) {
				screen.applyBounds();
			}
			if (state == 0) {
				NotificationManager.getInstance().notifyState(this, 0);
			}
			else if (state == 2) {
				NotificationManager.getInstance().notifyState(this, 2);
			}
			if (finished) {
				animation = null;
				return true;
			}
			return false;
		}
		// After sliding in, the notification becomes shown and arms the timer. retryCount grows
		// only while it stays below maxRetries; for example, with maxRetries 0 it stays 0.
		if (state == 0) {
			ScreenStack.getCurrent().releaseNotification(this);
			if (defaultSoundId != 0) {
				pendingTask = IncaTimer.schedule(0, this, defaultSoundId);
			}
			state = 1;
			NotificationManager.getInstance().notifyState(this, 1);
			retryCount = (++retryCount < maxRetries) ? retryCount : retryCount - 1;
		} else if (state == 2) {
			retryCount++;
			state = 3;
			NotificationManager.getInstance().notifyState(this, 3);
			ScreenStack.getCurrent().releaseNotification(this);
			shown = false;
			screen.clearNotification();
			NotificationManager.getInstance().clearCurrent();
		}
		return true;
	}

	/**
	 * Retries while retries remain, otherwise starts hiding the notify.
	 */
	public boolean isAccepted(int result) {
		// Nothing is accepted while animating. Otherwise each call uses one retry, and once none
		// are left the notification slides out.
		if (animation != null) {
			return false;
		}
		if (retryCount < maxRetries) {
			retryCount++;
			NotificationManager.getInstance().notifyState(this, 1);
			return true;
		} 
		pendingTask = null;
		transitionTo(1);
			
		return false;
	}

	/**
	 * @see #shown
	 */
	public final boolean isShown() {
		return shown;
	}

	/**
	 * @see #state
	 */
	public final int getState() {
		return state;
	}

	/**
	 * Prepare for possible GC.
	 */
	public final void detach() {
		// Cancels the timer and drops the screen so the notification holds no references.
		if (pendingTask != null) {
			IncaTimer.cancel(pendingTask);
			pendingTask = null;
		}
		screen = null;
	}

	/**
	 * Paints nothing.
	 */
	public final void paint(Surface g) {
	}

	/**
	 * Does nothing by default.
	 */
	public void onResize(int containerWidth, int containerHeight) {
	}

	/**
	 * Whether an animation is running.
	 */
	public final boolean isAnimating() {
		return (animation != null);
	}

}

package app.ui.layout;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Singleton queue of notifications, of which at most one, current, is shown on the bound screen.
 */
public final class NotificationManager {

	/**
	 * A vector for all notifications.
	 */
	private Vector notifications;
	/**
	 * The current visible Notification.
	 */
	Notification current;
	/**
	 * The categories of the current screen.
	 */
	private int categoryMask;
	/**
	 * Singleton instance.
	 */
	private static NotificationManager instance;
	/**
	 * The listeners.
	 */
	private Vector listeners;
	/**
	 * The current screen bound to manager.
	 */
	private BaseScreen currentScreen;
	/**
	 * State flag.
	 */
	private boolean enabled = true;
	/**
	 * The last displayed notification.
	 */
	private Notification lastDisplayed;

	/**
	 * Constructs a new instance.
	 */
	private NotificationManager() {
		notifications = new Vector();
		listeners = new Vector();
	}

	/**
	 * Retrieves the singleton instance.
	 */
	public static NotificationManager getInstance() {
		if (instance == null) {
			instance = new NotificationManager();
		}
		return instance;
	}

	/**
	 * Retrieves the current notification.
	 */
	public final Notification getCurrent() {
		return current;
	}

	/**
	 * Adds a new notification or replaces the current one.
	 * @param ntfy the notification object
	 */
	public final void addNotification(Notification ntfy) {
		// Every notification is queued. It displaces the current one only with strictly higher
		// priority, by sliding the current one out; equal priority waits.
		notifications.addElement(ntfy);
		if (current != null) {
			if ((ntfy.getPriority() > current.getPriority()) && (current != null)) {
				finishCurrent(false);
			}
		} else {
			selectNext();
		}
	}

	/**
	 * Brings the current one state to valid end.
	 */
	private void finishCurrent(boolean force) {
		if (current == null) {
			return;
		}
		// State 5 is reported before the current notification ends.
		notifyState(current, 5);
		BaseScreen screen = ScreenStack.getCurrent();
		// A sticky notification that is not already sliding out is remembered, so that
		// clearCurrent keeps it queued.
		if (current.getState() != 2 && current.isSticky()) {
			lastDisplayed = current;
		}
		// Forced ends skip the animation and detach the notification at once.
		if (force) {
			current.detach();
			screen.relayout();
			screen.resetGap();
		} else {
			current.transitionTo(1);
		}
	}

	/**
	 * Removes a previously added notification.
	 * @param ntfy the notification object
	 * @param immediate if effects should be be skipped
	 */
	public final void removeNotification(Notification ntfy, boolean immediate) {
		if (ntfy == null) {
			return;
		}
		// Immediate removal drops the notification without animation. Otherwise the current
		// notification slides out and leaves the queue later, in clearCurrent.
		if (immediate) {
			if (notifications.contains(ntfy)) {
				if (ntfy == current) {
					current = null;
					if (ntfy.screen != null) {
						ntfy.screen.clearNotification();
					}
				}
				
				notifyState(ntfy, 3);
				notifications.removeElement(ntfy);
			}
		} else {
			if (ntfy == current) {
				ntfy.transitionTo(1);
			} else if (notifications.contains(ntfy)) {
				notifications.removeElement(ntfy);
			}
		}
	}

	/**
	 * Remove all active notifications with the specified title. The match is done using "startsWith".
	 * @param include not used
	 * @param title the title
	 */
	public final void removeNotificationsNamed(boolean include, String title, boolean immediate) {
		int size = notifications.size();

		// Walking backwards keeps a removal from shifting elements not yet visited. The current one
		// leaves through its screen's clearNotification, which already drops it from the queue.
		for (int index = size - 1; index >= 0; index--) {
			Notification ntfy = (Notification) notifications.elementAt(index);
			boolean matches = ntfy.name.startsWith(title);

			if (matches) {
				if ((ntfy == current) && (ntfy.screen != null)) {
					ntfy.screen.clearNotification();						
				}
				notifications.removeElement(ntfy);
			}
		}
	}

	/**
	 * Clear current on transition animation end.
	 */
	public final void clearCurrent() {
		// The finished notification leaves the queue unless it is the remembered sticky one and
		// not hidden. In that case it stays queued and is forgotten as lastDisplayed.
		if ((current != null) && ((lastDisplayed != current) || (current.getState() == 3))) {
			notifications.removeElement(current);
		} else {
			lastDisplayed = null;
		}
		current = null;
		selectNext();
	}

	/**
	 * Bind the notifications to a screen.
	 */
	public final void setScreen(BaseScreen screen) {
		if (screen == null) {
			return;
		}
		// The screen's gap serves as the category mask. The current notification survives a screen
		// change only if it shares a category bit with the screen and showing is enabled.
		int mask = screen.getGap();

		if (current != null) {
			int cmask = current.getCategories() & mask;
			if (cmask > 0 && enabled) {
				screen.setNotification(current);
			} else {
				current = null;
			}
		}
		this.currentScreen = screen;
		categoryMask = mask;
		selectNext();
	}

	/**
	 * Switches to the next notification.
	 */
	private void selectNext() {
		Notification res = null;
		boolean modal = ScreenStack.hasOverlay();
		boolean screenBusy = false;
		
		if (currentScreen != null) {
			screenBusy = currentScreen.hasNotification();
		}

		// Nothing is selected while an overlay is open, the screen already shows a notification,
		// or showing is disabled.
		if (modal || screenBusy || !enabled) {
			return;
		}

		long now = System.currentTimeMillis();
		for (int i = 0; i < notifications.size(); i++) {
			Notification ntfy = (Notification) notifications.elementAt(i);
			//Remove expired
			if (ntfy.timeout != 0 && ntfy.startTime + ntfy.timeout <= now) {
				notifications.removeElementAt(i);
				i--;
				continue;
			}

			// Among entries sharing a category with the screen, the highest priority wins, and
			// ties go to the earliest queued.
			if ((ntfy.getCategories() & categoryMask) > 0 && ((res == null) || (ntfy.getPriority() > res.getPriority()))) {
				res = ntfy;
			}
		}
		if (res != null) {
			current = res;
			currentScreen.setNotification(current);
		}
	}

	/**
	 * Notifies all state change listeners.
	 * @param state the new state as defined in Notification class
	 */
	final void notifyState(final Notification ntfy, final int state) {
		if (ntfy == null) {
			return;
		}
		ntfy.onStateChange(state);

		for (Enumeration ie = listeners.elements(); ie.hasMoreElements();) {
			ie.nextElement();
		}
	}

	/**
	 * Enables or disables showing notifications.
	 */
	public final void setEnabled(boolean value) {
		// Only actual switches act. Enabling selects the next notification, and disabling ends the
		// current one at once without animation.
		boolean activated = (!enabled && value) ? true : false;
		boolean deactivated = (enabled && !value) ? true : false;
		enabled = value;
		if (activated) {
			selectNext();
		} else if (deactivated && (current != null)) {
			BaseScreen screen = current.screen;
			finishCurrent(true);
			if (screen != null) {
				screen.clearNotification();
			}
			current = null;
		}
	}
}

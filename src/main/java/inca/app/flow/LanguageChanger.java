/*
 * Runs a ResourceUpdater for a language and country on a background thread, then turns its status
 * into a result code for a TimerListener. startLanguageChange stores the codes, sets operation 3
 * and starts the thread. run then calls validateLanguage, saves both codes to AppSettings on
 * result 0 or 3, and passes the result to onTimerFired. Operation 2 fetches only sounds and
 * reports through onEvent and onTimerCancelled.
 */
package inca.app.flow;

import app.core.io.ResourceLoader;
import app.core.io.TimerListener;
import inca.app.PolarisApp;
import inca.app.addressbook.AppSettings;
import inca.app.resources.AppConfigProvider;
import inca.app.resources.ResourceUpdater;

public final class LanguageChanger implements Runnable {
	private PolarisApp app;
	private ResourceUpdater updater = null;
	private String languageCode;
	private String countryCode;
	/**
	 * Holds 3 until validateLanguage or checkResult runs. This is the same code as an unrecognised
	 * updater status.
	 */
	private int result = 3;
	private byte operation;
	private TimerListener listener = null;

	public LanguageChanger(PolarisApp app) {
		this.setup(app);
		// By default the app itself gets the result callbacks.
		this.listener = app;
	}

	public LanguageChanger(PolarisApp app, TimerListener timerListener) {
		this.setup(app);
		this.listener = timerListener;
	}

	private void setup(PolarisApp app) {
		this.app = app;
		this.updater = new ResourceUpdater(app);
	}

	/** Replaces the listener that gets the result of this language change. */
	public final void addListener(TimerListener timerListener) {
		this.listener = timerListener;
	}

	/**
	 * Stops the updater and reports 4 or 5 by its dirty flag, the same codes as start status 1.
	 */
	public final void checkResult() {
		this.updater.stop();
		if (this.updater.dirty) {
			this.result = 4;
		} else {
			this.result = 5;
		}
	}

	/**
	 * Maps the updater's start status to a result. Status 0 gives 1 if dirty, else 2. Status 1
	 * gives 4 or 5 the same way. Status 3 gives 0, and anything else gives 3. For example, status
	 * 1 with dirty set returns 4.
	 */
	public final int validateLanguage(String languageCode, String countryCode) {
		int status;
		if ((status = this.updater.start(PolarisApp.getDispatcher(), ResourceLoader.RESOURCE_DIRS, true, languageCode, countryCode)) == 0) {
			if (this.updater.dirty) {
				this.result = 1;
			} else {
				this.result = 2;
			}
		} else if (status == 1) {
			if (this.updater.dirty) {
				this.result = 4;
			} else {
				this.result = 5;
			}
		} else if (status == 3) {
			this.result = 0;
		} else {
			this.result = 3;
		}

		return this.result;
	}

	public final void startLanguageChange(String languageCode, String countryCode) {
		this.languageCode = languageCode;
		this.countryCode = countryCode;
		// Operation 3 makes run take the full validate-and-save path. Running it on a new thread
		// keeps the caller from blocking on the download.
		this.operation = 3;
		(new Thread(this, "changeLanguage")).start();
	}

	public final void run() {
		if (operation == 2) {
			LanguageChanger self = this;
			// only the sound resources are fetched, with a separate updater
			ResourceUpdater soundUpdater = new ResourceUpdater(self.app);
			onEvent(soundUpdater.start(PolarisApp.getDispatcher(), new String[]{"sounds"}, true, self.languageCode, self.countryCode));
		} else if (operation == 3) {
			LanguageChanger self = this;
			int status;
			// Settings change on result 0 (resources saved) or 3 (nothing to change), under the lock
			// so the two codes and the loaded flag are written together.
			if ((status = self.validateLanguage(self.languageCode, self.countryCode)) == 0 || status == 3) {
				synchronized (AppSettings.lock) {
					AppSettings.lastKnownCity = self.languageCode;
					AppSettings.userAgent = self.countryCode;
					AppSettings.settingsLoaded = true;
				}
			}

			// The listener hears the mapped code after every validation, success or not.
			self.listener.onTimerFired(status);
		}
	}

	/**
	 * Status 3 counts as success here. It sets the place name and user agent and refreshes config,
	 * then reports 0. Status 0 or 1 becomes 1 or 2 by the main updater's dirty flag, and anything
	 * else becomes 3.
	 */
	private void onEvent(int status) {
		if (status == 3) {
			PolarisApp.setCurrentPlaceName(this.countryCode);
			synchronized (AppSettings.lock) {
				AppSettings.userAgent = this.countryCode;
				AppSettings.settingsLoaded = true;
			}

			status = 0;
			AppConfigProvider.getInstance().refresh();
		} else if (status == 0 || status == 1) {
			if (this.updater.dirty) {
				status = 1;
			} else {
				status = 2;
			}
		} else {
			status = 3;
		}

		if (this.listener != null) {
			this.listener.onTimerCancelled(status);
			return;
		}
	}
}

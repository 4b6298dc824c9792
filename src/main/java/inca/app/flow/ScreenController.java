/*
 * Opens share-location screen 528, registers itself as its action listener and keeps the session;
 * dismiss hides the screen's progress indicator.
 */
package inca.app.flow;

import inca.app.PolarisApp;
import inca.app.handler.UpdateListener;
import inca.app.gui.touch.screens.info.ShareLocationInputScreen;
import app.ui.layout.BaseScreen;

public class ScreenController implements UpdateListener {
	private PolarisApp app;
	public ServerSession session;
	private BaseScreen screen;

	public ScreenController(PolarisApp app) {
		this.app = app;
	}

	public final void attach(ServerSession e) {
		session = e;
		screen = app.openScreen(528);
		((ShareLocationInputScreen) screen).setActionListener(this);
	}

	/**
	 * This needs attach to run first, since screen stays null until then.
	 */
	public final void dismiss() {
		((ShareLocationInputScreen) screen).hideProgress();
	}
}

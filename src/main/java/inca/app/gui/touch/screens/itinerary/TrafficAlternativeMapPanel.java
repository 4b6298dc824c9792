package inca.app.gui.touch.screens.itinerary;

import inca.app.PolarisApp;

import app.ui.layout.BaseScreen;

/**
 *	Represents classes providing route alternatives screen with map panel.
 */
final class TrafficAlternativeMapPanel extends TrafficMapPanel {

	/**
	 * Creates map panel for the route alternatives screen.
	 */
	TrafficAlternativeMapPanel(TrafficAlternativeScreen screen, PolarisApp app, BaseScreen parent) {
		// screen and parent are not kept; only app reaches the base panel.
		super(app);
	}

	public final void setWidth(int w) {
		super.setWidth(w);
	}

	public final void setHeight(int h) {
		super.setHeight(h);
	}
}

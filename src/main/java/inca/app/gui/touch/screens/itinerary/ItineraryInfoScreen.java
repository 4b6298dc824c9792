/*
 * Shows a single location on the map and, when the screen is disabled, selects that location and
 * flags the location held by the info bubble. setLocation stores the item and attaches the screen,
 * so it must run before the location can be shown. Command 1008 re-enables input and pops the
 * screen.
 */
package inca.app.gui.touch.screens.itinerary;

import app.location2.LocationItem;
import app.lookup.StringTable;
import inca.app.PolarisApp;
import inca.app.gui.touch.screens.MapScreen;
import inca.app.gui.touch.screens.map.MapListener;
import app.ui.layout.BaseScreen;
import app.ui.layout.ScreenStack;
import app.ui.widget.Command;
import app.ui.widget.event.CommandEvent;

public class ItineraryInfoScreen extends MapScreen {
	private LocationItem location;
	
	private boolean firstShow;

	public ItineraryInfoScreen() {
		super(PolarisApp.instance, 566, false);
		gap = 0;
		mapComponent.setMode((byte) 1, false);
		mapComponent.displayMode = 1;

		setHeaderVisible(false);
		addBackButton(StringTable.get(704), new Command(null, 1008));
		firstShow = true;
	}

	public final void setLocation(LocationItem item) {
		location = item;
		super.onAttach();
	}

	public final void onDisable() {
		super.onDisable();
		if(location != null){
			// Calls the superclass version directly, because this class overrides selectPlace to
			// do nothing and return false.
			super.selectPlace(location, true);
			if (bubble != null) {
				bubble.cancelTimeout();

				LocationItem loc = bubble.getInfo();
				if (loc != null) {
					loc.setBlacklisted(true);
					app.selectLocation(loc, (byte) 1, false);
					// firstShow starts true in the constructor and is cleared here, so only the
					// first pass hands the place to the map component; every later pass shows the
					// pending bubble instead.
					if (firstShow){
						mapComponent.onPlaceSelected(loc);
						firstShow = false;
						return;
					}
					showPendingBubble();
				}
			}
		}		
	}

	public final void onCommand(final CommandEvent evt) {
		super.onCommand(evt);
		if (evt.isConsumed()) {
			return;
		}
		final Command command = evt.getCommand();
		switch (command.getId()) {
		case 1008:
			BaseScreen.setInputEnabled(true);
			ScreenStack.popScreen(true);
			evt.consume();
			break;
		}
	}

	public final void onPause() {
		
		dismissBubble(false, false);
		app.setNavigationEnabled(false);
		super.onPause();
	}

	protected final void onClose2() {
    }

	
	/**
	 * Ignores outside requests to select a place; only onDisable selects, via super.selectPlace.
	 */
	public final boolean selectPlace(LocationItem location, boolean restoreView) {
		return false;
	}
}

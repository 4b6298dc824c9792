package unnamed;

/**
 * Route screen. Holds the route endpoints and lets the user select them.
 */
public final class RouteItem extends ScreenContext implements Selectable {
	// - data -------------------------------------------------------------------------------------------------------
	private int lastSelected;

	private int mode = 0;

	private MenuHost dispatcher;

	/**
	 * Current selection state.
	 */
	public SavedState selection;

	/**
	 * Route endpoints.
	 */
	public RouteInfo route;

	/**
	 * Set while waiting for a point to be selected.
	 */
	public boolean awaitingResult = false;

	// - code -------------------------------------------------------------------------------------------------------

	/**
	 * Constructor.
	 * 
	 * @param owner
	 *            the controller which created this instance
	 * @param screenId
	 *            unused, the screen id is fixed
	 */
	public RouteItem(int screenId, ActionTarget owner) {
		super(
				300,
				owner);

		// Shares the owner's gameModel rather than copying it, so changes are seen on both sides.
		route = owner.gameModel;
		selection = new SavedState();
	}


	/**
	 * Resets the remembered selection.
	 */
	final public void onActivate() {
		// -1 makes the next hasSelectionChanged() return true unless heading equals -1.
		lastSelected = -1;
	}

	/**
	 * Switches to the display mode and registers with the command screen.
	 */
	final public void beginStep() {
		mode = 3;
		if (null == dispatcher) {
			dispatcher = (MenuHost) owner
					.getScreen(601);
		}
		dispatcher.open(this);
	}


	final public void navigate(int type, boolean switched, boolean check) {
		// Dropping the cached dispatcher makes beginStep or tryAdvance fetch screen 601 again.
		dispatcher = null;
		awaitingResult = false;
		owner.navigate(type, switched, check);
	}

	/**
	 * Decides whether the route can proceed, prompting for a point first if needed.
	 * 
	 * @param origin
	 * @param dispatch
	 * @return true if it can proceed now
	 */
	final public boolean tryAdvance(int origin, boolean dispatch) {
		// An origin of type 12 needs no extra point from the user.
		final boolean needOriginLocation = (route.origin.type != 12);
		final boolean hasUpdates = owner
				.ensureConnected(false);
		if (!awaitingResult) {
			// Prompts once; the next call, made while awaitingResult is set, clears it and answers
			// instead.
			if (!needOriginLocation
					&& ((1 == origin && !hasUpdates)
							|| 0 == origin || dispatch
							|| 3 == origin || 4 == origin)) {
				awaitingResult = true;
				if (dispatch) {
					mode = 8;
				}
				else if (1 == origin || 3 == origin) {
					mode = 9;
				}
				else if (0 == origin) {
					mode = 10;
				}
				else if (4 == origin) {
					mode = 14;
				}
				if (null == dispatcher) {
					dispatcher = (MenuHost) owner
							.getScreen(601);
				}
				dispatcher.startWith(this);
				// false means the caller must wait for onSelect to continue.
				return false;
			}
		} else {
			awaitingResult = false;
			// Second call after a prompt: proceed only if connected or the origin still needs a
			// location.
			return (hasUpdates || needOriginLocation);
		}
		return true;
	}

	/**
	 * Copy the data from our SavedState into destination.
	 */
	final public void commit() {
		route.fillLocation(selection);
		route.applySelection(selection);
	}

	/**
	 * Shows route on screen.
	 */
	final public void showRoute() {
		DataItem rhs = route.destination;
		String info;

		if ((rhs.type == 13)
				|| (rhs.type == 15)) {
			info = rhs.getDisplayText(false);
		} else {
			info = "";
		}

		owner.openAddress(info, "", rhs);
	}

	/**
	 * Opens the destination item with this screen's id.
	 */
	final public void navigateToDestination() {
		ActionTarget owner1 = owner;
		// Reopening the last destination requires a connection; a destination of type -1 is
		// rejected with a message.
		if (route.destination == route.lastDestination) {
			if (!owner1.ensureConnected(true)) {
				return;
			}
		} else if (route.destination.type == -1) {
			owner1.showMessage(null, Strings.get(74), 4);
			return;
		}
		owner1.openItem(route.destination, screenId);
	}


	/**
	 * 
	 * @return true if the selection changed since the last call
	 */
	final public boolean hasSelectionChanged() {
		boolean updated = false;
		if (lastSelected != selection.heading) {
			updated = true;
			lastSelected = selection.heading;
		}
		return updated;
	}


	/**
	 * Opens the destination item.
	 */
	final public void goToDestination() {
		ActionTarget owner1 = owner;
		if (route.destination == route.lastDestination) {
			if (!owner1.ensureLoggedIn(true)) {
				return;
			}
		} else if (route.destination.type == -1) {
			owner1.showMessage(null, Strings.get(74), 4);
			return;
		}
		owner1.open(route.destination);
	}


	/**
	 * Confirms the selection and opens the destination for this screen.
	 */
	final public void confirmSelection(boolean next) {
		DataItem temp = route.destination;

		if (temp == route.lastDestination) {
			if (!owner.ensureLoggedIn(true)) {
				return;
			}
		} else if (temp.type == -1) {
			owner.showMessage(null, Strings.get(74), 4);
			return;
		}
		owner.openWithListener(temp, this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.Selectable#getMode()
	 */
	final public int getMode() {
		return mode;
	}


	final public int getType() {
		return mode;
	}


	/**
	 * @return String indicating the mode of the screen, or null.
	 */
	final public String getTitle() {
		int label = -1;

		switch (mode) {
		case 2:
		case 8:
		case 9:
		// Mode 14 has no label although tryAdvance sets it.
		case 10: {
			label = 229;
			break;
		}
		case 3: {
			label = 230;
			break;
		}
		}

		return ((-1 == label) ? null : Strings.get(label));
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.Selectable#getPriority()
	 */
	final public int getDepth() {
		return 0;
	}

	/**
	 * Stores a copy of the selected point as origin or destination, depending on the current mode, and continues.
	 * 
	 * @param dest
	 *            the selected point
	 */
	final public void onSelect(DataItem dest) {
		if (mode == 8) {
			// Stores a copy, so later changes to the list item do not reach the route.
			route.origin = dest.duplicate();
			dispatcher = null;
			if (FeatureFlags.VERBOSE && StoredSettings.preferHighway) {
				owner.navigate(0,
						true, false);
			} else {
				owner.navigate(
						2, true, false);
			}
		} else if (mode == 14) {
			route.origin = dest.duplicate();
			dispatcher = null;
			owner.navigate(
					2, false, false);
		} else if (mode == 9) {
			route.origin = dest.duplicate();
			dispatcher = null;
			owner.navigate(1,
					false, false);
		} else if (mode == 10) {
			route.origin = dest.duplicate();
			dispatcher = null;
			owner.navigate(
					0, false, false);
		} else {
			// Any mode other than 8, 9, 10, 14 and 2 replaces the destination.
			if (mode == 2) {
				route.origin = dest.duplicate();
			} else {
				route.destination = dest.duplicate();
			}
			owner.refresh(300);
		}
	}


	public final void onItemsChanged(DataItem[] items, int location) {}

	public final void onShow() {}

	public final void onHide() {}


	public final void onRefresh() {}


	public final String getSubtitle() {
		String hint = null;
		if (mode == 10
				&& route.settings.getMode() != 1) {
			hint = Strings.get(102);

		} else if (mode == 9) {
			hint = Strings.get(101);
		} else if (mode == 10) {
			hint = Strings.get(78);
		}
		// Checked on its own, though modes 8 and 10 cannot both hold.
		if (mode == 8) {
			hint = Strings.get(100);
		}
		return hint;
	}
}

/*
 * Runs a two-step parking activation for the vehicle the ParkingManager has selected. Step 1 shows
 * an optional activation fee, the plate number and city and zone pickers, and its activate button
 * sends request 1. Step 2 shows the chosen city, zone and parking times with a confirm button that
 * sends request 2. The pickers are OptionGroups that report back through onChanged, which keeps
 * the manager's city and zone selection in sync and reloads the zone list when the city changes.
 * Server results arrive in onResult, which opens the session screen or an error screen, choosing
 * by result code and, for code 4, by the current step.
 */
package inca.app.gui.touch.screens.pango;

import app.lookup.ServerParams;
import app.lookup.StringTable;

import inca.app.PolarisApp;
import inca.app.gui.touch.screens.TouchScreen;
import inca.app.gui.touch.screens.cameraReport.OptionGroup;
import inca.app.gui.touch.screens.cameraReport.SelectionListener;

import inca.parking.model.CityList;
import inca.parking.model.ParkingManager;
import inca.parking.model.ResultCallback;
import inca.parking.model.Vehicle;
import inca.parking.model.Zone;

import java.util.Vector;

import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.Panel;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.layout.FlowLayout;

import app.ui.layout.BorderedWidget;
import app.ui.layout.DialogScreen;
import app.ui.layout.LayersContainer;
import app.ui.layout.ScreenStack;
import app.ui.layout2.DirectionalItem;
import ui.touch.TouchContainer;
import app.ui.AnimatedLabel;
import app.ui.TextArea;
import app.text.font.BitmapFontBase;

import widgets.PangoWidget;

/**
 * As SelectionListener it receives picker results, and as ResultCallback it receives the outcome
 * of the requests sent from onCommand.
 */
public class ParkingActivationScreen extends TouchScreen implements SelectionListener, ResultCallback {
	// Members
	/** Panel which holds all other content. */
	private Panel contentContainer;
	/** Action button of the confirmation step. */
	private DirectionalItem actionButton;
	/** City selection group. */
	private OptionGroup cityCombo;
	/** Zone selection group. */
	private OptionGroup zoneCombo;
	/**
	 * Set by showStep to 1 or 2; updateSize and onResult branch on it.
	 */
	private int activationStep;

	// Construction and initialization
	public ParkingActivationScreen() {
		super(PolarisApp.instance, 574);
	}

	/**
	 * Initializes layout for given step. Layout should be arranged based on screen type, initial screen data
	 * and current method state.
	 * @param step int value indicating step
	 */
	public final void showStep(int step) {
		// Each step replaces the content pane, so calling showStep again rebuilds the screen from
		// scratch.
		switch (step) {
		case 1:
			activationStep = 1;
			setContentPane(new TouchContainer(new FlowLayout(FlowLayout.Y_AXIS), true));

			setStyleName("PangoScreen");

			setTitle(StringTable.get(744), true);

			ParkingManager manager = ParkingManager.getInstance();
			final String feeStr = manager.getActivationFee();
			// A null fee counts as 0, and only a positive fee adds the fee text.
			final int fee = feeStr == null ? 0 : Integer.parseInt(feeStr);

			if (fee > 0) {
				String infoMessage = StringTable.format(747, "<activation_fee>", manager.getActivationFee());
				// The <app_name> placeholder is filled with ServerParams.serverAddress.
				infoMessage = StringTable.replace(infoMessage, "<app_name>", ServerParams.serverAddress);
				TextArea activationFeeLabel = new TextArea(StringTable.expand(infoMessage));
				activationFeeLabel.setStyleName("PangoActivationFeeTextArea");
				activationFeeLabel.setFocusEnabled(false);
				activationFeeLabel.setAnchor(4);
				activationFeeLabel.setAlignment(2);
				activationFeeLabel.setAutoGrow(true);
				addComponent(activationFeeLabel);
			}

			TextArea textArea = new TextArea(StringTable.get(779));
			textArea.setStyleName("PangoVerifyDetailsTextArea");
			textArea.setFocusEnabled(false);
			textArea.setAnchor(4);
			textArea.setAlignment(2);
			textArea.setAutoGrow(true);
			addComponent(textArea);

			contentContainer = new Panel(new FlowLayout(FlowLayout.Y_AXIS));
			// The container style follows orientation; updateSize re-applies the same rule on
			// resize.
			String layoutName = isPortrait() ? "PangoActivateParkingSouthContainer" :
					"PangoLandscapeActivateParkingSouthContainer";
			contentContainer.setStyleName(layoutName);

			Vehicle vehicle = manager.getSelectedVehicle();

			AnimatedLabel plateNumberLabel = new AnimatedLabel(BitmapFontBase.normalizeName(StringTable.format(743,
					"<plate_number>", vehicle.getFormattedPlateNumber())));
			plateNumberLabel.setStyleName("PangoActivateParkingLabel");
			plateNumberLabel.setAlignment(AnimatedLabel.CENTER);
			contentContainer.addComponent(plateNumberLabel);

			AnimatedLabel chooseCityLabel = new AnimatedLabel(StringTable.get(748));
			chooseCityLabel.setStyleName("PangoChooseCityLabel");
			chooseCityLabel.setAlignment(AnimatedLabel.LEFT);
			contentContainer.addComponent(chooseCityLabel);


			cityCombo = new OptionGroup(this);
			// Focus stays on the city picker until a city is chosen; then zoneCombo becomes its
			// next focus, in the restore branch here and in onChanged.
			cityCombo.setPreviousFocus(cityCombo);
			cityCombo.setNextFocus(cityCombo);
			DirectionalItem cityButton = new DirectionalItem(new Command(null, 1009),
					this, "PangoComboBox");
			cityButton.addImageItem(4, "PangoComboBox");
			cityButton.addImageItem(2, "PangoComboBox");
			cityCombo.setBackButton(cityButton);
			cityButton.addItem(2, StringTable.get(748), 1);
			contentContainer.addComponent(cityButton);

			AnimatedLabel chooseZoneLabel = new AnimatedLabel(StringTable.get(750));
			chooseZoneLabel.setStyleName("PangoChooseZoneLabel");
			chooseZoneLabel.setAlignment(AnimatedLabel.LEFT);
			contentContainer.addComponent(chooseZoneLabel);

			zoneCombo = new OptionGroup(this);
			zoneCombo.setNextFocus(zoneCombo);
			DirectionalItem zoneButton = new DirectionalItem(new Command(null,
					1010), this, "PangoComboBox");
			zoneButton.addImageItem(4, "PangoComboBox");
			zoneButton.addImageItem(2, "PangoComboBox");
			zoneCombo.setBackButton(zoneButton);
			zoneButton.addItem(2, StringTable.get(750), 1);
			Vector cities = manager.getCities();
			// Options are added only to an empty group, so existing entries are never doubled.
			if (cities != null && cityCombo.getOptions().size() == 0) {
				final int citiesSize = cities.size();
				for (int j = 0; j < citiesSize; j++) {
					CityList city = (CityList)cities.elementAt(j);
					cityCombo.addOption(city.getCityName());
				}
				//restore previously selected city
				int index = manager.getCurrentCityIndex();
				// A stored city index inside the list range is restored: it is selected, the zone
				// picker is enabled, the button shows the city name and the manager is told. Any
				// other value leaves the placeholder text.
				if (index >= 0 && index < citiesSize) {
					cityCombo.selectIndex(index);
					cityCombo.setNextFocus(zoneCombo);
					zoneCombo.setEnabled(true);
					cityCombo.getBackButton().addItem(2,
							cityCombo.getSelectedOption(), 1);
					manager.selectCity(index);
				} else {
					cityCombo.getBackButton().addItem(2, StringTable.get(748),
							1);
					cityCombo.setNextFocus(cityCombo);
				}
			}
			// Fills the zone picker for whatever city is now selected, or disables it when none
			// is.
			reloadZones();
			contentContainer.addComponent(zoneButton);

			// Command 1007, handled in onCommand, sends the activation request.
			DirectionalItem activateItem = new DirectionalItem(new BorderedWidget(null,
					1007), this, "PangoButton");
			activateItem.addItem(2, StringTable.get(745), 1);
			contentContainer.addComponent(activateItem);
			addComponent(contentContainer);
			break;
		case 2:
			activationStep = 2;
			setContentPane(new TouchContainer(new FlowLayout(FlowLayout.Y_AXIS), true));

			setStyleName("PangoScreen");

			setTitle(StringTable.get(754), true);

			Vehicle selectedVehicle = ParkingManager.getInstance().getSelectedVehicle();

			AnimatedLabel plateLabel = new AnimatedLabel(BitmapFontBase.normalizeName(StringTable.format(753,
					"<plate_number>", selectedVehicle.getFormattedPlateNumber())));
			plateLabel.setStyleName("PangoActivateParkingLabel");
			plateLabel.setAlignment(AnimatedLabel.CENTER);
			addComponent(plateLabel);

			AnimatedLabel cityLabel = new AnimatedLabel(BitmapFontBase.normalizeName(StringTable.format(751,
					"<city>", selectedVehicle.getCityName())));
			cityLabel.setStyleName("PangoCityLabel");
			cityLabel.setAlignment(AnimatedLabel.LEFT);
			addComponent(cityLabel);

			AnimatedLabel zoneLabel = new AnimatedLabel(BitmapFontBase.normalizeName(StringTable.format(781,
					"<zone>", selectedVehicle.getZoneName())));
			zoneLabel.setStyleName("PangoZoneLabel");
			zoneLabel.setAlignment(AnimatedLabel.LEFT);
			addComponent(zoneLabel);

			AnimatedLabel startTimeLabel = new AnimatedLabel(BitmapFontBase.normalizeName(StringTable.format(771, "<parking_start_time>",
					selectedVehicle.getParkingStartTime())));
			startTimeLabel.setStyleName("PangoParkingStartTimeLabel");
			startTimeLabel.setAlignment(AnimatedLabel.LEFT);
			addComponent(startTimeLabel);

			AnimatedLabel endTimeLabel = new AnimatedLabel(BitmapFontBase.normalizeName(StringTable.format(770, "<parking_end_time>",
					selectedVehicle.getParkingEndTime())));
			endTimeLabel.setStyleName("PangoParkingEndTimeLabel");
			endTimeLabel.setAlignment(AnimatedLabel.LEFT);
			addComponent(endTimeLabel);

			final String layoutId = isPortrait() ? "PangoButton" : "PangoLandscapeButton";
			// Command 1008 sends the confirmation request; the button style follows orientation,
			// as in updateSize.
			actionButton = new DirectionalItem(new BorderedWidget(null, 1008),
					this, layoutId);
			actionButton.addItem(2, StringTable.get(775), 1);
			addComponent(actionButton);
			break;
		}
	}

	// Public methods
	/**
	 * Handles action command selection by the user.
	 * @param ev command event fired by screen components
	 */
	public final void onCommand(CommandEvent ev) {
		super.onCommand(ev);

		// Commands consumed by the superclass are left alone; a null command is consumed here, and
		// an unknown id returns without consuming.
		if (ev.isConsumed()) {
			return;   // already handled
		}

		Command cmd = ev.getCommand();
		if (cmd != null) {
			final ParkingManager parkingManager = ParkingManager.getInstance();
			switch (cmd.getId()) {
			case 1007: {//Activate button
				// If the manager reports -2 for the city or the zone index, a message dialog is
				// shown and nothing is sent.
				if (parkingManager.getSelectedCityIndex() == -2 ||
						parkingManager.getSelectedZoneIndex() == -2) {
					DialogScreen dialogScreen = new DialogScreen(StringTable.get(764), false);
					dialogScreen.show();
				} else {
					// A progress dialog with a 50000 timeout stays up until onResult hides the
					// overlay.
					DialogScreen dialogScreen = new DialogScreen(PangoWidget.createDialog(), null, null);
					dialogScreen.setTimeout(50000);
					dialogScreen.refresh();
					parkingManager.sendRequest(this, 1);
				}
			}
			break;
			case 1009:
				// Opens the picker; its result comes back through onChanged.
				cityCombo.build(this);
				break;
			case 1010:
				zoneCombo.build(this);
				break;
			case 1008: {//Confirm button
				DialogScreen dialogScreen = new DialogScreen(PangoWidget.createDialog(), null, null);
				dialogScreen.setTimeout(50000);
				dialogScreen.refresh();
				parkingManager.sendRequest(this, 2);
			}
			break;
			default:
				return;
			}
		}
		ev.consume();
	}

	// Heuristic and utility methods
	/**
	 * Callback method from Option Group which is invoked when the selection is finished.
	 * @param optionGroup source of event
	 * @param isCanceled true - if selecting was cancelled
	 */
	public final void onChanged(OptionGroup optionGroup, boolean isCanceled) {
		// The popup is removed first, and the picker's button shows the chosen option only when
		// the pick was not cancelled.
		removeFromCenter(optionGroup);
		if (!isCanceled) {
			optionGroup.getBackButton().addItem(2, optionGroup.getSelectedOption(), 1);
		}
		final ParkingManager manager = ParkingManager.getInstance();
		if (optionGroup == cityCombo) {
			// The first city pick enables the zone picker and links focus to it.
			if (!isCanceled && !zoneCombo.isEnabled()) {
				cityCombo.setNextFocus(zoneCombo);
				zoneCombo.setEnabled(true);
			}
			// Zones are reloaded only when the city really changed, so picking the same city again
			// keeps the zone choice.
			if (!isCanceled && cityCombo.getSelectedIndex() != manager.getSelectedCityIndex()) {
				manager.selectCity(cityCombo.getSelectedIndex());
				reloadZones();
			}
		}
		if (optionGroup == zoneCombo) {
			// The zone index is passed to the manager even when the pick was cancelled.
			manager.selectZone(zoneCombo.getSelectedIndex());
		}

		repaintArea(optionGroup.getX(), optionGroup.getY(), optionGroup.getWidth(),
				optionGroup.getHeight());
	}

	/**
	 * Stretches an option group shown in the pop-up layer over the whole screen.
	 * @param panel panel being processed
	 * @param anchor anchor value
	 * @param selectionMask mask of layers
	 */
	public final int nextIndex(Panel panel, int anchor, int selectionMask) {
		// When the PopUp layer holds an OptionGroup and that layer's bit is set in selectionMask,
		// the popup is stretched over the whole screen. E.g. layer index 2 tests bit 4, which is
		// set in a mask of 5.
		int value = super.nextIndex(panel, anchor, selectionMask);
		LayersContainer center = getCenter();
		Component cmp = center.getLayer("PopUp");
		if (cmp != null && cmp instanceof OptionGroup) {
			int result = selectionMask & (1 << center.getLayerIndex("PopUp"));
			if (result != 0) {
				cmp.setWidth(getWidth());
				cmp.setHeight(getHeight());
				cmp.setX(0);
				cmp.setY(0);
			}
		}
		return value;
	}

	/**
	 * Handles screen resizing.
	 * @param width new screen width
	 * @param height new screen height
	 */
	public final void updateSize(int width, int height) {
		super.updateSize(width, height);
		// Only restyles the existing widgets; each step has one orientation-dependent part.
		if (activationStep == 1) {
			final String layoutName = isPortrait() ? "PangoActivateParkingSouthContainer" :
					"PangoLandscapeActivateParkingSouthContainer";
			contentContainer.setStyleName(layoutName);
		} else {
			final String buttonName = isPortrait()? "PangoButton" : "PangoLandscapeButton";
			actionButton.setStyleName(buttonName);
		}
	}

	private void reloadZones() {
		ParkingManager manager = ParkingManager.getInstance();
		Vector cities = manager.getCities();
		if (cities != null) {
			CityList city = null;
			// A negative city index means no city, which disables the zone picker.
			int index = cityCombo.getSelectedIndex();
			if (index >= 0) {
				city = (CityList)cities.elementAt(index);
			}
			if (city == null) {
				zoneCombo.setEnabled(false);
			} else {
				Vector zones = city.getZones();
				// A null zone list leaves the previous options in place.
				if (zones != null) {
					zoneCombo.getOptions().removeAllElements();
					Zone zone;
					final int zonesSize = zones.size();
					for (int k = 0; k < zonesSize; k++) {
						zone = (Zone)zones.elementAt(k);
						zoneCombo.addOption(zone.getZoneName());
					}
					// A single zone is selected automatically and reported to the manager;
					// otherwise the selection is cleared to -1 and the placeholder is shown.
					if (zonesSize == 1) {
						zoneCombo.selectIndex(0);
						zoneCombo.getBackButton().addItem(2,
								zoneCombo.getSelectedOption(), 1);
						manager.selectZone(0);
					} else {
						zoneCombo.selectIndex(-1);
						zoneCombo.getBackButton().addItem(2, StringTable.get(750),
							1);
					}
				}
			}

		}
	}

	public final void onResult(int resultCode) {
		// Hides the progress dialog opened in onCommand.
		ScreenStack.hideOverlay();
		TouchScreen screen = null;
		switch (resultCode) {
		// Codes 1 and 2 open the session screen in the matching mode. Codes 3, 5, 6 and 7 open the
		// error screen in modes 3, 4, 5 and 6. Code 4 picks error mode 1 or 2 by step. Any other
		// code opens nothing.
		case 1:
			PangoParkingSessionScreen sessionScreen =
					(PangoParkingSessionScreen)app.getScreen(572);
			sessionScreen.setMode(1);
			screen = sessionScreen;
			break;
		case 2:
			sessionScreen =	(PangoParkingSessionScreen)app.getScreen(572);
			sessionScreen.setMode(2);
			screen = sessionScreen;
			break;
		case 3:
			PangoErrorScreen errorScreen = (PangoErrorScreen)app.getScreen(573);
			errorScreen.setMode(3);
			screen = errorScreen;
			break;
		case 4:
			if (activationStep == 1) {
				errorScreen = (PangoErrorScreen)app.getScreen(573);
				errorScreen.setMode(1);
				screen = errorScreen;
			} else if (activationStep == 2) {
				errorScreen = (PangoErrorScreen)app.getScreen(573);
				errorScreen.setMode(2);
				screen = errorScreen;
			}
			break;
		case 5:
			errorScreen = (PangoErrorScreen)app.getScreen(573);
			errorScreen.setMode(4);
			screen = errorScreen;
			break;
		case 6:
			errorScreen = (PangoErrorScreen)app.getScreen(573);
			errorScreen.setMode(5);
			screen = errorScreen;
			break;
		case 7:
			errorScreen = (PangoErrorScreen)app.getScreen(573);
			errorScreen.setMode(6);
			screen = errorScreen;
			break;
		}

		if (screen != null) {
			screen.onAttach();
		}
	}
}

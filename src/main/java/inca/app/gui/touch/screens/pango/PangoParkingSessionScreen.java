/*
 * Shows the result of starting or ending a parking session for the selected vehicle. setMode(1)
 * builds the activation summary from ParkingManager's ActivationResult. setMode(2) builds the
 * deactivation summary from its ParkingCharge. Each mode first replaces the content and sets a
 * title that includes the vehicle's formatted plate number. Both modes end with one shared action
 * button. That button sends 1007, which unwinds the stack to the server status screen and resets
 * ParkingManager.
 */
package inca.app.gui.touch.screens.pango;

import app.lookup.StringTable;

import app.ui.widget.event.CommandEvent;
import app.ui.widget.layout.FlowLayout;
import app.ui.layout.BorderedWidget;
import app.ui.layout.ScreenStack;
import app.text.font.BitmapFontBase;
import app.ui.layout2.DirectionalItem;
import ui.touch.TouchContainer;
import app.ui.AnimatedLabel;
import app.ui.TextArea;

import inca.app.PolarisApp;
import inca.app.gui.touch.screens.TouchScreen;
import inca.parking.model.ActivationResult;
import inca.parking.model.ParkingCharge;
import inca.parking.model.ParkingManager;
import inca.parking.model.Vehicle;

public class PangoParkingSessionScreen extends TouchScreen {

/**
 * Read by onClose to choose the title template, so it must be set before onClose runs.
 */
private int mode;
/**
 * Created lazily by addActionButton and then kept, so the same button object is added again after
 * each content rebuild.
 */
private DirectionalItem actionButton;

/**
 * Creates new instance of the Pango parking session screen
 */
public PangoParkingSessionScreen() {
   super(PolarisApp.instance, 572);
}

/**
 * Sets current screen mode and rebuilds the GUI to match requested mode.
 *
 * @param mode int
 */
public final void setMode(int mode) {
   // Only modes 1 and 2 do anything. Any other value leaves the mode, content and title unchanged.
   switch (mode) {
      // parking activated
      case 1:
         // The mode is stored before onClose is called, because onClose chooses the title from
         // this field.
         this.mode = mode;

         // setContent discards the previous mode's components, so switching between modes 1 and 2
         // rebuilds the screen from scratch.
         setContent(new TouchContainer(new FlowLayout(FlowLayout.Y_AXIS), true));
         setName("PangoScreen");
         onClose();

         //label shows information that parking activate/deactivate
         AnimatedLabel activateDeactivateLabel = new AnimatedLabel(StringTable.get(768));
         activateDeactivateLabel.setName("PangoParkingActivateDeactivateLabel");
         activateDeactivateLabel.setAlignment(AnimatedLabel.CENTER);
         addComponent(activateDeactivateLabel);

         //label shows the city name to which parking activated
         ParkingManager manager = ParkingManager.getInstance();
         // The city, zone, allowed time and end time all come from the activation result that
         // ParkingManager currently holds.
         ActivationResult aRes = manager.getActivationResult();
         String sCityName = StringTable.format(751, "<city>", aRes.getCityName());
         AnimatedLabel city = new AnimatedLabel(BitmapFontBase.normalizeName(sCityName));
         city.setName("PangoCityLabel");
         city.setAlignment(AnimatedLabel.LEFT);
         addComponent(city);

         //label shows the city zone info
         String zoneName = StringTable.format(781, "<zone>", aRes.getZoneName());
         AnimatedLabel zone = new AnimatedLabel(BitmapFontBase.normalizeName(zoneName));
         zone.setName("PangoZoneLabel");
         zone.setAlignment(AnimatedLabel.LEFT);
         addComponent(zone);

         // The summary is filled in two passes. For example, the allowed time replaces
         // <num_of_hours>, then the end time replaces <end_time> in that result.
         String sRes = StringTable.format(746, "<num_of_hours>", aRes.getAllowedParkingTime());
         sRes = StringTable.format(sRes, "<end_time>", aRes.getParkingEndTime());

         TextArea res = new TextArea(BitmapFontBase.normalizeName(sRes));
         res.setName("PangoTextArea");
         res.setFocusEnabled(false);
         res.setMaxLines(4);
         res.setAlignment(2);
         res.setAutoGrow(true);
         addComponent(res);

         // A second text area shows the service number substituted into its own template.
         String serviceMsg = StringTable.format(774, "<pango_number>", manager.getServiceNumber());
         TextArea tAreaPango2 = new TextArea(BitmapFontBase.normalizeName(serviceMsg));
         tAreaPango2.setName("PangoTextArea");
         tAreaPango2.setFocusEnabled(false);
         tAreaPango2.setMaxLines(4);
         tAreaPango2.setAlignment(2);
         tAreaPango2.setAutoGrow(true);
         addComponent(tAreaPango2);

         // addActionButton only creates the button when none exists. addComponent then attaches it
         // to the new content.
         addActionButton();
         addComponent(actionButton);
         break;

      // parking deactivated
      case 2:
         this.mode = mode;

         setContent(new TouchContainer(new FlowLayout(FlowLayout.Y_AXIS), true));
         setName("PangoScreen");
         onClose();

         //label shows information that parking activate/deactivate
         activateDeactivateLabel = new AnimatedLabel(StringTable.get(769));
         activateDeactivateLabel.setName("PangoParkingActivateDeactivateLabel");
         activateDeactivateLabel.setAlignment(AnimatedLabel.CENTER);
         addComponent(activateDeactivateLabel);

         //label shows total parking time
         manager = ParkingManager.getInstance();
         // The deactivation summary reads the total hours, minutes and charge from the
         // ParkingCharge returned by the manager.
         ParkingCharge charge = manager.getDeactivationResult();
         // Hours and minutes go into one template in two steps, <total_hours> first, then
         // <total_minutes>.
         sRes = StringTable.format(778, "<total_hours>", charge.getTotalParkingHours());
         sRes = StringTable.format(sRes, "<total_minutes>", charge.getTotalParkingMinutes());
         // The reused locals city and zone get the same style names as in mode 1, so the two
         // summary lines share the city and zone label styles.
         city = new AnimatedLabel(BitmapFontBase.normalizeName(sRes));
         city.setName("PangoCityLabel");
         city.setAlignment(AnimatedLabel.LEFT);
         addComponent(city);

         sRes = StringTable.format(777, "<total_charge>", charge.getTotalCharge());
         zone = new AnimatedLabel(BitmapFontBase.normalizeName(sRes));
         zone.setName("PangoZoneLabel");
         zone.setAlignment(AnimatedLabel.LEFT);
         addComponent(zone);

         AnimatedLabel thankYouLabel = new AnimatedLabel(StringTable.get(776));
         thankYouLabel.setName("PangoThankYouForParkingPangoLabel");
         thankYouLabel.setAlignment(AnimatedLabel.CENTER);
         addComponent(thankYouLabel);

         addActionButton();
         addComponent(actionButton);
         break;
   }
}

/**
 * Sets the title from the current mode and the selected vehicle's formatted plate number. It
 * relies on ParkingManager having a selected vehicle.
 */
private void onClose() {
   ParkingManager manager = ParkingManager.getInstance();
   Vehicle selectedVehicle = manager.getSelectedVehicle();
   switch (mode) {
      case 1:
         setTitle(StringTable.format(744, "<plate_number>", selectedVehicle.getFormattedPlateNumber()), true);
         break;
      case 2:
         setTitle(StringTable.format(754, "<plate_number>", selectedVehicle.getFormattedPlateNumber()), true);
         break;
   }
}

/**
 * Creates the action button once; clicking it closes the currently
 * active screen.
 */
private void addActionButton() {
   // The orientation style is chosen only when the button is created. Later changes are applied by
   // updateSize.
   if (actionButton == null) {
      String btnStyle = (isPortrait() ? "PangoButton" : "PangoLandscapeButton");
      actionButton = new DirectionalItem(new BorderedWidget(null, 1007), this, btnStyle);
      actionButton.addItem(2, StringTable.get(752), 1);
   }
}


/**
 * Handles the screen's commands.
 *
 * @param ce CommandEvent
 */
public final void onCommand(CommandEvent ce) {
   super.onCommand(ce);
   if (ce.isConsumed()) {
      return;
   }

   switch (ce.getCommand().getId()) {
      case 1007:
         ParkingManager manager = ParkingManager.getInstance();
         // Unwinds to the screen id that the manager reports as its server status. If nothing was
         // popped, the app is marked busy, and the manager is reset either way.
         boolean popped = ScreenStack.popToId(manager.getServerStatus(), true);
         if (!popped) {
            app.setBusy(true);
         }

         manager.reset();
         // Only 1007 is consumed here. Any other id leaves the event unconsumed.
         ce.consume();
         break;
   }

}

public final void updateSize(int width, int height) {
   super.updateSize(width, height);

   String btnStyle = (isPortrait() ? "PangoButton" : "PangoLandscapeButton");
   // Expects setMode to have run first, since that is where actionButton is created.
   actionButton.setName(btnStyle);
}
}

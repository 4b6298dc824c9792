/*
 * Lets the user pick one of ParkingManager's vehicles and then opens the parking activation flow
 * for it. The constructor stacks a banner image, a prompt label and a centered list with one row
 * per vehicle. Each row shows an indicator that is active when that vehicle's parking is active,
 * next to its formatted plate number. Each row's command label stores the vehicle's position in
 * the vector. onCommand parses that position back, selects the vehicle and opens the activation
 * screen at step 1 or step 2. updateSize restyles the banner and rebuilds the list for the new
 * orientation.
 */
package inca.app.gui.touch.screens.pango;

import app.lookup.BitmapCache;
import app.lookup.StringTable;

import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.Panel;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.layout.FlowLayout;
import app.screen.UiFactory;
import app.ui.layout2.DirectionalItem;
import ui.touch.TouchContainer;
import app.ui.AnimatedLabel;

import inca.app.PolarisApp;
import inca.app.gui.touch.screens.TouchScreen;
import inca.parking.model.ParkingManager;
import inca.parking.model.Vehicle;

import java.util.Vector;

public class PangoVehicleSelectionScreen extends TouchScreen {

/**
 * Kept as a field so updateSize can switch its style between portrait and landscape.
 */
private AnimatedLabel banner2;
/**
 * Kept as a field so updateSize can detach it and put a freshly built list in its place.
 */
private Panel vehicleList;

public PangoVehicleSelectionScreen() {
   super(PolarisApp.instance, 575);

   setContent(new TouchContainer(new FlowLayout(FlowLayout.Y_AXIS), true));
   setName("PangoScreen");
   setTitle(StringTable.get(744), true);

   banner2 = new AnimatedLabel(BitmapCache.getBitmap("/i/widgets/pango/pango_banner.png"));
   String style = (isPortrait() ? "PangoVehicleSelectionHeader" : "PangoLandscapeVehicleSelectionHeader");
   banner2.setName(style);
   banner2.setAlignment(AnimatedLabel.CENTER);
   addComponent(banner2);

   AnimatedLabel chooseVehicleLabel = new AnimatedLabel(StringTable.get(749));
   chooseVehicleLabel.setName("PangoChooseVehicleLabel");
   chooseVehicleLabel.setAlignment(AnimatedLabel.LEFT);
   addComponent(chooseVehicleLabel);

   vehicleList = createVehicleList();
   addComponent(vehicleList);
}

/**
 * Creates list of vehicles to choose from; the command label of each item
 * holds the vehicle's index.
 *
 * @return the centered vehicle list
 */
private Panel createVehicleList() {
   Panel vehiclePanel = new Panel(new FlowLayout(FlowLayout.Y_AXIS));
   ParkingManager manager = ParkingManager.getInstance();
   Vector vehicles = manager.getVehicles();
   Component tempComponent;
   Vehicle tempVehicle;

   // A null vehicle vector gives an empty but still centered list.
   if (vehicles != null) {
      int counter = vehicles.size();
      for (int i = 0; i < counter; ++i) {
         DirectionalItem item = null;
         tempVehicle = (Vehicle)vehicles.elementAt(i);
         // Null entries add no row, but i still counts them. Row labels therefore keep matching
         // vector positions: with entries A, null, B, the row for B carries "2".
         if (tempVehicle != null) {
            String tempString = tempVehicle.getFormattedPlateNumber();
            boolean isParkingActive = tempVehicle.isParkingActive();
            // Every row uses command id 1007, and the index in the label is what tells the rows
            // apart in onCommand.
            item = new DirectionalItem(new Command(String.valueOf(i), 1007), this, "PangoVehicleListItem");
            item.addImageItem(4, "PangoVehicleListItem");

            Panel vehicleStatusPanel = new Panel(new FlowLayout(FlowLayout.X_AXIS));

            AnimatedLabel vehicleStatusLabel = new AnimatedLabel();
            vehicleStatusLabel.setName("PangoVehicleListItemIndicator");
            // The indicator's active state mirrors isParkingActive for that vehicle, as read when
            // the list was built.
            vehicleStatusLabel.setActive(isParkingActive);
            vehicleStatusPanel.addComponent(vehicleStatusLabel);

            AnimatedLabel plateLabel = new AnimatedLabel(tempString);
            tempComponent = plateLabel;
            plateLabel.setAlignment(AnimatedLabel.LEFT);
            tempComponent.setName("PangoVehicleListItem");
            vehicleStatusPanel.addComponent(tempComponent);
            item.addComponent(3, vehicleStatusPanel);
         }
         if (item != null) {
            vehiclePanel.addComponent(item);
         }
      }
   }
   String centerStyle = null;
   if (isPortrait()) {
      centerStyle = "PangoVehicleList";
   } else {
      centerStyle = "PangoLandscapeVehicleList";
   }
   // The orientation decides the style name of the wrapper that centers the panel.
   return UiFactory.getInstance2().wrapCentered(vehiclePanel, centerStyle);
}

/**
 * Handles the screen's commands.
 *
 * @param ce CommandEvent
 */
public final void onCommand(CommandEvent ce) {
   if (ce.isConsumed()) {
      return;
   }

   Command cmd = ce.getCommand();
   switch (cmd.getId()) {
      case 1007:
         ParkingManager manager = ParkingManager.getInstance();
         // The label written in createVehicleList is parsed back into an index. For example, "1"
         // selects the vehicle at position 1.
         int index = Integer.parseInt(ce.getCommand().getLabel());
         manager.selectVehicle(index);

         Vehicle vehicle = manager.getSelectedVehicle();
         // An inactive vehicle opens the activation screen at step 1, and a vehicle with active
         // parking opens it at step 2. The same screen instance, id 574, is used in both cases.
         if (!vehicle.isParkingActive()) {
            ParkingActivationScreen parkingActivationScreen =
               (ParkingActivationScreen)app.getScreen(574);
            parkingActivationScreen.showStep(1);
            parkingActivationScreen.onAttach();
         } else {
            ParkingActivationScreen parkingActivationScreen =
               (ParkingActivationScreen)app.getScreen(574);
            parkingActivationScreen.showStep(2);
            parkingActivationScreen.onAttach();
         }
         // Only 1007 is consumed, and other ids pass through unconsumed.
         ce.consume();
         break;
   }
}

public final void updateSize(int width, int height) {
   super.updateSize(width, height);

   String style = isPortrait() ? "PangoVehicleSelectionHeader" : "PangoLandscapeVehicleSelectionHeader";
   banner2.setName(style);

   // The old list is removed from its parent and a new one is appended. The list was the last
   // component added, so it stays last. Rebuilding also picks up any change in the vehicles or
   // their parking state.
   vehicleList.getParentContainer().removeComponent(vehicleList);
   vehicleList = createVehicleList();
   addComponent(vehicleList);
}
}

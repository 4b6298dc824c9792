/*
 * Shows the parking service disclaimer and records whether the user accepts it. The constructor
 * places the disclaimer text in the center and two buttons below it. The first button sends
 * command 1007 and the second sends 1008. onCommand stores the choice in AppSettings as unitsType
 * 1 or 0 and flushes it. It then pops this screen, and on 1007 it routes onward by how many
 * vehicles ParkingManager holds.
 */
package inca.app.gui.touch.screens.pango;

import app.lookup.StringTable;

import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.Panel;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.layout.BorderLayout;
import app.ui.widget.layout.GridLayout;
import app.ui.layout.BorderedWidget;
import app.ui.layout.ScreenStack;
import app.ui.layout2.DirectionalItem;
import ui.touch.TouchContainer;
import app.ui.TextArea;

import inca.app.PolarisApp;
import inca.app.addressbook.AppSettings;
import inca.app.gui.touch.screens.TouchScreen;
import inca.parking.model.ParkingManager;
import inca.parking.model.Vehicle;

import java.util.Vector;

public class PangoDisclaimerScreen extends TouchScreen {

public PangoDisclaimerScreen() {
   super(PolarisApp.instance, 576);

   setName("PangoScreen");

   getContentPane().setLayout(new BorderLayout());

   setTitle(StringTable.get(755), true);

   ParkingManager pm = ParkingManager.getInstance();

   // The disclaimer text comes from ParkingManager when the screen is constructed, so later
   // changes to it are not shown until a new instance is built.
   TextArea disclaimer = new TextArea(pm.getDisclaimer());
   disclaimer.setName("PangoDisclaimerTextArea");
   disclaimer.setFocusEnabled(false);
   disclaimer.setReadOnly(true);
   disclaimer.setMaxLines(1);
   disclaimer.setAutoGrow(true);
   // All four focus directions of the text area point back to itself.
   disclaimer.setUpFocus(disclaimer);
   disclaimer.setDownFocus(disclaimer);
   disclaimer.setLeftFocus(disclaimer);
   disclaimer.setRightFocus(disclaimer);
   addComponentToLayer((Object) "Center", (Component) new TouchContainer(disclaimer, true));

   Panel btnsPane = new Panel(new GridLayout(1, 2));
   btnsPane.setName("DisclaimerButtonsPane");

   // Both buttons share the style name DisclaimerScreenBtn, and onCommand tells them apart only by
   // their command ids, 1007 and 1008.
   DirectionalItem yesBtn = new DirectionalItem(new BorderedWidget(StringTable.get(752), 1007), this, "DisclaimerScreenBtn");
   yesBtn.addItem(2, StringTable.get(752), 1);
   btnsPane.addComponent(yesBtn);


   DirectionalItem noBtn = new DirectionalItem(new BorderedWidget(StringTable.get(19), 1008), this, "DisclaimerScreenBtn");
   noBtn.addItem(2, StringTable.get(19), 1);
   btnsPane.addComponent(noBtn);

   addComponentToLayer((Object) "South", (Component) btnsPane);
}

/**
 * Handles the screen's commands.
 *
 * @param ce CommandEvent
 */
public final void onCommand(CommandEvent ce) {
   // The base class gets the event first, and if it consumes the event this screen does nothing.
   super.onCommand(ce);
   if (ce.isConsumed()) {
      return;
   }

   Command cmd = ce.getCommand();
   if (cmd != null) {
      switch (cmd.getId()) {
         case 1007:
            // Choosing 1007 sets unitsType to 1 and marks settings as loaded before flushing, so
            // the choice is persisted before any navigation.
            AppSettings.unitsType = 1;
            AppSettings.settingsLoaded = true;

            AppSettings.flushSettings();

            ParkingManager pm = ParkingManager.getInstance();
            Vector vehicles = pm.getVehicles();

            // The disclaimer is popped before the next screen is attached, so the next screen is
            // not stacked above it.
            ScreenStack.popScreen(true);
            // With three vehicles the selection screen is attached. With one vehicle, index 0 is
            // selected and the activation screen opens at step 1, or at step 2 if parking is
            // already active. With a null or empty list, nothing opens after the pop.
            if ((vehicles != null) && (vehicles.size() != 0)) {
               if (vehicles.size() > 1) {
                  PangoVehicleSelectionScreen vehicleSelectionScreen =
                     (PangoVehicleSelectionScreen)app.getScreen(575);
                  vehicleSelectionScreen.onAttach();
               } else if (vehicles.size() == 1) {
                  pm.selectVehicle(0);
                  Vehicle vclPark = pm.getSelectedVehicle();
                  if (!vclPark.isParkingActive()) {
                     ParkingActivationScreen parkActivationScreen =
                        (ParkingActivationScreen)app.getScreen(574);
                     parkActivationScreen.showStep(1);
                     parkActivationScreen.onAttach();
                  } else {
                     ParkingActivationScreen parkActivationScreen =
                        (ParkingActivationScreen)app.getScreen(574);
                     parkActivationScreen.showStep(2);
                     parkActivationScreen.onAttach();
                  }
               }
            }

            break;
         case 1008:
            // Choosing 1008 writes unitsType 0 under AppSettings.lock before flushing and popping.
            synchronized(AppSettings.lock) {
               AppSettings.unitsType = 0;
               AppSettings.settingsLoaded = true;
            }

            AppSettings.flushSettings();
            ScreenStack.popScreen(true);
            break;
         default:
            // Any other command id pops the screen and returns without consuming the event.
            ScreenStack.popScreen(true);
            return;
      }
   }
   // A null command skips the switch but still reaches this consume.
   ce.consume();
}
}

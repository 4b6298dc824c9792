/*
 * Builds a parking service message screen whose title, headline, body text and style depend on an
 * integer mode from 1 to 6. setMode must be called before the screen is shown, because the
 * constructor only registers the screen id. setMode replaces the whole content with a vertical
 * TouchContainer each time it is called. It fills the text from StringTable templates, with values
 * from ParkingManager and ServerParams put into the placeholders. The single action button sends
 * 1007, and onCommand uses it to unwind to the server status screen and reset ParkingManager.
 */
package inca.app.gui.touch.screens.pango;

import app.lookup.ServerParams;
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
import inca.parking.model.ParkingManager;

public class PangoErrorScreen extends TouchScreen {

/**
 * Holds the last mode passed to setMode.
 */
private int mode;
/**
 * Recreated on every setMode call and restyled by updateSize when the orientation changes.
 */
private DirectionalItem actionButton;

/**
 * Creates new instance of the Pango error screen
 */
public PangoErrorScreen() {
   super(PolarisApp.instance, 573);
}

public final void setMode(int mode) {
   this.mode = mode;
   // Replacing the content discards anything a previous setMode call added, so calling setMode
   // again rebuilds the screen and does not append to it.
   setContent(new TouchContainer(new FlowLayout(FlowLayout.Y_AXIS), true));
   setName("PangoScreen");
   String title = null;
   // Mode 2 gets its own title string, and modes 1, 3, 4, 5 and 6 share one. Any other mode leaves
   // the title null.
   switch (mode) {
      case 1:
         title = StringTable.get(744);
         break;
      case 2:
         title = StringTable.get(754);
         break;
      case 3:
         title = StringTable.get(744);
         break;
      case 4:
         title = StringTable.get(744);
         break;
      case 5:
         title = StringTable.get(744);
         break;
      case 6:
         title = StringTable.get(744);
         break;
   }

   setTitle(title, true);

   String sTemp = null;
   // Mode 4 gets no headline label. Its case inside the next switch never runs, because this test
   // excludes it.
   if (mode != 4) {
      switch (mode) {
         case 1:
            sTemp = StringTable.get(757);
            break;
         case 2:
            sTemp = StringTable.get(761);
            break;
         case 3:
            sTemp = StringTable.get(759);
            break;
         case 4:
            sTemp = StringTable.get(766);
            break;
         case 5:
            sTemp = StringTable.get(763);
            break;
         case 6:
            sTemp = StringTable.get(759);
            break;
      }

      AnimatedLabel actionLabel = new AnimatedLabel(sTemp);
      String labelStyle = null;
      // The style name sets the headline look: the error style for modes 1, 2, 3 and 6, and the
      // free parking style for mode 5.
      switch (mode) {
         case 1:
         case 2:
         case 3:
         case 6:
            labelStyle = "PangoTitleErrorTextLabel";
            break;
         case 4:
            labelStyle = "PangoTitleTextLabel";
            break;
         case 5:
            labelStyle = "PangoTitleParkingFreeTextLabel";
            break;
      }
      actionLabel.setName(labelStyle);
      actionLabel.setAlignment(AnimatedLabel.CENTER);
      addComponent(actionLabel);
   }

   sTemp = null;
   String errorText = null;
   ParkingManager manager = ParkingManager.getInstance();
   switch (mode) {
      case 1:
         // Modes 1 and 2 fill the template in two passes. The service number replaces
         // <pango_number>, then the server address replaces <app_name> in the result.
         sTemp = StringTable.format(756, "<pango_number>", manager.getServiceNumber());
         errorText = StringTable.format(sTemp, "<app_name>", ServerParams.serverAddress);
         break;
      case 2:
         sTemp = StringTable.format(760, "<pango_number>", manager.getServiceNumber());
         errorText = StringTable.format(sTemp, "<app_name>", ServerParams.serverAddress);
         break;
      case 3:
         errorText = StringTable.format(758, "<pango_number>", manager.getServiceNumber());
         break;
      case 4:
         errorText = StringTable.get(765);
         break;
      case 5:
         // Mode 5 shows the error held by ParkingManager and falls back to a service number
         // template only when that error is null. Mode 6 uses the stored error with no fallback.
         errorText = ParkingManager.getInstance().getError();
         if (errorText == null) {
            errorText = StringTable.format(762, "<pango_number>", manager.getServiceNumber());
         }
         break;
      case 6:
         errorText = ParkingManager.getInstance().getError();
         break;
   }

   // The body text goes through BitmapFontBase.normalizeName and is shown as an unfocusable,
   // auto-growing text area of up to four lines.
   TextArea errorTextArea = new TextArea(BitmapFontBase.normalizeName(errorText));
   errorTextArea.setName("PangoErrorTextArea");

   errorTextArea.setFocusEnabled(false);
   errorTextArea.setMaxLines(4);
   errorTextArea.setAlignment(2);
   errorTextArea.setAutoGrow(true);
   addComponent(errorTextArea);


   // Only mode 4 adds a second text area, filled with the service number and the site URL.
   if (mode == 4) {
      ParkingManager siteManager = ParkingManager.getInstance();
      sTemp = StringTable.format(772, "<pango_number>", siteManager.getServiceNumber());
      errorText = StringTable.format(sTemp, "<pango_url>", siteManager.getSiteUrl());
      TextArea tAreaPango2 = new TextArea(BitmapFontBase.normalizeName(errorText));
      tAreaPango2.setName("PangoErrorTextArea");
      tAreaPango2.setFocusEnabled(false);
      tAreaPango2.setMaxLines(4);
      tAreaPango2.setAlignment(2);
      tAreaPango2.setAutoGrow(true);
      addComponent(tAreaPango2);
   }

   // The button style depends on orientation, and updateSize applies the same choice again after a
   // resize.
   String btnStyle = (isPortrait() ? "PangoButton" : "PangoLandscapeButton");
   this.actionButton = new DirectionalItem(new BorderedWidget(null, 1007), this, btnStyle);
   this.actionButton.addItem(2, StringTable.get(752), 1);
   addComponent(this.actionButton);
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
         // popToId tries to unwind the stack to the screen whose id the manager reports as its
         // server status. If no screen was popped, the app is marked busy instead. The manager is
         // reset in both cases.
         boolean popped = ScreenStack.popToId(manager.getServerStatus(), true);
         if (!popped) {
            app.setBusy(true);
         }
         manager.reset();
         break;
      case 1008:
         // Command 1008 opens the site URL and then sends a request of type 4 with a null payload.
         app.openUrl(ParkingManager.getInstance().getSiteUrl(), "", false);
         ParkingManager.getInstance().sendRequest(null, 4);
         break;
      default:
         // Unhandled ids return without consuming the event, so it stays open to other handlers.
         return;
   }
   ce.consume();
}

public final void updateSize(int width, int height) {
   super.updateSize(width, height);

   // Expects setMode to have run first, since that is where actionButton is created.
   String btnStyle = (isPortrait() ? "PangoButton" : "PangoLandscapeButton");
   this.actionButton.setName(btnStyle);
}
}

/*
 * Builds the about screen: a details screen with id 549 whose parameter table holds the client
 * version, a build string, the version number from the app and a serial number, laid out from a
 * screen data file chosen by orientation. The constructor builds the content at once. On resume,
 * if screen 501 is on the stack, its closeWhereTo(false) is called.
 */
package inca.app.gui.touch.screens.cameraReport;

import app.ui.component.ContainerComponent;
import inca.app.PolarisApp;
import inca.app.gui.touch.screens.details.DetailsScreen;
import inca.app.gui.touch.screens.MapScreen;
import inca.app.addressbook.AppSettings;
import app.ui.widget.Component;
import app.ui.layout.BaseScreen;
import app.ui.layout.ScreenStack;

import java.util.Hashtable;

public class AboutScreen extends DetailsScreen {
  public AboutScreen() {
    super(PolarisApp.instance, 549, ScreenStack.getCurrent());
    buildContent();
  }
  protected final void buildContent() {
    // The table is filled only when params is still null, so a second build reuses the values from
    // the first.
    if (params == null) {
      params = new Hashtable();
      params.put("Version", AppSettings.clientVersion);
      params.put("Build", "b" + AppSettings.apiKey);
      params.put("OrangeVersionNumber", PolarisApp.getOrangeVersion());
      params.put("SerialNumber", AppSettings.sequenceNumber + "");
    }
    BaseScreen screen = this;
    ContainerComponent container = loadScreenData(isPortrait() ? "TNabout.bin" : "w_TNabout.bin");
    // Falls back to the portrait layout when the landscape file gives an empty container.
    if (container.isEmpty())
      container = loadScreenData("TNabout.bin");
    addDetailsPanel(container);
    setInitialFocus();
  }
  public final void onResumed() {
    super.onResumed();
    BaseScreen screen = ScreenStack.findById(501);
    if(screen != null){
      ((MapScreen) screen).closeWhereTo(false);
    }
  }
  public final void removeItem(Component component) {
    setHeaderComponent(component);
  }   
}

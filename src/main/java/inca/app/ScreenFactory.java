/*
 * Maps numeric screen ids to screen class names and builds each screen by reflection. setApp must
 * be called first, or createScreen throws.
 */
package inca.app;

import app.ui.layout.BaseScreen;

public final class ScreenFactory {
  private PolarisApp mainApp;

  public final void setApp(PolarisApp app) {
    this.mainApp = app;
  }

  /**
   * Returns null both for ids without a mapping and for classes that fail to load or construct, so
   * callers must handle null from either cause.
   */
  public final BaseScreen createScreen(int screenId) {
    // Only the presence of the app is checked here; the stored app itself is never passed to the
    // screens created.
    if (this.mainApp == null) {
      throw new RuntimeException("Screen loader was not initialized");
    } else {
      BaseScreen screen = null;
      String className;
      // Classes are loaded by name at runtime, so renaming or moving a screen class breaks only
      // here, when that id is first requested. Callers cast the result by id; for example, 546
      // must stay inca.app.gui.touch.screens.itinerary.NavNotificationScreen. Each call creates a new instance.
      switch(screenId) {
      case 501:
        className = "inca.app.gui.touch.screens.mainmap.MapScreen";
        break;
      case 515:
        className = "inca.app.gui.touch.screens.location.PinBubbleScreen";
        break;
      case 523:
        className = "inca.app.gui.touch.screens.routeplanner.RoutePlannerScreen2";
        break;
      case 524:
        className = "inca.app.gui.touch.screens.itinerary.ItinerarySwitchScreen";
        break;
      case 525:
        className = "inca.app.gui.touch.screens.info.DisclaimerScreen";
        break;
      case 526:
        className = "inca.app.gui.touch.screens.info.PackagesScreen";
        break;
      case 527:
        className = "inca.app.gui.touch.screens.info.DailyMessageScreen";
        break;
      case 528:
        className = "inca.app.gui.touch.screens.info.ShareLocationInputScreen";
        break;
      case 529:
        className = "inca.app.gui.touch.screens.itinerary.NavScreen";
        break;
      case 530:
        className = "inca.app.gui.touch.screens.itinerary.PedNavScreen";
        break;
      case 532:
        className = "inca.app.gui.touch.screens.bluetooth.BTSearchScreen";
        break;
      case 535:
        className = "inca.app.gui.touch.screens.cameraReport.AdScreen";
        break;
      case 536:
        className = "inca.app.gui.touch.screens.itinerary.RouteItineraryScreen";
        break;
      case 539:
        className = "inca.app.gui.touch.screens.country.ChooseCountryScreen";
        break;
      case 540:
        className = "inca.app.gui.touch.screens.details.WeatherDetailsScreen";
        break;
      case 544:
        className = "inca.app.gui.touch.screens.results.MapSearchResultsScreen";
        break;
      case 546:
        className = "inca.app.gui.touch.screens.itinerary.NavNotificationScreen";
        break;
      case 549:
        className = "inca.app.gui.touch.screens.cameraReport.AboutScreen";
        break;
      case 550:
        className = "inca.app.gui.touch.screens.cameraReport.SupportScreen";
        break;
      case 552:
        className = "inca.app.gui.touch.screens.location.MyPlacesScreen";
        break;
      case 553:
        // Ids 553 and 554 name the same class, so both produce the same screen type as separate
        // instances.
        className = "inca.app.gui.touch.screens.search.SearchScreen";
        break;
      case 554:
        className = "inca.app.gui.touch.screens.search.SearchScreen";
        break;
      case 555:
        className = "inca.app.gui.touch.screens.tools.ToolsScreen";
        break;
      case 556:
        className = "inca.app.gui.touch.screens.bluetooth.SettingScreen";
        break;
      case 557:
        className = "inca.app.gui.touch.screens.info.PackageDetailsScreen";
        break;
      case 560:
        className = "inca.app.gui.touch.screens.routeplanner.RoutePlannerScreen";
        break;
      case 561:
        className = "inca.app.gui.touch.screens.routeplanner.RoutePlannerPickScreen";
        break;
      case 562:
        className = "inca.app.gui.touch.screens.routeplanner.RouteOptionsScreen";
        break;
      case 564:
        className = "inca.app.gui.touch.screens.itinerary.TrafficAlternativeScreen";
        break;
      case 565:
        className = "inca.app.gui.touch.screens.bluetooth.LayerSettingsScreen";
        break;
      case 566:
        className = "inca.app.gui.touch.screens.itinerary.ItineraryInfoScreen";
        break;
      case 567:
        className = "inca.app.gui.touch.screens.twitter.TwitterPostScreen";
        break;
      case 568:
        className = "inca.app.gui.touch.screens.twitter.TwitterScreen";
        break;
      case 569:
        className = "inca.app.gui.touch.screens.twitter.TwitterSignInScreen";
        break;
      case 570:
        className = "inca.app.gui.touch.screens.profiles.MyProfilesScreen";
        break;
      case 571:
        className = "inca.app.gui.touch.screens.cameraReport.DisclaimerScreen";
        break;
      case 572:
        className = "inca.app.gui.touch.screens.pango.PangoParkingSessionScreen";
        break;
      case 573:
        className = "inca.app.gui.touch.screens.pango.PangoErrorScreen";
        break;
      case 574:
        className = "inca.app.gui.touch.screens.pango.ParkingActivationScreen";
        break;
      case 575:
        className = "inca.app.gui.touch.screens.pango.PangoVehicleSelectionScreen";
        break;
      case 576:
        className = "inca.app.gui.touch.screens.pango.PangoDisclaimerScreen";
        break;
      case 577:
        className = "inca.app.gui.touch.screens.bluetooth.UrlSelectionScreen";
        break;
      case 10502:
        className = "inca.app.gui.touch.screens.bluetooth.SettingsScreen";
        break;
      case 10503:
        className = "inca.app.gui.touch.screens.bluetooth.FontScreen";
        break;
      case 10504:
        className = "inca.app.gui.touch.screens.bluetooth.HiddenGestureScreen";
        break;
      // Unknown ids fall through to null without any lookup.
      default:
        className = null;
      }

      if (className != null) {
        screen = instantiateScreen(className);
      }

      return screen;
    }
  }

  /**
   * Needs a public no-argument constructor on the named class. Any Throwable, including a failed
   * cast to BaseScreen, is printed and turned into null rather than rethrown.
   */
  private static BaseScreen instantiateScreen(String className) {
    BaseScreen screen;
    try {
      screen = (BaseScreen)Class.forName(className).newInstance();
    } catch (Throwable e) {
      e.printStackTrace();
      screen = null;
    }

    return screen;
  }
}

/*
 * Drives turn-by-turn guidance by linking the session controller, the notification manager and the
 * screen stack. attach must run first, because it sets main, screenView, navState and
 * routeCalculator, which every other method reads. Route callbacks and commands record work as
 * pending flags with their code arrays. On each call, update refreshes routeCalculator from the
 * session and shows or removes the GPS-lost and route notifications. It then sends at most one
 * pending item, and keeps that item's flag set when the send fails so a later update tries again.
 */
package inca.app;

import app.core.cell.CellInfo;
import app.async.CallbackTask;
import app.async.UiEventListener;
import app.location2.LocationItem;
import app.lookup.BitmapCache;
import app.lookup.DistanceFormat;
import app.lookup.PackedDictionary;
import app.lookup.StringTable;
import app.route.SpeedcamInfo;
import app.map.TileCache2;
import app.ui.layout.AnimationConfig;
import app.ui.layout.BaseScreen;
import app.ui.layout.DialogScreen;
import app.ui.layout.NotificationManager;
import app.ui.layout.ScreenStack;
import app.text.callback.Repaintable;
import app.ui.widget.Command;
import app.ui.widget.ToolkitImage;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import inca.app.gui.touch.screens.itinerary.TrafficAlternativeScreen;
import inca.app.notifications.AppNotification;
import inca.app.notifications.RouteResultNotification;
import inca.app.notifications.SpeedcamNotification;
import inca.app.addressbook.AppSettings;
import inca.connection.Packet;
import inca.connection.RouteLink;
import inca.connection.RouteListener;
import inca.connection.RouteModel;
import inca.connection.SessionController;
import inca.connection.StatusReport;
import inca.track.message.MapRecord;
import inca.track.message.RecordHandler;
import inca.navigation.map.RenderCallback;

public final class GuidanceController implements UiEventListener, CommandListener, Repaintable, RouteListener {
  private boolean soundPending = false;
  private boolean startPending = false;
  private boolean alternativesPending = false;
  private boolean gpsIdsPending = false;
  private boolean gpsLost = false;
  private boolean trafficReq = false;
  boolean navMode;
  private PolarisApp main;
  private RenderCallback screenView;
  private SessionController navState;
  /**
   * Overwritten from navState.config by copyTo in update and onFinished, then read for urgent,
   * getCount, getLength and getType.
   */
  public Packet routeCalculator;
  private int[] startIds;
  private int[] stopIds;
  private int[] soundIds;
  private int[] gpsIds;
  private boolean muted;
  private boolean daylight;
  /**
   * Passed to routeLine.isNear on each update, then read for speed, kind and level; the same
   * object is handed to the SpeedcamNotification it creates.
   */
  private SpeedcamInfo lastPosition = new SpeedcamInfo();
  private SpeedcamNotification notification;
  private AppNotification gpsErrorNotification;
  private RouteResultNotification routeResultNotification;

  public GuidanceController() {
  }

  /**
   * Start and stop code arrays are resolved once here through PackedDictionary, so later requests
   * send them unchanged.
   */
  public final void attach(PolarisApp main) {
    this.main = main;
    this.screenView = this.main.getRenderer();
    this.navState = this.main.sessionController;
    this.routeCalculator = new Packet();
    this.startIds = new int[]{PackedDictionary.getCode(13), PackedDictionary.getCode(14)};
    this.stopIds = new int[]{PackedDictionary.getCode(17), PackedDictionary.getCode(18)};
  }

  public final void update() {
    if (this.navState.isConnected()) {
      this.navState.config.copyTo(this.routeCalculator);
      // GPS and route notifications are handled only when the session is not privileged; the
      // checkpoint and navMode below are updated either way.
      if (!this.navState.isPrivileged()) {
        // The GPS-lost notification is created once while urgent holds, and it sets gpsLost so the
        // send chain issues command 19; it is removed as soon as urgent clears.
        if (this.routeCalculator.urgent) {
          if (this.gpsErrorNotification == null) {
            System.out.println("add GPS lost notification");
            this.gpsErrorNotification = new AppNotification("ID_NAV_ GPS_SIGNAL_LOST", 0, null, StringTable.getString(210), null, true);
            this.gpsErrorNotification.setPriority(100);
            this.gpsErrorNotification.setSoundIds(AnimationConfig.getAnimDuration("DownNtfy"), 0, AnimationConfig.getAnimDuration("UpNtfy"));
            this.gpsErrorNotification.setVisible(this.navState.isActive());
            NotificationManager.getInstance().addNotification(this.gpsErrorNotification);
            this.gpsLost = true;
          }
        } else if (this.gpsErrorNotification != null) {
          System.out.println("remove GPS lost notification");
          NotificationManager.getInstance().removeNotification(this.gpsErrorNotification, false);
          this.gpsErrorNotification = null;
          this.main.guidance.gpsLost = false;
        }

        if (this.navState.mainChannel.routeLine.isNear(this.lastPosition, this.routeCalculator.getCount())) {
          // For example, count 5000 with speed 4400 gives 600, which shows the notification; speed
          // 4000 gives 1000, which removes it.
          if (this.routeCalculator.getCount() - this.lastPosition.speed <= 800) {
            this.setRouteNotification();
          } else {
            this.removeRouteNotification();
          }
        } else {
          this.removeRouteNotification();
        }
      }

      this.navState.mainChannel.setCheckpoint(this.navState.state);
      // navMode is false only when no notification is current and the map screen is showing.
      if (NotificationManager.getInstance().getCurrent() == null && this.main.isOnMapScreen()) {
        this.navMode = false;
      } else {
        this.navMode = true;
      }
    }

    // Only one pending request is sent per update
    if (this.gpsLost) {
      // The order sets priority: gpsLost, sounds, traffic, start, alternatives, gpsIds. A flag
      // clears only when its send returns true, so a failing item repeats on later updates and
      // holds back every item below it. This chain runs even when the session is not connected.
      this.gpsLost = !this.main.sendCommand(19);
    } else if (this.soundPending) {
      this.soundPending = !this.main.sendRequest(this.soundIds, this.soundIds.length, 0);
    } else if (this.trafficReq) {
      this.trafficReq = !this.main.sendCommand(33);
    } else if (this.startPending) {
      this.startPending = !this.main.sendRequest(this.startIds, this.startIds.length, 0);
    } else if (this.alternativesPending) {
      this.alternativesPending = !this.main.sendCommand(22);
    } else if (this.gpsIdsPending) {
      this.gpsIdsPending = !this.main.sendRequest(this.gpsIds, this.gpsIds.length, 0);
    }

  }

  /**
   * Creates the notification once; after that it only copies kind, visibility and level, and only
   * when lastPosition.kind has changed.
   */
  private void setRouteNotification() {
    if (this.notification == null) {
      this.notification = new SpeedcamNotification(this.lastPosition, this.main);
      this.notification.setVisible(this.navState.isActive());
      NotificationManager.getInstance().addNotification(this.notification);
    } else if (this.notification.kind != this.lastPosition.kind) {
      this.notification.kind = this.lastPosition.kind;
      this.notification.setVisible(this.navState.isActive());
      this.notification.setLevel(this.lastPosition.level);
    }

  }

  private void removeRouteNotification() {
    if (this.notification != null) {
      NotificationManager.getInstance().removeNotification(this.notification, false);
      this.notification = null;
    }

  }

  public final void onCancelled() {
    this.onFinished();
  }

  /**
   * Also reached through onCancelled. It reloads routeCalculator, sets daylight from fontSize 0
   * and muted from disabled reporting, then posts a CallbackTask with id 0 and this controller.
   */
  public final void onFinished() {
    this.navState.config.copyTo(this.routeCalculator);
    this.daylight = AppSettings.fontSize == 0;
    this.muted = !AppSettings.reportingEnabled;
    PolarisApp.postOnUi(new CallbackTask(0, this, (Object)null));
  }

  public final void onResumed() {
    // The return value is ignored, so unlike the start request set in onPaused, this stop request
    // is never retried.
    this.main.sendRequest(this.stopIds, this.stopIds.length, 0);
    this.navState.mainChannel.routeOverlay.startReroute(this.navState.state.index, this.navState.state.offset);
    this.screenView.flush();
  }

  public final void onPaused() {
    // Deferred, so the next update sends startIds and retries until the send succeeds.
    this.startPending = true;
    this.navState.mainChannel.routeOverlay.startReroute(this.navState.state.index, this.navState.state.offset);
    this.screenView.flush();
    this.navState.mainChannel.release();
    if (ScreenStack.getCurrent().screenId == 145) {
      ScreenStack.popScreen(true);
    }

  }

  public final void onNodeSelected(RouteModel route) {
    if (route == this.navState.mainChannel) {
      this.screenView.clearAll();
      // Pedestrian routes get the ped color, width and alpha; all other routes get the standard
      // set.
      if (route.routeConfig.options.enabled) {
        route.deviation = RouteModel.routePedColor;
        route.startOffset = RouteModel.routePedWidth;
        route.endOffset = RouteModel.routePedAlpha;
      } else {
        route.deviation = RouteModel.routeColor;
        route.startOffset = RouteModel.routeWidth;
        route.endOffset = RouteModel.routeAlpha;
      }

      this.screenView.setRouteView(route);
    }

  }

  public final void onStatusMessage(byte code, String detail) {
    String message = TileCache2.getErrorMessage(code, detail);
    // With no current screen, the app returns to main and shows the message in a simple dialog
    // instead.
    if (this.main.currentScreen != null) {
      this.main.currentScreen.showMessage(message);
    } else {
      this.main.goToMain(true);
      DialogScreen.createSimple(message, false);
    }

  }

  public final void onRouteStarted() {
    if (this.main.currentScreen != null) {
      this.main.currentScreen.setMessage(StringTable.getString(146));
    }
  }

  public final void onStepChanged(RouteModel route, int step) {
    // Acts only on step 0 of the main channel while its routeConfig is not active.
    if (step == 0 && route == this.navState.mainChannel && !route.routeConfig.isActive()) {
      byte state = route.routeState;
      // Example: routeState 1 gives {15, 16, 30}, and each entry is then mapped through
      // PackedDictionary.getCode; routeState 2 gives only {15, 16}.
      if (this.navState.mainChannel.routeState == 2) {
        this.gpsIds = new int[]{15, 16};
      } else {
        this.gpsIds = new int[]{15, 16, 12};
        switch(state) {
        case 0:
          this.gpsIds[2] = 29;
          break;
        case 1:
          this.gpsIds[2] = 30;
          break;
        case 2:
        default:
          break;
        case 3:
        case 4:
        case 5:
          this.gpsIds[2] = 31;
        }
      }

      for(int index = 0; index < this.gpsIds.length; ++index) {
        this.gpsIds[index] = PackedDictionary.getCode(this.gpsIds[index]);
      }

      // The request is sent at once; on failure, gpsIdsPending makes update retry it.
      this.gpsIdsPending = !this.main.sendRequest(this.gpsIds, this.gpsIds.length, 0);
    }

  }

  public final void onProgress(int side) {
    if (this.navState.mainChannel.routeConfig.kind != 1) {
      // Side 1 uses string 594; otherwise string 248 has its <side> token replaced by string 250
      // for side 2, or string 251 for any other side.
      if (side != 1) {
        this.main.pendingMessage = StringTable.getString(248, "<side>", side == 2 ? StringTable.getString(250) : StringTable.getString(251));
      } else {
        this.main.pendingMessage = StringTable.getString(594);
      }

      RecordHandler.getInstance().offer(this.navState.mainChannel.routeConfig.destination, MapRecord.TYPE_5);
      this.main.goToMain(true);
    }
  }

  private void startRouteRequest() {
    String message;
    // Each dialog has this controller as its listener, and onCommand calls this method again for
    // every command except 100028. Dialogs therefore chain until both instruction sources return
    // null.
    if ((message = this.navState.mainChannel.nextInstruction()) != null) {
      Command backCommand = new Command(StringTable.getString(25), 100028);
      DialogScreen dialog;
      (dialog = new DialogScreen(message, DialogScreen.downButton, backCommand)).setCommandListener(this);
      dialog.show();
    } else if ((message = this.navState.mainChannel.nextInstructionText()) != null) {
      DialogScreen dialog;
      (dialog = new DialogScreen(message, DialogScreen.cancelButton, null)).setCommandListener(this);
      dialog.show();
    } else {
      boolean carRoute = false;
      int screenId;
      // Screen 529 is chosen only when pedestrian options are off and kind is not 2; every other
      // case uses 530.
      if (!this.navState.mainChannel.routeConfig.options.enabled && this.navState.mainChannel.routeConfig.kind != 2) {
        screenId = 529;
        carRoute = true;
      } else {
        screenId = 530;
      }

      // For car routes, type 2 makes sure 529 is on the stack before alternatives open, and type 1
      // shows the offline warning instead of any screen.
      if (carRoute && this.routeCalculator.getType() == 2) {
        if (!ScreenStack.popToId(529, false)) {
          ScreenStack.clearStack();
          ScreenStack.push(this.main.getScreen(529));
        }

        this.openAlternatives();
      } else if (carRoute && this.routeCalculator.getType() == 1) {
        this.showOfflineWarning();
      } else {
        // The stack is rebuilt and the screen reattached when popping to it fails or when
        // forceReload is set; the flag is cleared on use.
        if (!ScreenStack.popToId(screenId, true) || this.main.forceReload) {
          this.main.forceReload = false;
          ScreenStack.clearStack();
          this.main.getScreen(screenId).onAttach();
        }

      }
    }
  }

  public final void showOfflineWarning() {
    this.main.goToMain(true);
    DialogScreen.createSimple(StringTable.getString(249), false);
  }

  public final void openAlternatives() {
    // update sends command 22 for this flag. Screen 546 is then given a LocationItem built from
    // the navigation fix, along with state.extra.
    this.alternativesPending = true;
    CellInfo cellInfo = this.main.positionEngine.getNavigationFix(true);
    LocationItem location = new LocationItem(cellInfo);
    ((inca.app.gui.touch.screens.itinerary.NavNotificationScreen)this.main.getScreen(546)).setNotificationHeight(location, this.navState.state.extra);
  }

  public final void onResultReady(StatusReport report) {
    // Pops the top screen before passing the report to screen 564.
    ScreenStack.popScreen(false);
    ((TrafficAlternativeScreen)this.main.getScreen(564)).onRouteResponse(report);
  }

  public final void onNodeRemoved(RouteModel route) {
    BaseScreen current;
    // Only screen 564 receives the removed route; any other current screen ignores it.
    if ((current = ScreenStack.getCurrent()).screenId == 564) {
      ((TrafficAlternativeScreen)current).setSelectedLocation(route);
    }

  }

  public final void onRouteUpdated(boolean rerouting, StatusReport result, boolean trafficChanged) {
    // Only one branch runs: a result takes precedence over rerouting, and rerouting over a traffic
    // change. Only the result notification is kept in a field, for getTrafficNotification.
    if (result != null) {
      this.routeResultNotification = new RouteResultNotification(this.main, result);
      NotificationManager.getInstance().addNotification(this.routeResultNotification);
      this.routeResultNotification.setVisible(this.navState.isActive());
    } else if (rerouting) {
      this.showUpdatingRoute();
    } else if (trafficChanged) {
      // The ETA is routeCalculator.getLength plus the main channel's time to the next point at the
      // current count, formatted by DistanceFormat.
      String etaText = StringTable.getString(209, "<ETA>", DistanceFormat.formatTime(this.routeCalculator.getLength() + this.navState.mainChannel.getTimeToNext(this.routeCalculator.getCount()), false, (byte)2));
      String title = StringTable.getString(208);
      ToolkitImage icon = BitmapCache.getBitmap("/i/nav/alert_notify/alertnotify_traffic.png");
      AppNotification trafficNotification;
      (trafficNotification = new AppNotification("ID_NAV_TRAFFIC_UPDATE", 0, icon, title, etaText, false)).setTexts("TrafficUpdateNotificationText", "TrafficUpdateNotificationSubText");
      trafficNotification.show();
      trafficNotification.setSoundIds(AnimationConfig.getAnimDuration("DownNtfy"), 5000, AnimationConfig.getAnimDuration("UpNtfy"));
      trafficNotification.setPriority(10);
      trafficNotification.setVisible(this.navState.isActive());
      NotificationManager.getInstance().addNotification(trafficNotification);
      // The next update sends command 33 for this traffic change.
      this.trafficReq = true;
    }

  }

  public final void reset() {
    this.navMode = false;
    this.startPending = false;
    this.soundPending = false;
    this.trafficReq = false;
    this.gpsLost = false;
    this.alternativesPending = false;
    this.gpsIdsPending = false;
    this.soundIds = null;
    this.gpsIds = null;
    this.notification = null;
    this.gpsErrorNotification = null;
    // Fields were nulled above, but the manager is also asked to remove notifications matching
    // "ID_NAV_".
    NotificationManager.getInstance().removeNotificationsNamed(true, "ID_NAV_", true);
  }

  public final void setAlertSounds(int alertType) {
    // Type 0 maps to 34, types 1 and 2 to 36, and any other type keeps 12. For example, type 1
    // stores {getCode(36), getCode(12)}.
    byte soundId = 12;
    if (alertType == 0) {
      soundId = 34;
    } else if (alertType == 1) {
      soundId = 36;
    } else if (alertType == 2) {
      soundId = 36;
    }

    int[] codes;
    (codes = new int[]{soundId, 12})[0] = PackedDictionary.getCode(codes[0]);
    codes[1] = PackedDictionary.getCode(12);
    this.soundIds = codes;
    // update sends soundIds on its next pass that has no GPS-lost item pending; clearAlerts
    // cancels it before then.
    this.soundPending = true;
  }

  public final void clearAlerts() {
    this.soundPending = false;
    this.soundIds = null;
  }

  private void showUpdatingRoute() {
    AppNotification updatingNotification;
    (updatingNotification = new AppNotification("ID_NAV_UPDATING_ROUTE", 0, null, StringTable.getString(203), null, false)).setPriority(10);
    updatingNotification.setVisible(this.navState.isActive());
    NotificationManager.getInstance().addNotification(updatingNotification);
    this.main.guidance.setAlertSounds(2);
  }

  public final void onCommand(CommandEvent event) {
    // Any overlay is hidden first, whichever command arrived.
    if (ScreenStack.hasOverlay()) {
      ScreenStack.hideOverlay();
    }

    int commandCode;
    // 100028 is the back command built in startRouteRequest and returns to main; any other
    // command, including dialog buttons, continues the route start.
    if ((commandCode = event.getCommand().getId()) == 100028) {
      this.main.goToMain(true);
    } else {
      this.startRouteRequest();
    }

    event.consume();
  }

  public final SpeedcamNotification getRouteNotification() {
    return this.notification;
  }

  public final AppNotification getGpsLostNotification() {
    return this.gpsErrorNotification;
  }

  public final AppNotification getTrafficNotification() {
    return this.routeResultNotification;
  }

  public final void onEvent(int eventId, Object data) {
    // Only event id 0 is handled; the renderer is started for every routeCalculator type except 1.
    if (eventId == 0) {
      this.startRouteRequest();
      this.screenView.stop();
      if (this.routeCalculator.getType() != 1) {
        this.navState.mainChannel.startRenderer();
      }
    }
  }

  public final void onPointSelected(StatusReport report, int index, boolean recalculate) {
    RouteLink link;
    // Choosing the route that is already the main channel only closes the screen.
    if ((link = report.routes[index]).route != null && link.route == this.main.sessionController.mainChannel) {
      ScreenStack.popScreen(true);
    } else if (!report.isValid()) {
      DialogScreen dialog = DialogScreen.createSimple(StringTable.getString(536), false);
      dialog.addDialogListener(this);
    } else if (link.config.kind == 2) {
      this.navState.mainChannel.copyFrom(link.route);
      this.navState.listener.onFinished();
    } else {
      // Non-kind-2 routes get direction 19 before switchRequest. Recalculating shows the updating
      // notification and alert sounds; otherwise only the map is refreshed.
      link.config.direction = 19;
      this.navState.switchRequest(link.type, link.config, false, recalculate);
      if (recalculate) {
        ScreenStack.popScreen(true);
        this.showUpdatingRoute();
      } else {
        ScreenStack.popScreen(true);
        this.main.refreshMap();
      }

    }
  }

  public final void highlightRoute(StatusReport report, int selectedIndex, int otherColor) {
    this.main.getRenderer().clearAll();
    RouteLink[] links = report.routes;

    RouteModel route;
    // Every route except the selected one is added with otherColor first, and routes that are null
    // are skipped. selectedIndex must lie within report.routes.
    for(int index = 0; index < links.length; ++index) {
      if (index != selectedIndex && (route = links[index].route) != null) {
        route.deviation = otherColor;
        route.startOffset = RouteModel.routeWidth;
        route.endOffset = RouteModel.routeAlpha;
        this.main.getRenderer().setRouteView(route);
      }
    }

    // The selected route is added last, with the standard color.
    if ((route = links[selectedIndex].route) != null) {
      route.deviation = RouteModel.routeColor;
      route.startOffset = RouteModel.routeWidth;
      route.endOffset = RouteModel.routeAlpha;
      this.main.getRenderer().setRouteView(route);
    }

  }

  public final void refresh() {
    ScreenStack.popScreen(true);
  }

  public final void highlightCurrent() {
    this.main.getRenderer().clearAll();
    if (this.navState.mainChannel != null) {
      RouteModel route;
      (route = this.navState.mainChannel).deviation = RouteModel.routeColor;
      route.startOffset = RouteModel.routeWidth;
      route.endOffset = RouteModel.routeAlpha;
      this.main.getRenderer().setRouteView(route);
    }

  }

  public final boolean isDaylight() {
    return this.daylight;
  }

  public final void toggleDaylight() {
    this.daylight = !this.daylight;
    synchronized(AppSettings.lock) {
      // Written under AppSettings.lock, using the same encoding onFinished reads back: 0 for
      // daylight, 1 otherwise.
      AppSettings.fontSize = this.daylight ? (byte) 0 : (byte) 1;
      AppSettings.settingsLoaded = true;
    }
  }

  public final boolean isMuted() {
    return this.muted;
  }

  public final void toggleMute() {
    this.muted = !this.muted;
    // The app's sound flag is always set to the opposite of muted.
    this.main.setSoundEnabled(!this.muted);
  }
}

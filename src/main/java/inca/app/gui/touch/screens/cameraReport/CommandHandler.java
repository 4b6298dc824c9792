/*
 * Singleton listener that maps menu command ids to screen-stack moves, app actions and
 * confirmation dialogs. init must run first: getInstance returns null before then, and onCommand
 * ignores every event while the app is unset. Dialogs opened here carry OK ids (100071, 100072,
 * 100073) that have their own cases in the same switch. Only matched ids consume the event.
 */
package inca.app.gui.touch.screens.cameraReport;

import app.lookup.ServerParams;
import app.lookup.StringTable;
import inca.app.PolarisApp;
import inca.app.resources.ItineraryListAdapter;
import inca.app.resources.AppConfigProvider;
import inca.app.flow.PackageUpdater;
import inca.app.flow.ScreenFactory;
import inca.app.gui.builder.MenuManager;
import inca.app.gui.touch.screens.location.MyPlacesScreen;
import inca.app.gui.touch.screens.MapScreen;
import app.ui.widget.Command;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import app.ui.layout.BaseScreen;
import app.ui.layout.DialogScreen;
import app.ui.layout.ScreenStack;

/** Handles the main menu commands. */
public final class CommandHandler implements CommandListener {
  private static PolarisApp app;

  private static CommandHandler instance;

  /**
   * Only the first call takes effect; later calls keep the first app.
   */
  public static void init(PolarisApp app) {
    if (instance == null) {
      instance = new CommandHandler();

      CommandHandler.app = app;
    }
  }

  public static CommandHandler getInstance() {
    return instance;
  }

  /** Handles a command event */
  public void onCommand(CommandEvent event) {
    if (app == null) {
      return;
    }
    boolean consumed = false;
    String text = null;
    DialogScreen dialog;

    // Every matched case sets consumed. The default leaves the event for other listeners.
    switch (event.getCommand().getId()) {
    case 100053:
      ScreenStack.popScreen(true);
      consumed = true;
      break;
    case 100060:
    case 100061:
      ScreenStack.popScreen(true);
      consumed = true;
      break;
    case 100063:
      app.context.pause();
      consumed = true;
      break;
    case 100064:
      // Pops back to screen 501 and casts the new top to MapScreen, so the map screen must be on
      // the stack.
      ScreenStack.popToId(501, true);
      MapScreen mapScreen = (MapScreen) ScreenStack.getCurrent();
      mapScreen.closeWhereTo(true);
      mapScreen.restoreSavedPlace();
      consumed = true;
      break;
    case 100065:
      ScreenStack.popToId(501, true);
      mapScreen = (MapScreen) ScreenStack.getCurrent();
      mapScreen.openWhereTo();
      consumed = true;
      break;
    case 100066:
      // When screen 552 is already current, the event is only consumed. Otherwise the stack is
      // popped to 501 if possible, My Places is activated and the map's where-to panel is closed.
      if (ScreenStack.getCurrent().screenId != 552) {
        MapScreen map = null;
        if (ScreenStack.popToId(501, false))
          map = (MapScreen) ScreenStack.getCurrent();

        final MyPlacesScreen myPlacesScreen = (MyPlacesScreen) app.getScreen(552);
        myPlacesScreen.setActive(true);
        if (map != null)
          map.closeWhereTo(false);
      }
      consumed = true;
      break;
    case 100067:
      // Same pattern as 100066, but for screen 555, which is attached instead of activated.
      if (ScreenStack.getCurrent().screenId != 555) {
        MapScreen map = null;
        if (ScreenStack.popToId(501, false))
          map = (MapScreen) ScreenStack.getCurrent();
        app.getScreen(555).onAttach();
        if (map != null)
          map.closeWhereTo(false);
      }
      consumed = true;
      break;
    case 100068:
      app.getScreen(556).onAttach();
      consumed = true;
      break;
    case 100069:
      app.getScreen(550).onAttach();
      consumed = true;
      break;
    case 100070:
      // Exit confirmation: string 135 with <appName> set to the server address. OK carries 100071,
      // which shuts the app down, and cancel has only a label.
      text = StringTable.format(135, "<appName>", ServerParams.serverAddress);
      Command ok = new Command(StringTable.getString(24), 100071);
      Command cancel = new Command(StringTable.getString(25));
      dialog = new DialogScreen(text, ok, cancel);
      dialog.refresh();
      consumed = true;
      break;
    case 100071:
      // The ids from 100071 to 100073 come from dialog buttons, so the overlay is hidden before
      // the action runs.
      ScreenStack.hideOverlay();
      app.shutdown(false);
      consumed = true;
      break;
    case 100072:
      ScreenStack.hideOverlay();
      app.context.pause();
      consumed = true;
      break;
    case 100073:
      ScreenStack.hideOverlay();
      app.getServerSession().cancelRequest();
      consumed = true;
      break;
    case 100074:
      app.context.pause();
      consumed = true;
      break;
    case 100075:
      // Runs only when SHOW_MY_ACCOUNT_OPTION is enabled. A wait dialog whose button sends 100073
      // may be shown first. Then either the basic packages flow is sent, or the factory's handler
      // for type 3 is attached to the server session.
      if (AppConfigProvider.getInstance().getConfig().isEnabled("SHOW_MY_ACCOUNT_OPTION")) {
        ItineraryListAdapter config = AppConfigProvider.getInstance().getConfig();
        if (config.isEnabled("USE_UPDATE_PACKAGES_BEFORE_DISPLAY_SCREEN"))
          DialogScreen.create(StringTable.getString(159),
              null, new Command(StringTable.getString(0), 100073));
        if (config.isEnabled("USE_BASIC_PACKAGES_FLOW")) {
          app.getServerSession().sendActionWithFallback((byte) 1, new PackageUpdater(app), (byte) 3);
          consumed = true;
          break;
        }

        ScreenFactory.getInstance().createHandler((byte) 3).attach(app.getServerSession());
      }
      consumed = true;
      break;
    case 100076:
      app.getScreen(549).onAttach();
      consumed = true;
      break;
    case 100077:
      String url = MenuManager.getInstance().buildUrl();
      new StringBuffer().append("opening help: URL=").append(url).toString();
      app.openUrl(url, StringTable.getString(315), true);
      consumed = true;
      break;
    case 100078:
      text = StringTable.format(170, "<app_name>", ServerParams.serverAddress);
      ok = new Command(StringTable.getString(24), 100072);
      cancel = new Command(StringTable.getString(25));
      dialog = new DialogScreen(text, ok, cancel);
      // Unlike the 100070 dialog, this one names this handler as its listener, so its OK id 100072
      // comes back to the pause case.
      dialog.setCommandListener(instance);
      dialog.show();
      consumed = true;
      break;
    case 100094:
      app.getScreen(570).onAttach();
      consumed = true;
      break;
    default:
      consumed = false;
      break;
    }
    
    if(consumed) 
      event.consume();
    
  }
}

/*
 * Single shared manager that builds menu commands by numeric id, runs the navigation commands they
 * trigger, and builds a request URL from app settings. createItem returns MenuAction for ids whose
 * dispatch goes through this manager, and PayloadAction for ids that carry a payload. Titles come
 * from StringTable unless the caller passes one. handleCommand is called back by
 * MenuAction.dispatch; for three ids it sets app.navigationMode, stores the target as the current
 * address-book entry and starts navigation. init must run before getInstance, which returns null
 * until then.
 */
package inca.app.gui.builder;

import app.lookup.StringTable;

import app.location2.LocationItem;

import app.ui.layout.BaseScreen;
import app.ui.layout.DialogScreen;
import app.ui.layout.ScreenStack;

import app.ui.widget.Command;
import app.ui.widget.ToolkitImage;

import inca.app.PolarisApp;
import inca.app.resources.AppConfigProvider;
import inca.app.addressbook.AppSettings;
import inca.app.gui.touch.screens.details.DetailsScreen;

import java.util.Hashtable;

public final class MenuManager
{
  /**
   * Looked up by Integer command id in createItem; a hit is returned as is, ignoring the title,
   * icon, target and payload passed in.
   */
  private Hashtable cache;

  private PolarisApp app;

  /**
   * Set once by init; later init calls keep the first app.
   */
  private static MenuManager instance;

  private MenuManager(PolarisApp app)
  {
    this.app = app;
    cache = new Hashtable();
  }

  /**
   * Only the first call creates the instance; a later call with a different app is ignored.
   */
  public static final void init(PolarisApp app)
  {
    if (instance == null)
    {
      instance = new MenuManager(app);
    }
  }

  public static final MenuManager getInstance()
  {
    return instance;
  }

  public final PolarisApp getApp()
  {
    return app;
  }

  /**
   * Passes null title, icon, target and payload, so ids with a StringTable default fall back to
   * that text.
   */
  public final Command getItem(int id)
  {
    return createItem(id, null, null, null, null);
  }

  /**
   * Returns the cached command for id if there is one; otherwise builds one in the switch below,
   * and ids not listed yield null. For ids with a StringTable default, a non-null title overrides
   * it: createItem(100006, null, ...) labels the item with StringTable.get(27), while a given
   * title is used as is.
   */
  public final Command createItem
    (int id, String title, ToolkitImage icon, LocationItem target, Object payload)
  {
    Integer key = new Integer(id);
    Command item = (Command) cache.get(key);

    if (title != null)
    {
      title = title;
    }
    else
    {
      title = null;
    }

    // A cache hit wins over every argument, including a different target.
    if (item != null)
    {
      return item;
    }

    // Ids 100001 to 100005 and 100009 always use their StringTable text and ignore both title and
    // target.
    switch (id)
    {
      case 100001:
      
        item = new MenuAction(this, StringTable.get(16), icon, id);
        break;

      case 100002:
      
        item = new MenuAction(this, StringTable.get(97), icon, id);
        break;

      case 100003:
      
        item = new MenuAction(this, StringTable.get(37), icon, id);
        break;

      case 100004:
      
        item = new MenuAction(this, StringTable.get(17), icon, id);
        break;

      case 100005:
      
        item = new MenuAction(this, StringTable.get(18), icon, id);
        break;

      case 100006:
      
        if (title == null) title = StringTable.get(27);
        item = new MenuAction(this, title, icon, id, target);
        break;

      case 100007:
      
        if (title == null)  title = StringTable.get(26);
        item = new MenuAction(this, title, icon, id, target);
        break;

      case 100008:
      
        if (title == null) title = StringTable.get(97);
        item = new MenuAction(this, title, icon, id, target);
        break;

      case 100009:
      
        item = new MenuAction
          (this, StringTable.get(31), icon, id);
        break;

      case 100010:
      
        if (title == null) title = StringTable.get(37);
        item = new MenuAction(this, title, icon, id, target);
        break;
    case 100011:
      if (title == null) title = StringTable.get(61);
      item = new MenuAction(this, title, icon, id, target);
      break;
    case 100012:
      item = new MenuAction(this, title, icon, id, target);
      break;
    case 100014:
      item = new MenuAction(this, title, icon, id, target);
      break;
    case 100015:
      item = new MenuAction(this, title, icon, id);
      break;

      // Ids 100016 to 100019, 100042, 100043 and 100045 become PayloadAction, which dispatches on
      // its own and does not call back into this manager.
      case 100016:
      
        if (title == null) title = StringTable.get(16);
        item = new PayloadAction(app, title, icon, id, target, payload);
        break;

      case 100017:
      
        if (title == null) title = StringTable.get(62);
        item = new PayloadAction(app, title, icon, id, target, payload);
        break;

      case 100018:
      
        if (title == null) title = StringTable.get(708);
        item = new PayloadAction(app, title, icon, id, target, payload);
        break;

      case 100019:
      
        if (title == null) title = StringTable.get(62);
        item = new PayloadAction(app, title, icon, id, target, payload);
        break;

      case 100033:
      
        if (title == null) title = "traffic alt";
        item = new MenuAction(this, title, icon, id, target);
        break;

      // These four ids take the caller's title with no default and no target.
      case 100035:
      case 100036:
      case 100037:
      case 100041:
      
        item = new MenuAction(this, title, icon, id);
        break;

      case 100042:
      case 100043:
      
        item = new PayloadAction(app, title, icon, id, target, payload);
        break;

      case 100045:
      
        if (title == null) title = StringTable.get(62);
        item = new PayloadAction(app, title, icon, id, target, payload);
        break;
    }

    return item;
  }

  /**
   * Called by MenuAction.dispatch before its own cases. Returns false for any id other than
   * 100006, 100007 and 100033, leaving the command to the caller. For those three it sets
   * navigationMode to 11, 10 or 12 respectively, then makes target the current entry and starts
   * navigation. Only 100033 skips openTouchScreen.
   */
  public final boolean handleCommand(int id, LocationItem target)
  {
    switch (id)
    {
      case 100006:
      {
        openTouchScreen();
        app.navigationMode = 11;

        break;
      }

      case 100007:
      {
        openTouchScreen();
        app.navigationMode = 10;

        break;
      }

      case 100033:
      {
        app.navigationMode = 12;

        break;
      }

      default:
      {
        return false;
      }
    }

    String message;

      app.addressBook.setCurrentEntry(target);
      app.addressBook.setTentativeEntry(null); // from the own position, not a start left by the planner
      inca.app.addressbook.AddressBook.incrementModCount();

      // A non-null result from startNavigation is shown as a simple dialog; null shows nothing,
      // and true is returned either way.
      if ((message = app.startNavigation()) != null)
      {
        DialogScreen.createSimple(message, false);
      }
  
    return true;
  }

  /**
   * Package-private so MenuAction can call it. It acts only when the top screen is a
   * DetailsScreen, closing that screen's dialogs; any other screen, or none, is left unchanged.
   */
  static void openTouchScreen()
  {
    BaseScreen screen = ScreenStack.peekTop();

    if (screen instanceof DetailsScreen)
    {
      ((DetailsScreen) screen).closeDialogs();
    }
  }

  /**
   * Builds a URL from AppSettings.lastSearch plus the query parameters hId, ver, lan, proj, dev
   * and type. proj is the session token unless the USE_SELECT_URL config flag is on, in which case
   * it is one of two fixed names chosen by app.isDomesticCountry().
   */
  public final String buildUrl()
  {
    String projStr = AppSettings.sessionToken;

    if (AppConfigProvider.getInstance().getConfig().isEnabled("USE_SELECT_URL"))
    {
      if (app.isDomesticCountry())
      {
        projStr = "orange_uk";
      }
      else
      {
        projStr = "orange_fr";
      }
    }

    String webURL = AppSettings.lastSearch
      + "?hId=" + ScreenStack.getCurrent().describe() + "&ver="
      + AppSettings.platformName + "&lan=" + PolarisApp.getFirstLanguage()
      + "&proj=" + projStr + "&dev=" + app.lookupString("Build-Device")
      + "&type=touch";

    return webURL;
  }
}

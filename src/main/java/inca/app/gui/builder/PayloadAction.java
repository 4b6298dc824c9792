/*
 * Menu command whose dispatch acts on its stored payload itself instead of going through
 * MenuManager: dialing, opening a URL, a quiet platform request, a language change, or forwarding
 * to screen 540. The dial, URL and platform cases also offer RecordHandler a record built from the
 * target and the payload text. Each handled id consumes the event; any other id returns and leaves
 * it unconsumed.
 */
package inca.app.gui.builder;

import app.lookup.StringTable;

import app.location2.LocationItem;

import app.ui.layout.BaseScreen;
import app.ui.layout.ScreenStack;
import app.ui.ModeTextField;

import app.ui.widget.Command;
import app.ui.widget.ToolkitImage;
import app.ui.widget.event.CommandEvent;

import inca.app.PolarisApp;
import inca.track.message.MapRecord;
import inca.track.message.RecordHandler;

public final class PayloadAction extends Command
{
  /**
   * Its expected type depends on the id: a String for 100016, 100017, 100018 and 100045, and an
   * Object[] holding a ModeTextField and a String for 100019.
   */
  public Object payload = null;

  public boolean active = true;

  private LocationItem target;

  private PolarisApp app;

  public PayloadAction(PolarisApp app, String name, ToolkitImage icon,
    int eventID, boolean active)
  {
    this(app, name, icon, eventID, null, null, false);
  }

  public PayloadAction(PolarisApp app, String name, ToolkitImage icon,
    int eventID, LocationItem target, Object payload)
  {
    this(app, name, icon, eventID, target, payload, true);
  }

  public PayloadAction(PolarisApp app, String name, ToolkitImage icon,
    int eventID, LocationItem target, Object payload, boolean active)
  {
    super(name, icon, eventID);

    this.app = app;
    this.active = active;
    this.target = target;
    this.payload = payload;
  }

  /**
   * Switches on the id of the event's command, not this command's own id. Case 8 hands the whole
   * event to screen 540's onCommand.
   */
  public final void dispatch(CommandEvent e)
  {
    String str = null;
    String msg = null;
    Object[] param = null;
    int id = e.getCommand().getId();

    switch (id)
    {
      case 8:
      {
        BaseScreen screen = app.getScreen(540);
        screen.onCommand(e);
        break;
      }

      case 100016:
      {
        // Only a String payload dials; any other payload skips both the call and the record but
        // still consumes the event.
        if (payload instanceof String)
        {
          str = (String) payload;
          app.context.dial(str, StringTable.get(313));
          RecordHandler.getInstance().offerWithText(target,
            MapRecord.TYPE_8, str);
        }
        break;
      }

      case 100017:
      case 100045:
      {
        // payload must be a String here; the cast is unchecked.
        str = (String) payload;
        // The third argument is true only for 100045, which is the one difference from 100017.
        app.openUrl(str, StringTable.get(315),
          id == 100045);
        RecordHandler.getInstance().offerWithText(target, MapRecord.TYPE_9,
          str);
        break;
      }

      case 100018:
      {
        str = (String) payload;
        app.context.requestPlatformQuiet(str, StringTable.get(707));
        RecordHandler.getInstance().offerWithText(target,
          MapRecord.TYPE_11, str);
        break;
      }

      case 100019:
      {
        // The payload holds the target text field and the text for it.
        ModeTextField itf = null;

        // Index 0 must be a ModeTextField and index 1 a String; a shorter array or other types
        // throw here.
        param = (Object[]) payload;
        itf = (ModeTextField) param[0];
        msg = (String) param[1];
        app.changeLanguage(itf, msg);
        ScreenStack.hideOverlay();
        break;
      }

      default:
      {
        return;
      }
    }

    e.consume();
  }
}

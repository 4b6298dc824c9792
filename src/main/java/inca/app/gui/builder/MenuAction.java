/*
 * Menu command that runs the action for its command id when dispatched, optionally acting on the
 * LocationItem it was built with. Dispatch first offers the id to the owning MenuManager's
 * handleCommand. If that declines, it tries two app-level actions, then a set of screen actions
 * that use the stored target. The event is consumed as soon as any stage handles it, and an event
 * already consumed by another listener is left alone.
 */
package inca.app.gui.builder;

import app.location2.LocationItem;

import app.ui.layout.ScreenStack;

import app.ui.widget.Command;
import app.ui.widget.ToolkitImage;
import app.ui.widget.event.CommandEvent;

import inca.app.PolarisApp;
import inca.app.gui.touch.screens.details.WeatherDetailsScreen;
import inca.app.gui.touch.screens.location.PinBubbleScreen;
import inca.app.gui.touch.screens.location.ShareLocationScreen;
import inca.app.gui.touch.screens.routeplanner.RoutePlannerScreen2;

final class MenuAction extends Command
{
  /**
   * Owning manager; dispatch uses it both to pass the id to handleCommand and to reach the
   * PolarisApp.
   */
  private MenuManager manager;

  /**
   * Location the command acts on; null when built through the four-argument constructor.
   */
  private LocationItem target;

  public MenuAction(MenuManager manager, String name, ToolkitImage icon, int id)
  {
    this(manager, name, icon, id, null);
  }

  public MenuAction(MenuManager manager, String name, ToolkitImage icon, int id,
    LocationItem target)
  {
    super(name, icon, id);

    this.target = target;
    this.manager = manager;
  }

  /**
   * Runs three stages and stops at the first match: manager.handleCommand, then ids 100037 and
   * 100005, which need only the app, then the screen ids that use target. Ids unknown to all three
   * return without consuming, so the event stays available to other listeners.
   */
  public final void dispatch(CommandEvent e)
  {
    if (e.isConsumed())
    {
      return;
    }
    else 
    {
      // First, let the menu manager see if this command
      // was handled, if so, we consume here.
      int id = e.getCommand().getId();
      
      if (manager.handleCommand(id, target)) 
      {
        e.consume();
      }
      else 
      {
        PolarisApp app = manager.getApp();

        boolean consumed = false;

        // Only 100037 and 100005 set consumed here; every other id falls through to the second
        // switch.
        switch (id)
        {
          case 100037:
          {
            app.startPackageUpdate();
            consumed = true;
            break;
          }

          case 100005:
          {
            app.context.pause();
            consumed = true;
            break;
          }

          default:
          {
            /* noop */
          }
        }

        if (consumed) 
        {
          e.consume();
        }
        else 
        {
          CommandEvent _evt = e;
          int _id = id;

          MenuAction _self = this;
          PolarisApp _app = manager.getApp();

          switch (_id)
          {
            case 100010:
            {
              // The result of getScreen(515) is cast without a check, so that screen must be a
              // PinBubbleScreen.
              PinBubbleScreen bubble = (PinBubbleScreen) _app.getScreen(515);
              bubble.attachBubble(_self.target,
                new ShareLocationScreen(_self.target, (byte) 1));

              break;
            }

            case 100012:
            {
              // The place is the planner's chosen end, so the planner's route suggestion stays
              // away; the route itself has not started yet.
              _app.routeSet = true;
              MenuManager.openTouchScreen();
              RoutePlannerScreen2 rps = (RoutePlannerScreen2) _app
                .getScreen(523);
              rps.selectLocation(_self.target, (byte) 0);
              break;
            }

            case 100014:
            {
              // The null check covers the case where no screen with id 540 is found; its details
              // panel is cleared only when one is.
              WeatherDetailsScreen weatherDetails = (WeatherDetailsScreen)
                ScreenStack.findById(540);
              if (weatherDetails != null)
              {
                weatherDetails.clearDetailsPanel();
              }
              PinBubbleScreen bubble = (PinBubbleScreen) _app.getScreen(515);
              // Same bubble flow as 100010, but the ShareLocationScreen gets mode byte 0 instead
              // of 1.
              bubble.attachBubble(_self.target,
                new ShareLocationScreen(_self.target, (byte) 0));
              break;
            }

            case 100033:
            {
              // Does nothing further, but breaking rather than returning still consumes the event.
              break;
            }

            case 100015:
            {
              ScreenStack.popScreen(true);
              break;
            }

            // Command: unhandled.
            default:
            {
              return;
            }
          }
          // Every case except default reaches this line, so each listed id consumes the event.
          _evt.consume();
        }
      }
    }
  }
}

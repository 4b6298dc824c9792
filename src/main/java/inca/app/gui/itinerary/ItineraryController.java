/*
 * Drives the route-instruction display during navigation. It keeps the step list's selection, the
 * view's instruction text, the carousel data and app.guideX, guideY and guideIndex in step with
 * the route and the position fix. app.listMode switches between following the current step and
 * browsing the list with a selection, and finished, showing and paused record the session state.
 * Entering list mode schedules a timer whose callback returns to following once the clock has
 * moved more than 20 steps. poll reads the fix and raises two prompts whose commands come back
 * through onCommand.
 */
package inca.app.gui.itinerary;

import app.core.cell.CellInfo;

import app.core.io.Filter;
import app.core.io.IncaTimer;
import app.core.io.TimerNode;

import app.lookup.SegmentMath;
import app.lookup.StringTable;

import app.map.TileCache;

import app.route.RouteWalker;

import app.ui.layout.BorderedWidget;
import app.ui.layout.DialogScreen;
import app.ui.layout.ScreenStack;
import app.carousel.Carousel;
import app.ui.TextArea;

import app.ui.widget.Command;
import app.ui.widget.event.ActionHandler;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.CommandListener;
import app.ui.widget.model.ItemModel;

import inca.app.PolarisApp;
import inca.app.addressbook.AppSettings;
import inca.app.gui.map.MapCursor;
import inca.app.gui.map.MapView;
import inca.connection.Packet;
import inca.connection.RouteResult;

public final class ItineraryController 
implements Filter, CommandListener, ActionHandler
{
  /**
   * confirmEventId belongs to the route-start dialog. cancelEventId and timeoutEventId are the two
   * buttons of the route-ready prompt: onCommand finishes on the first and dismisses on the
   * second.
   */
  private final int confirmEventId;
  private final int cancelEventId;
  private final int timeoutEventId;

  private ItineraryView view;
  private PolarisApp app;
  /**
   * The main channel's segment stack, holding RouteResult items; its selected index is the step
   * being browsed.
   */
  public ItemModel list;
  private MapCursor renderer;
  private Carousel navigator;
  private Packet infoBuffer;
  /**
   * Reused as the buffer argument of resolvePacked on every guide-point update.
   */
  private int[] scratch;

  /**
   * Last packet type seen by onInput; -1 makes the next packet count as new.
   */
  public byte lastIndex;
  public boolean suspended;
  public boolean pendingLoad;
  public boolean showing;
  /**
   * finished, showing and paused are always set together by activate, suspend and resetToShowing,
   * so exactly one of them is true.
   */
  public boolean finished;
  public boolean paused;
  private TimerNode timerTask;
  private int startTime;

  /**
   * Cleared by beginLoad and set again by reset and finish. It decides whether unregisterListener
   * activates or returns to showing, and it holds back the route-ready prompt in poll.
   */
  public boolean initial = true;

  public boolean hasItems;
  /**
   * Set when the route-start dialog is shown; while it is true, poll returns at once.
   */
  public boolean starting;
  private boolean registered;
  /**
   * Records that onEmpty was sent, so onEmpty and onReady alternate instead of repeating on every
   * poll.
   */
  private boolean notified = false;

  public ItineraryController(PolarisApp app, ItineraryView view,
    MapCursor renderer, Carousel navigator, int localEvents,
    int serverEvents1, int serverEvents2)
  {
    this.app = app;
    this.view = view;
    this.renderer = renderer;
    this.navigator = navigator;

    // Command ids of the prompts raised by poll()
    confirmEventId = 1016;
    cancelEventId = 1017;
    timeoutEventId = 1018;

    renderer.mode = (byte) 1;
    lastIndex = -1;
    scratch = new int[2];
    infoBuffer = new Packet();
    list = this.app.navigation.mainChannel.segmentStack;
  }

  private void resetToShowing()
  {
    showing = true;
    finished = false;
    paused = false;
  }

  public final void activate()
  {
    finished = true;
    showing = false;
    paused = false;
  }

  public final void suspend()
  {
    finished = false;
    showing = false;
    paused = true;
  }

  /**
   * While suspended it ignores the argument and forces list mode on, resetting the selection to 0
   * only when list mode was off. Otherwise it acts only when the mode changes: entering schedules
   * the stale-selection timer (except in navigation mode 17) and may mark a pending load, while
   * leaving cancels the timer and calls reset(true).
   */
  public final void setSelecting(boolean selecting)
  {
    if (suspended)
    {
      if (!app.listMode)
      {
        list.setSelectedIndex(0);
      }
      app.listMode = true;
      return;
    }
    if (app.listMode != selecting)
    {
      app.listMode = selecting;
      if (selecting)
      {
        list.setSelectedIndex(0);
        if (!suspended)
        {
          if (app.navigationMode != 17)
          {
            scheduleTimer();
          }
          if (!pendingLoad)
          {
            pendingLoad = !app.navigation.mainChannel.routeLine.isReady();
          }
        }
      }
      else
      {
        if (!suspended && app.navigationMode != 17)
        {
          IncaTimer.cancel(timerTask);
        }
        // reset calls setSelecting(false) again, but listMode is already false by then, so that
        // call changes nothing and the recursion stops.
        reset(true);
      }
    }
  }

  /**
   * Returns to the home view with list mode off and lastIndex set to -1, so the following onInput
   * treats the current config packet as new and sets all its flags. With list true the selection
   * also moves to the first step.
   */
  public final void reset(boolean list)
  {
    initial = true;
    view.onOpen();
    setSelecting(false);
    app.showView(app.getHomeView(true), (byte) 2);
    if (list)
    {
      this.list.setSelectedIndex(0);
    }
    lastIndex = -1;
    onInput(app.navigation.config);
    updateView(true);
  }

  /**
   * Anchors the app to the selected step's timestamp. When following (neither list mode nor
   * suspended) the view shows step 0's text; otherwise it shows the selected step and fills
   * infoBuffer for the carousel, or clears the buffer's text when the list is empty. flag only
   * controls whether the cursor location is reselected in list mode.
   */
  public final void updateView(boolean flag)
  {
    int count;
    if ((count = list.getSize()) > 0)
    {
      int i = list.getSelectedIndex();
      RouteResult result = (RouteResult) list.getItem(i);
      app.setAnchor(result.timestamp);
      if (flag && app.listMode)
      {
        app.selectLocation(app.cursorLocation, (byte) 1, false);
      }
    }
    // In follow mode with an empty list, the instruction is left as it was.
    if (!app.listMode && !suspended)
    {
      if (count > 0)
      {
        RouteResult result = (RouteResult) list.getItem(0);
        view.setInstruction(result.text);
      }
    }
    else
    {
      String textMsg = null;
      int tpe = 0;
      if (count > 0)
      {
        int i = list.getSelectedIndex();
        RouteResult result = (RouteResult) list.getItem(i);
        textMsg = result.text;
        if (navigator != null)
        {
          infoBuffer.setIndex(result.distance);
          infoBuffer.setRange(result.kind, -1);
          infoBuffer.setCount(result.flag);
          infoBuffer.setLength(result.duration);
        }
      }
      else
      {
        infoBuffer.setText((String) null);
      }
      view.setInstruction(textMsg);
      if (navigator != null)
      {
        navigator.forwardData(infoBuffer);
      }
    }
    view.refresh();
  }

  /**
   * A packet of a new type gets all its flags set, so it is fully processed once. Outside list
   * mode, bit 0x8000 then moves the anchor to the packet's stamp.
   */
  public final void onInput(Packet packet)
  {
    if (lastIndex != packet.getType())
    {
      lastIndex = packet.getType();
      packet.setAllFlags(true);
    }
    int code = packet.getFlags();
    if (!app.listMode)
    {
      if ((code & 0x8000) != 0)
      {
        app.setAnchor(packet.getStamp());
      }
    }
  }

  /**
   * Cancelling before scheduling keeps at most one pending timer; startTime records the clock step
   * that isAccepted measures from.
   */
  public final void scheduleTimer()
  {
    IncaTimer.cancel(timerTask);
    timerTask = IncaTimer.schedule(timerTask, this, 10000);
    startTime = app.navigation.config.getStep();
  }

  /**
   * registered keeps the controller from being added to the list twice.
   */
  public final void registerListener()
  {
    MapView.debugFlag=true;
    if (!registered)
    {
      list.addListener(this);
      registered = true;
    }
  }

  /**
   * Activates if no load has begun since the last reset, otherwise returns to showing; then it
   * stops the timer and detaches from the list.
   */
  public final void unregisterListener(boolean flag)
  {
    MapView.debugFlag=false;
    if (initial)
    {
      activate();
    }
    else
    {
      resetToShowing();
    }
    IncaTimer.cancel(timerTask);
    list.removeListener(this);
    registered = false;
  }

  /**
   * Clears the guide point, then, in list or suspended mode with a non-empty list, sets it for the
   * selected step unless its kind is 23 or its stepIndex is 0. The search radius is 60 times the
   * pixel scale at the step's reprojected distance and the current zoom. guideX is the high word
   * of the packed result and guideY its low int.
   */
  public final void updateCoordinates()
  {
    app.guideX = 0;
    app.guideY = 0;
    app.guideIndex = -1;
    if ((app.listMode || suspended) && list.getSize() > 0)
    {
      int i = list.getSelectedIndex();
      RouteResult result = (RouteResult) list.getItem(i);
      if (result.kind != 23 && result.stepIndex != 0)
      {
        long value = RouteWalker.reprojectPacked(result.timestamp);
        int distance = (int) value;
        int creature = (int) (60L * SegmentMath.pixelScale(distance, 
          renderer.getZoom()));
        int[] cps = app.navigation.mainChannel.routeTracker.locate(result.stepIndex,
          0, creature);
        value = app.navigation.mainChannel.routeTracker.resolvePacked(cps[0], cps[1], scratch);
        app.guideX = RouteWalker.highWord(value);
        app.guideY = (int) value;
        app.guideIndex = cps[2];
      }
    }
  }

  public final void finish()
  {
    initial = true;
    reset(false);
    pendingLoad = false;
    view.onFinish();
  }

  /**
   * pendingLoad becomes true only if the route line is not ready yet, and is never cleared here;
   * poll offers the route-ready prompt once the line is ready.
   */
  public final void beginLoad(boolean list)
  {
    if ((list || initial) && !pendingLoad)
    {
      pendingLoad = !app.navigation.mainChannel.routeLine.isReady();
    }
    view.onBeginLoad();
    initial = false;
  }

  /**
   * Before the route has started, in navigation modes 13 to 15, it only looks for a session fix
   * and raises the start dialog when the mode's AppSettings flag is on, no overlay is shown and
   * the fix lies inside the navigation area. In every other case it reads the fix, tracks the
   * empty and ready notices, may raise the route-ready prompt, refreshes the guide point in follow
   * mode and passes the fix to setCellInfo.
   */
  public final void poll()
  {
    CellInfo message;
    boolean flag;
    
    if (starting)
    {
      return;
    }

    if (!app.routeStarted)
    {
      if (app.navigationMode == 15
        || app.navigationMode == 14
        || app.navigationMode == 13)
      {
        message = app.navigation.fetchSessionBuffer();

        if (message == null)
        {
          return;
        }

        if (ScreenStack.hasOverlay())
        {
          flag = false;
        }
        else
        {
          if (app.navigationMode == 15)
          {
            flag = AppSettings.loggedIn;
          }
          else if (app.navigationMode == 14)
          {
            flag = AppSettings.offlineMode;
          }
          else if (app.navigationMode == 13)
          {
            flag = AppSettings.hasUpdates;
          }
          else
          {
            flag = false;
          }
        }

        if (flag && app.navigation.containsPoint(message.latitude, message.longitude))
        {
          // Setting routeStarted and starting before showing the dialog keeps later polls from
          // raising a second one.
          app.routeStarted = true;
          starting = true;
          Command confirmCommand = new Command(
            StringTable.get(24), confirmEventId);
          TextArea messageBox = new TextArea(StringTable.get(132), 2);
          messageBox.setReadOnly(true);
          messageBox.setGrowByContent(false);
          DialogScreen dialog = new DialogScreen(messageBox,
            confirmCommand, DialogScreen.upButton);
          dialog.setCommandListener(this);
          dialog.show();
        }
        return;
      }
    }

    if (app.navigation.isActive())
    {
      message = app.positionEngine.getFix(10000);
    }
    else
    {
      message = app.positionEngine.getFixWithin(10000, false);
    }

    if (hasItems != (message != null))
    {
      hasItems = (message != null);
    }

    // A separate getFixWithin(10000, true) check drives the empty and ready notices, independent
    // of the fix passed to setCellInfo.
    if (app.positionEngine.getFixWithin(10000, true) == null)
    {
      // onEmpty is sent only in navigation mode 11.
      if (app.navigationMode == 11 && !notified)
      {
        view.onEmpty();
        notified = true;
      }
    }
    else
    {
      if (notified)
      {
        view.onReady();
        notified = false;
      }

      if (!suspended && !app.listMode)
      {
        if (app.navigation.mainChannel.isOffRoute())
        {
          updateView(false);
        }

        // The prompt appears once per pending load: only after beginLoad has cleared initial, with
        // no overlay open and the route line ready. pendingLoad is then cleared at once.
        if (pendingLoad && !initial && !ScreenStack.hasOverlay()
          && app.navigation.mainChannel.routeLine.isReady())
        {
          BorderedWidget confirm = new BorderedWidget(
            StringTable.get(24), cancelEventId);
          confirm.setStyleHandler(this);
          BorderedWidget cancel = new BorderedWidget(
            StringTable.get(25), timeoutEventId);
          cancel.setStyleHandler(this);
          DialogScreen dialog = new DialogScreen(StringTable.get(133),
            confirm, cancel);
          dialog.setCommandListener(this);
          dialog.show();
          pendingLoad = false;
        }
      }
    }

    if (!app.listMode)
    {
      onInput(app.navigation.config);
      app.guideX = 0;
      app.guideY = 0;
      app.guideIndex = -1;
      if (app.navigation.state.status == 1
        || app.navigation.state.status == 4)
      {
        // Same guide-point computation as updateCoordinates, but taken from the live navigation
        // state including its offset, and only for status 1 or 4.
        int distance = app.navigation.state.latitude;
        int stepIndex = app.navigation.state.index;
        int offset = app.navigation.state.offset;
        int creature = (int) (60L * SegmentMath.pixelScale(distance,
          renderer.getZoom()));
        int[] cps = app.navigation.mainChannel.routeTracker.locate(stepIndex,
          offset, creature);
        long value = app.navigation.mainChannel.routeTracker.resolvePacked(cps[0], cps[1],
          scratch);
        app.guideX = RouteWalker.highWord(value);
        app.guideY = (int) value;
        app.guideIndex = cps[2];
      }
    }

    app.setCellInfo(message);
  }

  /**
   * flag true moves down: in list mode it advances unless already on the last step (count 3, index
   * 2 gives canMove false), and outside list mode it enters list mode at step 0. flag false moves
   * up, and from step 0 it leaves list mode. When canMove is false, updateView does not reselect
   * the cursor location.
   */
  public final void move(boolean flag)
  {
    int i = list.getSelectedIndex();
    int count = list.getSize();
    boolean canMove = true;
    if (flag)
    {
      if (app.listMode)
      {
        if (i < count - 1)
        {
          list.setSelectedIndex(i + 1);
        }
        else
        {
          canMove = false;
        }
      }
      else
      {
        setSelecting(true);
      }
    }
    else
    {
      if (app.listMode)
      {
        if (i > 0)
        {
          list.setSelectedIndex(i - 1);
        }
        else
        {
          setSelecting(false);
          canMove = false;
        }
      }
    }
    updateCoordinates();
    updateView(canMove);
  }

  // Timer callback: resets the list once the selection has gone stale.
  public final boolean isAccepted(int id)
  {
    int age;
    // Resets once the current clock exceeds startTime by more than 20; returns false only then.
    if ((age = app.navigation.config.getStep() - startTime) > 20)
    {
      // reset also leaves list mode and moves the selection back to the first step.
      reset(true);
      return false;
    }
    return true;
  }

  /**
   * id 1 ends browsing and clears any pending load; id 0 refreshes the view and marks a load as
   * pending so poll may prompt. Other ids are ignored.
   */
  public final void onItemsChanged(int id, int id2)
  {
    if (id == 1)
    {
      setSelecting(false);
      updateCoordinates();
      updateView(true);
      pendingLoad = false;
      return;
    }
    if (id == 0)
    {
      updateView(true);
      pendingLoad = true;
      return;
    }
  }

  /**
   * Ids other than the three prompt ids are left unconsumed.
   */
  public final void onCommand(CommandEvent event)
  {
    if (event.isConsumed())
    {
      return;
    }
    int id;
    if ((id = event.getCommand().getId()) == confirmEventId)
    {
      ScreenStack.hideOverlay();
      // finished is set only when TileCache.handleSoftKey returns true; the event is consumed
      // either way.
      if (TileCache.handleSoftKey(app))
      {
        finished = true;
      }
      event.consume();
      return;
    }
    else if (id == cancelEventId)
    {
      ScreenStack.hideOverlay();
      finish();
      event.consume();
      return;
    }
    else if (id == timeoutEventId)
    {
      // On dismiss it suspends in list mode, returns to showing once a load has begun, and
      // otherwise leaves the state as it was.
      pendingLoad = false;
      if (app.listMode)
      {
        suspend();
      }
      else if (!initial)
      {
        resetToShowing();
      }
      ScreenStack.hideOverlay();
      event.consume();
      return;
    }
  }
}

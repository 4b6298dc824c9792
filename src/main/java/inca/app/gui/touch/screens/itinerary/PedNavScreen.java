/*
 * Runs the pedestrian navigation map screen and serves as the view of an ItineraryController,
 * which it creates and drives. The screen lays an instruction panel under the header, adds a
 * portrait header or landscape side buttons, and offers an options pop-up that closes itself on a
 * timer. onCommand routes button ids to the menu, mute, stop and itinerary-switch actions, and
 * nextIndex positions the instruction, find-me, tooltip and pop-up layers during layout. onResumed
 * activates and registers the controller and restores its list and route state; onPause and
 * onUnload unregister it. Controller callbacks such as onReady, onEmpty, onBeginLoad, onFinish and
 * refresh set the panel's visibility, manual mode and prev/next arrows.
 */
package inca.app.gui.touch.screens.itinerary;

import app.core.io.IncaTimer;
import app.core.io.TimerNode;
import app.location2.LocationItem;
import app.lookup.BitmapCache;
import app.lookup.StringTable;
import inca.app.PolarisApp;
import inca.app.resources.AppConfigProvider;
import inca.app.gui.itinerary.ItineraryController;
import inca.app.gui.itinerary.ItineraryView;
import inca.app.gui.map.MapPlacement;
import inca.app.gui.touch.screens.MapScreen;
import inca.app.gui.touch.screens.cameraReport.BackgroundPanel;
import app.ui.widget.Command;
import app.ui.widget.Dispatcher;
import app.ui.widget.Panel;
import app.ui.widget.style.ConfigStore;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.event.Movable;
import app.ui.widget.layout.BorderLayout;
import app.ui.layout.AlternatingCommand;
import app.ui.layout.BorderedWidget;
import app.ui.layout.CenterLayout;
import app.ui.layout.HeaderContainer;
import app.ui.layout.LayersContainer;
import app.ui.layout.ScreenStack;
import app.ui.layout.Tooltip;
import app.ui.layout.Widget;
import app.carousel.Carousel;
import app.screen.UiFactory;
import app.ui.layout2.DirectionalItem;
import app.ui.TextArea;

public class PedNavScreen extends MapScreen implements Movable, ItineraryView {
   private PedInstructionPanel instructionView;
   Panel instructionLayer;
   private Panel westSwitchLayer;
   private Panel eastSwitchLayer;
   private BorderedWidget optionsButton;
   /**
    * Rebuilt by buildOptionsMenu each time command 1012 opens it and set to null by
    * hideOptionsMenu, so nextIndex only positions the pop-up while a menu exists.
    */
   private BackgroundPanel optionsMenu;
   /**
    * Read once per screen from ConfigStore and used as the delay when the options menu's
    * auto-close timer is scheduled.
    */
   private final int optionsMenuTimeout = ConfigStore.getInstance().getInt("NavScreenChocolateOptionsMenuTimeout", null);
   /**
    * Pending auto-close timer of the open options menu; isAccepted compares its id with the firing
    * timer's id, and handled commands other than opening the menu cancel it.
    */
   private TimerNode optionsMenuTimer;
   private Command switchButton;
   private BorderedWidget soundButton;
   private BorderedWidget muteButton;
   private AlternatingCommand muteToggle;
   private Command stopButton;
   private Command callButton;
   /**
    * Shared with the rest of the screen through its public fields (suspended, paused, showing,
    * finished, initial, list), which this class reads and writes directly.
    */
   ItineraryController routeController;

   /**
    * Order matters: the options button, instruction layer and switch command must exist before
    * positionWhereTo, which puts them in the header or side layers, and the mute, sound, call and
    * stop buttons must exist before buildOptionsMenu.
    */
   public PedNavScreen() {
      super(PolarisApp.instance, 530);
      this.optionsButton = new BorderedWidget((String)null, 1012);
      this.optionsButton.setStyleHandler(this);
      Carousel pedCarousel;
      this.setCarousel(pedCarousel = new Carousel("pedNav", AppConfigProvider.getInstance().getConfig().getWidgetSet("pedNav"), this, super.app, super.app.carouselStore));
      super.mapComponent.setMode((byte)2, false);
      this.routeController = new ItineraryController(super.app, this, super.mapComponent, pedCarousel, 1016, 1017, 1018);
      this.routeController.setSelecting(false);
      // Registers the screen on the controller's list, which lets onSelectionChanged expand the
      // instructions.
      this.routeController.list.addListener(this);
      this.instructionView = new PedInstructionPanel(this);
      this.instructionLayer = new Panel(new BorderLayout());
      this.instructionLayer.setName("InstLayerCont");
      this.instructionLayer.addNamed("Center", this.instructionView);
      this.addToCenter("PedInstruction", this.instructionLayer);
      this.switchButton = new Command((String)null, 1008);
      this.positionWhereTo();
      this.muteButton = new BorderedWidget(StringTable.get(66), BitmapCache.getBitmap("/i/menus/mi_mute.png"), 1014);
      this.soundButton = new BorderedWidget(StringTable.get(65), BitmapCache.getBitmap("/i/menus/mi_sound.png"), 1014);
      // Both buttons carry id 1014, so either one reaches the same mute branch in onCommand;
      // toggle with the current mute state selects which of the pair is active.
      this.muteToggle = new AlternatingCommand(1014, this.soundButton, this.muteButton);
      this.stopButton = new Command(StringTable.get(58), BitmapCache.getBitmap("/i/menus/mi_stop_navigation.png"), 1015);
      this.callButton = new Command(StringTable.get(16), BitmapCache.getBitmap("/i/menus/mi_call.png"), 100072);
      this.muteToggle.toggle(super.app.guidance.isMuted());
      // These three commands come off the screen's own command set; buildOptionsMenu offers them
      // as options-menu entries instead.
      this.removeCommand(this.muteToggle);
      this.removeCommand(this.callButton);
      this.removeCommand(this.stopButton);
      this.buildOptionsMenu();
   }

   /**
    * Creates a new menu on every call and replaces the previous one. Its close button sends id
    * 1013, which hides the menu. Only one of the sound and mute buttons is added, matching the
    * guidance's current mute state.
    */
   private void buildOptionsMenu() {
      DirectionalItem closeButton;
      (closeButton = new DirectionalItem(new Command((String)null, 1013), this, "PedNavScreenOptionsCloseBtn")).addItem(2, StringTable.get(207), 1);
      this.optionsMenu = new BackgroundPanel("NavScreenChocolateOptionsMenu", 2, 2, closeButton);
      UiFactory factory = UiFactory.getInstance2();
      if (super.app.guidance.isMuted()) {
         this.optionsMenu.addOption(this, factory, this.muteButton, "/i/navopt/navopt_mute_icon.png");
      } else {
         this.optionsMenu.addOption(this, factory, this.soundButton, "/i/navopt/navopt_unmute_icon.png");
      }

      this.optionsMenu.addOption(this, factory, this.callButton, "/i/navopt/navopt_call_icon.png");
      this.optionsMenu.addOption(this, factory, this.stopButton, "/i/navopt/navopt_stop_icon.png");
      // A new switch-app command is made on each build and is also kept only as a menu entry.
      Command switchAppButton = new Command(StringTable.get(18), 100063);
      this.removeCommand(switchAppButton);
      this.optionsMenu.addOption(this, factory, switchAppButton, "/i/navopt/navopt_switch_app_icon.png");
   }

   /**
    * The names include the layers that nextIndex and the constructor look up or fill by name, such
    * as PedInstruction, FindMeBtn, Tooltip and PopUp.
    */
   protected final String[] getKeyLabels() {
      return new String[]{"Center", "Map", "FindMeBtn", "BackToRouteBtn", "ZoomBtn", "Widget", "PedInstruction",
            "Header", "Carousel", "CarouselOpener", "Tooltip", "Bubble", "Banner", "Notification", "PopUp",
            "Dialog", "CustLayer"};
   }

   /**
    * Returns the mask of layers that still need layout. Layers positioned here have their bits
    * cleared from updateSelect. The anchored widget's bit is set when the top margin changes. The result
    * is then ANDed with the superclass mask. Bit n is the layer at index n in getCenter().
    */
   public final int nextIndex(Panel container, int updateSelect, int layoutSelect) {
      int superMask = super.nextIndex(container, updateSelect, layoutSelect);
      int remaining = updateSelect;
      LayersContainer center = this.getCenter();
      Tooltip currentTooltip = this.getTooltip();
      int popUpIdx = center.getLayerIndex("PopUp");
      int tooltipIdx = center.getLayerIndex("Tooltip");
      int findMeIdx = center.getLayerIndex("FindMeBtn");
      int instructionIdx = center.getLayerIndex("PedInstruction");
      center.getLayerIndex("BackToRouteBtn");
      // The tooltip and pop-up are tested against layoutSelect, while find-me and instructions are tested
      // against updateSelect.
      boolean tooltipDirty = currentTooltip != null && (layoutSelect & (1 << tooltipIdx)) != 0;
      boolean findMeDirty = this.findMeButton != null && (updateSelect & (1 << findMeIdx)) != 0;
      boolean instructionDirty = this.instructionLayer != null && (updateSelect & 1 << instructionIdx) != 0;
      int instructionTop = 0;
      HeaderContainer headerContainer = this.getHeader(false);
      if (headerContainer != null) {
         // The instruction layer starts where the header's bar ends inside the header: with top 0,
         // height 80 and bar height 50, instructionTop is 30.
         instructionTop = headerContainer.getTop() + headerContainer.getHeight() - headerContainer.getBarHeight();
      }

      int instructionHeight = 0;
      boolean needsLayout;
      // The instruction layer is measured even when only find-me is pending, because find-me's
      // offset depends on its height instructionHeight.
      if (instructionDirty || findMeDirty) {
         // The instruction layer is placed here, so its bit is removed from the pending mask.
         remaining &= ~(1 << instructionIdx);
         this.instructionLayer.setY(instructionTop);
         instructionHeight = this.instructionLayer.getPreferredSize().getHeight();
         this.instructionLayer.setX(this.getX());
         this.instructionLayer.setSize(this.instructionLayer.getSize());
         // The margin changes only when the measured height differs. A widget whose anchor has bit
         // 2 then gets its bit set so it is laid out again: with margin 0, height 120 and the
         // widget at child index 5, the mask gains 32.
         if (super.widgetMargins[0] != instructionHeight) {
            super.widgetMargins[0] = instructionHeight;
            needsLayout = false;
            Widget currentWidget;
            if ((currentWidget = this.getWidget()) != null && (currentWidget.getAnchor() & 2) != 0) {
               needsLayout = true;
            }

            // When no anchored widget exists, 0 is ORed in, and indexOfChild is never called with
            // a null widget.
            remaining |= (needsLayout ? 1 << container.indexOfChild(currentWidget) : 0);
         }
      }

      if (findMeDirty) {
         remaining &= ~(1 << findMeIdx);
         // The find-me button sits just below the instructions: with instructionTop 30 and
         // instructionHeight 120, its offset is 150.
         this.findMeButton.setOffsetY(instructionHeight + instructionTop);
      }

      // Only a tooltip whose width reads 1 is moved. If neither the instructions nor find-me were
      // dirty, instructionHeight is still 0 and the tooltip goes to instructionTop alone. Its bit
      // stays in the mask.
      if (tooltipDirty && currentTooltip.getWidth() == 1) {
         currentTooltip.setOffsetY(instructionHeight + instructionTop);
         needsLayout = false;
         Widget currentWidget;
         if ((currentWidget = this.getWidget()) != null && (currentWidget.getAnchor() & 2) != 0) {
            needsLayout = true;
         }

         remaining |= (needsLayout ? 1 << container.indexOfChild(currentWidget) : 0);
      }

      // The options pop-up is pinned to the screen's own origin with zero offsets, and its bit is
      // removed from the mask.
      needsLayout = this.optionsMenu != null && (layoutSelect & (1 << popUpIdx)) != 0;
      if (needsLayout) {
         this.optionsMenu.setX(this.getX());
         this.optionsMenu.setY(this.getY());
         this.optionsMenu.setOffsetX(0);
         this.optionsMenu.setOffsetY(0);
         remaining &= ~(1 << popUpIdx);
      }

      // A layer stays pending only if it is still set here and the superclass also reports it.
      return remaining & superMask;
   }

   /**
    * After the superclass resizes, the header or side buttons are rebuilt for the new orientation,
    * and the instruction panel is told the new size.
    */
   public final void updateSize(int newWidth, int newHeight) {
      super.updateSize(newWidth, newHeight);
      this.positionWhereTo();
      this.instructionView.updateOrientation(newWidth, newHeight);
   }

   public final boolean selectPlace(LocationItem place, boolean pressed) {
      // Only when pressed is false are the instructions expanded, and a reload happens only for a
      // non-null place.
      if (!pressed) {
         this.instructionView.onExpand();
         if (place != null) {
            this.routeController.beginLoad(false);
         }
      }

      return super.selectPlace(place, pressed);
   }

   /**
    * Whenever the route is active, the controller is not suspended and the navigation mode is not
    * 17, each key release reschedules the controller's timer; onPointerPressed applies the same
    * rule to touches.
    */
   public final void dispatchKeyReleased(int keyCode) {
      super.dispatchKeyReleased(keyCode);
      if (super.app.routeActive && !this.routeController.suspended && super.app.navigationMode != 17) {
         this.routeController.scheduleTimer();
      }

   }

   /**
    * Once the map stops following the position (for example after a drag), the itinerary is
    * reloaded without the flag that onResumed passes.
    */
   public final void stopFollowing() {
      super.stopFollowing();
      this.routeController.beginLoad(false);
   }

   public final void onPointerPressed(int pointerX, int pointerY) {
      super.onPointerPressed(pointerX, pointerY);
      if (super.app.routeActive && !this.routeController.suspended && super.app.navigationMode != 17) {
         this.routeController.scheduleTimer();
      }

   }

   /**
    * In portrait, builds a header with a back button bound to switchButton, a map/list switch bar
    * sending 1010, and the options button, then removes any landscape side layers. In landscape,
    * the header is null with mode 0, and hidden west and east panels inside the instruction layer
    * carry the switch and options buttons.
    */
   private void positionWhereTo() {
      Panel headerBar = null;
      int headerMode = this.isPortrait() ? 1 : 0;
      if (this.isPortrait()) {
         headerBar = new Panel(new CenterLayout());
         UiFactory.getInstance2().updateHeader(headerBar, this.interactive);
         Panel switchBar = UiFactory.getInstance2().createSwitchBar(null, new Command((String)null, 1010), "MapSwitchBtn", "ListSwitchBtn", this, false);
         headerBar.addNamed("West", UiFactory.getInstance2().createBackButtonFor(this.switchButton, this, this.interactive));
         headerBar.addNamed("CenterNoStretch", switchBar);
         headerBar.addNamed("East", UiFactory.getInstance2().createOptionsButton(this.optionsButton, null, this.interactive));
      }

      this.setHeader(headerBar, (byte)headerMode);
      // Runs on every call, in both orientations, so the switch command is present after each
      // orientation change.
      this.addCommand(this.switchButton);
      if (this.isPortrait()) {
         if (this.westSwitchLayer != null) {
            this.instructionLayer.removeComponent(this.westSwitchLayer);
            this.westSwitchLayer = null;
         }

         if (this.eastSwitchLayer != null) {
            this.instructionLayer.removeComponent(this.eastSwitchLayer);
            this.eastSwitchLayer = null;
         }

      } else {
         DirectionalItem sideButton = new DirectionalItem(new Command((String)null, 1010), this, "PedVerticalSwitchBtn");
         TextArea mapLabel = new TextArea(StringTable.get(61));
         mapLabel.setRows(6);
         // Each label is half as wide as the side button is tall: a preferred height of 200 gives
         // labels 100 wide.
         mapLabel.setPreferredWidth(sideButton.getPreferredSize().getHeight() / 2);
         TextArea itineraryLabel = new TextArea(StringTable.get(651));
         itineraryLabel.setRows(6);
         itineraryLabel.setPreferredWidth(sideButton.getPreferredSize().getHeight() / 2);
         sideButton.addComponent(0, mapLabel);
         sideButton.addComponent(1, itineraryLabel);
         this.westSwitchLayer = new Panel(new BorderLayout());
         this.westSwitchLayer.setVisible(false);
         this.westSwitchLayer.addNamed("North", sideButton);
         this.instructionLayer.addNamed("West", this.westSwitchLayer);
         this.eastSwitchLayer = new Panel(new BorderLayout());
         this.eastSwitchLayer.setVisible(false);
         (sideButton = new DirectionalItem(this.optionsButton, null, "TopBarOptionsBtnPedLandscape")).addNamedItem(3);
         this.eastSwitchLayer.addNamed("North", sideButton);
         this.instructionLayer.addNamed("East", this.eastSwitchLayer);
      }
   }

   /**
    * Command 100051 finishes the controller before the superclass sees the event, so this happens
    * even when the superclass consumes it. If the superclass consumes the event, the menu is
    * closed. Otherwise each handled id ends with timer cleanup and consumption, and 100006 and
    * unknown ids return unconsumed.
    */
   public final void onCommand(CommandEvent event) {
      int commandId = event.getCommand().getId();
      boolean menuOpened = false;
      if (commandId == 100051) {
         this.routeController.finish();
      }

      super.onCommand(event);
      if (event.isConsumed()) {
         IncaTimer.cancel(this.optionsMenuTimer);
         this.hideOptionsMenu();
      } else {
         switch (commandId) {
            case 1008:
               this.app.confirmStopNavigation(true);
               break;
            case 1009:
               break;
            case 1010:
               ((RouteItineraryScreen)super.app.getScreen(536)).setSelectCommand(this.optionsButton);
               break;
            case 1011:
               this.dismissBubble(true, true);
               this.routeController.registerListener();
               this.setInstructionVisible(true);
               break;
            case 1012:
               // The menu is rebuilt because hideOptionsMenu drops the old one and the mute state
               // may have changed since it was built.
               this.buildOptionsMenu();
               ScreenStack.getCurrent().setPopUp(this.optionsMenu);
               // The returned node's id is the one isAccepted matches when the timeout fires.
               this.optionsMenuTimer = IncaTimer.schedule(-1, this, this.optionsMenuTimeout);
               // This keeps the new timer alive past the cancellation after the switch.
               menuOpened = true;
               break;
            case 1013:
               this.hideOptionsMenu();
               break;
            case 1014:
               this.hideOptionsMenu();
               // The menu closes before mute flips; the next opening rebuilds it, showing the
               // other button of the pair.
               super.app.guidance.toggleMute();
               break;
            case 1015:
               this.hideOptionsMenu();
               super.app.confirmStopNavigation(true);
               break;
            case 100006:
               // Returns before consumption, so the event stays unconsumed for later handlers.
               super.app.quitRequested = true;
               return;
            default:
               return;
         }

         if (!menuOpened) {
            IncaTimer.cancel(this.optionsMenuTimer);
            this.optionsMenuTimer = null;
         }

         event.consume();
      }
   }

   /**
    * Does nothing when no menu exists. Otherwise it clears the pop-up, drops the menu and sends
    * command 100095 to the current screen.
    */
   private void hideOptionsMenu() {
      if (this.optionsMenu != null) {
         ScreenStack.getCurrent().clearPopUp();
         this.optionsMenu = null;
         ScreenStack.getCurrent().onCommand(new CommandEvent(new Command((String)null, 100095)));
      }

   }

   /**
    * Closes the pop-up only when the firing timer is the menu's own timer, and always reports
    * false.
    */
   public final boolean isAccepted(int timerId) {
      if (this.optionsMenuTimer != null) {
         if (this.optionsMenuTimer.id == timerId) {
            this.clearPopUp();
         }
      }

      return false;
   }

   public final void onResumed() {
      this.routeController.activate();
      // The itinerary is built in the background: its rows reach the instruction panel as they come.
      this.routeController.registerListener();
      // A finished, unpaused controller is re-armed, and reset runs only when initial was still
      // false, which also sets it to true.
      if (this.routeController.finished && !this.routeController.paused) {
         this.routeController.finished = false;
         if (!this.routeController.initial) {
            this.routeController.initial = true;
            this.routeController.reset(false);
         }
      }

      LocationItem place = null;
      // When the controller is not showing, its per-visit state is cleared. It counts as suspended
      // in navigation modes 13, 14 and 15.
      if (!this.routeController.showing) {
         this.routeController.hasItems = false;
         this.routeController.suspended = super.app.navigationMode == 14 || super.app.navigationMode == 15 || super.app.navigationMode == 13;
         this.routeController.starting = false;
         this.routeController.lastIndex = -1;
         int listIndex;
         if (this.routeController.paused) {
            listIndex = this.routeController.list.getIndex();
            // A paused controller restores its list position. The route counts as active only at
            // index 0, and any other index puts the controller in selecting mode.
            super.app.routeActive = listIndex == 0;
            boolean selecting = listIndex != 0;
            this.routeController.setSelecting(selecting);
            this.routeController.list.setIndex(listIndex);
            this.routeController.initial = true;
            this.routeController.pendingLoad = false;
            this.setInstructionVisible(true);
         } else {
            if (!this.routeController.suspended) {
               // The address-book entry is used only when not suspended, with the cursor location
               // as the fallback. The placement uses mode 1 when suspended and 2 otherwise.
               place = super.app.addressBook.currentEntry;
            }

            if (place == null) {
               place = super.app.cursorLocation;
            }

            MapPlacement placement = new MapPlacement(place, 0, this.routeController.suspended ? (byte)1 : 2);
            // Placed at once: a scrolled placement's ticks would count as a drag (stopFollowing), hiding the instructions.
            super.app.applyPlacement(placement, true);
         }
      }

      // Sets the state remembered for going back, by navigation mode: 14 gives 34, 15 gives 42, 17
      // gives 45, and 11, 12, 13 and all others give 41.
      switch (super.app.navigationMode) {
         case 11:
            super.previousState = 41;
            break;
         case 12:
         case 13:
         default:
            super.previousState = 41;
            break;
         case 14:
            super.previousState = 34;
            break;
         case 15:
            super.previousState = 42;
            break;
         case 17:
            super.previousState = 45;
      }

      // The superclass resumes only after previousState is set and the map placement above has
      // been applied.
      super.onResumed();
      if (this.routeController.paused) {
         this.routeController.updateCoordinates();
         this.routeController.updateView(true);
      } else if (!this.routeController.showing) {
         // With no active route in mode 11, the map is re-placed on the address-book entry, and
         // the list returns to its first row.
         if (!super.app.routeActive) {
            if (super.app.navigationMode == 11) {
               super.app.applyPlacement(new MapPlacement(super.app.addressBook.currentEntry, 0, (byte)2));
            }

            this.routeController.list.setIndex(0);
         }

         // Outside a paused or showing state, routeActive follows suspended, and only a
         // non-suspended controller resets to the first row with selecting set to the app's list
         // mode.
         super.app.routeActive = this.routeController.suspended;
         if (!this.routeController.suspended) {
            this.routeController.list.setIndex(0);
            this.routeController.setSelecting(super.app.listMode);
         }

         this.routeController.updateView(true);
      } else {
         super.app.routeActive = this.routeController.suspended;
         this.routeController.beginLoad(true);
         // Cleared after one reload, so the next resume takes the non-showing branch.
         this.routeController.showing = false;
      }

      // The instruction panel is in manual mode exactly when the controller is suspended.
      this.instructionView.setManualMode(this.routeController.suspended);
   }

   public final void onPause() {
      this.routeController.unregisterListener(false);
      super.onPause();
   }

   /** A dropped screen's controller leaves the shared itinerary and its list mode (directions force it on). */
   public final void onUnload() {
      this.routeController.unregisterListener(false);
      super.app.listMode = false;
      super.onUnload();
   }

   /**
    * The carousel gets fresh distance data only when the controller already has items and
    * navigation is active.
    */
   public final void onAfterShow() {
      super.onAfterShow();
      this.routeController.poll();
      if (this.routeController.hasItems && super.app.navigation.isActive()) {
         this.updateDistance();
      }

   }

   public final void onReady() {
      this.onAttach();
      this.instructionView.setManualMode(false);
   }

   /**
    * With no itinerary rows, the panel switches to manual mode and a notification tooltip is
    * shown.
    */
   public final void onEmpty() {
      this.instructionView.setManualMode(true);
      this.setNotificationOwner(new Tooltip(this, StringTable.get(166), null, false, 1, 0));
   }

   public final void onOpen() {
      this.dismissBubble(true, true);
   }

   public final void onFinish() {
      this.setInstructionVisible(true);
   }

   public final void onBeginLoad() {
      this.setInstructionVisible(false);
   }

   /**
    * The next arrow shows unless the last row is selected; the previous arrow shows past the first
    * row, or on any row while an unsuspended route is active. With 5 rows at index 4, next is
    * hidden; at index 0 with an active unsuspended route, previous is still shown.
    */
   public final void refresh() {
      boolean showNext = false;
      boolean showPrev = false;
      int itemCount = 0;
      if ((itemCount = this.routeController.list.getCount()) > 0) {
         showNext = this.routeController.list.getIndex() < itemCount - 1;
         showPrev = !this.routeController.suspended && super.app.routeActive || this.routeController.list.getIndex() > 0;
      }

      this.instructionView.setNextVisible(showNext);
      this.instructionView.setPrevVisible(showPrev);
      this.updateDistance();
   }

   /**
    * Outside list mode the carousel gets the live guidance packet (remaining distance and time);
    * in list mode the controller feeds it the selected row instead.
    */
   private void updateDistance() {
      Carousel c;
      if (!super.app.listMode && (c = this.getCarousel()) != null) {
         c.forwardData(super.app.navigation.config);
      }
   }

   /** Marks the instruction layer and, with findMe, the find-me button below it for layout. */
   final void setLayoutFlags(boolean instructions, boolean findMe) {
      if (instructions) {
         this.updateComponent(this.instructionLayer);
      }
      if (findMe && this.findMeButton != null) {
         this.updateComponent(this.findMeButton);
      }
   }

   public final void setInstruction(String instruction) {
      this.instructionView.setInstruction(instruction, false);
   }

   private void setInstructionVisible(boolean shown) {
      this.instructionView.setVisible(shown);
   }

   /**
    * Any change of the selected itinerary row expands the instructions.
    */
   public final void onSelectionChanged(int oldIndex, int newIndex) {
      this.instructionView.onExpand();
   }

   /**
    * The back action is turned into a press of the options button, which sends 1012 and opens the
    * options menu instead of running the default back handling.
    */
   public final void onTimerCancelled(int keyCode) {
      if (keyCode == Dispatcher.BACK_ACTION) {
         this.optionsButton.dispatch(new CommandEvent(this.optionsButton));
      } else {
         super.onTimerCancelled(keyCode);
      }
   }
}

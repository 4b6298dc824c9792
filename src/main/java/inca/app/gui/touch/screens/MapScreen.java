/*
 * Abstract touch screen that stacks a map layer with zoom buttons, an optional find-me button, a
 * place bubble or traffic details panel, and a where-to panel as named layers of the center
 * container. Selecting a place moves `state` forward: selectPlace builds the bubble,
 * showPendingBubble asks the map to make room through placeItem, and onMapMoveFinished adds and
 * positions the bubble once the map reports the move. nextIndex repositions each dirty layer from
 * the layer bitmask the superclass returns and turns header, tooltip, widget and opener sizes into
 * map offsets. Lifecycle callbacks register and unregister this screen as app controller and
 * cursor listener, and save and restore the app's current place across a pause. Toggling traffic
 * display starts a timer that polls the map's display level until a tooltip message can be shown.
 */
package inca.app.gui.touch.screens;

import app.core.cell.CellInfo;
import app.core.io.Controller;
import app.core.io.IncaTimer;
import app.core.io.TimerNode;
import app.location2.LocationItem;
import app.lookup.StringTable;
import app.route.RouteWalker;

import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.Dispatcher;
import app.ui.widget.Panel;
import app.ui.widget.style.ConfigStore;
import app.ui.widget.style.Style;
import app.ui.widget.event.CommandEvent;
import app.ui.widget.layout.BorderLayout;
import app.ui.widget.layout.FlowLayout;
import app.ui.widget.anim.Animated;
import app.ui.layout.HeaderContainer;
import app.ui.widget.KeyCodes;
import app.ui.layout.LayersContainer;
import app.ui.layout.Notification;
import app.ui.layout.StackLayout;
import app.ui.layout.Tooltip;
import app.ui.layout.Widget;
import app.text.callback.PenStateListener;
import app.carousel.Carousel;
import app.ui.layout2.DirectionalItem;
import ui.touch.TouchContainer;
import app.screen.UiFactory;
import app.ui.TextArea;

import inca.app.PolarisApp;
import inca.app.addressbook.AppSettings;
import inca.app.events.ActionListener;
import inca.app.gui.map.MapView;
import inca.app.gui.map.ZoomBar;
import inca.app.gui.touch.screens.cameraReport.Bubble;
import inca.app.gui.touch.screens.cameraReport.FindMeButton;
import inca.app.gui.touch.screens.cameraReport.TrafficBubble;
import inca.app.gui.touch.screens.map.MapListener;
import inca.app.gui.touch.screens.search.WhereToScreen;
import inca.navigation.map.TileManager;

public abstract class MapScreen extends TouchScreen implements Controller, PenStateListener, ActionListener {
   /**
    * Null after onUnload until onBeforeShow builds a new one, so several methods check it before
    * use.
    */
   protected MapListener mapComponent = null;
   /**
    * Passed to mapComponent.activate on each resume; this class assigns it nothing beyond the
    * initial -1.
    */
   protected int previousState = -1;
   /**
    * Created lazily by getWhereTo; while it is visible, the back key and selectPlace close it
    * instead of acting on the map.
    */
   public WhereToScreen whereToPanel;
   private boolean hasFix;
   /**
    * Non-null from selectPlace until dismissBubble; it is added to the "Bubble" layer only when
    * the map move finishes and state reaches 4.
    */
   protected Bubble bubble;
   protected FindMeButton findMeButton;
   private Panel zoomButtons;
   /**
    * Extra height added to the bubble height sent to the map; read from the "bubbleToPinH" config
    * entry only while it is 0, and zeroed for traffic bubbles so the next plain bubble reads it
    * again.
    */
   private int bubbleOffset = 0;
   // 1 = no bubble, 2 = bubble created, 3 = map moving to bubble, 4 = bubble shown
   protected byte state;
   /**
    * Polling timer started by setTrackingEnabled; nulled when polling ends, on pause, or when
    * traffic display is turned off.
    */
   private TimerNode timer;
   /**
    * Shares the "Bubble" layer with bubble; dismissBubble removes it only when no bubble is
    * present.
    */
   private Panel trafficDetails;
   /**
    * Place to select the next time onDisable runs; cleared there, and by dismissBubble when its
    * clear flag is true.
    */
   protected LocationItem pendingPlace;
   /**
    * Four ints loaded once from config: entries 0 and 1 are added to the top and bottom offsets,
    * entries 2 and 3 fill the remaining two setOffsets arguments.
    */
   private int[] mapPadding;
   /**
    * Set when a fix arrives while find-me is searching; cleared by any finished map move or
    * stopFollowing, and while set it stops onFindMeRelease from resetting the button mode.
    */
   private boolean wasFollowing;
   /**
    * Decides both whether the find-me button is built and whether onDisable adds it to the center.
    */
   private final boolean showFindMe;
   private LocationItem savedPlace;
   /**
    * When false, the back key with a shown bubble is not consumed here and goes on to the map and
    * the superclass.
    */
   protected boolean closeOnBack = true;
   /**
    * Counts timer ticks since polling started; it is incremented before the check, so polling
    * without a message ends on the 11th tick.
    */
   private int tickCount;

   /**
    * Defaults to a screen that builds and shows the find-me button.
    */
   public MapScreen(PolarisApp app, int scrId) {
      this(app, scrId, true);
   }

   /**
    * The map layer is added before the zoom buttons, state starts at 1, and the find-me button is
    * only built here; onDisable is what adds it to the center.
    */
   public MapScreen(PolarisApp app, int scrId, boolean showFindMe) {
      super(app, scrId);
      this.setLayout(new StackLayout());
      this.createMapComponent();
      this.getContentPane().setScrollable(false);
      this.state = 1;
      this.createZoomButtons();
      this.showFindMe = showFindMe;
      if(showFindMe) {
         this.findMeButton = new FindMeButton(new Command("", 100051), this);
      }

      this.setBackCommand(new Command(null, 100072));
   }

   private void createMapComponent() {
      this.mapComponent = new MapListener(this.app, this);
      this.mapComponent.setName("MapComponent");
      this.addToCenter("Map", this.mapComponent);
   }

   /**
    * After the superclass, any arrow or fire key releases a shown bubble (state 4), then the key
    * is still forwarded to the map through onKeyPressed.
    */
   public void dispatchKeyReleased(int keyCode) {
      super.dispatchKeyReleased(keyCode);
      if(this.state == 4 && (keyCode == KeyCodes.KEY_UP || keyCode == KeyCodes.KEY_DOWN || keyCode == KeyCodes.KEY_LEFT || keyCode == KeyCodes.KEY_RIGHT || keyCode == KeyCodes.KEY_FIRE)) {
         this.dismissBubble(true, true);
      }

      if(this.mapComponent != null) {
         this.mapComponent.onKeyPressed(keyCode);
      }

   }

   /**
    * The back key is consumed by closing an open where-to panel first, or else by dismissing a
    * shown bubble; only otherwise does the key reach the map's onKeyReleased and the superclass.
    */
   public void onTimerCancelled(int keyCode) {
      if(keyCode == Dispatcher.KEY_BACK) {
         if(this.isWhereToOpen()) {
            this.closeWhereTo(true);
            return;
         }

         if(this.closeOnBack && this.state == 4) {
            this.dismissBubble(true, true);
            return;
         }
      }

      if(this.mapComponent != null) {
         this.mapComponent.onKeyReleased(keyCode);
      }

      super.onTimerCancelled(keyCode);
   }

   /**
    * The flow layout argument is 2 in portrait and 1 in landscape; updateSize swaps in a new
    * layout with the same rule from the new size. Child 0 sends command 100049 and child 1 sends
    * 100050, and updateZoomButtons relies on that child order.
    */
   protected void createZoomButtons() {
      this.zoomButtons = new Panel(new FlowLayout(this.isPortrait()?2:1));
      DirectionalItem zoomIn = new DirectionalItem(new Command(null, 100049), this, "ZoomBtnIn");
      zoomIn.addNamedItem(2);
      DirectionalItem zoomOut = new DirectionalItem(new Command(null, 100050), this, "ZoomBtnOut");
      zoomOut.addNamedItem(2);
      this.zoomButtons.addComponent(0, zoomIn);
      this.zoomButtons.addComponent(1, zoomOut);
      this.addToCenter("ZoomBtn", this.zoomButtons);
   }

   /**
    * Builds a new array on each call; it holds seventeen names and includes every layer name this
    * class passes to addToCenter and getLayerIndex.
    */
   protected String[] getKeyLabels() {
      String[] names = new String[]{"Center", "Map", "FindMeBtn", "ZoomBtn", "BackToList", "Widget", "Tooltip", "WhereTo", "Notification", "Header", "Carousel", "CarouselOpener", "Bubble", "Banner", "PopUp", "Dialog", "CustLayer"};
      return names;
   }

   /**
    * The superclass result is a bitmask where bit i marks center layer i as dirty. Each layer this
    * class positions has its bit cleared, and layoutFindMe may set the widget bit again; the
    * remaining bits are returned. Example: map at index 1 and zoom at index 3 with dirty 0b1010
    * leaves 0 after both are handled.
    */
   public int nextIndex(Panel container, int updateSelect, int layoutSelect) {
      int dirty = super.nextIndex(container, updateSelect, layoutSelect);
      LayersContainer c = this.getCenter();
      int mapIdx = c.getLayerIndex((Object)"Map");
      int findMeIdx = c.getLayerIndex((Object)"FindMeBtn");
      int zoomIdx = c.getLayerIndex((Object)"ZoomBtn");
      int bubbleIdx = c.getLayerIndex((Object)"Bubble");
      int whereToIdx = c.getLayerIndex((Object)"WhereTo");
      int headerIdx = c.getLayerIndex((Object)"Header");
      int openerIdx = c.getLayerIndex((Object)"CarouselOpener");
      int widgetIdx = c.getLayerIndex((Object)"Widget");
      boolean mapDirty = this.mapComponent != null && (dirty & 1 << mapIdx) != 0;
      boolean findMeDirty = this.findMeButton != null && (dirty & 1 << findMeIdx) != 0;
      boolean zoomDirty = this.zoomButtons != null && (dirty & 1 << zoomIdx) != 0;
      boolean bubbleDirty = this.bubble != null && (dirty & 1 << bubbleIdx) != 0;
      boolean whereToDirty = this.whereToPanel != null && (dirty & 1 << whereToIdx) != 0;
      // Traffic details test the same "Bubble" bit as the bubble, since both are added under that
      // layer name.
      boolean trafficDetailsDirty = this.trafficDetails != null && (dirty & 1 << bubbleIdx) != 0;
      // Header, opener and widget changes are read from layoutSelect rather than from the dirty
      // mask.
      boolean headerDirty = this.getHeader(false) != null && (layoutSelect & 1 << headerIdx) != 0;
      boolean openerDirty = this.opener != null && (layoutSelect & 1 << openerIdx) != 0;
      boolean widgetDirty = this.getWidget() != null && (layoutSelect & 1 << widgetIdx) != 0;
      if(mapDirty) {
         dirty &= ~(1 << mapIdx);
         this.mapComponent.setMargins(this.mapComponent.getMargins());
      }

      if(findMeDirty) {
         dirty &= ~(1 << findMeIdx);
         dirty |= this.layoutFindMe(layoutSelect);
      }

      // An opener change also moves the zoom buttons, because their Y is computed from the
      // opener's position.
      if(zoomDirty || openerDirty) {
         dirty &= ~(1 << zoomIdx);
         Widget bottomMenu = this.getWidget();
         Style insets = this.zoomButtons.getPadding();
         this.zoomButtons.setMargins(this.zoomButtons.getMargins());
         this.zoomButtons.setX(insets.getSide(1));
         // Bottom-aligned by default: height 480, buttons 120 and bottom padding 10 give Y 350.
         int zoomY = this.getHeight() - this.zoomButtons.getHeight() - insets.getSide(2);
         if(this.opener != null && this.isPortrait()) {
            // In portrait with an opener, the space from the opener's top to the screen bottom and
            // the opener's two vertical paddings are subtracted: opener Y 420 on height 480 with
            // paddings 5 and 5 turns 350 into 280.
            zoomY = zoomY - (this.getHeight() - this.opener.getY()) - this.opener.getPadding().getSide(0) - this.opener.getPadding().getSide(2);
         } else {
            Component banner;
            // Without a portrait opener, a banner replaces the bottom-aligned Y with one just
            // above the banner's top padding.
            if((banner = this.getBanner()) != null) {
               zoomY = banner.getY() - this.zoomButtons.getHeight() - insets.getSide(2) - banner.getPadding().getSide(0);
            }
         }

         // keep the zoom buttons above a bottom-anchored widget
         int widgetY;
         int overlap;
         // Example: zoomY 350, buttons 120 tall and widget Y 440 give overlap 30, so the buttons
         // move up to 320; a widget at Y 0 or below is ignored.
         if(bottomMenu != null && (bottomMenu.computeAnchor() & 256) != 0 && (widgetY = bottomMenu.getY()) > 0 && (overlap = zoomY + this.zoomButtons.getHeight() - widgetY) > 0) {
            zoomY -= overlap;
         }

         this.zoomButtons.setY(zoomY);
      }

      if(whereToDirty) {
         dirty &= ~(1 << whereToIdx);
         this.positionWhereTo();
      }

      if(bubbleDirty) {
         dirty &= ~(1 << bubbleIdx);
         this.bubble.setMargins(this.bubble.getMargins());
         // The bubble is placed at its own posX and posY fields rather than at a computed layout
         // position.
         this.bubble.setX(this.bubble.posX);
         this.bubble.setY(this.bubble.posY);
      }

      if(trafficDetailsDirty) {
         dirty &= ~(1 << bubbleIdx);
         // The details panel fills the screen minus config margins chosen by orientation: entry 0
         // sets Y, entry 2 sets X, and width and height subtract entries 2 and 3 and entries 0 and
         // 1. Example: 320 by 480 with margins [10, 20, 5, 5] gives X 5, Y 10, width 310, height
         // 450.
         ConfigStore config = ConfigStore.getInstance();
         int[] padding;
         if(this.isPortrait()) {
            padding = config.getIntArray("BubbleTrafficDetailsContainer", "marginPortrait");
         } else {
            padding = config.getIntArray("BubbleTrafficDetailsContainer", "marginLandscape");
         }

         this.trafficDetails.setX(padding[2]);
         this.trafficDetails.setY(padding[0]);
         int width = this.getWidth() - padding[2] - padding[3];
         this.trafficDetails.setWidth(width);
         int height = this.getHeight() - padding[0] - padding[1];
         this.trafficDetails.setHeight(height);
      }

      // Map offsets are rebuilt only when header, opener or widget layout changed; a visible
      // tooltip adds its height to the top when its anchor is 0 and to the bottom when it is 2.
      if(headerDirty || openerDirty || widgetDirty) {
         if(this.mapComponent != null) {
            int top = 0;
            int bottom = 0;
            if(this.mapPadding == null) {
               // Loaded on first use and kept; the array needs at least four entries for the
               // setOffsets calls below.
               this.mapPadding = ConfigStore.getInstance().getIntArray("BubbleMapPadding", null);
            }

            Tooltip tooltip;
            if((tooltip = this.getTooltip()) != null && tooltip.isVisible()) {
               int anchor;
               if((anchor = tooltip.computeAnchor()) == 0) {
                  top = tooltip.getMargins().total();
               } else if(anchor == 2) {
                  bottom = tooltip.getMargins().total();
               }
            }

            int headerHeight = 0;
            if(this.getHeader(false) != null) {
               headerHeight = this.getHeader(false).getMargins().total();
            }

            top += headerHeight;
            Widget widget;
            // The widget counts only while attached to a parent; anchor bit 64 adds its height to
            // the top, otherwise bit 256 adds it to the bottom.
            if((widget = this.getWidget()) != null && widget.getParent() != null) {
               int anchor;
               if(((anchor = widget.computeAnchor()) & 64) != 0) {
                  top += widget.getMargins().total();
               } else if((anchor & 256) != 0) {
                  bottom += widget.getMargins().total();
               }
            }

            // In portrait the opener's height adds to the bottom offset; in landscape its
            // preferred width adds to the last offset instead.
            if(this.isPortrait()) {
               if(this.opener != null) {
                  bottom += this.opener.getMargins().total();
               }

               this.mapComponent.setOffsets(top + this.mapPadding[0], bottom + this.mapPadding[1], this.mapPadding[2], this.mapPadding[3]);
            } else {
               int openerWidth = 0;
               if(this.opener != null) {
                  openerWidth = this.opener.getPreferredWidth();
               }

               this.mapComponent.setOffsets(top + this.mapPadding[0], bottom + this.mapPadding[1], this.mapPadding[2], openerWidth + this.mapPadding[3]);
            }
         }
      }

      return dirty;
   }

   /**
    * When the notification animation reports, find-me is repositioned with an empty mask, so the
    * tooltip branch in layoutFindMe is skipped, and its bounds are expanded for repaint.
    */
   public final boolean onEvent(Animated source) {
      boolean evt = super.onEvent(source);
      if(source == this.getNotification() && this.findMeButton != null) {
         this.layoutFindMe(0);
         this.expandBounds(this.findMeButton);
      }

      return evt;
   }

   /**
    * Places the button below the notification when both notification and its widget exist,
    * otherwise below the header, otherwise at Y 0. A tooltip is fitted beside the button only when
    * its layer bit is in the mask and its anchor has bit 1; the return value then carries the
    * widget layer bit if the widget shares that anchor bit, so nextIndex leaves that layer dirty.
    */
   private int layoutFindMe(int dirty) {
      int ret = 0;
      int y = 0;
      HeaderContainer header = this.getHeader(false);
      Component notificationWidget = this.getNotificationWidget();
      Notification notification = this.getNotification();
      if(notificationWidget != null && notification != null) {
         y = this.getNotificationHeight(true);
      } else if(header != null) {
         y = header.getY() + this.getHeaderHeight(true);
      }

      this.findMeButton.setY(y);
      this.findMeButton.setAngle(this.getCenter().getWidth());
      this.findMeButton.setMargins(this.findMeButton.getMargins());
      Tooltip tooltip;
      boolean force = (tooltip = this.getTooltip()) != null && (dirty & 1 << this.getCenter().getLayerIndex((Object)"Tooltip")) != 0 && (tooltip.computeAnchor() & 1) != 0;
      if(force) {
         // Width is the smaller of the preferred width and the room left beside the button; layout
         // and size run twice because height is taken from the margins after the width changes.
         tooltip.setWidth(Math.min(this.getWidth() - this.findMeButton.getWidth() - tooltip.getPadding().getSpacing(false, 3) - this.findMeButton.getPadding().getSpacing(false, 1), tooltip.getPreferredWidth()));
         tooltip.relayout();
         tooltip.refreshSize();
         tooltip.setHeight(tooltip.getMargins().total());
         tooltip.relayout();
         tooltip.refreshSize();
         // Centers the tooltip on the button: button Y 60 and height 40 with tooltip height 30
         // give Y 65.
         tooltip.setY(this.findMeButton.getY() + this.findMeButton.getHeight() / 2 - tooltip.getHeight() / 2);
         Widget widget;
         if((widget = this.getWidget()) != null && (widget.computeAnchor() & 1) != 0) {
            ret = 1 << this.getCenter().getLayerIndex((Object)"Widget");
         }
      }

      return ret;
   }

   /**
    * Y is the header's bottom minus its bar height, or 0 with no header; topOffset keeps that base
    * while animatedOffset is added on top for the panel's animation. X sits right of the header's
    * west part, or at the panel's own spacing without a header.
    */
   private void positionWhereTo() {
      this.whereToPanel.setMargins(this.whereToPanel.getMargins());
      HeaderContainer header;
      int y = (header = this.getHeader(false)) != null?header.getY() + header.getHeight() - header.getBarHeight():0;
      this.whereToPanel.topOffset = y;
      this.whereToPanel.setY(y + this.whereToPanel.animatedOffset);
      if(header != null) {
         this.whereToPanel.setX(header.getX() + header.getWestWidth());
      } else {
         this.whereToPanel.setX(this.whereToPanel.getPadding().getSpacing(false, 1));
      }

   }

   /**
    * Orientation follows x < y. A shown bubble is removed and state set back to 2, so
    * showPendingBubble moves the map again for the new size.
    */
   public void updateSize(int x, int y) {
      this.mapComponent.resizeTo(x, y);
      if(this.zoomButtons != null) {
         this.zoomButtons.setLayout(new FlowLayout(x < y?2:1));
      }

      super.updateSize(x, y);
      if(this.bubble != null) {
         this.bubble.onResize(x, y);
         if(this.state == 4) {
            this.removeFromCenter(this.bubble);
            this.state = 2;
            this.showPendingBubble();
         }
      }

   }

   /**
    * Returns 12 during the first run and -1 afterwards.
    */
   public byte getAlignment() {
      if(AppSettings.firstRun) {
         return 12;
      }

      return -1;
   }

   /**
    * The stored place is consumed by the next onDisable call.
    */
   public void setPendingPlace(LocationItem place) {
      this.pendingPlace = place;
      this.onAttach();
   }

   public void onDisable() {
      super.onDisable();
      LocationItem info;
      if(this.pendingPlace != null) {
         // pressed is true, so the find-me mode is left as it is. When a bubble was built, map
         // selection is cleared and the item becomes the current place before the bubble is shown.
         // The map reports the move to the bubble to this screen, which may not be resumed yet.
         this.app.setController((Controller)this);
         this.selectPlace(this.pendingPlace, true);
         // A traffic item has already started its move inside selectPlace and left state at 3, so
         // the showPendingBubble below does nothing for it; a plain bubble is still at state 2 and
         // starts its move here.
         if(this.bubble != null && (info = this.bubble.getInfo()) != null) {
            this.app.getMapView().setCursorItem(null);
            this.app.getMapView().onItemChanged((LocationItem)null);
            info.setBlacklisted(true);
            this.app.setCurrentPlace(info);
            this.showPendingBubble();
         }

         this.pendingPlace = null;
      }

      // Adds the find-me layer on each call when enabled, then refreshes layout so nextIndex
      // positions it.
      if(this.showFindMe) {
         this.addToCenter("FindMeBtn", this.findMeButton);
      }

      this.refreshLayout();
   }

   /**
    * Registration as controller comes before the superclass resume; the map is then activated with
    * previousState, an open where-to panel is shown again, and zoom buttons are matched to the
    * current zoom.
    */
   public void onResumed() {
      this.app.setController((Controller)this);
      Carousel c;
      if((c = this.getCarousel()) != null) {
         this.getCarousel().addListener(this);
      }

      this.app.resetMapState();
      super.onResumed();
      this.app.getMapView().setCursorListener(this);
      this.mapComponent.activate(this.previousState);
      if(this.whereToPanel != null && this.whereToPanel.isVisible()) {
         this.whereToPanel.show();
      }

      if(this.findMeButton != null) {
         this.findMeButton.refresh();
      }

      this.updateZoomButtons();
   }

   /**
    * While where-to is visible, it is closed and false is returned with no selection. State 2
    * returns true and keeps the waiting bubble. Otherwise any bubble is dismissed; a null item
    * returns true with nothing shown, a type 20 item starts its map move at once and returns
    * false, and other items stop at state 2 and return true without a move, which onDisable
    * follows with showPendingBubble.
    */
   public boolean selectPlace(LocationItem item, boolean pressed) {
      // A selection not made by a press resets the find-me button to mode 1.
      if(!pressed && this.findMeButton != null) {
         this.findMeButton.setMode((byte)1);
      }

      if(this.whereToPanel == null || !this.whereToPanel.isVisible()) {
         if(this.state == 2) {
            return true;
         } else {
            // Dismissing restores the map controls, which the item branch below hides again while
            // the bubble is pending.
            this.dismissBubble(true, true);
            if(item != null) {
               if(this.findMeButton != null) {
                  this.findMeButton.setVisible(false);
               }

               if(this.mapComponent != null) {
                  this.mapComponent.onModeChanged(false);
               }

               this.app.getMapView().setCursorItem(item);
               // type 20 items get a traffic bubble
               if(item.type == 20) {
                  this.bubbleOffset = 0;
                  this.bubble = new TrafficBubble(this.app, item, this);
                  this.state = 2;
                  this.showPendingBubble();
                  return false;
               } else {
                  // The config read happens only while the offset is 0, so after a traffic bubble
                  // the next plain bubble reads it again.
                  if(this.bubbleOffset == 0) {
                     this.bubbleOffset = ConfigStore.getInstance().getInt("bubbleToPinH", null);
                  }

                  this.bubble = new Bubble(this.app, item, this.bubbleOffset, this);
                  this.state = 2;
                  Carousel carousel;
                  if((carousel = this.getCarousel()) != null) {
                     carousel.hideBanner(false);
                  }

                  return true;
               }
            } else {
               return true;
            }
         }
      } else {
         this.closeWhereTo(true);
         return false;
      }
   }

   /**
    * Undoes the hiding done in selectPlace; runs on every dismiss, after a bubble is shown, and
    * when showPendingBubble finds no bubble.
    */
   private void enableMapControls() {
      if(this.findMeButton != null) {
         this.findMeButton.setVisible(true);
      }

      if(this.mapComponent != null) {
         this.mapComponent.onModeChanged(true);
      }

   }

   public final void showPendingBubble() {
      // Only a created, unshown bubble starts a map move. The height sent is the bubble's height
      // with its margins plus the pin offset. With no bubble, this only restores the map controls.
      if(this.state == 2) {
         if(this.bubble != null) {
            LocationItem loc;
            loc = this.bubble.getInfo();
            // The header is switched away before state becomes 3, and the map will report back
            // through onMapMoveFinished.
            this.setHeaderState(false);
            this.state = 3;
            // Example: preferred height 100, margins 20 and offset 30 send a height of 150 along
            // with the preferred width.
            this.mapComponent.placeItem(loc, this.bubble.getPreferredWidth(), this.bubble.getPreferredSize().getHeight() + this.bubble.getMargins().total() + this.bubbleOffset);
         } else {
            this.enableMapControls();
         }
      }

   }

   /**
    * Every finished move clears wasFollowing, but the bubble is added only in state 3; the item's
    * packed coordinates are turned into screen coordinates with the current zoom and origin before
    * the bubble is placed and state becomes 4.
    */
   public void onMapMoveFinished() {
      this.wasFollowing = false;
      if(this.state == 3) {
         if(this.bubble != null) {
            LocationItem loc;
            (loc = this.bubble.getInfo()).setUpdatedTime();
            this.addToCenter("Bubble", this.bubble);
            long packed = loc.packedCoords;
            // The packed value carries one coordinate in its high word and the other in its low 32
            // bits. deltaPacked returns the screen position packed the same way.
            long cPos = RouteWalker.deltaPacked(RouteWalker.highWord(packed), (int)packed, this.app.getMapView().zoom, this.app.getMapView().origin);
            this.bubble.updatePosition(RouteWalker.highWord(cPos), (int)cPos);
            this.revalidate();
            this.state = 4;
            this.enableMapControls();
         } else {
            System.out.println("ERROR - move map finished, but bubble is null");
         }
      }

   }

   /**
    * Returns one of the 1 to 4 values described on the field.
    */
   public final byte getState() {
      return this.state;
   }

   /**
    * Restores map controls and sets state 1 on every call, even with nothing to remove. It removes
    * the bubble if present, else the traffic details, and returns whether either was removed;
    * toTop adds a revalidate and clear drops pendingPlace.
    */
   public final boolean dismissBubble(boolean toTop, boolean clear) {
      this.enableMapControls();
      if(clear) {
         this.pendingPlace = null;
      }

      this.state = 1;
      if(this.bubble != null) {
         this.bubble.stopTimers();
         this.removeFromCenter(this.bubble);
         this.bubble = null;
         if(toTop) {
            this.revalidate();
         }

         return true;
      } else if(this.trafficDetails != null) {
         this.removeFromCenter(this.trafficDetails);
         this.trafficDetails = null;
         if(toTop) {
            this.revalidate();
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Only stores pendingPlace; the app's current place is left unchanged.
    */
   public final void setCurrentPlace(LocationItem place) {
      this.pendingPlace = place;
   }

   /**
    * Cancels polling before the superclass pause, dismisses without revalidating and keeps
    * pendingPlace, then unregisters as controller and cursor listener. The app's current place is
    * saved and cleared so restoreSavedPlace can put it back.
    */
   public void onPause() {
      if(this.timer != null) {
         IncaTimer.cancel(this.timer);
         this.timer = null;
      }

      super.onPause();
      this.dismissBubble(false, false);
      this.app.getMapView().setCursorListener((Component)null);
      this.app.setController((Controller)null);
      Carousel c;
      if((c = this.getCarousel()) != null) {
         this.getCarousel().removeListener(this);
      }

      this.savedPlace = this.app.getCurrentPlace();
      this.app.setCurrentPlace((LocationItem)null);
      this.mapComponent.onExit();
   }

   /**
    * Restores only once; the saved place is dropped after use, so a second call does nothing.
    */
   public final void restoreSavedPlace() {
      if(this.savedPlace != null) {
         this.app.setCurrentPlace(this.savedPlace);
         this.savedPlace = null;
      }

   }

   /**
    * Asks the position engine for a fix with argument 30000 and passes the result to the app and
    * bubble. Without a fix, a following or found button goes to mode 2; with a fix while
    * searching, the big header is shown, wasFollowing is set and the button goes to mode 3.
    */
   public void onAfterShow() {
      super.onAfterShow();
      CellInfo cellInfo = this.app.positionEngine.getFix(30000);
      this.app.setCellInfo(cellInfo);
      this.hasFix = cellInfo != null;
      if(this.bubble != null) {
         this.bubble.setCellInfo(cellInfo);
      }

      if(this.findMeButton != null) {
         if(!this.hasFix) {
            if(this.wasFollowing || this.findMeButton.isFound()) {
               this.findMeButton.setMode((byte)2);
            }
         } else if(this.findMeButton.isSearching()) {
            this.setHeaderState(true);
            this.wasFollowing = true;
            this.findMeButton.setMode((byte)3);
         }
      }

   }

   /**
    * Refreshes the bubble text only when the referenced item equals the bubble's item.
    */
   public final void onCommandRef(LocationItem item) {
      if(this.bubble != null) {
         LocationItem info;
         if((info = this.bubble.getInfo()).equals(item)) {
            this.bubble.refreshText();
         }
      }

   }

   public final void onPlaceCleared(LocationItem item) {}

   public final boolean consumesKeyRelease(int keyCode) {
      return super.consumesKeyRelease(keyCode);
   }

   /**
    * Does nothing when the setting is unchanged. The render flags are flipped with XOR, so they
    * stay correct only while they match the setting before each call; the result is copied to
    * appliedFlags.
    */
   public final void setTrackingEnabled(boolean enable) {
      if(enable != AppSettings.trafficOnMap) {
         AppSettings.trafficOnMap = enable;
         AppSettings.settingsLoaded = true;
         // Bit 131072 flips on every toggle, and bit 2 flips as well only when traffic polylines
         // are off.
         MapView.renderFlags ^= 131072;
         if(!AppSettings.trafficPolylines) {
            MapView.renderFlags ^= 2;
         }

         MapView.appliedFlags = MapView.renderFlags;
         if(AppSettings.trafficOnMap) {
            // Turning traffic on passes the same values to the tile manager and starts polling
            // with tickCount reset; turning it off cancels polling, resumes tiles, and invalidates
            // them when polylines are off.
            TileManager.getInstance().setZoom(131072);
            if(!AppSettings.trafficPolylines) {
               TileManager.getInstance().setZoom(2);
            }

            this.tickCount = 0;
            // polls the map's display level until a message can be shown
            this.timer = IncaTimer.schedule(187, this, 500);
         } else {
            IncaTimer.cancel(this.timer);
            this.timer = null;
            TileManager.getInstance().resume();
            if(!AppSettings.trafficPolylines) {
               TileManager.getInstance().invalidate();
            }
         }
      }

   }

   /**
    * For timer 187, each tick maps the map's display level to a message string. A message is shown
    * as a tooltip with 3000 and the timer is nulled; level 6 returns false at once with the timer
    * left set; other levels return true until the 11th tick. Other timer ids go to the superclass.
    */
   public boolean isAccepted(int timerId) {
      if(timerId == 187) {
         ++this.tickCount;
         String res = null;
         switch(this.mapComponent.getDisplayLevel()) {
         case -1:
            res = StringTable.get(508);
            break;
         case 1:
            res = StringTable.get(504);
            break;
         case 3:
            res = StringTable.get(505);
            break;
         case 4:
            res = StringTable.get(506);
            break;
         case 5:
            res = StringTable.get(507);
            break;
         case 6:
            return false;
         case 7:
            res = null;
            break;
         default:
            break;
         }

         if(res != null) {
            this.setNotificationOwner(new Tooltip(this, res, null, false, 1, 3000));
            this.timer = null;
            return false;
         } else if(this.tickCount > 10) {
            this.timer = null;
            return false;
         } else {
            return true;
         }
      } else {
         return super.isAccepted(timerId);
      }
   }

   /**
    * True shows the home view with argument 2 and resets layout; false sets the app layer to 1.
    */
   public void setHeaderState(boolean bigHeader) {
      if(bigHeader) {
         this.app.showView(this.app.getHomeView(true), (byte)2);
         this.app.resetLayout();
      } else {
         this.app.setLayer((byte)1);
      }

   }

   /**
    * Only unconsumed events are handled; the listed ids are consumed after handling, and any other
    * id returns leaving the event unconsumed.
    */
   public void onCommand(CommandEvent event) {
      super.onCommand(event);
      if(!event.isConsumed()) {
         switch(event.getCommand().getId()) {
         // Ids 100049 and 100050 come from the two zoom buttons; each dismisses the bubble before
         // calling onInfoToggle with true or false.
         case 100049:
            this.dismissBubble(true, true);
            this.mapComponent.onInfoToggle(true);
            break;
         case 100050:
            this.dismissBubble(true, true);
            this.mapComponent.onInfoToggle(false);
            break;
         case 100051:
            // Ignored while already searching; otherwise tracking is turned on, bubble and
            // where-to are closed, and onAfterShow runs at once to check for a fix before the
            // onMapReady hook.
            if(!this.findMeButton.isSearching()) {
               this.app.tracking = true;
               this.dismissBubble(true, true);
               this.closeWhereTo(true);
               this.findMeButton.setMode((byte)2);
               this.onAfterShow();
               this.onMapReady();
            }
            break;
         // Sent by the close button built in buildTrafficBubble.
         case 100088:
            this.dismissBubble(true, true);
            break;
         default:
            return;
         }

         event.consume();
      }
   }

   /**
    * Child 0 is hidden at zoom index 0 and child 1 at the last level: with levelCount 18, index 17
    * hides child 1.
    */
   private void updateZoomButtons() {
      if(this.zoomButtons != null) {
         int index = this.mapComponent.getZoom();
         this.zoomButtons.getChild(0).setVisible(index != 0);
         this.zoomButtons.getChild(1).setVisible(index != ZoomBar.levelCount - 1);
      }

   }

   /**
    * Empty hook that the find-me command calls after checking for a fix.
    */
   protected void onMapReady() {}

   /**
    * The map component is dropped here and rebuilt by onBeforeShow before the screen is shown
    * again.
    */
   public void onUnload() {
      this.removeFromCenter(this.mapComponent);
      this.mapComponent = null;
      this.app.setController((Controller)null);
      super.onUnload();
   }

   public void onBeforeShow() {
      if(this.mapComponent == null) {
         this.createMapComponent();
      }

      super.onBeforeShow();
   }

   /**
    * Resets the button to mode 1 unless a fix has put the screen into following.
    */
   public final void onFindMeRelease() {
      if(this.findMeButton != null && !this.wasFollowing) {
         this.findMeButton.setMode((byte)1);
      }

   }

   private boolean isWhereToOpen() {
      return this.whereToPanel != null && this.whereToPanel.isVisible();
   }

   /**
    * Returns false when where-to is not open; otherwise hide makes it invisible, false only
    * collapses it, and both reset it.
    */
   public boolean closeWhereTo(boolean hide) {
      if(this.isWhereToOpen()) {
         if(hide) {
            this.whereToPanel.setPanelVisible(false);
         } else {
            this.whereToPanel.collapse();
         }

         this.whereToPanel.reset();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Built once with string 618 as its title and reused afterwards.
    */
   public final WhereToScreen getWhereTo() {
      if(this.whereToPanel == null) {
         this.whereToPanel = new WhereToScreen(this.app, this);
         this.whereToPanel.setTitle(StringTable.get(618));
      }

      return this.whereToPanel;
   }

   /**
    * The layer, position, show call and key listener are added only on first attach; each call
    * selects tab 1, hides the carousel banner and makes the panel visible.
    */
   public final void showWhereTo() {
      this.whereToPanel = this.getWhereTo();
      if(this.whereToPanel.getParent() == null) {
         this.addToCenter("WhereTo", this.whereToPanel);
         this.positionWhereTo();
         this.whereToPanel.show();
         this.addKeyListener(this.whereToPanel);
      }

      UiFactory.getInstance().setSelectedTab(1);
      Carousel c;
      if((c = this.getCarousel()) != null) {
         c.hideBanner(false);
      }

      this.whereToPanel.setPanelVisible(true);
   }

   public void onZoomLevel(int level) {
      this.updateZoomButtons();
   }

   public void onMapMoveStarted() {}

   public void stopFollowing() {
      this.wasFollowing = false;
   }

   /**
    * Replaces any bubble without revalidating and clears pendingPlace. The outer panel's name is
    * the config key nextIndex uses for its margins, and it goes in the "Bubble" layer so
    * dismissBubble removes it. The top text grows to at most 2 lines without wrapping; the close
    * button sends 100088.
    */
   public final void buildTrafficBubble(LocationItem inf) {
      this.dismissBubble(false, true);
      this.trafficDetails = new Panel(new BorderLayout());
      this.trafficDetails.setName("BubbleTrafficDetailsContainer");
      Panel pp;
      (pp = new Panel(new BorderLayout())).setName("BubbleTrafficDetailsInlayContainer");
      TouchContainer tc;
      (tc = new TouchContainer(new BorderLayout(), true)).setName("BubbleTrafficDetailsTextContainer");
      TextArea ta;
      (ta = new TextArea(inf.getDescription())).setName("BubbleTrafficDetailsTopTA");
      ta.setEditable(false);
      ta.setAutoGrow(true);
      ta.setMaxHeight(2);
      ta.setWrapEnabled(false);
      tc.addComponent("North", ta);
      (ta = new TextArea(inf.getFd())).setName("BubbleTrafficDetailsMidTA");
      ta.setEditable(false);
      ta.setWrapEnabled(false);
      tc.addComponent("Center", ta);
      DirectionalItem di = new DirectionalItem(new Command(StringTable.get(207), 100088), this, "BubbleTrafficDetailsCloseButton");
      di.addItem(2, StringTable.get(207), 1);
      pp.addComponent("Center", tc);
      pp.addComponent("South", di);
      this.trafficDetails.addComponent("Center", pp);
      this.addToCenter("Bubble", this.trafficDetails);
      this.trafficDetails.relayout();
      this.refreshLayout();
   }

   /**
    * Dismisses any bubble before showing where-to and refreshing its contents.
    */
   public final void openWhereTo() {
      this.dismissBubble(true, true);
      this.showWhereTo();
      this.whereToPanel.onRefresh();
   }

   public final void finish() {}

   /**
    * Starting a traversal dismisses the bubble; the other traversal callbacks do nothing.
    */
   public final void begin() {
      this.dismissBubble(true, true);
   }

   public final void setDepth(int depth) {}

   public final void visit(Widget item) {}

   public final void enter(Widget item) {}

   public final void exit(Widget item) {}
}

/*
 * Drives a paged request flow: open queues a RouteOptionPacket, and the type-31 reply lists pages
 * (ItemData) and hints, after which a page is picked on a confirm screen or taken at once when
 * there is exactly one. Each item of the chosen page has a state in ItemData.states: 0 not
 * requested, 1 in flight, 2 loaded. addPageItems sets 1, a type-9 reply stores the layer and sets
 * 2, and a failed batch or cancelPending puts 1 back to 0. mode2 picks the flow: 0 builds a list
 * of entries, 1 fetches every item in batches and shows item 0. stage decides what onStart and
 * onStop do after a confirm, and cancelRequestsAndReset cancels every queued request and drops the
 * page and its screens.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ItemListScreen extends RouteScreen implements Callback {
   /**
    * -1 until open; 0 sends favourites and uses the list flow, other values send recents, and 1
    * uses the batch flow.
    */
   public int mode2 = -1;
   private RouteOptionPacket request;
   public ItemData[] pages;
   public ItemData currentPage;
   /**
    * Every RouteRequest queued by addPageItems is kept here until cancelRequestsAndReset cancels
    * and clears them all; completion does not remove them.
    */
   private Vector pendingMessages = new Vector();
   private Hashtable imageCache;
   public RouteInfo state;
   private Widget pageScreen;
   private Widget menuScreen;
   private Widget confirmScreen;
   private Widget selectScreen;
   public ParseState[] entries;
   public boolean ready = false;
   /**
    * Set from each type-31 reply; hints are shown on page selection only when it is positive.
    */
   private int version = 0;
   private String[] hints = null;

   public ItemListScreen(int id, ActionTarget target) {
      super(id, target);
      this.state = target.routeInfo;
   }

   public final void onActivate() {
      super.onActivate();
      this.screen = this.owner.createWidget(500, this);
   }

   public final void open(int requestMode, DataItem from, DataItem to) {
      this.pendingRequest = null;
      super.mode = 1;
      this.mode2 = requestMode;
      this.errorMessage = null;
      this.request = new RouteOptionPacket();
      // Mode 0 passes the owner's favourites to the request, any other mode the recents.
      if (this.mode2 == 0) {
         this.request.setup(this.mode2, from, to, this.owner.getFavorites());
      } else {
         this.request.setup(this.mode2, from, to, this.owner.getRecents());
      }

      String message = requestMode == 0 ? Strings.get(129) : Strings.get(150);
      this.owner.showMessage((Callback)this, message);
      this.owner.getRequestQueue().schedule((Record)this.request, (Callback)this, 50);
   }

   public final void onResume(boolean resumed) {
      // With no page chosen yet (ready 0), resuming cancels the option request and calls
      // setTimer(300) instead of the base resume.
      if (this.state.ready == 0) {
         this.owner.getRequestQueue().cancel((Record)this.request);
         this.owner.setTimer(300);
      } else {
         super.onResume(resumed);
      }

   }

   public final void onBytesReceived(Record record, byte type, byte[] data) {
      DataInputStream in = null;

      try {
         in = new DataInputStream(new ByteArrayInputStream(data));
         // Only reply types 7, 9 and 31 are handled; the rest are ignored.
         switch(type) {
         case 7: {
            // Type 7 adds children to an existing layer chosen by version: the current page's
            // layers are searched first, then the gps, path and active layers.
            int layerVersion = in.readInt();
            ObjectEntry layer = null;

            for(int i = 0; i < ItemData.layers(this.currentPage).length; ++i) {
               if (ItemData.layers(this.currentPage)[i] != null && layerVersion == ItemData.layers(this.currentPage)[i].version) {
                  layer = ItemData.layers(this.currentPage)[i];
                  break;
               }
            }

            if (layer == null) {
               if (layerVersion == this.gpsLayer.version) {
                  layer = this.gpsLayer;
               } else if (layerVersion == this.pathLayer.version) {
                  layer = this.pathLayer;
               } else if (layerVersion == this.activeLayer.version) {
                  layer = this.activeLayer;
               }
            }

            if (layer != null) {
               layer.readChildren(in);
               // Only a non-empty update to the active layer marks a redraw and refreshes the
               // screen.
               if (layerVersion == this.activeLayer.version && layer.children.length > 0) {
                  super.needsRedraw = true;
                  this.screen.refreshScreen();
               }
            }
            break;
         }
         case 9: {
            // Type 9 carries a whole layer whose flags field is the item index on the current
            // page.
            ObjectEntry layer = new ObjectEntry(this, -1, true);
            layer.read(in);
            short index;
            if ((index = layer.flags) >= 0 && index < ItemData.layers(this.currentPage).length) {
               ItemData.layers(this.currentPage)[index] = layer;
               ItemData.states(this.currentPage)[index] = 2;
               if (this.mode2 == 1) {
                  // In mode 1 only the item being shown is displayed on arrival; other items in
                  // the batch are just stored with state 2.
                  if (index == this.currentPage.index) {
                     this.pendingRequest = null;
                     int waiting = super.mode;
                     this.status = this.selectPage(layer.flags, true);
                     // If the request was not one the user waits for (mode 1 or 4, read before the
                     // map's refresh in selectPage ends it), the screens are refreshed and the ready flag is left unset.
                     if (waiting != 1 && waiting != 4) {
                        this.owner.refreshAll();
                        break;
                     }

                     this.state.ready = 1;
                     this.fetchNext(true);
                  }
               } else if (this.mode2 == 0) {
                  // In mode 0 an arriving item opens screen 503, then is shown through selectPage.
                  this.owner.openScreen(503);
                  this.fetchNext(true);
                  this.selectPage(index, true);
               }
               break;
            }

            // A layer index outside the page falls through to the base handler.
            super.onBytesReceived(record, type, data);
            break;
         }
         case 31: {
            this.hints = null;
            this.version = in.readInt();
            byte hintCount;
            // The counts are signed bytes: a hint count of 0 or less leaves hints null, and a
            // negative page count makes the array allocation throw, which the catch below absorbs.
            if ((hintCount = in.readByte()) > 0) {
               this.hints = new String[hintCount];

               for(int i = 0; i < this.hints.length; ++i) {
                  this.hints[i] = in.readUTF();
               }
            }

            byte pageCount = in.readByte();
            this.pages = new ItemData[pageCount];

            for(int i = 0; i < pageCount; ++i) {
               this.pages[i] = new ItemData(this);
               ItemData.read(this.pages[i], in);
            }

            // More than one page goes to the confirm screen, exactly one is chosen at once, and
            // zero pages does nothing.
            if (pageCount > 1) {
               this.confirmScreen = this.owner.createWidget(504, this);

               this.owner.setBusy(false);
               this.owner.showScreen(this.confirmScreen);
            } else if (pageCount == 1) {
               this.onSelectPage((byte)0);
            }
            break;
         }
         default:
            break;
         }
      } catch (Exception e) {
         // a malformed reply is dropped
      } finally {
         // The stream is closed on every path, including a failed parse.
         if (in != null) {
            try {
               in.close();
            } catch (IOException e) {
            }
         }
      }
   }

   public final void onStringReceived(Record record, byte type, String text) {
      // Replies that ErrorMapper.handle reports as handled go no further.
      if (!ErrorMapper.handle(type, record, this)) {
         if (record.getType() == 6) {
            RouteRequest routeRequest;
            // A failed type-6 batch returns each of its items still in flight to 0, so selectPage
            // can request them again; loaded items keep 2.
            for(int i = (routeRequest = (RouteRequest)record).startIndex; i < routeRequest.startIndex + routeRequest.count; ++i) {
               if (ItemData.states(this.currentPage)[i] == 1) {
                  ItemData.states(this.currentPage)[i] = 0;
               }
            }

            super.onStringReceived(record, type, text);
         } else if (record.getType() == 21) {
            this.owner.setBusy(false);
            String message = ErrorMapper.mapMessage(type, text);
            // A type-21 failure ends the busy state and shows the mapped message as an alert.
            this.owner.showAlert((Widget)null, message, 4);
         }
      }

   }

   public final void onRequestDone(Record record) {
      // Completion of type 21 is ignored, and a type-6 request reaches the base handler only when
      // its startIndex is negative.
      if (record.getType() != 21) {
         if (record.getType() == 6) {
            short startIndex;
            if ((startIndex = ((RouteRequest)record).startIndex) < 0) {
               super.onRequestDone(record);
            }
         }

      }
   }

   public final void onSelectPage(byte pageIndex) {
      super.setAutoAdvance(true);
      this.owner.openScreen(100);
      if (this.version > 0 && this.hints != null && this.hints.length > 0) {
         this.owner.showAlertLines((Widget)null, this.hints, 0);
      }

      this.state.ready = 1;
      // The current origin is saved before the routes are flushed.
      this.state.savedX = this.state.originX;
      this.state.savedY = this.state.originY;
      this.owner.flushRoutes();
      this.currentPage = this.pages[pageIndex];
      // pages is null from here until the next type-31 reply, so beginRequest and sendSelect must
      // be called before a page is selected.
      this.pages = null;
      ItemData.init(this.currentPage);
      if (this.mode2 == 0) {
         this.openList();
      } else {
         if (this.mode2 != 1) {
            return;
         }

         // Item 0 is requested alone and urgently, and the rest follow in batches of up to five.
         this.addPageItems(0, 0, true);
         int first = 1;

         // the remaining items are requested in batches of up to five
         int last;
         while(first < ItemData.states(this.currentPage).length) {
            // last is clamped to the final index: with 12 items the batches are 1-5, 6-10 and
            // 11-11.
            if ((last = first + 4) > ItemData.states(this.currentPage).length - 1) {
               last = ItemData.states(this.currentPage).length - 1;
            }

            this.addPageItems(first, last, false);
            first = last + 1;
         }
      }

   }

   /**
    * Every item in the range is marked in flight before the request is queued, and the request is
    * kept so that cancelRequestsAndReset can cancel it.
    */
   private void addPageItems(int first, int last, boolean urgent) {
      RouteRequest routeRequest;
      (routeRequest = new RouteRequest()).requestType = 100;
      routeRequest.version = AppSettings.protocolVersion;
      routeRequest.priority = 3;
      this.pendingMessages.addElement(routeRequest);
      if (this.mode2 == 0) {
         // Mode 0 requests set the flag value 8.
         routeRequest.flags = (short)(routeRequest.flags | 8);
      }

      if (urgent) {
         if (this.mode2 == 1) {
            this.owner.showMessage(this, Strings.get(129));
         } else {
            this.owner.showMessage(this, Strings.get(131));
         }
      }

      // The items are marked in flight before queuing so that selectPage does not request them a
      // second time.
      for(int i = first; i <= last; ++i) {
         ItemData.states(this.currentPage)[i] = 1;
      }

      // The count is last - first + 1, so the batch 6-10 asks for 5 items starting at 6.
      routeRequest.configure(this.screenWidth, this.screenHeight, StoredSettings.displayMode, this.currentPage.items, (short)first, (short)(last - first + 1));
      // Each call overwrites pendingRequest, so cancelPending only reaches the most recent batch.
      this.pendingRequest = routeRequest;
      // Urgent requests wait 50 and batches 10 in the request queue.
      int delay = urgent ? 50 : 10;
      this.owner.getRequestQueue().schedule((Record)routeRequest, (Callback)this, delay);
   }

   public final boolean cancelPending() {
      if (this.pendingRequest != null) {
         // Only items of that request still in flight return to 0; loaded ones keep 2.
         for(int i = this.pendingRequest.startIndex; i < this.pendingRequest.startIndex + this.pendingRequest.count; ++i) {
            if (ItemData.states(this.currentPage)[i] == 1) {
               ItemData.states(this.currentPage)[i] = 0;
            }
         }
      }

      return super.cancelPending();
   }

   public final void fetchNext(boolean showMain) {
      ActionTarget target;
      (target = this.owner).setBusy(false);
      String text;
      // Pending owner text is shown as a confirm first, with stage 0, so that onStart later calls
      // fetchNext again; only without it is a screen shown.
      if ((text = target.getPendingText()) != null) {
         this.stage = 0;
         target.showConfirm(text, this);
      } else {
         if (showMain) {
            // showMain builds a fresh widget 500, otherwise the page screen built by openList is
            // shown.
            this.screen = this.owner.createWidget(500, this);
            target.showScreen(this.screen);
         } else {
            target.showScreen(this.pageScreen);
         }

      }
   }

   public final int selectPage(short index, boolean urgent) {
      int result = -1;
      byte pageState = 0;
      // An item still at 0 is requested, and its state is read again, now 1.
      if (ItemData.states(this.currentPage) != null && index >= 0 && index < ItemData.states(this.currentPage).length && (pageState = ItemData.states(this.currentPage)[index]) == 0) {
         this.addPageItems(index, index, urgent);
         pageState = ItemData.states(this.currentPage)[index];
      }

      // Returns -1 for a bad index or an item in flight in mode 1 (which also sets the error
      // message), 1 for one in flight in other modes, and 0 once a loaded item is shown.
      if (pageState == 1) {
         if (this.mode2 == 1) {
            this.errorMessage = Strings.get(85);
         } else {
            result = 1;
         }
      } else if (pageState == 2) {
         this.currentPage.index = index;
         this.ready = true;
         this.errorMessage = null;
         result = 0;
         super.changed = false;
         super.showLayer(ItemData.layers(this.currentPage)[index]);
         this.screen.refreshScreen();
      }

      return result;
   }

   public final String getName() {
      return SaveHeader.getName(this.currentPage.headers[this.currentPage.index]);
   }

   public final boolean hasNext() {
      // A flags value of -1 or below on the active layer means there is no next item.
      return this.activeLayer.flags > -1;
   }

   public final int getCost() {
      return SaveHeader.getLength(this.currentPage.headers[this.currentPage.index]);
   }

   public final int getValue() {
      return SaveHeader.getOffset(this.currentPage.headers[this.currentPage.index]);
   }

   public final void onStart() {
      // Stage 0 follows fetchNext's confirm and repeats it, stage 2 follows showHelp's confirm and
      // resets, and other stages go to the base class.
      switch(this.stage) {
      case 0:
         if (this.mode2 == 0) {
            this.fetchNext(false);
         } else {
            this.fetchNext(true);
         }

         return;
      case 2:
         this.cancelRequestsAndReset(true);
         this.owner.returnTo(300);
         return;
      default:
         super.onStart();
      }
   }

   public final void onStop() {
      switch(this.stage) {
      case 0:
         // Declining the stage-0 confirm drops every request and the chosen page before
         // setTimer(100).
         this.cancelRequestsAndReset(true);
         this.owner.setTimer(100);
         return;
      case 1:
         super.onStop();
         return;
      case 2:
         this.owner.closeScreen(4);
         return;
      default:
      }
   }

   public final void setPoints(DataItem[] points, int count) {
      // Sets the point list and mode 2, then recomputes the distance.
      super.pointCount = count;
      this.points = points;
      super.mode = 2;
      this.owner.setTimer(500);
      this.updateDistance();
   }

   public final void beginRequest(int pageIndex) {
      this.currentPage = this.pages[pageIndex];
      this.selectScreen = this.owner.createWidget(505, this);

      this.owner.showScreen(this.selectScreen);
   }

   public final void sendSelect(int pageIndex) {
      this.state.ready = 1;
      ((RouteScreen)(this.owner).getScreen(499)).startRoute(this.pages[pageIndex].items);
   }

   public final int nextPage() {
      // The active layer becomes the pending one before updateState(1) runs.
      this.pendingLayer = this.activeLayer;
      int result = this.updateState(1);
      return result;
   }

   public final void showHelp() {
      this.stage = 2;
      this.owner.showConfirm(Strings.get(62), this);
   }

   public final void showMenu() {
      this.menuScreen = this.owner.createWidget(502, this);

      this.owner.showScreen(this.menuScreen);
   }

   public final void openList() {
      this.pageScreen = this.owner.createWidget(503, this);
      if (this.imageCache == null) {
         this.imageCache = new Hashtable();
      }

      this.buildEntries();
      this.fetchNext(false);
   }

   private void buildEntries() {
      // The array length comes from ItemData.count; entries are packed from 0, skipping null
      // headers and headers whose count is -1, and selected keeps the header index.
      this.entries = new ParseState[ItemData.count(this.currentPage)];
      SaveHeader[] headers;
      if ((headers = this.currentPage.headers) != null) {
         int count = 0;

         for(int i = 0; i < headers.length; ++i) {
            if (headers[i] != null && SaveHeader.getCount(headers[i]) != -1) {
               this.entries[count] = new ParseState();
               this.entries[count].selected = i;
               this.entries[count].title = SaveHeader.getName(headers[i]);
               this.entries[count].active = SaveHeader.isEnabled(headers[i]);
               this.entries[count].index = SaveHeader.getCount(headers[i]);
               ++count;
            }
         }
      }

   }

   public final Image getIcon(ParseState entry) {
      // Active entries load their icon from the owner's cache, and the others draw on the maneuver
      // icons kept in imageCache.
      if (entry.active) {
         return this.owner.getCache().load(entry.index, true);
      } else {
         Hashtable cache = this.imageCache;
         return NavController.getManeuverIcon(entry.index, cache, true);
      }
   }

   public final void cancelRequestsAndReset(boolean all) {
      // Every request ever queued by addPageItems is cancelled, then the list is emptied.
      Enumeration messages = this.pendingMessages.elements();

      while(messages.hasMoreElements()) {
         Record message = (Record)messages.nextElement();
         this.owner.getRequestQueue().cancel(message);
      }

      this.pendingMessages.removeAllElements();
      this.reset(true);
      // ready 0 is what onResume checks to cancel the option request.
      this.state.ready = 0;
      this.currentPage = null;
      this.imageCache = null;
      this.pageScreen = null;
      this.menuScreen = null;
      this.confirmScreen = null;
      this.selectScreen = null;
      this.hints = null;
   }

   public final void reset(boolean clearCache) {
      super.reset(clearCache);
      if (clearCache) {
         this.imageCache = null;
      }

   }

   public final int navigate(boolean forward, boolean unused) {
      // Steps one item forward or back through selectPage, which returns -1 when that passes the
      // end of the page; the second argument is not read.
      int result = this.selectPage((short)(this.currentPage.index + (forward ? 1 : -1)), false);
      return result;
   }
}

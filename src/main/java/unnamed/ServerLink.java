/*
 * Acts as a link whose numeric state chooses its title and is returned by getState, getMode and
 * getType alike, and as the callback target for several owner flows. It keeps a 600000 ms (ten
 * minute) Scheduler callback running, scheduling it again after onFinished and after unhandled
 * string responses, or using an interval in minutes taken from a code-35 byte response.
 * handleResult picks the start item from saved coordinates or route data, or opens the default
 * screen. accepts can turn an action into a SaveRecord request sent through the owner's buffer.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class ServerLink extends ScreenContext implements ResponseListener, ErrorListener, Selectable, ProgressOwner, ItemFilter, Callback {
   private int state;
   private SaveRecord pendingRequest;
   private boolean retryPending = false;

   public ServerLink(int id, ActionTarget target) {
      super(100, target);
      new SavedState();
      // The first ten-minute callback is scheduled at construction, with this object as the
      // callback.
      Scheduler.schedule(null, this, 600000);
   }

   public final void handleResult() {
      SavedState saved = new SavedState();
      super.owner.gameState.load(saved);
      // Saved flags of 1 turn the stored coordinates into a type-12 AddressItem, with longitude in
      // value and latitude in tag.
      if(saved.flags == 1) {
         DataItem item;
         (item = new AddressItem((byte)12)).value = saved.longitudeE6;
         item.tag = saved.latitudeE6;
         super.owner.selectItem(item);
      } else {
         // With location enabled, route data that is set becomes a type-16 item; without it, a
         // message and progress indicator are shown instead.
         if(StoredSettings.locationEnabled) {
            if(super.owner.gameState.routeData.isSet()) {
               DataItem item = new AddressItem((byte)16);
               Geocoder geocoder;
               (geocoder = new Geocoder()).copyValue(super.owner.gameState.routeData);
               item.value = geocoder.longitudeE6;
               item.tag = geocoder.latitudeE6;
               super.owner.selectItem(item);
               return;
            }

            super.owner.showMessage(this, Strings.get(243));
            super.owner.showProgress(this, false, 50, false);
         } else {
            super.owner.openDefault();
         }
      }
   }

   public final void finish() {
      // State 4 goes with title string 232 and state 1 with 295; any other state has no title.
      this.state = 4;
      super.owner.removeLink(this);
   }

   public final void suspend() {
      this.state = 1;
      super.owner.addLink(this);
   }

   public final void resume() {
      this.state = 1;
      super.owner.pushLink(this);
   }

   public final void requestStart() {
      this.state = 1;
      MenuHost menuHost;
      (menuHost = (MenuHost)(super.owner).getScreen(601)).startWith(this);
   }

   public final void refreshView() {
      ContentUpdater updater;
      (updater = (ContentUpdater)(super.owner).getScreen(211)).startUpdate();
   }

   public final int getState() {
      return this.state;
   }

   public final String getTitle() {
      int textId = -1;
      switch(this.state) {
      case 1:
         textId = 295;
         break;
      case 4:
         textId = 232;
      }

      String text;
      if(textId != -1) {
         text = Strings.get(textId);
      } else {
         text = null;
      }

      return text;
   }

   public final int getMode() {
      return this.state;
   }

   public final int getType() {
      return this.state;
   }

   public final int getDepth() {
      return 0;
   }

   public final void onSelect(DataItem item) {
      // In state 12 the item is selected at once with editing off; in any other state a copy is
      // kept as pendingItem and editing starts.
      if(this.state == 12) {
         super.owner.setEditing(false, true);
         super.owner.selectItem(item);
      } else {
         super.owner.gameState.pendingItem = item.duplicate();
         super.owner.setEditing(true, false);
      }
   }

   public final void onShow() {
   }

   public final void onHide() {
   }

   public final void onItemsChanged(DataItem[] items, int count) {
   }

   public final void onRefresh() {
   }

   public final void onStart() {
      super.owner.navigate(1);
   }

   public final void onStop() {
      super.owner.navigate(1);
   }

   public final String getSubtitle() {
      return null;
   }

   public final void resetConnection(boolean flag) {
      super.owner.resetSession();
      super.owner.navigate(1);
   }

   public final void onRetry(boolean success) {
      super.owner.setBusy(false);
      // A pending retry from beginRetry takes priority: command 215 goes to screen 211 and the
      // flag is cleared, whatever success says.
      if(this.retryPending) {
         super.owner.sendCommand(215, super.owner.getScreen(211));
         this.retryPending = false;
      } else if(success) {
         this.handleResult();
      } else {
         super.owner.openDefault();
      }

   }

   public final void notifyReady() {
      super.owner.sendCommand(9, this);
   }

   public final void showError() {
      super.owner.showScreen(5);
   }

   public final void beginRetry() {
      this.retryPending = true;
      super.owner.showMessage(this, Strings.get(142));
      super.owner.showProgress(this, true, 50, this.retryPending);
   }

   public final void showInfo() {
      super.owner.showScreen(1);
   }

   public final void onFinished() {
      Scheduler.schedule(null, this, 600000);
   }

   public final void onRequestDone(Record record) {
   }

   public final void onStringReceived(Record record, byte code, String message) {
      boolean handled = ErrorMapper.handle(code, record, this);
      if(!handled) {
         Scheduler.schedule(null, this, 600000);
      }

   }

   public final void onBytesReceived(Record record, byte code, byte[] data) {
      switch(code) {
      case 35:
         DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));

         try {
            // the first byte holds the next interval in minutes
            byte minutes = stream.readByte();
            // Example: a byte of 5 gives 5 * 1000 * 60 = 300000 ms; if the read fails, the
            // ten-minute default is used instead.
            int delay = minutes * 1000 * 60;
            Scheduler.schedule(null, this, delay);
            stream.close();
            return;
         } catch (Exception e) {
            Scheduler.schedule(null, this, 600000);
         }
      default:
      }
   }

   public final boolean accepts(int id) {
      int requestMode = 0;
      // The first matching case wins: mode 1 when the network mode is 4 and neither offline use
      // nor GPS is allowed, or when the network mode is 4 and networkState is 0; mode 2 when the
      // connection state is 1.
      if(super.owner.gameState.networkMode == 4 && !StoredSettings.offlineAllowed && !StoredSettings.gpsEnabled) {
         requestMode = 1;
      } else if(super.owner.gameState.networkMode == 4 && super.owner.networkState == 0) {
         requestMode = 1;
      } else if(super.owner.gameState.connectionState == 1) {
         requestMode = 2;
      }

      boolean accepted = true;
      // The request is kept in pendingRequest and the action is refused; with mode 0 it is
      // accepted unchanged.
      if(requestMode > 0) {
         this.pendingRequest = new SaveRecord();
         this.pendingRequest.value = (byte)requestMode;
         super.owner.getRequestBuffer().send(this.pendingRequest, this, 10);
         accepted = false;
      }

      return accepted;
   }
}

package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The handler of the item details screen (screen 101, DetailPanel): the shown place with its
 * title, icon, texts and the server link whose state and mode decide which buttons the screen
 * offers; the seven buttons run primary() ... removeSavedPlace(). Handler 101 (ItemForm) is one.
 */
public abstract class DetailModel extends ScreenContext {
   /** The server link of the shown item; its state and mode pick the buttons (null: none). */
   public ServerLink link;
   /** The place the details are of. */
   public DataItem item;
   public String title;
   public Image icon;
   /** Text rows: A under caption 260, B (the phone number) under 256, C under 258. */
   public String textA;
   public String textB;
   public String textC;
   /** The two parts of the row under caption 259, joined by a comma. */
   public char[] listA;
   public char[] listB;

   public DetailModel(int screenId, ActionTarget owner) {
      super(screenId, owner);
   }

   /** Button 0 "Open" (and key 2): the place on the map, as the saved places' Open. */
   public void primary() {
      if (this.item != null) {
         this.owner.openMap(this.item);
      }
   }

   /** Button 1 "Navigate": the route planner with the place as its destination. */
   public void secondary() {
      if (this.item != null) {
         this.owner.showItem(this.item);
      }
   }

   /** Button 2 (offered only with a phone number in textB): calls the number. */
   public void tertiary() {
      this.owner.connector.makePhoneCall(this.textB, this.title);
   }

   /** Button 3 "Send": the place by SMS, as the saved places' Send. */
   public void sendPlace() {
      if (this.item != null) {
         this.owner.dial(this.title, this.textA, this.item);
      }
   }

   /** Button 4 "Save": the place to the saved places' edit screen (651), as the inbox's Save. */
   public void savePlace() {
      if (this.item != null) {
         this.owner.callItem(this.item, 101);
      }
   }

   /** Button 5 (link mode 4): the saved place's edit screen (651). */
   public void editSavedPlace() {
      ((LocationShare) this.owner.getComponent(650)).onRequestChosen();
   }

   /** Button 6 (link mode 4): deletes the saved place (asked first; the server removes it). */
   public void removeSavedPlace() {
      ((LocationShare) this.owner.getComponent(650)).onSendChosen();
   }
}

/*
 * Keeps up to twenty LayoutBox items in the order they were added, paints them over the subclass's
 * own content, and passes the selected item to the abstract hooks when a key arrives. paint first
 * records the clip rectangle, then draws either directly or through the cached renderer.
 * Subclasses supply layoutItem and activateItem.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class ButtonGroup extends Widget {
   private LayoutBox[] items;
   private int selectedIndex;
   private int itemCount = 0;
   private boolean dirty;

   public ButtonGroup(int id, String title) {
      super(id, title);
      this.selectedIndex = -1;
      this.dirty = false;
      // The capacity is fixed at 20 and addItem never grows the array, so a twenty-first addItem
      // throws ArrayIndexOutOfBoundsException.
      this.items = new LayoutBox[20];
   }

   protected final void clearItems() {
      if (this.items != null) {
         for(int i = 0; i < this.items.length; ++i) {
            this.items[i] = null;
         }
      }

      this.itemCount = 0;
      this.selectedIndex = -1;
      this.dirty = false;
   }

   protected final void paint(Graphics g) {
      super.clipX = g.getClipX();
      super.clipY = g.getClipY();
      super.clipWidth = g.getClipWidth();
      super.clipHeight = g.getClipHeight();
      if (super.renderer.cached) {
         // When render(g, false) returns false, content and items are drawn and render(g, true)
         // follows; when it returns true nothing else is drawn here.
         if (!super.renderer.render(g, false)) {
            this.paintContent(g);
            this.drawItems(g);
            super.renderer.render(g, true);
         }
      } else {
         this.paintContent(g);
         this.drawItems(g);
      }

   }

   private void drawItems(Graphics g) {
      for(int i = 0; i < this.itemCount; ++i) {
         LayoutBox item;
         if (!(item = this.items[i]).visible) {
            // The item at selectedIndex is painted with the highlight flag set.
            item.paint(g, i == this.selectedIndex);
         }
      }

   }

   protected void onKey(int key) {
      // Nothing happens while selectedIndex is -1, its value after construction or clearItems; key
      // 1 lays the item out at (-1, -1), and any other key activates it.
      if (this.selectedIndex >= 0 && this.selectedIndex < this.itemCount && !(this.items[this.selectedIndex]).visible && !(this.items[this.selectedIndex]).enabled) {
         if (key == 1) {
            this.layoutItem(this.items[this.selectedIndex], -1, -1);
         } else {
            this.activateItem(this.items[this.selectedIndex]);
         }
      }

   }

   protected void onFirstAction(int value) {
      super.onFirstAction(value);
   }

   protected void onSecondAction(int value) {
      super.onSecondAction(value);
   }

   protected void onThirdAction(int value) {
      super.onThirdAction(value);
   }

   protected void onFourthAction(int value) {
      super.onFourthAction(value);
   }

   public final int addItem(LayoutBox item) {
      this.items[this.itemCount] = item;
      ++this.itemCount;
      // Returns the slot the item went into, so the first item added gets 0.
      return this.itemCount - 1;
   }

   protected abstract void layoutItem(LayoutBox item, int x, int y);

   protected abstract void activateItem(LayoutBox item);
}

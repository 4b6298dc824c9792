/*
 * Shows one item from a DetailModel as a scrolling detail view: a header with an optional title
 * and icon, up to three captioned text sections and a two-part list line, followed by up to seven
 * action buttons. initialize must run before updateButtons, paintContent or onButtonPressed,
 * because it creates the button, flag and caption arrays they read. updateButtons rebuilds the
 * visible buttons from the model text and from its link's state and mode. onButtonPressed maps a
 * pressed button back to its slot index and calls the matching model action.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DetailPanel extends ScrollableList {
   /**
    * One flag per button slot, recomputed on every updateButtons call; index i always refers to
    * buttons[i].
    */
   private boolean[] enabled;
   private MenuItem[] buttons;
   /**
    * The screen context passed to the constructor is cast to DetailModel, so any other context
    * type fails with ClassCastException there.
    */
   private DetailModel model;
   /**
    * Captions end in a colon and are built once in initialize; note that captionB heads textA and
    * captionA heads textB.
    */
   private char[] captionA;
   private char[] captionB;
   private char[] captionC;
   private char[] captionD;
   /**
    * Shared layout buffer, refilled in turn with the title, textA and textC during each paint, so
    * after painting it holds whichever of them was laid out last.
    */
   private TextLayout textBuffer;

   public DetailPanel(int id, ScreenContext context) {
      super(id, Strings.get(163));
      this.model = (DetailModel)context;
   }

   public final void initialize() {
      super.initialize();
      this.enabled = new boolean[7];
      this.buttons = new MenuItem[7];
      this.textBuffer = new TextLayout();
      // Label ids for the seven slots; this order fixes the index that onButtonPressed dispatches
      // on, so reordering it changes which model action each button runs.
      short[] labelIds = new short[]{436, 365, 366, 345, 346, 357, 358};

      int i;
      for(i = 0; i < 7; ++i) {
         this.buttons[i] = new MenuItem(labelIds[i]);
      }

      this.buttons[3].setIndex(1);
      this.captionA = TextUtil.toDisplay(Strings.get(256, ":"));
      this.captionB = TextUtil.toDisplay(Strings.get(260, ":"));
      this.captionC = TextUtil.toDisplay(Strings.get(258, ":"));
      this.captionD = TextUtil.toDisplay(Strings.get(259, ":"));
   }

   public final void updateButtons() {
      super.updateButtons();
      // Without a link both values stay 0, which matches none of the special cases below.
      int state = 0;
      int mode = 0;
      if(this.model.link != null) {
         state = this.model.link.getState();
         mode = this.model.link.getMode();
      }

      int i;
      for(i = 0; i < 7; ++i) {
         this.enabled[i] = this.buttons[i] != null;
      }

      // The tertiary button is offered only when textB has at least one character.
      if(this.model.textB == null || this.model.textB.length() <= 0) {
         this.enabled[2] = false;
      }

      // Slots 5 and 6 (edit and remove saved place) appear only in mode 4, which also hides slot 4
      // (save); outside mode 4, state 4 hides save. Example: mode 4 and state 5 leave slots 0, 3,
      // 5 and 6, plus 2 if textB is non-empty.
      this.enabled[5] = false;
      this.enabled[6] = false;
      if(mode == 4) {
         this.enabled[5] = true;
         this.enabled[6] = true;
         this.enabled[4] = false;
      } else if(state == 4) {
         this.enabled[4] = false;
      }

      if(state == 5) {
         this.enabled[1] = false;
      }

      // The button list is rebuilt from scratch on each call, with row 6 before the buttons and
      // rows 11 and 0 after them, so buttons appear in slot order.
      this.clearButtons();
      this.addRow(6);

      for(i = 0; i < 7; ++i) {
         if(this.enabled[i]) {
            this.addButton(this.buttons[i]);
         }
      }

      this.addRow(11);
      this.addRow(0);
   }

   public final void refresh() {
      this.resetLayout();
   }

   protected final void paintContent(Graphics g) {
      TextFont captionFont = AppSettings.quaternaryIcon;
      TextFont textFont = AppSettings.quinaryIcon;
      // Rows are one pixel taller than the font, and half a row of space separates sections.
      int lineHeight = textFont.lineHeight + 1;
      int halfLine = lineHeight >> 1;
      int y = 0;
      // When beginPaint returns false, none of the detail is drawn and y stays 0, so paintItems
      // starts at the top.
      if(super.beginPaint(g)) {
         int textX = 21;
         int right = super.width - 18 - 7;
         String title = this.model.title;
         Image icon = this.model.icon;
         int iconHeight = 0;
         int iconX = 0;
         // With an icon, text starts 7 px to its right. An icon without a title is centred; with a
         // title it is placed at x=21 when autoConnect is set, otherwise at the right margin,
         // while textX still reserves the left space. Example: width 240, icon 32 wide,
         // autoConnect off gives iconX 187 and textX 60.
         if(icon != null) {
            iconX = 21;
            textX = 21 + (icon.getWidth() + 7);
            if(title == null) {
               iconX = (super.width - icon.getWidth()) / 2;
            } else if(!AppSettings.autoConnect) {
               iconX = super.width - 21 - icon.getWidth();
            }

            iconHeight = icon.getHeight();
         }

         this.textBuffer.setText(title);
         if(title != null) {
            TextUtil.layoutText(this.textBuffer, textFont, 3, right - textX - 7);
         }

         int blockHeight;
         // The header block is lineHeight times the buffer's charCount, raised to the icon height
         // if that is taller. Example: 3 rows of 13 px beside a 40 px icon gives 40.
         if((blockHeight = lineHeight * this.textBuffer.charCount) < iconHeight) {
            blockHeight = iconHeight;
         }

         g.setColor(13421772);
         // The background runs from x=7 to right, so its width is right - 7.
         g.fillRect(7, 0, right - 7, blockHeight);
         if(icon != null) {
            g.drawImage(icon, iconX, 0, 0);
         }

         g.setColor(2833217);
         if(title != null) {
            y = super.drawRowsAt(this.textBuffer, textFont, textX, 0, lineHeight);
         }

         // Sections below start under whichever is taller, the title rows or the icon.
         if(iconHeight > y) {
            y = iconHeight;
         }

         int rowY;
         String textA = this.model.textA;
         if(textA != null) {
            // Each section places its caption at x=7 half a row below the previous content, then
            // its body at x=21 one row lower; y then moves to the end of the body.
            rowY = y + halfLine;
            g.setColor(2833217);
            super.drawText(this.captionB, captionFont, 7, rowY);
            rowY += lineHeight;
            this.textBuffer.setText(textA);
            TextUtil.layoutText(this.textBuffer, textFont, 10, right - 21);
            g.setColor(2833217);
            y = super.drawRowsAt(this.textBuffer, textFont, 21, rowY, lineHeight);
         }

         String textB = this.model.textB;
         if(textB != null) {
            // textB is drawn as a single unwrapped line, so y moves exactly one row past it.
            rowY = y + halfLine;
            g.setColor(2833217);
            super.drawText(this.captionA, captionFont, 7, rowY);
            rowY += lineHeight;
            g.setColor(2833217);
            super.drawText(textB.toCharArray(), textFont, 21, rowY);
            y = rowY + lineHeight;
         }

         String textC = this.model.textC;
         if(textC != null) {
            rowY = y + halfLine;
            g.setColor(2833217);
            super.drawText(this.captionC, captionFont, 7, rowY);
            rowY += lineHeight;
            this.textBuffer.setText(textC);
            TextUtil.layoutText(this.textBuffer, textFont, 10, right - 21);
            g.setColor(2833217);
            y = super.drawRowsAt(this.textBuffer, textFont, 21, rowY, lineHeight);
         }

         // Both lists must be present. listA is joined to a comma and a space, placed after it
         // when autoConnect is set, or placed in front of it as " ," otherwise.
         if(this.model.listA != null && this.model.listB != null) {
            rowY = y + halfLine;
            g.setColor(2833217);
            super.drawText(this.captionD, captionFont, 7, rowY);
            rowY += lineHeight;
            g.setColor(2833217);
            int length = this.model.listA.length;
            char[] prefix;
            if(AppSettings.autoConnect) {
               prefix = new char[length + 2];
               System.arraycopy(this.model.listA, 0, prefix, 0, length);
               prefix[length++] = ',';
               prefix[length] = ' ';
            } else {
               prefix = new char[length + 2];
               prefix[0] = ' ';
               prefix[1] = ',';
               System.arraycopy(this.model.listA, 0, prefix, 2, length);
            }

            super.drawText(prefix, textFont, 21, rowY);
            // nextX is where listB would start on the same line. Example: a 60 px prefix puts
            // nextX at 81, and an 80 px listB with right at 215 gives 161 < 215, so listB stays on
            // the line.
            int nextX = 21 + textFont.stringWidth(prefix, 0, prefix.length);
            char[] listB = this.model.listB;
            // second part goes on the same line if it fits, otherwise on a new one
            if(nextX + textFont.stringWidth(listB, 0, listB.length) < right) {
               super.drawText(listB, textFont, nextX, rowY);
            } else {
               rowY += lineHeight;
               super.drawText(listB, textFont, 21, rowY);
            }

            // The section ends two pixels short of a full row below the last list line.
            y = rowY + (lineHeight - 2);
         }
      }

      // The list items are painted below the detail content, starting at the final y.
      super.paintItems(g, y);
   }

   protected final void onBeforePaint(int key) {
      // Key 2 runs the same action as button slot 0.
      if(key == 2) {
         this.model.primary();
      }

   }

   public final void onButtonPressed(MenuItem item) {
      int index = -1;

      // Buttons are matched by identity; an item that is not one of the seven keeps index -1 and
      // falls through to the superclass handler.
      for(int i = 0; i < 7; ++i) {
         if(item == this.buttons[i]) {
            index = i;
            break;
         }
      }

      switch(index) {
      case 0:
         this.model.primary();
         return;
      case 1:
         this.model.secondary();
         return;
      case 2:
         this.model.tertiary();
         return;
      case 3:
         this.model.sendPlace();
         return;
      case 4:
         this.model.savePlace();
         return;
      case 5:
         this.model.editSavedPlace();
         return;
      case 6:
         this.model.removeSavedPlace();
         return;
      default:
         super.onButtonPressed(item);
      }
   }
}

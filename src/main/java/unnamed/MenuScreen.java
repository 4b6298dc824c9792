/*
 * Shows a titled list of label and value texts, chosen by a mode number and a set of flags read
 * from the controller's offsetX and offsetY. refresh rebuilds the texts only when the mode or
 * flags differ from the last build. It adds pairs through addItem and wraps them to the screen
 * width. paintContent stacks the title and the pairs above the list's own items. The close command
 * clears screen 211's busy state and goes back.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends ScrollableList {
   private TextLayout title;
   private TextLayout[] values;
   private TextLayout[] labels;
   /**
    * Number of pairs filled in; the labels and values arrays can be longer, and only the first
    * count entries are wrapped and drawn.
    */
   private int count;
   private NavController controller;
   private MenuItem closeItem;
   /**
    * Both start at 0, so a first refresh with mode 0 and flags 0 builds no text.
    */
   private int lastMode;
   private int lastFlags;
   private TextFont labelFont;
   private TextFont valueFont;
   private String separator = ":";

   public MenuScreen(int id, ScreenContext context) {
      super(id, Strings.get(548));
      this.controller = (NavController)context;
      this.count = 0;
      this.lastFlags = 0;
      this.lastMode = 0;
      this.labelFont = AppSettings.quaternaryIcon;
      this.valueFont = AppSettings.quinaryIcon;
   }

   /**
    * Creates the title and five label and value layouts ahead of time, so addItem grows the arrays
    * only past five pairs.
    */
   public final void initialize() {
      super.initialize();
      this.clearItems();
      this.title = new TextLayout((char[])null, 4);
      this.labels = new TextLayout[5];
      this.values = new TextLayout[5];

      for(int idx = 0; idx < 5; ++idx) {
         this.labels[idx] = new TextLayout((char[])null, 4);
         this.values[idx] = new TextLayout((char[])null, 8);
      }

      this.closeItem = new MenuItem((short)399);
      this.addCommand(this.closeItem);
      this.applyLayout(6);
      this.applyLayout(0);
   }

   public final void refresh() {
      // The list items are cleared on every refresh, even when the text is not rebuilt.
      this.clearItems();
      int mode = this.controller.offsetX;
      int flags = this.controller.offsetY;
      // rebuild the text only when the mode or flags changed
      if (this.lastMode != mode || this.lastFlags != flags) {
         // The title and values are emptied first so that a mode with no title, such as 100, or
         // with fewer pairs shows nothing left from the last mode. Labels beyond count are never
         // drawn.
         this.title.setCharsCopy((char[])null, false);

         for(int idx = 0; idx < this.values.length; ++idx) {
            this.values[idx].setCharsCopy((char[])null, false);
         }

         this.count = 0;
         // An unknown mode leaves an empty title and no pairs.
         switch(mode) {
         case 100:
            this.addItem((short)555, false, (short)556);
            this.addItem((short)557, false, (short)558);
            this.addItem((short)559, true, (short)551);
            this.addItem((short)454, true, (short)553);
            this.addItem((short)560, true, (short)550);
            this.addItem((short)446, true, (short)552);
            this.addItem((short)482, true, (short)554);
            break;
         case 300:
            this.title.setText(Strings.get(579));
            this.addItem((short)229, true, (short)582);
            this.addItem((short)230, true, (short)580);
            this.addItem((short)369, true, (short)583);
            this.addItem((short)347, true, (short)581);
            this.addItem((short)584, false, (short)585);
            break;
         case 499:
            this.title.setChars(Strings.getChars(586));
            this.addItem((short)474, true, (short)587);
            break;
         case 600:
            this.title.setCharsCopy(Strings.getChars(575), false);
            this.addItem((short)453, true, (short)577);
            this.addItem((short)454, true, (short)617);
            this.addItem((short)455, true, (short)578);
            this.addItem((short)446, true, (short)576);
            break;
         case 601:
            this.title.setChars(Strings.getChars(562));
            this.addItem((short)203, true, (short)563);
            this.addItem((short)204, true, (short)566);
            this.addItem((short)207, true, (short)568);
            this.addItem((short)209, true, (short)565);
            this.addItem((short)202, true, (short)567);
            this.addItem((short)561, false, (short)564);
            break;
         case 602:
            this.title.setChars(Strings.getChars(590));
            this.addItem((short)365, true, (short)593);
            this.addItem((short)348, true, (short)594);
            break;
         case 610:
            this.title.setCharsCopy(Strings.getChars(618), false);
            this.addItem((short)197, true, (short)619);
            this.addItem((short)196, false, (short)620);
            this.addItem((short)195, false, (short)621);
            this.addItem((short)359, true, (short)622);
            break;
         case 650:
            this.title.setCharsCopy(Strings.getChars(569), false);
            // Bit 2 adds four pairs and bit 1 adds one. With both bits set two more are added, so
            // flags 3 gives seven pairs and flags 1 gives one.
            if ((flags & 2) != 0) {
               this.addItem((short)436, true, (short)615);
               this.addItem(Config.getLabelId(), true, (short)616);
               this.addItem((short)348, true, (short)571);
               this.addItem((short)365, true, (short)574);
            }

            if ((flags & 1) != 0) {
               this.addItem((short)356, true, (short)570);
               if ((flags & 2) != 0) {
                  this.addItem((short)357, true, (short)573);
                  this.addItem((short)358, true, (short)572);
               }
            }
            break;
         case 651:
            this.title.setChars(Strings.getChars(595));
            this.addItem((short)198, true, (short)596);
            this.addItem((short)200, true, (short)597);
            break;
         case 910:
            this.title.setText("");
            // A single pair whose label is empty.
            this.addItem((short)-1, false, (short)605);
            break;
         default:
            break;
         }

         // The wrap width is the width minus 18 and 8; a width of 240 gives 214.
         int width = this.width - 18 - 8;
         TextUtil.layoutText(this.title, this.labelFont, 10, width);

         // Only the first count pairs are wrapped; values use their own font and a different
         // second argument from labels.
         for(int idx = 0; idx < this.count; ++idx) {
            TextUtil.layoutText(this.labels[idx], this.labelFont, 10, width);
            TextUtil.layoutText(this.values[idx], this.valueFont, 30, width);
         }

         // Storing these makes later refreshes with the same mode and flags skip the rebuild.
         this.lastMode = mode;
         this.lastFlags = flags;
      }

   }

   // an id of -1 stands for an empty text
   private void addItem(short labelId, boolean withSeparator, short valueId) {
      // The value id, the "<app_name>" string and AppSettings.serverName are passed to
      // Strings.getFormatted.
      char[] valueText = valueId == -1 ? "".toCharArray() : Strings.getFormatted(valueId, "<app_name>", AppSettings.serverName);
      Object unused = null;
      // With withSeparator, the separator is passed as a suffix to the label text.
      char[] labelText = labelId == -1 ? "".toCharArray() : (withSeparator ? Strings.getWithSuffix(labelId, this.separator) : Strings.getChars(labelId));
      // When full, both arrays grow to count + 2, for example from 5 to 7, and new layouts fill
      // the slots from the old length, so the array holds no null slot below count.
      if (this.count >= this.values.length) {
         int oldLength = this.labels.length;
         TextLayout[] newLabels = new TextLayout[this.count + 2];
         System.arraycopy(this.labels, 0, newLabels, 0, this.count);
         this.labels = newLabels;
         TextLayout[] newValues = new TextLayout[this.count + 2];
         System.arraycopy(this.values, 0, newValues, 0, this.count);
         this.values = newValues;

         for(int idx = oldLength; idx < this.labels.length; ++idx) {
            this.labels[idx] = new TextLayout((char[])null, 4);
            this.values[idx] = new TextLayout((char[])null, 8);
         }
      }

      this.labels[this.count].setCharsCopy(labelText, false);
      this.values[this.count].setCharsCopy(valueText, false);
      ++this.count;
   }

   /**
    * Draws at x 4 the title, then each pair's label and value when they have text. Half a value
    * line goes between pairs and after the last; with a line height of 16 that gap is 8. When
    * beginPaint returns false, y stays 0 and the items are painted from the top.
    */
   protected final void paintContent(Graphics graphics) {
      int y = 0;
      if (super.beginPaint(graphics)) {
         graphics.setColor(textColor);
         y = super.drawRowsAt(this.title, this.labelFont, 4, 0, this.labelFont.lineHeight);

         for(int idx = 0; idx < this.count; ++idx) {
            TextLayout label = this.labels[idx];
            if (label.hasText()) {
               y = super.drawRowsAt(label, this.labelFont, 4, y, this.labelFont.lineHeight);
            }

            TextLayout value = this.values[idx];
            if (value.hasText()) {
               y = super.drawRowsAt(value, this.valueFont, 4, y, this.valueFont.lineHeight);
            }

            if (idx < this.count - 1) {
               y += this.valueFont.lineHeight / 2;
            }
         }

         y += this.valueFont.lineHeight / 2;
      }

      super.paintItems(graphics, y);
   }

   public final void handleCommand(MenuItem item) {
      if (item == this.closeItem) {
         // Closing clears the busy state of screen 211 and returns to the screen that opened help.
         ContentUpdater updater = (ContentUpdater)(this.actionTarget).getComponent(211);
         updater.setBusy(false);
         this.actionTarget.goBack();
      } else {
         // Any other command goes to the superclass.
         super.handleCommand(item);
      }

   }
}

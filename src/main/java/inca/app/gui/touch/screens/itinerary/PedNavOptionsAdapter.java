package inca.app.gui.touch.screens.itinerary;

import app.lookup.BitmapCache;
import app.lookup.DistanceFormat;
import app.lookup.StringTable;
import inca.connection.RouteLink;
import app.ui.widget.Component;
import app.ui.widget.Panel;
import app.ui.widget.layout.BorderLayout;
import app.ui.widget.layout.FlowLayout;
import app.ui.layout.BaseScreen;
import app.ui.layout2.ListRow;
import app.ui.list.widget.VirtualListPanel;
import app.ui.AnimatedLabel;

public final class PedNavOptionsAdapter extends ListRow {
   private AnimatedLabel[] countLabels = new AnimatedLabel[2];
   private AnimatedLabel[] timeLabels = new AnimatedLabel[2];
   private AnimatedLabel[] selectionLabels = new AnimatedLabel[2];
   private AnimatedLabel settingsIcon = new AnimatedLabel(BitmapCache.getBitmap("/i/settings/settings_btn_icon.png"));

   public PedNavOptionsAdapter(BaseScreen var1, VirtualListPanel var2, int var3, int var4) {
      super(var1, var2, 1008, -1);
      this.settingsIcon.setName("TrafficAltListimg");
   }

   protected final Panel createNormalContent(Object var1) {
      return this.buildItem(1);
   }

   protected final Panel createSelectedContent(Object var1) {
      return this.buildItem(0);
   }

   private Panel buildItem(int var1) {
      Panel var2 = new Panel(new BorderLayout());
      this.selectionLabels[var1] = new AnimatedLabel();
      this.selectionLabels[var1].setRows(4);
      this.selectionLabels[var1].setName("TrafficAltSelectionNumber");
      Panel var5;
      (var5 = new Panel(new FlowLayout(2))).setName("TrafficAltListItem");
      this.countLabels[var1] = new AnimatedLabel();
      this.countLabels[var1].setName("TrafficAltListItemCount");
      this.timeLabels[var1] = new AnimatedLabel();
      this.timeLabels[var1].setName("TrafficAltListItemTimeDelay");
      var5.addComponent(this.countLabels[var1]);
      var5.addComponent(this.timeLabels[var1]);
      var2.addNamed("Center", var5);
      var2.addNamed("West", this.selectionLabels[var1]);
      if (var1 == 0) {
         var2.addNamed("East", this.settingsIcon);
      }

      return var2;
   }

   protected final boolean hasArrow(Object var1) {
      return false;
   }

   protected final void configureItem(VirtualListPanel var1, Panel var2, Object var3, int var4, boolean var5) {
      if (var3 instanceof RouteLink) {
         int var9 = var5 ? 0 : 1;
         byte var6 = 1;
         boolean var7 = false;
         RouteLink var8;
         boolean var10 = (var8 = (RouteLink)var3) != null && inca.app.addressbook.AppSettings.isDisplayModeDay();
         String var12 = DistanceFormat.formatDistance(var10, var8.durationSeconds, var6, '\u0000', var7);
         String var13 = DistanceFormat.formatTime(var8.startIndex + var8.endIndex, false, (byte)2);
         String var11 = StringTable.get(626);
         this.countLabels[var9].setText(StringTable.replace(StringTable.replace(var11, "<dist>", var12), "<time>", var13));
         AnimatedLabel var14 = this.timeLabels[var9];
         StringBuffer var15 = new StringBuffer();
         int var16;
         if ((var16 = var8.endIndex / 60) > 0) {
            var15.append(StringTable.format(196, "<min>", String.valueOf(var16)));
         } else {
            var15.append(StringTable.get(537));
         }

         var14.setText(var15.toString());
         this.selectionLabels[var9].setText(String.valueOf(var4 + 1));
      }

   }

   public final Component getContent() {
      return null;
   }
}

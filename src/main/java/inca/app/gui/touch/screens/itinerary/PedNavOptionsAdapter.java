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

   public PedNavOptionsAdapter(BaseScreen screen, VirtualListPanel listPanel, int itemWidth, int arrowWidth) {
      super(screen, listPanel, 1008, -1);
      this.settingsIcon.setName("TrafficAltListimg");
   }

   protected final Panel createNormalContent(Object value) {
      return this.buildItem(1);
   }

   protected final Panel createSelectedContent(Object value) {
      return this.buildItem(0);
   }

   private Panel buildItem(int slot) {
      Panel row = new Panel(new BorderLayout());
      this.selectionLabels[slot] = new AnimatedLabel();
      this.selectionLabels[slot].setRows(4);
      this.selectionLabels[slot].setName("TrafficAltSelectionNumber");
      Panel details;
      (details = new Panel(new FlowLayout(FlowLayout.Y_AXIS))).setName("TrafficAltListItem");
      this.countLabels[slot] = new AnimatedLabel();
      this.countLabels[slot].setName("TrafficAltListItemCount");
      this.timeLabels[slot] = new AnimatedLabel();
      this.timeLabels[slot].setName("TrafficAltListItemTimeDelay");
      details.addComponent(this.countLabels[slot]);
      details.addComponent(this.timeLabels[slot]);
      row.addNamed("Center", details);
      row.addNamed("West", this.selectionLabels[slot]);
      if (slot == 0) {
         row.addNamed("East", this.settingsIcon);
      }

      return row;
   }

   protected final boolean hasArrow(Object value) {
      return false;
   }

   protected final void configureItem(VirtualListPanel list, Panel content, Object value, int index, boolean selected) {
      if (value instanceof RouteLink) {
         int slot = selected ? 0 : 1;
         byte unit = 1;
         boolean asDouble = false;
         RouteLink link;
         boolean metric = (link = (RouteLink)value) != null && inca.app.addressbook.AppSettings.isDisplayModeDay();
         String distanceText = DistanceFormat.formatDistance(metric, link.durationSeconds, unit, '\u0000', asDouble);
         String timeText = DistanceFormat.formatTime(link.startIndex + link.endIndex, false, (byte)2);
         String template = StringTable.get(626);
         this.countLabels[slot].setText(StringTable.replace(StringTable.replace(template, "<dist>", distanceText), "<time>", timeText));
         AnimatedLabel timeLabel = this.timeLabels[slot];
         StringBuffer delayText = new StringBuffer();
         int minutes;
         if ((minutes = link.endIndex / 60) > 0) {
            delayText.append(StringTable.format(196, "<min>", String.valueOf(minutes)));
         } else {
            delayText.append(StringTable.get(537));
         }

         timeLabel.setText(delayText.toString());
         this.selectionLabels[slot].setText(String.valueOf(index + 1));
      }

   }

   public final Component getContent() {
      return null;
   }
}

package inca.app.gui.touch.screens.itinerary;

import inca.app.PolarisApp;
import inca.app.gui.itinerary.ItineraryPanel;
import inca.connection.RouteResult;
import app.ui.widget.Component;
import app.ui.widget.Image2;
import app.ui.widget.Panel;
import app.ui.layout.BaseScreen;
import app.ui.layout2.ListRow;
import app.ui.list.widget.VirtualListPanel;

/**
 * Keeps one ItineraryPanel for normal rows (index 0) and one for the selected row (index 1).
 * configureItem fills whichever panel was built last for that state, so the matching create method
 * must run before it.
 */
public final class TrafficAltListAdapter extends ListRow {
   private ItineraryPanel[] itemViews = new ItineraryPanel[2];
   private PolarisApp service;

   public TrafficAltListAdapter(PolarisApp var1, BaseScreen var2, VirtualListPanel var3) {
      super(var2, var3, 1012, 1013);
      this.service = var1;
   }

   protected final Panel createNormalContent(Object var1) {
      this.itemViews[0] = new ItineraryPanel();
      return this.itemViews[0];
   }

   protected final Panel createSelectedContent(Object var1) {
      this.itemViews[1] = new ItineraryPanel();
      return this.itemViews[1];
   }

   /**
    * Items must be RouteResult; any other type throws ClassCastException. Text is capped at one
    * line.
    */
   protected final void configureItem(VirtualListPanel var1, Panel var2, Object var3, int var4, boolean var5) {
      RouteResult var9 = (RouteResult)var3;
      Image2 var6 = this.service.createImage(var9.kind, null, (byte)0);
      ItineraryPanel var7 = this.itemViews[var5 ? 1 : 0];
      String var8 = var9.text;
      var7.list.setIcon(var6);
      var7.text.setMaxLines(1);
      var7.text.setText(var8);
   }

   protected final boolean hasArrow(Object var1) {
      return false;
   }

   public final Component getContent() {
      return null;
   }
}

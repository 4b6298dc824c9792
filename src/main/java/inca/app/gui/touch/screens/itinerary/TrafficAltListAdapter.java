/*
 * Renders route results as list rows, keeping one ItineraryPanel for normal rows and one for the
 * selected row. configureItem fills the panel that matches the row's selection with an icon made
 * by the app from the result's kind and the result's text, limited to one line.
 */
package inca.app.gui.touch.screens.itinerary;

import inca.app.PolarisApp;
import inca.app.gui.itinerary.ItineraryPanel;
import inca.connection.RouteResult;
import app.ui.widget.Component;
import app.ui.widget.ToolkitImage;
import app.ui.widget.Panel;
import app.ui.layout.BaseScreen;
import app.ui.layout2.ListRow;
import app.ui.list.widget.VirtualListPanel;

public final class TrafficAltListAdapter extends ListRow {
   private ItineraryPanel[] itemViews = new ItineraryPanel[2];
   private PolarisApp service;

   public TrafficAltListAdapter(PolarisApp app, BaseScreen screen, VirtualListPanel listPanel) {
      super(screen, listPanel, 1012, 1013);
      this.service = app;
   }

   protected final Panel createNormalContent(Object value) {
      this.itemViews[0] = new ItineraryPanel();
      return this.itemViews[0];
   }

   protected final Panel createSelectedContent(Object value) {
      this.itemViews[1] = new ItineraryPanel();
      return this.itemViews[1];
   }

   /**
    * The value must be a RouteResult, or the cast throws. Only the content view created last for
    * the row's state is updated; the content argument is not used.
    */
   protected final void configureItem(VirtualListPanel list, Panel content, Object value, int index, boolean selected) {
      RouteResult result = (RouteResult)value;
      ToolkitImage icon = this.service.createImage(result.kind, null, (byte)0);
      ItineraryPanel itemView = this.itemViews[selected ? 1 : 0];
      String rowText = result.text;
      itemView.list.setIcon(icon);
      itemView.text.setMaxLines(1);
      itemView.text.setText(rowText);
   }

   protected final boolean hasArrow(Object value) {
      return false;
   }

   public final Component getContent() {
      return null;
   }
}

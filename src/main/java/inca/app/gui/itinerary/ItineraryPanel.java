/*
 * Lays out one instruction row: an animated icon label on the west side and a read-only,
 * non-focusable, tightly spaced text area filling the center, each styled by id. The panel itself
 * takes no focus and shows no scrollbar.
 */
package inca.app.gui.itinerary;

import app.ui.AnimatedLabel;
import app.ui.TextArea;

import app.ui.widget.Panel;
import app.ui.widget.layout.BorderLayout;

public final class ItineraryPanel extends Panel
{
  public TextArea text;
  public AnimatedLabel list;

  public ItineraryPanel()
  {
    setLayout(new BorderLayout());
    setStyleId("ItnRenderCont");
    setFocusable(false);
    setScrollbarVisible(false);

    this.list = new AnimatedLabel();
    list.setStyleId("ItnRenderIcon");
    this.addComponent("West", list);
    this.text = new TextArea();
    text.setReadOnly(true);
    text.setRowSpacing(0);
    text.setFocusable(false);
    text.getStyle().setSpacing(0);
    text.setStyleId("ItnRenderTxtArea");
    this.addComponent("Center", text);
  }
}

/*
 * Callbacks through which ItineraryController sets the instruction text and reports open, finish,
 * load start, empty and ready events.
 */
package inca.app.gui.itinerary;

public interface ItineraryView
{
  public void setInstruction(String title);

  public void onOpen();

  public void onFinish();

  public void onBeginLoad();

  public void refresh();

  public void onEmpty();

  public void onReady();
}

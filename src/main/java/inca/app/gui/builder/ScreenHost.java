/*
 * Callbacks a host gives to content built against it: the target location, the painter, the
 * command listener, panel wrapping, and ways to show or remove items and to show messages, notices
 * and a title.
 */
package inca.app.gui.builder;

import app.location2.LocationItem;

import app.ui.widget.Component;
import app.ui.widget.Drawable;
import app.ui.widget.style.Style;
import app.ui.widget.event.CommandListener;

public interface ScreenHost
{
  public LocationItem getTarget();

  public app.ui.widget.Painter getContext();

  public Component wrapPanel(Component item);

  public CommandListener getEvents();

  public void showMessage(Drawable icon, String str);

  public void showItem(Component item, String str);

  public void removeItem(Component item);

  public void showNotice(Drawable icon);

  public void showTitle(String str);
}

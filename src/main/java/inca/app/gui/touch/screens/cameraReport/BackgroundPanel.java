/*
 * Stacked panel that holds a vertical outer panel. The outer panel contains a title panel named
 * after the title, followed by the given list, and the title panel contains a grid that addOption
 * fills with option menu items built from cached icons. Setting x or y recentres the outer panel
 * inside this panel.
 */
package inca.app.gui.touch.screens.cameraReport;

import app.lookup.BitmapCache;
import app.ui.widget.Surface;
import app.ui.widget.Command;
import app.ui.widget.ToolkitImage;
import app.ui.widget.Panel;
import app.ui.widget.Painter;
import app.ui.widget.event.CommandListener;
import app.ui.widget.geom.Bounds;
import app.ui.widget.layout.FlowLayout;
import app.ui.widget.layout.GridLayout;
import app.ui.layout.StackLayout;
import app.screen.UiFactory;
import app.ui.layout2.DirectionalItem;
import app.ui.layout2.ListItem;

final public class BackgroundPanel extends Panel implements Painter {

  private Panel outerPanel, titlePanel, innerPanel;

  public BackgroundPanel(String title, int width, int iconGap, ListItem list) {

    super(new StackLayout());
    setName("ChocolateBG");
    outerPanel = new Panel(new FlowLayout(FlowLayout.Y_AXIS));
    titlePanel = new Panel(new FlowLayout(FlowLayout.Y_AXIS));
    titlePanel.setName(title);

    // Built with iconGap and 2 as its arguments; the width argument of the constructor is not used
    // in the layout.
    innerPanel = new Panel(new GridLayout(iconGap, 2));

    titlePanel.add(innerPanel);
    outerPanel.add(titlePanel);
    outerPanel.add(list);

    add(outerPanel);

  }

  /**
   * Every point counts as inside, so any hit test reports this panel.
   */
  public boolean isInside(int x, int y) {
    return true;
  }

  /** Paints nothing. */
  public void paint(Surface canvas, Bounds clip) {
  }

  public void setX(int x) {
    super.setX(x);
    // Centres horizontally by preferred width. For example, width 320 and preferred width 200 give
    // x 60.
    outerPanel.setX((getWidth() - outerPanel.getPreferredWidth()) / 2);
  }

  public void setY(int y) {
    super.setY(y);
    // Centres vertically by the outer panel's current height, not its preferred height as setX
    // uses.
    outerPanel.setY((getHeight() - outerPanel.getSize().getHeight()) / 2);
  }

  /**
   * Option items go into the grid inside the title panel: iconGap rows of 2.
   */
  public void addOption(CommandListener listener, UiFactory factory, Command id, String iconPath) {
    ToolkitImage icon = BitmapCache.getBitmap(iconPath);
    DirectionalItem item = factory.createOptionsMenuItem(id, listener, icon);
    innerPanel.add(item);
  }

}

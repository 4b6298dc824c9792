/*
 * Shows the children of the current category held by the NearbyPoiScreen passed as context, one
 * row per child with its name and image. Choosing a row or the default action calls
 * model.enterChild with the row index, and closing calls model.goUp. rebuildList reads
 * model.category and model.index again each time, so after the model moves, a refresh redraws the
 * new level.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class CategoryListScreen extends BaseScreen
{
  private NearbyPoiScreen model;
  
  public CategoryListScreen(final int id, final ScreenContext screenContext) {
    super(id, AppSettings.serverName, 1);
    // The context must be a NearbyPoiScreen, or this cast throws ClassCastException.
    this.model = (NearbyPoiScreen)screenContext;
  }
  
  public final void initLayout() {
    super.initLayout();
    super.setupList();
    this.addCommand(12);
    this.addCommand(6);
  }
  
  public final void reloadItems() {
    this.clearItems();
  }
  
  public final void onRefresh() {
    this.rebuildList();
  }
  
  public final void onItemAction(final MenuItem menuItem) {
    // Only a null menu item, the default select action, enters the highlighted child; other
    // commands are ignored here.
    if (menuItem == null) {
      this.model.enterChild(this.getSelectedItem().index);
    }
  }
  
  protected final void onSelect(final ListItem listItem) {
    this.model.enterChild(listItem.index);
  }
  
  protected final void onClose() {
    this.model.goUp();
  }
  
  public final void rebuildList() {
    this.setTitle(NearbyPoiScreen.describeCategory(this.model.category), -1);
    this.clearItems();
    final NearbyPoiScreen model = this.model;
    final TrafficNode[] children;
    String[] names;
    // A category with no children (null) yields an empty name array.
    if ((children = model.category.getChildren()) == null) {
      names = new String[0];
    }
    else {
      names = new String[children.length];
      for (int length = names.length, i = 0; i < length; ++i) {
        names[i] = children[i].getName();
      }
    }
    final NearbyPoiScreen model2 = this.model;
    final TrafficNode[] children2;
    Image[] images;
    // Images come from a second getChildren call and are kept parallel to names, so row k pairs
    // images[k] with names[k].
    if ((children2 = model2.category.getChildren()) == null) {
      images = new Image[0];
    }
    else {
      images = new Image[children2.length];
      for (int length2 = images.length, j = 0; j < length2; ++j) {
        images[j] = children2[j].getImage();
      }
    }
    // When there are no children the list stays cleared and the base rebuild is skipped.
    if (names.length == 0) {
      return;
    }
    final ListItem[] listItems = new ListItem[names.length];
    for (int k = 0; k < names.length; ++k) {
      listItems[k] = new ListItem(this, k, images[k], names[k], 0);
    }
    this.setItems(listItems);
    this.setWrapAround(false);
    // Restores the highlight to the child index the model remembers, without wrap-around
    // scrolling.
    this.setSelection(this.model.index, true);
    super.rebuildList();
  }
}

/*
 * Shows an ad record as a details screen. showRecord stores the record and builds the panel: the
 * first child location becomes the place, and its attributes are merged with distance text, layout
 * flags, the ad's URL and a list of attribute keys. The layout file comes from the place's "xdt"
 * attribute, or is adv.bin when that is absent, with a w_ prefix in landscape. Each build offers
 * the place to the record handler as TYPE_1 and then as TYPE_2. Commands share the place or put
 * the ad's locations on the map, and the loaded flag makes onResumed rebuild the panel after the
 * share path removes it.
 */
package inca.app.gui.touch.screens.cameraReport;

import app.ui.component.ContainerComponent;
import app.location2.LocationItem;
import app.lookup.DistanceFormat;
import app.lookup.StringTable;
import inca.app.PolarisApp;
import inca.app.gui.map.MapPlacement;
import inca.app.gui.touch.screens.details.DetailsScreen;
import inca.app.gui.touch.screens.location.PinBubbleScreen;
import inca.app.gui.touch.screens.location.ShareLocationScreen;
import inca.app.gui.touch.screens.results.MapSearchResultsScreen;
import inca.app.addressbook.AppSettings;
import inca.track.message.MapRecord;
import inca.track.message.RecordHandler;
import app.ui.widget.Component;
import app.ui.widget.Drawable;
import app.ui.widget.ToolkitImage;
import app.ui.widget.event.CommandEvent;
import app.ui.layout.BaseScreen;
import app.ui.layout.DialogScreen;
import app.ui.layout.ScreenStack;

import java.util.Enumeration;
import java.util.Vector;

public class AdScreen extends DetailsScreen {
  /**
   * Set by showRecord. buildContent reads it without a null check, so a record must be shown
   * before any resume that finds loaded false.
   */
  private MapRecord adResponse;
  /**
   * True after buildContent finishes. Command 11 clears it so that the next resume rebuilds the
   * panel.
   */
  private boolean loaded;

  public AdScreen() {
    super(PolarisApp.instance, 535, ScreenStack.getCurrent());
  }

  public final void showRecord(MapRecord adResponse) {
    this.adResponse = adResponse;
    buildContent();
    super.onAttach();
  }
  public final void onResumed() {
    hideBanner(true);
    
    // The old panel is removed before the rebuild so that a stale panel is not left beside the new
    // one. In this branch super.onResumed is not called.
    if (!loaded) {
      if (detailsPanel != null) {
        removeComponent(detailsPanel);
        detailsPanel = null;
      }
      buildContent();
    } else
      super.onResumed();
  }

  protected final void buildContent() {
    // Exactly one child selects the single-location flag and plain distance. Any other count
    // selects the multiple-location flag.
    boolean singleChild = adResponse.childCount == 1;
    place = adResponse.children[0];
    boolean dayMode = AppSettings.isDisplayModeDay();
    int directDistance = place.getDistance();
    String formattedDistance = null;
    // A negative distance leaves formattedDistance null, so FORMATTED_DISTANCE is not added in
    // either branch.
    if (directDistance >= 0)
      formattedDistance = DistanceFormat.formatDistance(dayMode, directDistance, (byte) 1, (char) 0, false);
    params = copyHashtable(place.attributes);
    if (singleChild) {
      params.put("SINGLE_LOCATION_AD", "SINGLE_LOCATION_AD");
      if (formattedDistance != null)
        params.put("FORMATTED_DISTANCE", formattedDistance);
    } else {
      params.put("MULTIPLE_LOCATION_AD", "MULTIPLE_LOCATION_AD");
      if (formattedDistance != null) {
        // For several locations, string 402 and a space go in front of the distance.
        formattedDistance = StringTable.getString(402) + " " + formattedDistance;
        params.put("FORMATTED_DISTANCE", formattedDistance);
      }
    }
    // The URL is taken from the record's own attributes under key TYPE_9. It is written into the
    // place only when the place has no URL yet, so an existing one is kept.
    Object url = adResponse.attributes.get(new Byte(MapRecord.TYPE_9));
    if (url != null) {
      params.put("URL", url);
      if (!place.attributes.containsKey("URL"))
        place.attributes.put("URL", url);
    }
    place = addAvaAttribute(place);
    BaseScreen screen = this;
    // For example, xdt "promo" gives promo.bin, or w_promo.bin in landscape. With no xdt the file
    // is adv.bin or w_adv.bin.
    String fileID = (String) params.get("xdt");
    if (fileID == null)
      fileID = "adv.bin";
    else
      fileID = fileID + ".bin";
    if (!screen.isPortrait())
      fileID = "w_" + fileID;
    ContainerComponent container = loadScreenData(fileID);

    addDetailsPanel(container);

    BaseScreen screen1 = this;
    screen1.addCommand(BaseScreen.okCommand);
    setInitialFocus();
    // Runs on every build, so a rebuild after a resume offers the place again.
    RecordHandler.getInstance().offer(place, MapRecord.TYPE_1);

    RecordHandler.getInstance().offer(place, MapRecord.TYPE_2);
    loaded = true;
  }

  /**
   * Stores the record's attribute keys in the item's AVA attribute as a comma-joined string with a
   * trailing comma, in the table's enumeration order. For example, keys 3 and 9 give "3,9,". Every
   * key must be a Byte or the cast throws. The same item is returned.
   */
  private LocationItem addAvaAttribute(LocationItem item) {
    int hashTableSize = adResponse.attributes.size();
    Enumeration keys = adResponse.attributes.keys();
    String keyVals = null;
    // Comma-separated list of the ad's attribute keys
    StringBuffer rv = new StringBuffer(hashTableSize << 1);
    for (; keys.hasMoreElements();)
      rv.append((Byte) keys.nextElement()).append(",");
    keyVals = rv.toString();
    item.attributes.put("AVA", keyVals);
    return item;
  }

  public final void showNotice(Drawable canvas) {
    if (adResponse != null) {
        // Decodes textLength bytes of the record's textData from offset 0 as an image, and draws
        // it only when decoding gives a non-null image.
        ToolkitImage bmp = ToolkitImage.create(adResponse.textData, 0, adResponse.textLength);
        if (bmp != null)
          canvas.draw(bmp);
    }
  }

  public final void onCommand(CommandEvent event) {
    super.onCommand(event);
    if (event.isConsumed())
      return;
    switch (event.getCommand().getId()) {
    case 11: {

      // Command 11 shares the ad location only when the address book has a free slot. It removes
      // the panel and sends a copy of the first child, with type 1 and resolved cleared, through
      // bubble screen 515.
      int screenCt = app.addressBook.getFreeContactSlots();
      if (screenCt > 0) {
        removeComponent(detailsPanel);
        detailsPanel = null;
        LocationItem item = adResponse.children[0].copy();
        item.type = 1;
        item.resolved = false;
        ShareLocationScreen screen2 = new ShareLocationScreen(item, (byte) 0);
        PinBubbleScreen bubble = (PinBubbleScreen) app.getScreen(515);
        bubble.attachBubble(item, screen2);
      } else {
        // With no free slot, string 136 is shown with <num> set to 1 - screenCt. For example, 0
        // free slots shows 1.
        String out = StringTable.format(136, "<num>", (1 - screenCt) + "");
        DialogScreen.createSimple(out, false);
      }

      // Cleared on both branches, so the next onResumed rebuilds the panel.
      loaded = false;
    }
      event.consume();
      break;
    // Command 19 resets navigation, logs TYPE_3 with empty text and marks the ad locations on the
    // map. It then loads every child into results screen 544 as local results around the place, in
    // mode 2.
    case 19: {
      app.resetNavigation();
      RecordHandler.getInstance().offerWithText(place, MapRecord.TYPE_3, "");
      sendAds(adResponse.children);
      MapSearchResultsScreen results = (MapSearchResultsScreen) app.getScreen(544);
      results.positionWhereTo();
      LocationItem current = place;
      LocationItem[] children = adResponse.children;
      Vector items;
      if (children == null) {
        items = null;
      } else {
        items = new Vector(children.length);
        for (int i = 0; i < children.length; i++)
          items.addElement(children[i]);
      }
      results.loadLocalResults(current, "", items, (byte) 2);

      event.consume();
      break;
    }
    // Commands 100006 and 100007 only log the place and mark the children on the map. They return
    // without consuming the event.
    case 100006:
      RecordHandler.getInstance().offerWithText(place, MapRecord.TYPE_3, "");
      sendAds(adResponse.children);
      return;
    case 100007:
      RecordHandler.getInstance().offerWithText(place, MapRecord.TYPE_3, "");
      sendAds(adResponse.children);
      return;
    default:
      return;
    }
  }

  /**
   * Gives every child the record's icon data and type 18, then applies a placement built from the
   * app's current place with mode 1. list must be non-null.
   */
  private void sendAds(LocationItem[] list) {
    LocationItem original = app.getCurrentPlace();
    Vector items = null;
    for (int i = 0; i < list.length; i++) {
      LocationItem item = list[i];
      item.setIcon(this.adResponse.data);
      item.type = 18;
    }
    app.applyPlacement(new MapPlacement(original, (byte) 1));
  }

  public final void removeItem(Component component) {
    setHeaderComponent(component);
  };

  public final byte getAlignment() {
    return -1;
  }
}

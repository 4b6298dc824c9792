/*
 * Places an ObjectInfo record on the map as an icon-bearing object. It builds a LocationItem from
 * the record's packed coordinates and type, computes the on-screen position relative to the owning
 * tile, and loads the matching traffic icon. The parent constructor calls updatePosition before
 * info is assigned, so this override first runs with info null and does nothing. The constructor
 * then sets info and calls it again.
 */
package app.map;

import app.location2.LocationItem;
import app.lookup.BitmapCache;
import app.route.RouteWalker;
import app.route.TrafficInfo;
import app.ui.widget.Surface;

public final class InfoObject extends MapObject
  {
  private ObjectInfo info;

  public InfoObject(byte mode, ObjectInfo item, Tile segment)
    {
    super((byte)111, null, segment);
    info = null;
    info = item;
    updatePosition();
    location = createLocation(info);
    }

  private static LocationItem createLocation(ObjectInfo objectinfo)
    {
    LocationItem locationitem = new LocationItem(true);
    locationitem.type = 20;
    // Here timestamp holds a packed coordinate pair, not a time. It goes through
    // RouteWalker.reprojectPacked and is then split, with the high word becoming longitude and the
    // low int becoming latitude.
    long l = RouteWalker.reprojectPacked(objectinfo.timestamp);
    locationitem.longitude = RouteWalker.highWord(l);
    locationitem.latitude = (int)l;
    locationitem.packedCoords = objectinfo.timestamp;
    locationitem.setProxied(true);
    locationitem.setFd(objectinfo.name);
    locationitem.setDescription(TrafficInfo.labelFor(objectinfo.type));
    locationitem.setShortName((new StringBuffer()).append("").append(objectinfo.type).toString());
    locationitem.resolved = true;
    return locationitem;
    }

  protected final void updatePosition()
    {
    if (info != null)
      {
      switch(zoomLevel)
        {
        case 111:
        int hi = RouteWalker.highWord(info.timestamp);
        int lo = (int)info.timestamp;
        tileKey = RouteWalker.packClamped(hi, lo);
        int scale = 128 << context.zoom;
        long center = RouteWalker.packClamped(context.tileX * scale, context.tileY * scale);
        int dx = (hi - RouteWalker.highWord(center)) >> context.zoom;
        int dy = (lo - (int)center) >> context.zoom;
        screenPos = RouteWalker.packPair(dx, dy);
        break;
        }
      dataSource = BitmapCache.loadBitmap(TrafficInfo.iconPath(info.type));
      }
    }

  public final void draw(Surface canvas2d, byte mode)
    {
    getLocation().getRouteNextType();
    drawImage(canvas2d, dataSource);
    }
  }

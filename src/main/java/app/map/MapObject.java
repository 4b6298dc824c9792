/*
 * Base map object that ties a LocationItem to its owning RouteSegment, keeps its world key and
 * tile-relative screen position, and draws a centred icon there. The byte stored in zoomLevel acts
 * as the record kind: only 'n' carries a LocationItem, both when read from a stream and when
 * written back. context must be set before updatePosition runs, because it reads the owner's zoom
 * and tile coordinates. Subclasses override updatePosition to position other payloads.
 */
package app.map;

import app.location2.LocationItem;
import app.map.slide.MapLayer;
import app.route.RouteWalker;
import app.ui.widget.Surface;
import app.ui.widget.ToolkitImage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MapObject extends MapLayer
  {
  protected LocationItem location;
  public RouteSegment context;
  public long tileKey;

  public MapObject(byte mode, LocationItem item, RouteSegment owner)
    {
    super(mode);
    location = null;
    context = null;
    tileKey = Long.MIN_VALUE;
    location = item;
    context = owner;
    updatePosition();
    }

  public MapObject(DataInputStream in, Tile segment) throws IOException
    {
    super((byte)-1);
    location = null;
    context = null;
    tileKey = Long.MIN_VALUE;
    context = segment;
    zoomLevel = in.readByte();
    switch (zoomLevel)
      {
      case 'n':
        location = new LocationItem(in);
        break;

      default:
        break;
      }
    updatePosition();
    }

  protected void updatePosition()
    {
    if (location != null)
      {
      int hi = RouteWalker.highWord(location.packedCoords);
      int lo = (int) location.packedCoords;
      tileKey = RouteWalker.packClamped(hi, lo);
      // A tile spans 128 << zoom world units, so shifting the offset right by zoom maps points
      // inside the tile to 0..127. Example: zoom 2, tile (3,5) and point (1600,2600) give center
      // (1536,2560) and screenPos (16,10).
      int scale = 128 << context.zoom;
      long center = RouteWalker.packClamped(context.tileX * scale, context.tileY * scale);
      int dx = (hi - RouteWalker.highWord(center)) >> context.zoom;
      int dy = (lo - (int) center) >> context.zoom;
      screenPos = RouteWalker.packPair(dx, dy);
      }
    }

  public final void write(DataOutputStream out) throws IOException
    {
    out.writeByte(zoomLevel);
    switch (zoomLevel)
      {
      case 'n':
        location.write(out, true);
        break;

      default:
        break;
      }
    }

  public final LocationItem getLocation()
    {
    return location;
    }

  public String toString()
    {
    String s = "MapObject type is " + zoomLevel;
    if (location != null)
      {
      s += " and its m_loc type is " + location.type;
      }
    return s;
    }

  /**
   * Two MapObjects match only when both have a location and those locations are equal; any other
   * argument type falls back to MapLayer.
   */
  public boolean equals(Object obj)
    {
    if (obj instanceof MapObject)
      {
      MapObject mobj = (MapObject)obj;
      if (mobj == null)
        {
        return false;
        }
      if (location != null && mobj.location != null)
        {
        return location.equals(mobj.location);
        }
      return false;
      }
    else
      {
      return super.equals(obj);
      }
    }

  public final int distanceSquared(int x, int y, int zoom, long viewport)
    {
    long pos = RouteWalker.deltaPacked(RouteWalker.highWord(tileKey), (int) tileKey, zoom, viewport);
    int px = RouteWalker.highWord(pos);
    int py = (int) pos;
    // Masking the sign bit keeps an overflowed sum non-negative.
    return 0x7fffffff & (x - px) * (x - px) + (y - py) * (y - py);
    }

  public void draw(Surface canvas, byte mode)
    {
    drawImage(canvas, location.getIcon(mode));
    }

  protected final void drawImage(Surface canvas, ToolkitImage image)
    {
    // A screenPos of Long.MIN_VALUE is treated as having no position.
    if (image == null || screenPos == 0x8000000000000000L)
      {
      return;
      }
    else
      {
      int cx = RouteWalker.highWord(screenPos);
      int cy = (int) screenPos;
      // Half the width and half the height are subtracted so the image is centred on the point.
      canvas.drawImage(image, cx - (image.getWidth() >> 1), cy - (image.getHeight() >> 1));
      return;
      }
    }
  }

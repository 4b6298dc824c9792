package app.map;

/**
 * Map tile coordinate key: tile column, tile row and zoom. A tile spans 128 << zoom map units.
 * Tile extends it, and the tile caches store tiles under hashCode(), so a key and the tile at the
 * same place give the same int. The static counters count tile requests per tile type
 * (Tile.incrementCounter).
 */
public class RouteSegment
  {
  public static int count11;
  public static int count12;
  public static int count13;
  public static int count14;
  public static int count15;
  public static int count16;
  public static int count17;
  public static int count18;
  public static int count19;
  public static int count20;
  public static int count21;
  public static int count22;
  public static int count31;
  public static int count32;
  public static int count33;
  public static int count34;
  public static int count41;
  public static int count42;
  public static int count43;
  public static int count45;
  public static int count111;
  public static int count112;
  public static int count113;
  public static int count114;
  public static int count115;
  public static int count116;
  public static int count117;
  public static int count118;
  public static int count119;
  public static int count120;
  public static int count121;
  public static int count122;
  public static int count131;
  public static int count132;
  public static int count133;
  public static int count134;
  public static int count141;
  public static int count142;
  public static int count143;
  public static int count145;

  public int tileX;
  public int tileY;
  public short zoom;

  public RouteSegment()
    {
    }

  public RouteSegment(int x, int y, short zoom)
    {
    setPosition(x, y, zoom);
    }

  public void setPosition(int x, int y, short zoom)
    {
    this.tileX = x;
    this.tileY = y;
    this.zoom = zoom;
    }

  public boolean matches(int x, int y, short zoom)
    {
    return tileX == x && tileY == y && this.zoom == zoom;
    }

  /**
   * Packs column, row and zoom the way TileKey.hashOf packs a 4x4 block (a block is keyed like a
   * tile two zoom steps up), then folds the high word into the low one.
   */
  public int hashCode()
    {
    long packed = ((((long)tileX << 20) + tileY) << 20) + zoom;
    return (int)(packed ^ packed >> 32 & 0xffffffffL);
    }

  public boolean equals(Object obj)
    {
    if (!(obj instanceof RouteSegment))
      {
      return false;
      }
    RouteSegment other = (RouteSegment)obj;
    return tileX == other.tileX && tileY == other.tileY && zoom == other.zoom;
    }
  }

/*
 * Holds one route block's raw data and extra byte arrays, the RouteItem entries that point into
 * them, and key, value and count arrays that reset recycles. findPreferred picks an item according
 * to kind. equals and hashCode rest only on state. reset runs from the RecordBase constructor,
 * before any subclass field initialisers.
 */
package app.route;

public class RouteBlock extends RecordBase
  {
  private static int weight5 = 20;
  private static int weight4 = 40;
  private static int weight3 = 50;
  private static int weight2 = 60;
  private static int weight1 = 60;

  public boolean dirty;
  public int count;
  public int[] keys;
  public int[] values;
  public int[] counts;
  public RouteItem[] items;
  public short itemCount;
  public short extraCount;
  public byte[] data;
  public byte[] extra;
  public RouteSink source;
  public byte kind;
  /** Link type of the block (4 = ramp/connector). */
  public byte tier;

  public final void reset()
    {
    state = 0;
    mode = -1;
    count = 0;
    // Arrays of up to 20 entries are kept for reuse; null or larger ones shrink back to 5.
    if ((keys == null) || (keys.length > 20))
      {
      keys = new int[5];
      values = new int[5];
      }
    if ((counts == null) || (counts.length > 1))
      {
      counts = new int[1];
      }
    dirty = false;
    itemCount = 0;
    kind = -1;
    tier = 0;
    data = null;
    extra = null;
    source = null;

    // Item objects are recycled in place; setting itemCount to zero above hides them from lookups.
    if (items != null)
      {
      for (int i = 0; i < items.length; i++)
        {
        if (items[i] != null)
          {
          items[i].reset();
          }
        }
      }
    }

  public final RouteItem findItem(int id)
    {
    int i;
    if (items != null)
      {
      for (i = 0; i < itemCount; i++)
        {
        if (items[i].id == id)
          {
          return items[i];
          }
        }
      }
    return null;
    }

  public final RouteItem findPreferred()
    {
    int primaryId;
    int fallbackId;
    RouteItem primaryItem;
    RouteItem fallbackItem;
    RouteItem item;
    int i;

    primaryItem = null;
    fallbackItem = null;
    // Kinds up to 2 prefer id 1 and fall back to id 0, while higher kinds reverse this. Items with
    // a negative data offset or id -1 are skipped. The first primary match ends the scan, but the
    // fallback keeps the last match it sees. Example: kind 3 with ids [1,0] returns the item with
    // id 0.
    if (kind <= 2)
      {
      primaryId = 1;
      fallbackId = 0;
      }
    else
      {
      primaryId = 0;
      fallbackId = 1;
      }
    if ((items != null) && (items.length > 0))
      {
      for (i = 0; i < itemCount; i++)
        {
        item = items[i];
        if ((item.dataOffset < 0) || (item.id == -1))
          {
          continue;
          }
        if (item.id == primaryId)
          {
          primaryItem = item;
          break;
          }
        if (item.id == fallbackId)
          {
          fallbackItem = item;
          }
        }
      }

    if (primaryItem != null)
      {
      return primaryItem;
      }
    else
      {
      return fallbackItem;
      }
    }

  public boolean equals(Object block)
    {
    if ((block == null) || !(block instanceof RouteBlock))
      {
      return false;
      }
    if (state == ((RouteBlock)block).state)
      {
      return true;
      }
    else
      {
      return false;
      }
    }

  public int hashCode()
    {
    return state;
    }

  public static int widthOf(int priority)
    {
    switch (priority)
      {
      case 5: return weight5;

      case 4: return weight4;

      case 3: return weight3;

      case 2: return weight2;

      case 1: return weight1;

      default: return 0;
      }
    }
  }

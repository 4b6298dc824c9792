/*
 * Keeps Tiles in an IntSparseArray under int keys, with get, put, evict and size operations. It
 * also maps server status bytes to user-facing text from StringTable. getErrorMessage picks a
 * template by status, then fills its <app_name> placeholder with ServerParams.serverAddress; it
 * never touches the array.
 */
package app.map;

import app.lookup.IntSparseArray;
import app.lookup.ServerParams;
import app.lookup.StringTable;

public class TileCache2
{
  private IntSparseArray cache;
  
  public TileCache2(int initialCapacity)
  {
    this.cache = new IntSparseArray(initialCapacity);
  }
  
  public final Tile getTile(int key)
  {
    return (Tile)this.cache.get(key);
  }
  
  public final void putTile(int key, Tile tile)
  {
    this.cache.put(key, tile);
  }
  
  public final Tile removeTile(int index)
  {
    // Hands index to valueAt rather than to get, as the key-based methods do, and removes nothing;
    // evictTile is the method that removes.
    return (Tile)this.cache.valueAt(index);
  }
  
  public final int size()
  {
    return this.cache.size();
  }
  
  public final void evictTile(int key)
  {
    this.cache.remove(key);
  }
  
  /**
   * Leaves cache null, so the tile methods need an instance built with a capacity.
   */
  public TileCache2() {}
  
  /**
   * Maps a status byte to message text with <app_name> filled in. Codes -61 and -34, and
   * non-negative codes other than 81, return message unchanged. Codes -127 and -2 replace it
   * with fixed text. Other unlisted negative codes fall back to text 293.
   */
  public static String getErrorMessage(byte status, String message)
  {
    String template = null;
    switch (status)
    {
    case -127: 
      template = null;
      message = StringTable.get(307);
      break;
    // Several codes share one text: -116 to -114 use 300; -71 and -70 use 295; -90 and 81 use 297;
    // and -60, -11, -10 and the negative default all use 293.
    case -116: 
    case -115: 
    case -114: 
      template = StringTable.get(300);
      break;
    case -101: 
      template = StringTable.get(299);
      break;
    case -100: 
      template = StringTable.get(298);
      break;
    case -90: 
      template = StringTable.get(297);
      break;
    case -80: 
      template = StringTable.get(296);
      break;
    case -71: 
      template = StringTable.get(295);
      break;
    case -70: 
      template = StringTable.get(295);
      break;
    case -62: 
      template = StringTable.get(294);
      break;
    case -61: 
      break;
    case -60: 
      template = StringTable.get(293);
      break;
    case -58: 
      template = StringTable.get(292);
      break;
    case -57: 
      template = StringTable.get(291);
      break;
    case -56: 
      template = StringTable.get(290);
      break;
    case -55: 
      template = StringTable.get(288);
      break;
    case -54: 
      template = StringTable.get(287);
      break;
    case -53: 
      template = StringTable.get(286);
      break;
    case -52: 
      template = StringTable.get(285);
      break;
    case -51: 
      template = StringTable.get(284);
      break;
    case -50: 
      template = StringTable.get(283);
      break;
    case -42: 
      template = StringTable.get(282);
      break;
    case -41: 
      template = StringTable.get(281);
      break;
    case -40: 
      template = StringTable.get(280);
      break;
    case -34: 
      template = null;
      break;
    case -33: 
      template = StringTable.get(279);
      break;
    case -32: 
      template = StringTable.get(278);
      break;
    case -31: 
      template = StringTable.get(277);
      break;
    case -30: 
      template = StringTable.get(276);
      break;
    case -21: 
      template = StringTable.get(275);
      break;
    case -20: 
      template = StringTable.get(274);
      break;
    case -12: 
      template = StringTable.get(273);
      break;
    case -11: 
      template = StringTable.get(293);
      break;
    case -10: 
      template = StringTable.get(293);
      break;
    case -9: 
      template = StringTable.get(309);
      break;
    case -8: 
      template = StringTable.get(269);
      break;
    case -7: 
      template = StringTable.get(268);
      break;
    case -6: 
      template = StringTable.get(267);
      break;
    case -5: 
      template = StringTable.get(266);
      break;
    case -4: 
      template = StringTable.get(272);
      break;
    case -3: 
      template = StringTable.get(271);
      break;
    case -2: 
      template = null;
      message = StringTable.get(308);
      break;
    case -1: 
      template = StringTable.get(270);
      break;
    case 81: 
      template = StringTable.get(297);
      break;
    // Example: an unlisted -99 takes text 293, while an unlisted 5 leaves template null and so
    // returns message as passed, null included.
    default: 
      if (status < 0) {
        template = StringTable.get(293);
      }
      break;
    }
    // Substitution applies only to text chosen as template, never to the caller's message or the texts
    // for -127 and -2.
    if (template != null) {
      // Example: status -60 loads text 293, has its <app_name> replaced with
      // ServerParams.serverAddress, and the caller's message is discarded.
      message = StringTable.replace(template, "<app_name>", ServerParams.serverAddress);
    }
    return message;
  }
}

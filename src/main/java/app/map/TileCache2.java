package app.map;

import app.lookup.IntSparseArray;
import app.lookup.ServerParams;
import app.lookup.StringTable;

/**
 * Thin wrapper storing tiles in an IntSparseArray under int keys.
 */
public class TileCache2
{
  private IntSparseArray cache;
  
  public TileCache2(int paramInt)
  {
    this.cache = new IntSparseArray(paramInt);
  }
  
  public final Tile getTile(int paramInt)
  {
    return (Tile)this.cache.get(paramInt);
  }
  
  public final void putTile(int paramInt, Tile paramTile)
  {
    this.cache.put(paramInt, paramTile);
  }
  
  /**
   * Takes a storage position from 0 to size() - 1, not a key; use it with size() to walk all
   * tiles.
   */
  public final Tile removeTile(int paramInt)
  {
    return (Tile)this.cache.valueAt(paramInt);
  }
  
  public final int size()
  {
    return this.cache.size();
  }
  
  public final void evictTile(int paramInt)
  {
    this.cache.remove(paramInt);
  }
  
  /**
   * Leaves cache null, so the tile methods need the sized constructor.
   */
  public TileCache2() {}
  
  /**
   * Maps a status byte to message text with <app_name> filled in. Codes -61 and -34, and
   * non-negative codes other than 81, return paramString unchanged. Codes -127 and -2 replace it
   * with fixed text. Other unlisted negative codes fall back to text 293.
   */
  public static String getErrorMessage(byte paramByte, String paramString)
  {
    String str = null;
    switch (paramByte)
    {
    case -127: 
      str = null;
      paramString = StringTable.get(307);
      break;
    case -116: 
    case -115: 
    case -114: 
      str = StringTable.get(300);
      break;
    case -101: 
      str = StringTable.get(299);
      break;
    case -100: 
      str = StringTable.get(298);
      break;
    case -90: 
      str = StringTable.get(297);
      break;
    case -80: 
      str = StringTable.get(296);
      break;
    case -71: 
      str = StringTable.get(295);
      break;
    case -70: 
      str = StringTable.get(295);
      break;
    case -62: 
      str = StringTable.get(294);
      break;
    case -61: 
      break;
    case -60: 
      str = StringTable.get(293);
      break;
    case -58: 
      str = StringTable.get(292);
      break;
    case -57: 
      str = StringTable.get(291);
      break;
    case -56: 
      str = StringTable.get(290);
      break;
    case -55: 
      str = StringTable.get(288);
      break;
    case -54: 
      str = StringTable.get(287);
      break;
    case -53: 
      str = StringTable.get(286);
      break;
    case -52: 
      str = StringTable.get(285);
      break;
    case -51: 
      str = StringTable.get(284);
      break;
    case -50: 
      str = StringTable.get(283);
      break;
    case -42: 
      str = StringTable.get(282);
      break;
    case -41: 
      str = StringTable.get(281);
      break;
    case -40: 
      str = StringTable.get(280);
      break;
    case -34: 
      str = null;
      break;
    case -33: 
      str = StringTable.get(279);
      break;
    case -32: 
      str = StringTable.get(278);
      break;
    case -31: 
      str = StringTable.get(277);
      break;
    case -30: 
      str = StringTable.get(276);
      break;
    case -21: 
      str = StringTable.get(275);
      break;
    case -20: 
      str = StringTable.get(274);
      break;
    case -12: 
      str = StringTable.get(273);
      break;
    case -11: 
      str = StringTable.get(293);
      break;
    case -10: 
      str = StringTable.get(293);
      break;
    case -9: 
      str = StringTable.get(309);
      break;
    case -8: 
      str = StringTable.get(269);
      break;
    case -7: 
      str = StringTable.get(268);
      break;
    case -6: 
      str = StringTable.get(267);
      break;
    case -5: 
      str = StringTable.get(266);
      break;
    case -4: 
      str = StringTable.get(272);
      break;
    case -3: 
      str = StringTable.get(271);
      break;
    case -2: 
      str = null;
      paramString = StringTable.get(308);
      break;
    case -1: 
      str = StringTable.get(270);
      break;
    case 81: 
      str = StringTable.get(297);
      break;
    default: 
      if (paramByte < 0) {
        str = StringTable.get(293);
      }
      break;
    }
    // Substitution applies only to text chosen as str, never to the caller's message or the texts
    // for -127 and -2.
    if (str != null) {
      paramString = StringTable.replace(str, "<app_name>", ServerParams.serverAddress);
    }
    return paramString;
  }
}

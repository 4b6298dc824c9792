/*
 * Wraps an IntSparseArray of TileKeys keyed by int, and also holds a static soft-key handler that
 * starts navigation.
 */
package app.map;

import app.location2.LocationItem;
import app.lookup.IntSparseArray;
import app.lookup.StringTable;
import app.ui.layout.DialogScreen;
import inca.app.PolarisApp;

public class TileCache
  {
  private IntSparseArray entries;

  public TileCache(int initialCapacity)
    {
    entries = new IntSparseArray(10);
    }

  public final TileKey get(int key)
    {
    return (TileKey)entries.get(key);
    }

  public final void put(int key, TileKey value)
    {
    entries.put(key, value);
    }

  public final TileKey remove(int key)
    {
    return (TileKey)entries.valueAt(key);
    }

  public final void clear()
    {
    entries.clear();
    }

  public final int size()
    {
    return entries.size();
    }

  public final void setCapacity(int capacity)
    {
    entries.delete(capacity);
    }

  public final void evict(int key)
    {
    entries.remove(key);
    }

  public TileCache()
    {
    }

  /**
   * Tries to start navigation when cell info is available. It clears the tentative address entry
   * and maps modes 0xd, 0xe and 0xf to 0xc, 0xa and 0xb. If startNavigation returns no error
   * message, routePending is set and true is returned. On an error, the entry and the mode are
   * both restored before the message is shown, so a failed attempt leaves this state unchanged.
   * Without cell info a fixed table string is shown; either failure returns false.
   */
  public static boolean handleSoftKey(PolarisApp app)
    {
    if (app.hasCellInfo())
      {
      LocationItem savedLocation = app.addressBook.tentativeEntry;
      byte savedState = app.navigationMode;
      app.addressBook.setTentativeEntry(null);
      switch(app.navigationMode)
        {
        case 0xd:
            app.navigationMode = 0xc;
            break;

          case 0xe:
            app.navigationMode = 0xa;
            break;

          case 0xf:
            app.navigationMode = 0xb;
            break;

          default:
            break;
        }
      String errorMsg;
      if ((errorMsg = app.startNavigation()) == null)
        {
        app.routePending = true;
        return true;
        }
      app.addressBook.setTentativeEntry(savedLocation);
      app.navigationMode = savedState;
      DialogScreen.createSimple(errorMsg, false);
      }
    else
      {
      DialogScreen.createSimple(StringTable.get(0xa4), false);
      }
    return false;
    }
  }

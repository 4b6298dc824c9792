/*
 * Converts a layer's single-bit mask to its slot in Tile's arrays and back: 1 and 0, 4 and 1, 2
 * and 2, 8 and 3; any other input gives -1.
 */
package app.map;

public final class TileIndex
{
  public static byte maskToIndex(int mask)
  {
    switch (mask)
    {
    case 2: 
      return (byte)2;
    case 4: 
      return (byte)1;
    case 1: 
      return (byte)0;
    case 8: 
      return (byte)3;
    }
    return (byte)-1;
  }
  
  public static int indexToMask(byte index)
  {
    switch (index)
    {
    case 2: 
      return 2;
    case 1: 
      return 4;
    case 0: 
      return 1;
    case 3: 
      return 8;
    }
    return -1;
  }
}

/*
 * Identifies a 4x4 block of tiles by a folded hash of its block coordinates and level. index and
 * slot are extra ints serialised alongside the key, and prev and next allow chaining.
 */
package app.map;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TileKey
  {
  public int key;
  public int index;
  public int slot;
  public TileKey prev;
  public TileKey next;

  public static int hashOf(RouteSegment segment)
    {
    // Example: tileX 9, tileY 6 and zoom 3 give row 2, col 1 and level 5. packed is then 2^41 +
    // 2^20 + 5, and folding XORs its high word 512 into the low word 1048581, giving 1049093.
    int row = segment.tileX >> 2;
    int col = segment.tileY >> 2;
    short level = (short)(segment.zoom + 2);
    // packs block coordinates and level, then folds the high word into the low one
    long packed = ((((long)row << 20) + col) << 20) + level;
    return (int)(packed ^ packed >> 32 & 0xffffffffL);
    }

  public static int localIndex(RouteSegment segment)
    {
    int cellRow = segment.tileX >> 2;
    int cellCol = segment.tileY >> 2;
    // Returns the cell within the block, 0..15. The arithmetic shift floors, so negative
    // coordinates still land in 0..3 on each axis. Example: tileX 9, tileY 6 gives 1 + 2*4 = 9.
    return (segment.tileX - (cellRow << 2)) + ((segment.tileY - (cellCol << 2)) << 2);
    }

  public final void write(DataOutputStream out) throws IOException
    {
    out.writeInt(key);
    out.writeInt(index);
    out.writeInt(slot);
    }

  public final void read(DataInputStream in) throws IOException
    {
    key = in.readInt();
    index = in.readInt();
    slot = in.readInt();
    }

  public TileKey()
    {
    prev = null;
    next = null;
    key = -1;
    slot = -1;
    }

  public TileKey(RouteSegment segment)
    {
    prev = null;
    next = null;
    key = -1;
    slot = -1;
    key = hashOf(segment);
    }

  TileKey(int hash, int slotBits, int indexBits)
    {
    prev = null;
    next = null;
    key = -1;
    slot = -1;
    key = hash;
    slot = slotBits;
    index = indexBits;
    }

  public int hashCode()
    {
    return key;
    }

  public final boolean sameKey(TileKey other)
    {
    return other.key == key;
    }

  public boolean equals(Object obj)
    {
    if (obj instanceof Integer)
      {
      Integer num = (Integer)obj;
      return key == num.intValue();
      }
    TileKey tk = (TileKey)obj;
    return tk.key == key;
    }
  }

/*
 * Groups up to sixteen tiles of one 4x4 block under a TileKey. index serves as a bitmask of
 * occupied cells and slot as a running size total. writeTiles emits the key header followed by
 * each present tile in cell order. readTiles consumes the same header and rebuilds a tile for
 * every set bit, so both sides must agree on the bitmask.
 */
package app.map;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class TileBlock extends TileKey
  {
  public Tile[] tiles;

  public TileBlock()
    {
    tiles = null;
    tiles = new Tile[16];
    }

  public TileBlock(Tile tile)
    {
    super(tile);
    tiles = null;
    tiles = new Tile[16];
    addTile(tile);
    }

  public final TileKey toKey()
    {
    return new TileKey(key, slot, index);
    }

  public final void addTile(Tile tile)
    {
    byte[] content;
    // Tiles without first-layer data are not stored. Otherwise the cell bit is set, and the total
    // grows by the data length, header, padding and one.
    if ((content = tile.layerData[0]) != null)
      {
      byte localIdx = (byte)TileKey.localIndex(tile);
      tiles[localIdx] = tile;
      index |= 1 << localIdx;
      slot += content.length + tile.headerSize + tile.padding + 1;
      }
    }

  public final int hashCode()
    {
    return key;
    }

  private boolean hasTile(byte bit)
    {
    return isBitSet(index, bit);
    }

  public final void writeTiles(DataOutputStream out) throws IOException
    {
    write(out);
    Tile tile = null;
    int count = 0;
    for (byte i = 0; i < 16; i++)
      {
      if (!hasTile(i))
        {
        continue;
        }
      (tile = tiles[i]).writeTo(out, true);
      }
    }

  public final void readTiles(DataInputStream in) throws IOException
    {
    read(in);
    Tile tile = null;
    int count = 0;
    for (byte i = 0; i < 16; i++)
      {
      if (!hasTile(i))
        {
        continue;
        }
      in.readInt();
      int x = in.readInt();
      int y = in.readInt();
      short dataLen = in.readShort();
      (tile = new Tile(x, y, dataLen, 0)).readFrom(in, true);
      tiles[i] = tile;
      }
    }

  public static final boolean isBitSet(int flags, byte bit)
    {
    return (flags & 1 << bit) > 0;
    }
  }

package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * The tile cache as TileManager uses it: tiles stored under their hashCode, found with a fresh key
 * of the same place, walked by position with removeTile(i) for i below size(), dropped with
 * evictTile(hash).
 */
public class TileCache2Test
{
    private static Tile put(TileCache2 cache, int x, int y, int zoom)
    {
        Tile tile = new Tile(x, y, (short) zoom, 1);
        cache.putTile(tile.hashCode(), tile);
        return tile;
    }

    @Test
    public void lookupWithANewKeyFindsTheStoredTile()
    {
        TileCache2 cache = new TileCache2(4);
        Tile a = put(cache, 10, 20, 3);
        Tile b = put(cache, 11, 20, 3);
        Tile c = put(cache, 10, 20, 4);
        assertSame(a, cache.getTile(new RouteSegment(10, 20, (short) 3).hashCode()));
        assertSame(b, cache.getTile(new RouteSegment(11, 20, (short) 3).hashCode()));
        assertSame(c, cache.getTile(new RouteSegment(10, 20, (short) 4).hashCode()));
        assertNull(cache.getTile(new RouteSegment(12, 20, (short) 3).hashCode()));
    }

    @Test
    public void storingTheSamePlaceAgainReplacesTheTile()
    {
        TileCache2 cache = new TileCache2(4);
        put(cache, 5, 5, 2);
        Tile newer = put(cache, 5, 5, 2);
        assertEquals(1, cache.size());
        assertSame(newer, cache.getTile(new RouteSegment(5, 5, (short) 2).hashCode()));
    }

    @Test
    public void evictedTilesAreGoneFromLookupAndFromThePositionalWalk()
    {
        TileCache2 cache = new TileCache2(2);
        Tile[] tiles = new Tile[20];
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = put(cache, i, 2 * i, 3);
        }
        assertEquals(20, cache.size());
        for (int i = 0; i < tiles.length; i += 2) {
            cache.evictTile(tiles[i].hashCode());
        }
        assertNull(cache.getTile(tiles[4].hashCode()));
        assertSame(tiles[5], cache.getTile(tiles[5].hashCode()));
        assertEquals(10, cache.size());
        int odd = 0;
        for (int i = 0; i < cache.size(); i++) {
            Tile tile = cache.removeTile(i);
            assertEquals(1, tile.tileX % 2);
            odd++;
        }
        assertEquals(10, odd);
        // a slot freed by eviction takes a new tile again
        Tile again = put(cache, 4, 8, 3);
        assertSame(again, cache.getTile(new RouteSegment(4, 8, (short) 3).hashCode()));
        assertEquals(11, cache.size());
    }
}

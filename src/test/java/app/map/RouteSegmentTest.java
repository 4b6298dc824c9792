package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

/**
 * Tile keys: the caches find a tile by the hashCode of a key built from the same column, row and
 * zoom, so a key and its tile must hash and compare alike, and distinct tiles must not share a
 * key.
 */
public class RouteSegmentTest
{
    @Test
    public void keyAndTileAtTheSamePlaceMatch()
    {
        RouteSegment key = new RouteSegment(1234, 5678, (short) 3);
        Tile tile = new Tile(key, 1);
        assertEquals(key.hashCode(), tile.hashCode());
        assertTrue(key.equals(tile));
        assertTrue(tile.equals(key));
        assertFalse(key.equals(new RouteSegment(1234, 5678, (short) 4)));
        assertFalse(key.equals(new RouteSegment(1235, 5678, (short) 3)));
    }

    @Test
    public void neighbouringTilesOnSeveralZoomsHaveDistinctKeys()
    {
        Hashtable seen = new Hashtable();
        for (short zoom = 0; zoom < 6; zoom++) {
            for (int x = 8180; x < 8212; x++) {
                for (int y = 8180; y < 8212; y++) {
                    Integer hash = new Integer(new RouteSegment(x, y, zoom).hashCode());
                    String where = "x" + x + "y" + y + "z" + zoom;
                    assertEquals("key of " + where + " also used by " + seen.get(hash),
                            null, seen.put(hash, where));
                }
            }
        }
    }

    @Test
    public void blockKeyIsTheKeyOfTheTileTwoZoomStepsUp()
    {
        // TileKey groups 4x4 tiles; the stored block key packs like a tile key two levels up.
        RouteSegment tile = new RouteSegment(9, 5, (short) 3);
        assertEquals(new RouteSegment(2, 1, (short) 5).hashCode(), TileKey.hashOf(tile));
        assertEquals(5, TileKey.localIndex(tile));
    }
}

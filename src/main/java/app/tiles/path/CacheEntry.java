/*
 * Tile key that also holds, as a Hashtable used as a set, the paths crossing that tile.
 */
package app.tiles.path;

import java.util.Hashtable;

public final class CacheEntry extends TileKey {
	public Hashtable paths = new Hashtable(10);

	public CacheEntry(TileKey key) {
		super(key.col, key.row, key.zoom);
	}
	
}

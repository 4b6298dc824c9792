/*
 * Spatial index from tiles to the paths crossing them, one Hashtable per level, five levels in
 * all. createCaches must run before any other method. storePath files a path under each tile it
 * crosses; getPaths gathers the paths from tiles covering a box; setExtent unions the tile bounds
 * of level 0 or 1. Lookups with a plain TileKey find CacheEntry objects because CacheEntry
 * inherits TileKey's hashCode and equals.
 */
package app.tiles.path;

import java.util.Enumeration;
import java.util.Hashtable;

public class TileCache {
	
	protected static int[] levelSizes;
	protected static int[] levelShifts;
	
	protected static final int[] xDeltas = new int[] { 1, 1, 1, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4 };
	protected static final int[] xBases = new int[] { - 1, 3, 6, 9, 12 };
	protected static final int[] yDeltas = new int[] { 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4};
	protected static final int[] yBases = new int[] { 0, 3, 6, 9, 12 };
	
	protected Hashtable[] caches = null;
	protected static boolean preferCoarse;
	
	private TileScanner scanner;
	private PathTileIterator tileWalker;
	
	public TileCache() {
		scanner = new TileScanner();
		tileWalker = new PathTileIterator();
	}
	
	public void createCaches() {
		this.caches = new Hashtable[5];
		for (int i = 0; i < 5; i++)
			this.caches[i] = new Hashtable(16 >> i);	
	}
	
	/**
	 * level serves both as the cache index and as the tile zoom.
	 */
	protected final void storePath(PathBuilder path, int level) {
		synchronized(this) {
			tileWalker.begin(path, level);
			while (tileWalker.pending != null) {
				TileKey key = tileWalker.nextTile();
				CacheEntry entry;
				if ((entry = (CacheEntry)caches[level].get(key)) == null) {
					entry = new CacheEntry(key);
					// The entry is its own key, so a later get with any matching TileKey finds it.
					caches[level].put(entry, entry);
				}
				// Polyline defines no equals, so each path object is stored once per tile by
				// identity.
				if (entry.paths.containsKey(path) == false)
					entry.paths.put(path, path);
			}
		}
	}
	
	public final Hashtable getPaths(BoundingBox bb, int level) {
		Hashtable results = null;
		synchronized(this) {
			// Levels past the table are clamped to its last index, then mapped through levelSizes
			// to the zoom and cache index actually used.
			if (level >= levelSizes.length) level = levelSizes.length - 1;
			level = levelSizes[level];
			scanner.start(bb, level);
			while (scanner.hasNext()) {
				TileKey tk = scanner.next();
				CacheEntry entry;
				if ((entry = (CacheEntry)caches[level].get(tk)) != null) {
					Enumeration e = entry.paths.keys();
					while (e.hasMoreElements()) {
						Object o;
						if ((o = e.nextElement()) != null) {
							if (results == null) results = new Hashtable();
							results.put(o, o);
						}
					}
				}
			}
		}
		// Null, not an empty table, when no stored path touches the box.
		return results;
	}
	
	public final void setExtent(BoundingBox bb) {
		// With no entries bb stays in its reset, inverted state.
		bb.reset();
		BoundingBox tmp = new BoundingBox();
		Enumeration e = caches[preferCoarse ? 1 : 0].elements();
		while (e.hasMoreElements()) {
			((CacheEntry)e.nextElement()).fillBounds(tmp);
			bb.minX = Math.min(bb.minX, tmp.minX);
			bb.minY = Math.min(bb.minY, tmp.minY);
			bb.maxX = Math.max(bb.maxX, tmp.maxX);
			bb.maxY = Math.max(bb.maxY, tmp.maxY);
		}
	}
	
}

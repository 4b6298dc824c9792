/*
 * Lists the tiles at one zoom that a polyline's segments cross, one segment at a time. begin must
 * come first and primes pending; callers read nextTile only while pending is non-null. advance
 * loads each segment's box into the scanner and keeps only tiles whose intersects test passes. A
 * path with fewer than two points yields no tiles.
 */
package app.tiles.path;

public final class PathTileIterator {
	private Polyline path = null;
	private int offset = 0;
	private TileScanner scanner;
	private int segment;
	private int x0, y0, x1, y1;
	private BoundingBox segBox;
	TileKey pending;
	private TileKey tile;
	
	PathTileIterator() {
		scanner = new TileScanner();
		this.segBox = new BoundingBox();
		this.pending = null;
		this.tile = new TileKey();
		this.segment = -1;
	}
	
	final void begin(Polyline path, int offset) {
		this.path = path;
		this.offset = offset;
		this.segment = -1;
		scanner.reset();
		this.pending = advance();
	}
	
	/**
	 * The returned key is one reused object, overwritten by the next call, so callers must copy it
	 * before keeping it.
	 */
	final TileKey nextTile() {
		tile.col = this.pending.col;
		tile.row = this.pending.row;
		tile.zoom = this.pending.zoom;
		this.pending = advance();
		return tile;
	}
	
	private TileKey advance() {
		TileKey key = null;
		while (key == null) {
			if (scanner.hasNext() == false && segment < (path.count - 2)) {
				segment += 1;
				x0 = path.xs[segment];
				x1 = path.xs[segment + 1];
				segBox.minX = Math.min(x0, x1);
				segBox.maxX = Math.max(x0, x1);
				y0 = path.ys[segment];
				y1 = path.ys[segment + 1];
				segBox.minY = Math.min(y0, y1);
				segBox.maxY = Math.max(y0, y1);
				scanner.start(segBox, offset);
			}
			if (scanner.hasNext() == false)
				break;
			key = scanner.next();
			if (key.intersects(x0, y0, x1, y1) == false)
				key = null;
		}
		return key;
	}
}

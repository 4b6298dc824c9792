/*
 * Steps row by row over the tile origins covering a box at one zoom, end tiles included. start
 * aligns the box's corners down with TileKey.alignDown; reset leaves start past end so hasNext is
 * false. For x 0 to 999 at zoom 0, columns 0 and 500 are visited.
 */
package app.tiles.path;

public final class TileScanner {
	private int startCol;
	private int startRow;
	private int endCol;
	private int endRow;
	private int level;
	
	private TileKey current = new TileKey();
	private TileKey next = new TileKey();
	
	TileScanner() {
		reset();
	}
	
	final void reset() {
		startCol = startRow = Integer.MIN_VALUE+1;
		endCol = endRow = level = Integer.MIN_VALUE;
		current.col = startCol; current.row = startRow; current.zoom = level;
	}
	
	final void start(BoundingBox bounds, int level) {
		this.level = level;
		startCol = TileKey.alignDown(bounds.minX, this.level);
		startRow = TileKey.alignDown(bounds.minY, this.level);
		endCol = TileKey.alignDown(bounds.maxX, this.level);
		endRow = TileKey.alignDown(bounds.maxY, this.level);
		current.col = startCol; current.row = startRow; current.zoom = this.level;
	}
	
	final boolean hasNext() {
		if ((current.col <= endCol) && (current.row <= endRow))
			return true;
		return false;
	}
	
	/**
	 * Returns one reused key holding the tile just visited; at the end of a row the column rewinds
	 * and the row advances, and hasNext turns false once the row passes endRow.
	 */
	final TileKey next() {
		next.col = current.col; next.row = current.row; next.zoom = current.zoom;
		if (current.col < endCol)
			current.advanceCol();
		else {
			current.col = startCol;
			current.advanceRow();
		}
		return next;
	}
}

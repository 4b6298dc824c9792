/*
 * Square tile named by its world-space origin (col, row) and a zoom index 0 to 4 into sizes, each
 * size eight times the last. Keys from alignDown sit on multiples of their size. The no-argument
 * constructor marks a key unset with Integer.MIN_VALUE in all fields.
 */
package app.tiles.path;

import app.route.RouteWalker;

public class TileKey {
	
	private static final int[] sizes = new int[] { 500, 4000, 32000, 256000, 2048000 };
	private static final int[] sizeMasks = new int[] {sizes[0] - 1, sizes[1] -1, sizes[2] - 1, sizes[3] - 1, sizes[4] - 1};
	private static final int[] halfSizes = new int[] { sizes[0] >> 1, sizes[1] >> 1, sizes[2] >> 1, sizes[3] >> 1, sizes[4] >> 1 };
	/**
	 * Per zoom, twice the square of size >> 8: 500 gives 1*1*2 = 2, 4000 gives 15*15*2 = 450.
	 */
	private static final int[] thresholds = new int[] { ((sizes[0] >> 8) * (sizes[0] >> 8)) << 1, ((sizes[1] >> 8) * (sizes[1] >> 8)) << 1, ((sizes[2] >> 8) * (sizes[2] >> 8)) << 1, ((sizes[3] >> 8) * (sizes[3] >> 8)) << 1, ((sizes[4] >> 8) * (sizes[4] >> 8)) << 1 };
	
	int col, row, zoom;
	
	protected TileKey() {
		this.col = this.row = this.zoom = Integer.MIN_VALUE;
	}
	
	protected TileKey(int col, int row, int zoom) {
		this.col = col;
		this.row = row;
		this.zoom = zoom;
	}
	
	/**
	 * Floors toward negative infinity: -1 becomes -500 at zoom 0 and 750 becomes 500, whereas
	 * plain integer division would send -1 to 0.
	 */
	public static int alignDown(int co, int z) {
		if (co < 0)
			co -= sizeMasks[z];
		return (co / sizes[z]) * sizes[z];
	}
	
	public final void advanceCol() {
		col += sizes[zoom];
	}
	
	public final void advanceRow() {
		row += sizes[zoom];
	}
	
	public int hashCode() {
		if (this.col == Integer.MIN_VALUE && this.row == Integer.MIN_VALUE && this.zoom == Integer.MIN_VALUE)
			return -1;
		// pack col, row and zoom into one long, then fold the high half into the low half
		long i = (long)this.col << 20;
		i += this.row;
		i <<= 20;
		i += this.zoom;
		return (int) ( (i ^ (i >> 32)) & 0xFFFFFFFF);
	}
	
	public boolean equals(Object obj) {
		TileKey key = (TileKey) obj;
		return (this.col == key.col && this.row == key.row);
	}
	
	public final void fillBounds(BoundingBox box) {
		box.minX = col;
		box.minY = row;
		// The maxima are inclusive, so adjacent tiles do not overlap.
		box.maxX = col + sizeMasks[zoom];
		box.maxY = row + sizeMasks[zoom];
	}
	
	public final boolean intersects(int x0, int y0, int x1, int y1) {
		int mx = col + halfSizes[zoom];
		int my = row + halfSizes[zoom];
		// The tile counts as crossed when the value from RouteWalker.segmentDistance between the
		// tile centre and the segment, shifted right by 16, is at most this zoom's threshold.
		int dist = RouteWalker.segmentDistance(mx, my, x0, y0, x1, y1);
		if ((dist >> 16) <= thresholds[zoom])
			return true;
		return false;
	}
}

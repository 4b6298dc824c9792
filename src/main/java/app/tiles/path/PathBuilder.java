/*
 * Builds a polyline from route blocks, snapping points to a grid of 2^tolerance units and dropping
 * redundant points. appendSegments walks a block forward or backward, can cut off a leading
 * distance and stop after a given length, and sends each kept point through addPoint.
 */
package app.tiles.path;

import app.route.RouteBlock;
import app.route.RouteWalker;

public final class PathBuilder extends Polyline {
	public boolean simplified = false;
	private int tolerance = 0;

	public PathBuilder() {
	}
	
	public PathBuilder(boolean simplified, int tolerance) {
		this.simplified = simplified;
		this.tolerance = tolerance;
	}
	
	/**
	 * True when there are fewer than 20 points and the endpoints are closer than 100 << tolerance
	 * on each axis, e.g. under 400 at tolerance 2; an empty path is also compact.
	 */
	public final boolean isCompact() {
		if (count == 0)
			return true;
		int sizeSrc = 100 << tolerance;
		boolean ok = (count < 20) && Math.abs(xs[0] - xs[count - 1]) < sizeSrc && Math.abs(ys[0] - ys[count - 1]) < sizeSrc;
		return ok;
	}

	public final void appendSegments(RouteBlock block, boolean forward, int skipNodes, int pathLength) {
		int count = this.count + block.count;
		// Capacity of old count plus block.count is enough, because the skip phase adds one point
		// only after passing at least one node.
		if (this.xs == null || this.xs.length < count) {
			int[] oldXS = this.xs, oldYS = this.ys;
			this.xs = new int[count];
			this.ys = new int[count];
			if (oldXS != null) {
				System.arraycopy(oldXS, 0, this.xs, 0, this.count);
				System.arraycopy(oldYS, 0, this.ys, 0, this.count);
			}
		}
		int i = 0;
		int x0 = 0, y0 = 0, x = 0, y = 0;
		int skipLen = skipNodes;
		if (skipNodes > 0) {
			for(; i < block.count; i++) {
				int ix = forward ? (i) : (block.count - 1 - i);
				x0 = x; y0 = y;
				x = block.keys[ix]; y = block.values[ix];
				if (i > 0) {
					int d = RouteWalker.distance(x0, y0, x, y);
					// On the last segment the skip is clamped to its length, so the start becomes
					// the final node.
					if (i == (block.count - 1) && skipLen > d)
						skipLen = d;
					if (skipLen <= d) {
						// Interpolated start: a segment of length 100 from (0,0) to (100,0) with
						// skipLen 30 gives (30,0); the main loop then resumes at node i, measuring
						// from this point.
						x = x0 + ((x - x0) * skipLen / d);
						y = y0 + ((y - y0) * skipLen / d);
						addPoint(x, y);
						break;
					}
					skipLen -= d;
				} 
			}
		}
		int remaining = pathLength;
		// pathLength is measured from the block start, so the skipped distance is taken off it.
		if ((skipNodes > 0) && (pathLength > 0))
			remaining = pathLength - skipNodes;
		for (; i < block.count; i++) {
			int ix = forward ? (i) : (block.count - 1 - i);
			x0 = x; y0 = y;
			x = block.keys[ix]; y = block.values[ix];
			// A pathLength of zero or less never reaches -1, so every remaining node is appended.
			if (i > 0 && remaining > 0) {
				int d = RouteWalker.distance(x0, y0, x, y);
				if (remaining > d)
					remaining -= d;
				else {
					x = x0 + ((x - x0) * remaining / d);
					y = y0 + ((y - y0) * remaining / d);
					remaining = -1;
				}
			}
			addPoint(x, y);
			if (pathLength >= 0 && remaining == -1)
				break;
		}
	}
	
	private final void addPoint(int x, int y) {
		// Rounds up to the grid: at tolerance 2 the mask is 3 and x 5 becomes (8 >> 2) = 2, stored
		// as 8.
		int mask = (1 << tolerance) - 1;
		x = (x + mask) >> tolerance;
		y = (y + mask) >> tolerance;
		if (this.count >= 2) {
			int x0, y0, x1, y1;
			x0 = this.xs[this.count - 1] >> tolerance;
			y0 = this.ys[this.count - 1] >> tolerance;
			x1 = this.xs[this.count - 2] >> tolerance;
			y1 = this.ys[this.count - 2] >> tolerance;
			// drop the last point when it is redundant (too close at the start, or collinear)
			if (this.count == 2 && Math.abs(x0 - x1) <= 1 && Math.abs(y0 - y1) <= 1)
				this.count--;
			else if ((x1 - x0) * (y1 - y) == (x1 - x) * (y1 - y0))
				this.count--;
		}
		x <<= tolerance;
		y <<= tolerance;
		this.xs[this.count] = x; this.ys[this.count] = y; this.count++;
	}
}

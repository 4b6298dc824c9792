/*
 * Integer box that grows to cover each point passed to include; reset empties it by putting each
 * minimum above its maximum.
 */
package app.tiles.path;

public final class BoundingBox {
	public int minX, minY, maxX, maxY;
	
	public BoundingBox() {
		reset();
	}
	
	public BoundingBox(BoundingBox from) {
		this.minX = from.minX;
		this.minY = from.minY;
		this.maxX = from.maxX;
		this.maxY = from.maxY;
	}
	
	public final void reset() {
		// These inverted extremes let the first include set all four fields to that point.
		minX = minY = Integer.MAX_VALUE;
		maxX = maxY = Integer.MIN_VALUE;
	}
	
	public final void include(int x, int y) {
		minX = Math.min(minX, x);
		minY = Math.min(minY, y);
		maxX = Math.max(maxX, x);
		maxY = Math.max(maxY, y);
	}
}

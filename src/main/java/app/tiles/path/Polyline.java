/*
 * Point list in parallel coordinate arrays; only the first count entries are valid.
 */
package app.tiles.path;

public class Polyline {
	public int count = 0;
	public int[] xs = null;
	public int[] ys = null;

	public Polyline() {
	}
}

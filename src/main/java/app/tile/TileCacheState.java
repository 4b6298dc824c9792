/*
 * Holds a count and int arrays on top of RouteIndex; five arrays start with 30 entries, the other
 * five stay null until assigned.
 */
package app.tile;

import app.route.RouteIndex;

public final class TileCacheState extends RouteIndex {
    int[] numBody;
    int[] widths;
    int[] units;
    int[] scores;
    int[] mass;
    int[] heights = new int[30];
    int count;
    int[] cols = new int[30];
    int[] rows = new int[30];
    int[] significanceIndices = new int[30];
    int[] significanceValues = new int[30];

    public TileCacheState() {
    }
}

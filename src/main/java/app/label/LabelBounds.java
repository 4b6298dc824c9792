/*
 * Adds an anchor point, flags, a rank and a span array to StatsRecord.
 */
package app.label;

import app.route.StatsRecord;

public final class LabelBounds extends StatsRecord {
  int anchorX;
  int anchorY;
  int flags;
  int rank;
  int[] spans;
}

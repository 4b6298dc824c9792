package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The route of a traffic alternative as the server describes it: its id, length, travel time
 * and delay, a label and (when asked for) the route points.
 */
public final class RouteSegment {
  public byte id;
  public int target;
  public int length;
  public int duration;
  public int delay;
  public String label;
  public int[] points;

  public final void readFrom(DataInputStream in, boolean withPoints) throws IOException {
    this.id = in.readByte();
    this.target = in.readInt();
    this.length = in.readInt();
    this.duration = in.readInt();
    this.delay = in.readInt();
    this.label = in.readUTF();
    if (withPoints) {
      int n = in.readUnsignedShort();
      this.points = new int[n];
      for (int i = 0; i < n; i++) {
        this.points[i] = in.readInt();
      }
    }
  }
}

package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A traffic alternative offered by the server: id, flags, label, the map image of the
 * alternative and the route (index) and target it leads to.
 */
public final class TabInfo {
  public byte id;
  public byte flags;
  public String label;
  public ImageHolder image;
  public RouteSegment route;
  public int target;

  public final void readFrom(DataInputStream in) throws IOException {
    this.flags = in.readByte();
    this.label = in.readUTF();
    this.route = null;
    this.target = in.readInt();
    if (in.readBoolean()) {
      this.image = new ImageHolder();
      this.image.read(in, true);
    }
  }
}

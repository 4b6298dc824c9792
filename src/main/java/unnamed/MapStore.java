package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The timing table of the route engine, loaded from the resource "/map.bin" (RMS store first,
 * then the JAR): an int count, then count times in ms, by id. The navigator adds the times of a
 * guidance step's entries to place it (RouteNavigator.recalcRouteTimes); the route data itself is
 * the route's Buffer.
 */
public final class MapStore extends ResourceLoader {
  private int[] time = new int[0];

  public MapStore(RecordStoreAccess access) {
    super(access);
    super.description = "map";
    super.resourceName = "/map.bin";
  }

  protected final void readData(DataInputStream in) throws IOException {
    int[] tm = new int[in.readInt()];
    for (int i = 0; i < tm.length; i++) {
      tm[i] = in.readInt();
    }
    this.time = tm;
  }

  public final InputStream openStream(String path) {
    return ResourceManager.getInstance().openStream(super.description, path);
  }

  public final InputStream openStreamById(int id) {
    return null;
  }

  /** The time in ms of an id (0 for an id the table does not hold). */
  public final int getSegmentTime(int segment) {
    return segment >= 0 && segment < this.time.length ? this.time[segment] : 0;
  }
}

package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The road map of the route engine, loaded from the resource "/map.bin" (RMS store first, then
 * the JAR). Layout: int flags; int n, then n segments (int next segment index, int length in
 * metres, int travel time in ms, int score); int m, then m slot tables (short entry count, then
 * per entry: int type, int flags, int resource index, int image offset). Lookups return 1 when
 * the record exists (filling the given holder) and 0 otherwise.
 */
public final class MapStore extends ResourceLoader {
  private int flags;
  private int[] next = new int[0];
  private int[] length = new int[0];
  private int[] time = new int[0];
  private int[] score = new int[0];
  private int[][] slotTables = new int[0][];
  private boolean loaded;

  public MapStore(RecordStoreAccess access) {
    super(access);
    super.description = "map";
    super.resourceName = "/map.bin";
  }

  protected final void readData(DataInputStream in) throws IOException {
    this.flags = in.readInt();
    int n = in.readInt();
    int[] nx = new int[n];
    int[] len = new int[n];
    int[] tm = new int[n];
    int[] sc = new int[n];
    for (int i = 0; i < n; i++) {
      nx[i] = in.readInt();
      len[i] = in.readInt();
      tm[i] = in.readInt();
      sc[i] = in.readInt();
    }
    int m = in.readInt();
    int[][] tables = new int[m][];
    for (int i = 0; i < m; i++) {
      int count = in.readShort();
      int[] t = new int[count * 4];
      for (int j = 0; j < t.length; j++) {
        t[j] = in.readInt();
      }
      tables[i] = t;
    }
    this.next = nx;
    this.length = len;
    this.time = tm;
    this.score = sc;
    this.slotTables = tables;
    this.loaded = true;
  }

  public final InputStream openStream(String path) {
    return ResourceManager.getInstance().openStream(super.description, path);
  }

  public final InputStream openStreamById(int id) {
    return null;
  }

  public final boolean isLoaded() {
    return this.loaded;
  }

  public final int getCount() {
    return this.next.length;
  }

  public final int getFlags() {
    return this.flags;
  }

  /** Travel time in ms of a segment (0 for an unknown segment). */
  public final int getSegmentTime(int segment) {
    return segment >= 0 && segment < this.time.length ? this.time[segment] : 0;
  }

  /** Fills the route-search record with the segment; 1 when it exists. */
  public final int lookup(int segment, Painter p) {
    if (segment < 0 || segment >= this.next.length) {
      return 0;
    }
    p.segmentId = segment;
    p.nextIndex = this.next[segment];
    p.distance = this.length[segment];
    p.score = this.score[segment];
    p.primary = segment;
    p.secondary = this.next[segment];
    return 1;
  }

  /** Fills the slot table with the entries of the table with the index; 1 when it exists. */
  public final int lookupSlot(int index, SlotState s) {
    if (index < 0 || index >= this.slotTables.length) {
      return 0;
    }
    int[] t = this.slotTables[index];
    int count = t.length / 4;
    s.slots = new ResourceEntry[count];
    for (int i = 0; i < count; i++) {
      ResourceEntry e = new ResourceEntry(s);
      e.type = t[i * 4];
      e.flags = t[i * 4 + 1];
      e.resourceIndex = t[i * 4 + 2];
      e.imageOffset = t[i * 4 + 3];
      s.slots[i] = e;
    }
    s.slotCount = (short) count;
    return 1;
  }

  public final int lookup(int index, SlotState s) {
    return this.lookupSlot(index, s);
  }
}

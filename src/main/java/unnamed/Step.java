package unnamed;

/**
 * One guidance step of a route plan (RoutePlan.steps): its kind (1 title, 2 sound, 4 map path,
 * 8 point, 32 finish, 64 image), the window of route distance in which it fires, and its
 * payload (sound entries in data, a title, a map path or a point).
 */
public final class Step {
  /** Step kind: 1 title, 2 sound, 4 map path, 8 point, 32 finish, 64 image. */
  public int kind;
  public boolean active;
  public boolean skipOnce;
  /** Route distance the step belongs to; earliest/latest bound its firing window. */
  public int baseTime;
  public int earliest;
  public int latest;
  /** Sound playback offset (ms), scaled by speed; -1 when none. */
  public int timeOffset;
  public int offsetTime;
  public int offsetBase;
  public int priority;
  public int group;
  public int slotId;
  public int slotIndex;
  public String title;
  public String path;
  public int pointX;
  public int pointY;
  /** Sound entries: segment indices, or clip references with a non-zero high byte. */
  public int[] data = new int[16];
  public int dataLength;

  public final void reset() {
    this.kind = 0;
    this.active = false;
    this.skipOnce = false;
    this.baseTime = 0;
    this.earliest = Integer.MIN_VALUE;
    this.latest = Integer.MAX_VALUE;
    this.timeOffset = -1;
    this.offsetTime = -1;
    this.offsetBase = 0;
    this.priority = 0;
    this.group = 0;
    this.slotId = 0;
    this.slotIndex = 0;
    this.title = null;
    this.path = null;
    this.pointX = 0;
    this.pointY = 0;
    this.dataLength = 0;
  }

  /** Appends one sound entry, growing the array when full. */
  public final void addData(int entry) {
    if (this.dataLength == this.data.length) {
      int[] grown = new int[this.data.length * 2];
      System.arraycopy(this.data, 0, grown, 0, this.dataLength);
      this.data = grown;
    }
    this.data[this.dataLength++] = entry;
  }
}

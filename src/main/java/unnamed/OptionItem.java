package unnamed;

/**
 * A pooled token of ObjectPool: its slot index (count) and whether the slot is free.
 */
public final class OptionItem extends SlotState {
  private final ObjectPool pool;
  private final int count;
  private boolean free;

  public OptionItem(ObjectPool pool, int index) {
    this.pool = pool;
    this.count = index;
    this.free = true;
  }

  public final void reset() {
    init();
  }

  public static int getCount(OptionItem s) {
    return s.count;
  }

  public static boolean getFlag(OptionItem s) {
    return s.free;
  }

  public static void setFlag(OptionItem s, boolean free) {
    s.free = free;
  }
}

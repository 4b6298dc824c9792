package unnamed;

/**
 * A pooled entry of ObjectPool: its slot index (count) and whether the slot is free.
 */
public final class ItemState extends SearchResult {
  private final ObjectPool pool;
  private final int count;
  private boolean free;

  public ItemState(ObjectPool pool, int index) {
    this.pool = pool;
    this.count = index;
    this.free = true;
  }

  public final void reset() {
    init();
  }

  public static int getCount(ItemState s) {
    return s.count;
  }

  public static boolean getFlag(ItemState s) {
    return s.free;
  }

  public static void setFlag(ItemState s, boolean free) {
    s.free = free;
  }
}

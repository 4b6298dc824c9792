package unnamed;

/**
 * A pooled entry of ObjectPool: its slot index (count) and whether the slot is free (flag).
 */
public final class ItemState extends SearchResult {
  private final ObjectPool pool;
  private final int count;
  private boolean flag;

  public ItemState(ObjectPool pool, int index) {
    this.pool = pool;
    this.count = index;
    this.flag = true;
  }

  public final void reset() {
    init();
  }

  public static int getCount(ItemState s) {
    return s.count;
  }

  public static boolean getFlag(ItemState s) {
    return s.flag;
  }

  public static void setFlag(ItemState s, boolean free) {
    s.flag = free;
  }
}

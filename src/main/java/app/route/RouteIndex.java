package app.route;

/**
 * Sorted index for route data with binary search lookup.
 * Uses keys[] and flags[] arrays for O(log n) lookup.
 */
public abstract class RouteIndex {
  /** Initial array capacity */
  static final int MAX_CAPACITY = 100;

  /** Bounding box coordinates */
  public int left, top, right, bottom;

  /** Index dimensions and limits */
  public int segmentCount, segmentLimit;

  /** Sorted keys array for binary search */
  public int[] keys;

  /** Per-entry flags */
  public int[] flags;

  /** Current number of valid entries */
  public int size;

  /**
   * Both arrays start with MAX_CAPACITY slots; only the first size entries are in use.
   */
  public RouteIndex() {
    this.keys = new int[MAX_CAPACITY];
    this.flags = new int[MAX_CAPACITY];
  }

  /**
   * Sets the bounding box coordinates.
   */
  public final void setBounds(int left, int top, int right, int bottom) {
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
  }

  /**
   * Sets index dimension limits and clears existing data.
   */
  public final void setLimits(int count, int limit) {
    this.segmentCount = count;
    this.segmentLimit = limit;
    clear();
  }

  /**
   * Clears all entries and shrinks the arrays if they grew beyond MAX_CAPACITY.
   */
  public final void clear() {
    // Only size is reset. Old keys and flags stay in the arrays but fall outside the range that
    // indexOf searches.
    this.size = 0;

    // Shrink arrays that were expanded
    if (keys.length > MAX_CAPACITY) {
      keys = new int[MAX_CAPACITY / 2];
      flags = new int[MAX_CAPACITY / 2];
    }
  }

  /**
   * Returns true if bounds are valid and dimensions are set.
   */
  public final boolean isValid() {
    // A segmentCount of 0 counts as invalid even when the bounds are well formed.
    return left <= right && top <= bottom && segmentCount != 0;
  }

  /**
   * Binary search for key in keys[0..size).
   * Searches for the absolute value of the given key.
   * @return index of key, or -1 if not found
   */
  public final int indexOf(int value) {
    // Key 0 is never found, and negative keys are looked up by magnitude, so keys[0..size) must
    // hold ascending positive values. Integer.MIN_VALUE stays negative after negation.
    if (value == 0) return -1;
    if (value < 0) value = -value;

    int lo = 0;
    int hi = size;
    int mid = -1;
    boolean found = false;

    // Half-open range [lo, hi). With duplicate keys, whichever match is hit first is returned.
    while (!found && hi > lo) {
      mid = (lo + hi) >> 1;
      int current = keys[mid];

      if (value < current) {
        hi = mid;
      } else if (value > current) {
        lo = mid + 1;
      } else {
        found = true;
      }
    }

    return found ? mid : -1;
  }

  /**
   * Finds entry whose type matches the filter.
   * @param key location key to find
   * @param filter type to match (low 4 bits of the entry flags)
   * @return index if found with matching type and bit 24 clear, or -1
   */
  public final int findIndex(int key, int filter) {
    int idx = indexOf(key);

    if (idx >= 0) {
      int f = flags[idx];
      // Entries with bit 24 set or another type are rejected
      if ((f & (1 << 24)) != 0 || (f & 0xF) != filter) {
        idx = -1;
      }
    }

    return idx;
  }

  /**
   * Adds flags to entry at index if valid.
   */
  public final void addFlags(int idx, int flagsToAdd) {
    // Out-of-range indices, including -1 from findIndex, are ignored.
    if (idx >= 0 && idx < size) {
      flags[idx] |= flagsToAdd;
    }
  }
}

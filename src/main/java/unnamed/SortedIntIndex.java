/*
 * Holds a bounding rectangle, a view size, and parallel keys and values arrays. The first size
 * keys are kept in ascending order for binary search, and each value holds flag bits.
 * findIndexWithFlag filters matches by a four-bit kind and bit 24, and mark sets bits on an entry.
 * clear, which setViewSize also calls, empties the index and shrinks arrays grown past 100 entries
 * down to 50.
 */
package unnamed;

public abstract class SortedIntIndex
{
  public int left;
  public int top;
  public int right;
  public int bottom;
  public int viewWidth;
  public int viewHeight;
  public int[] keys;
  public int[] values;
  public int size;

  public SortedIntIndex() {
    super();
    this.keys = new int[100];
    this.values = new int[100];
    this.size = 0;
  }
  
  public final void setBounds(final int left, final int top, final int right, final int bottom) {
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
  }
  
  public final void setViewSize(final int viewWidth, final int viewHeight) {
    this.viewWidth = viewWidth;
    this.viewHeight = viewHeight;
    this.clear();
  }
  
  public final void clear() {
    this.size = 0;
    // Arrays of 100 or fewer entries are kept, so the initial capacity survives a clear.
    if (this.keys.length > 100) {
      this.keys = new int[50];
      this.values = new int[50];
    }
  }
  
  public final boolean isInBounds() {
    // True only for a non-inverted rectangle with a non-zero view width.
    return this.left <= this.right && this.top <= this.bottom && this.viewWidth != 0;
  }
  
  // binary search over the sorted keys; the sign of the key is ignored
  public final int indexOf(int searchKey) {
    // Zero is never a valid key. For example, with keys [3, 8, 12] and size 3, searching -8 checks
    // mid 1 and returns 1.
    if (searchKey == 0) {
      return -1;
    }
    if (searchKey < 0) {
      searchKey = -searchKey;
    }
    int mid = -1;
    int low = 0;
    int high = this.size;
    boolean found = false;
    while (!found && high > low) {
      mid = low + high >> 1;
      final int key = this.keys[mid];
      if (searchKey < key) {
        high = mid;
      }
      else if (searchKey > key) {
        low = mid + 1;
      }
      else {
        found = true;
      }
    }
    return (found ? mid : -1);
  }
  
  public final int findIndexWithFlag(final int key, final int kind) {
    int index;
    if ((index = this.indexOf(key)) >= 0) {
      final int value = this.values[index];
      // A match is rejected when bit 24 is set or when the low four bits differ from kind.
      if ((value & 0x1000000) != 0x0 || (value & 0xF) != kind) {
        // For example, value 0x5 with kind 5 keeps the index, while 0x1000005 returns -1.
        index = -1;
      }
    }
    return index;
  }
  
  public final void mark(final int index, final int bits) {
    // Out-of-range indexes are ignored; otherwise the bits are ORed into the existing value.
    if (index >= 0 && index < this.size) {
      final int[] values = this.values;
      final int position = index;
      values[position] |= bits;
    }
  }
}

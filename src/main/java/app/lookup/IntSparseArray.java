/*
 * Maps int keys to objects with two parallel arrays kept sorted by key, so lookups are binary
 * searches. Deletion only marks a slot with a shared tombstone object. Compaction removes
 * tombstones lazily: when size or valueAt is called, or when an insert finds the arrays full.
 * Inserts reuse a tombstone at their insertion point; otherwise they shift later entries right,
 * first growing the arrays when needed.
 */
package app.lookup;

public final class IntSparseArray {

    /**
     * Set by delete and cleared by compact or clear; while set, array positions may include
     * tombstones.
     */
    private boolean needsCompaction = false;
    /**
     * Marks a deleted slot; shared by all instances and never returned by get.
     */
    private static final Object tombstone = new Object();
    private int[] keys;
    private Object[] values;
    private int count;

    public IntSparseArray() {
        this(10);
    }

    public IntSparseArray(int initialCapacity) {
        initialCapacity = idealCapacity(initialCapacity);
        this.keys = new int[initialCapacity];
        this.values = new Object[initialCapacity];
        this.count = 0;
    }

    /**
     * Returns the slot count whose 4-byte total fits just under a power of two minus 12: a request
     * of 10 needs 40 bytes, shift 6 gives 52, so the capacity is 13.
     */
    private int idealCapacity(int requested) {
        int bytes = requested << 2;
        for (int shift = 4; shift < 32; shift++) {
            if (bytes > (1 << shift) - 12) continue;
            return ((1 << shift) - 12) / 4;
        }
        return bytes / 4;
    }

    /**
     * Missing keys and tombstoned slots both return null.
     */
    public final Object get(int key) {
        Object result = null;
        int index;
        if ((index = binarySearch(this.keys, 0, this.count, key)) >= 0 && this.values[index] != tombstone) {
            result = this.values[index];
        }
        return result;
    }

    /**
     * Keeps the key in a tombstoned slot, so key order is unchanged until the next compaction.
     */
    public final void delete(int key) {
        int index;
        if ((index = binarySearch(this.keys, 0, this.count, key)) >= 0 && this.values[index] != tombstone) {
            this.values[index] = tombstone;
            this.needsCompaction = true;
        }
    }

    public final void remove(int key) {
        delete(key);
    }

    /**
     * Slides every live entry left over tombstones in one pass, keeping key order.
     */
    private void compact() {
        int dst = 0;
        int c = this.count;
        int[] k = this.keys;
        Object[] v = this.values;
        for (int src = 0; src < c; src++) {
            Object val = v[src];
            if (val == tombstone) continue;
            if (src != dst) {
                k[dst] = k[src];
                v[dst] = val;
            }
            dst++;
        }
        this.needsCompaction = false;
        this.count = dst;
    }

    public final void put(int key, Object value) {
        int index;
        // A tombstoned slot with the same key is found here too and revived by the overwrite.
        if ((index = binarySearch(this.keys, 0, this.count, key)) >= 0) {
            this.values[index] = value;
            return;
        }

        index = ~index;
        // Reusing the tombstone at the insertion point keeps keys sorted, because the new key is
        // above the key before that slot and below the dead key it replaces.
        if (index < this.count && this.values[index] == tombstone) {
            this.keys[index] = key;
            this.values[index] = value;
            return;
        }

        // Compaction happens only when the arrays are full, and the insertion point must then be
        // searched again because entries moved.
        if (this.needsCompaction && this.count >= this.keys.length) {
            compact();
            index = ~binarySearch(this.keys, 0, this.count, key);
        }

        if (this.count >= this.keys.length) {
            // A full array of 13 asks for 14 slots, or 56 bytes, which rounds up to 29 slots.
            int newCap = idealCapacity(this.count + 1);
            int[] newKeys = new int[newCap];
            Object[] newValues = new Object[newCap];
            System.arraycopy(this.keys, 0, newKeys, 0, this.keys.length);
            System.arraycopy(this.values, 0, newValues, 0, this.values.length);
            this.keys = newKeys;
            this.values = newValues;
        }

        // Shifts the entries from index onward right by one to open the slot.
        if (this.count - index != 0) {
            System.arraycopy(this.keys, index, this.keys, index + 1, this.count - index);
            System.arraycopy(this.values, index, this.values, index + 1, this.count - index);
        }

        this.keys[index] = key;
        this.values[index] = value;
        this.count++;
    }

    public final int size() {
        if (this.needsCompaction) {
            compact();
        }
        return this.count;
    }

    /**
     * After compaction, index counts live entries in key order.
     */
    public final Object valueAt(int index) {
        if (this.needsCompaction) {
            compact();
        }
        return this.values[index];
    }

    /**
     * Nulls the values so they can be collected; keys are left as they are because count alone
     * bounds every search.
     */
    public final void clear() {
        int c = this.count;
        Object[] v = this.values;
        for (int i = 0; i < c; i++) {
            v[i] = null;
        }
        this.count = 0;
        this.needsCompaction = false;
    }

    /**
     * Returns the index of key within [start, start + size), or the bitwise complement of its
     * insertion point. lo and hi keep arr[lo] < key <= arr[hi], with out-of-range bounds as
     * sentinels; with keys {2, 5, 9}, key 5 returns 1 and key 6 returns ~2.
     */
    private static int binarySearch(int[] arr, int start, int size, int key) {
        int lo = start - 1;
        int hi = start + size;
        while (hi - lo > 1) {
            int mid = (hi + lo) / 2;
            if (arr[mid] < key) {
                lo = mid;
                continue;
            }
            hi = mid;
        }
        if (hi == start + size) return ~(start + size);
        if (arr[hi] == key) return hi;
        return ~hi;
    }
}

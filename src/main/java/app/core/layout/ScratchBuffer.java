package app.core.layout;

/**
 * Growing list of route link keys collected by the route matcher and the layouter.
 */
public final class ScratchBuffer {
    public int[] items = new int[16];
    public int size;

    public final void add(int key) {
        if (size == items.length) {
            int[] grown = new int[size * 2];
            System.arraycopy(items, 0, grown, 0, size);
            items = grown;
        }
        items[size++] = key;
    }

    public final void clear() {
        size = 0;
    }

    /** Appends all keys of this list to target. */
    public final void appendTo(ScratchBuffer target) {
        for (int i = 0; i < size; i++) {
            target.add(items[i]);
        }
    }

    /** Index of key, -1 when absent. */
    public final int lookupKeys(int key) {
        for (int i = 0; i < size; i++) {
            if (items[i] == key) {
                return i;
            }
        }
        return -1;
    }

    public final boolean containsKey(int key) {
        return lookupKeys(key) != -1;
    }
}

package unnamed;

/**
 * A set is a collection of non repeated int. It keeps track of the
 * values in an internal array.
 */
public final class IntSet {

    /**
     * Only the first count entries are valid, and those entries never repeat.
     */
    public int[] items;
    public int count;

    public IntSet() {
        this.items = new int[100];
        this.count = 0;
    }

    /**
     * Fills the incoming set with existing elements then
     * distincts from the existing list.
     * @param collection
     */
    public final void addAll(IntSet collection) {

        // Ensure space available
        int requiredSize = count + collection.count;
        while (requiredSize >= collection.items.length) collection.grow();

        for (int i = 0; i < count; i++) {
            if (!collection.contains(items[i])) {
                collection.items[collection.count] = items[i];
                collection.count++;
            }
        }
    }

    public final void clear() {
        // An array grown past 100 slots is replaced so cleared sets give the space back.
        if (items.length > 100) items = new int[100];
        count = 0;
    }

    public final void add(int value) {
        if (!contains(value)) {
            // Room is made only for values not already present.
            if (count >= items.length) grow();
            items[count] = value;
            count++;
        }
    }

    public final boolean contains(int value) {
        boolean found = false;
        for (int i = 0; i < count; i++) {
            if (value == items[i]) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Returns rank of value in array or -1 when not found
     * @param value
     * @return
     */
    public final int indexOf(int value) {
        int rank = -1;
        for (int i = 0; i < count; i++) {
            if (value == items[i]) {
                rank = i;
                break;
            }
        }
        return(rank);
    }

    // privates
    private void grow() {
        int[] tmp = items;
        items = new int[tmp.length + 100];
        System.arraycopy(tmp, 0, items, 0, tmp.length);
    }
}

package app.core.layout;

/**
 * Growing list of CodeEntry for an overview record, with the averaged position (weight1 = x,
 * weight2 = y) of the route around the maneuver.
 */
public final class CodeEntryList {
    public CodeEntry[] entries = new CodeEntry[8];
    public int count;
    public int weight1;
    public int weight2;

    public final void add(CodeEntry entry) {
        if (count == entries.length) {
            CodeEntry[] grown = new CodeEntry[count * 2];
            System.arraycopy(entries, 0, grown, 0, count);
            entries = grown;
        }
        entries[count++] = entry;
    }

    public final void clear() {
        for (int i = 0; i < count; i++) {
            entries[i] = null;
        }
        count = 0;
        weight1 = 0;
        weight2 = 0;
    }
}

/*
 * Named section with a kind and a fixed-size slot array that add fills in order until full.
 */
package unnamed;

public final class Section {

    private byte used;
    private byte kind;
    private String name;

    private DocumentOption[] slots;

    private Section(byte size) {
        this.slots = new DocumentOption[size];
    }

    public Section(byte cursor, byte kind, String name, String ignored1, byte tableSize) {
        this(tableSize);
        this.kind = kind;
        this.name = name;
        this.used = 0;
    }

    public final boolean add(DocumentOption slot) {
        boolean added = false;
        // add returns false once every slot is used. getSlots returns the whole array, so unfilled
        // slots are null.
        if (this.used < slots.length) {
            slots[this.used] = slot;
            added = true;
            used++;
        }
        return(added);
    }

    public final DocumentOption[] getSlots() {
        return(slots);
    }

    public final byte getKind() {
        return(kind);
    }

    public final String getName() {
        return(name);
    }
}

package unnamed;

/**
 * Two free-list pools with a cursor that always points at a slot ready to hand out, so acquire
 * never has to search before returning.
 */
public final class ObjectPool {
    private int entryCursor;
    private int tokenCursor;
    private ItemState[] entries;
    private OptionItem[] tokens;
    public final SearchResult placeholder;

    public ObjectPool() {
        // The SlotState built here is discarded.
        new SlotState();
        this.placeholder = new SearchResult();
        this.entryCursor = 0;
        this.tokenCursor = 0;
        this.entries = new ItemState[100];
        this.tokens = new OptionItem[20];
        this.entries[0] = new ItemState(this, 0);
        this.entryCursor = 0;
        this.tokens[0] = new OptionItem(this, 0);
        this.tokenCursor = 0;
    }

    /**
     * This returns the slot under the cursor, then moves the cursor to the next free or
     * never-built slot at or after it. If none is found, the array grows by 100 and the cursor
     * lands on the first new slot; for example, a full array of 100 grows to 200 and the cursor
     * becomes 100.
     */
    public final SearchResult acquireEntry() {
        ItemState entry = this.entries[this.entryCursor];
        ++this.entryCursor;
        ItemState.setFlag(entry, false);
        int next = -1;

        for(int i = this.entryCursor; i < this.entries.length; ++i) {
            if (this.entries[i] == null) {
                this.entries[i] = new ItemState(this, i);
                next = i;
                break;
            }

            if (ItemState.getFlag(this.entries[i])) {
                next = i;
                break;
            }
        }

        if (next == -1) {
            int length = this.entries.length;
            this.growEntries();
            this.entries[length] = new ItemState(this, length);
            next = length;
        }

        this.entryCursor = next;
        return entry;
    }

    private void growEntries() {
        ItemState[] old = this.entries;
        this.entries = new ItemState[old.length + 100];
        System.arraycopy(old, 0, this.entries, 0, old.length);
    }

    /**
     * The item's stored count is its slot index. Out-of-range or null input is ignored. Moving the
     * cursor back to a lower released index keeps handing out the lowest free slot.
     */
    public final void releaseEntry(SearchResult item) {
        if (item != null) {
            int index = ItemState.getCount((ItemState)item);
            if (index >= 0 && index < this.entries.length) {
                ItemState.setFlag(this.entries[index], true);
                this.entries[index].reset();
                if (index < this.entryCursor) {
                    this.entryCursor = index;
                }

            }
        }
    }

    /**
     * Every built slot is marked free; unbuilt slots stay null and are created lazily by acquire.
     */
    public final void resetEntries() {
        for(int i = 0; i < this.entries.length; ++i) {
            if (this.entries[i] != null && !ItemState.getFlag(this.entries[i])) {
                ItemState.setFlag(this.entries[i], true);
                this.entries[i].reset();
            }
        }

        if (this.entries.length < 0) {
            this.growEntries();
        }

        // The cursor is reset to 0, so slot 0 must exist before the next acquire reads it.
        if (this.entries[0] == null) {
            this.entries[0] = new ItemState(this, 0);
        }

        this.entryCursor = 0;
    }

    /**
     * This works the same as acquireEntry, but the array grows in steps of 20.
     */
    public final SlotState acquireToken() {
        OptionItem token = this.tokens[this.tokenCursor];
        OptionItem.setFlag(token, false);
        ++this.tokenCursor;
        int next = -1;

        for(int i = this.tokenCursor; i < this.tokens.length; ++i) {
            if (this.tokens[i] == null) {
                this.tokens[i] = new OptionItem(this, i);
                next = i;
                break;
            }

            if (OptionItem.getFlag(this.tokens[i])) {
                next = i;
                break;
            }
        }

        if (next == -1) {
            int length = this.tokens.length;
            this.growTokens();
            this.tokens[length] = new OptionItem(this, length);
            next = length;
        }

        this.tokenCursor = next;
        return token;
    }

    private void growTokens() {
        OptionItem[] old = this.tokens;
        this.tokens = new OptionItem[old.length + 20];
        System.arraycopy(old, 0, this.tokens, 0, old.length);
    }

    /**
     * Release is index-based like releaseEntry; a slot that is released twice is simply reset
     * again.
     */
    public final void releaseToken(SlotState slot) {
        if (slot != null) {
            int index = OptionItem.getCount((OptionItem)slot);
            if (index >= 0 && index < this.tokens.length) {
                OptionItem.setFlag(this.tokens[index], true);
                this.tokens[index].reset();
                if (index < this.tokenCursor) {
                    this.tokenCursor = index;
                }

            }
        }
    }

    public final void resetTokens() {
        for(int i = 0; i < this.tokens.length; ++i) {
            if (this.tokens[i] != null && !OptionItem.getFlag(this.tokens[i])) {
                OptionItem.setFlag(this.tokens[i], true);
                this.tokens[i].reset();
            }
        }

        if (this.tokens.length < 0) {
            this.growTokens();
        }

        if (this.tokens[0] == null) {
            this.tokens[0] = new OptionItem(this, 0);
        }

        this.tokenCursor = 0;
    }
}

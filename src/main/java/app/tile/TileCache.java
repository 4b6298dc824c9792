/*
 * Sizes and holds the in-memory tables of a TileMapReader: one main page, a spare buffer, two int
 * indexes, three extra byte areas and a table of per-slot byte arrays. setEnabled sets the byte
 * budget and strict mode. setupTables then records nine requested sizes, shrinks them to fit the
 * budget in strict mode, and grows or resets the arrays. Lookups return a packed locator whose top
 * byte picks the array (0 for the main page, 255 for the spare buffer) and whose low 24 bits give
 * the offset; getRawChunk and getChunkOffset unpack it. setObserver rebuilds one cache as a copy
 * of another.
 */
package app.tile;

import app.route.RouteSink;

public final class TileCache extends TileMapReader {
    private byte[][] pages;
    private byte[] spare;
    private byte[][] slots;
    /**
     * Byte limit that setupTables enforces in strict mode; set only by setEnabled.
     */
    private int budget;
    /**
     * Sizes as passed to setupTables, before any scaling; setObserver and getBlockCount read
     * these, so they can exceed what was actually allocated.
     */
    private int levelZero;
    private int levelOne;
    private int levelTwo;
    private int levelThree;
    private int levelFour;
    private int levelFive;
    private int levelSix;
    private int levelSeven;
    private int levelEight;

    public TileCache() {
        this.setActive(true);
    }

    public final void setEnabled(int bytesAvailableToCachedData, boolean cacheRequiresEqualWeighting) {
        this.budget = bytesAvailableToCachedData;
        this.strictMode = cacheRequiresEqualWeighting;
    }

    /**
     * Stores the requested sizes, fits them to the budget, then makes sure each table is large
     * enough. The arrays only grow, except slots, which is replaced on every call by an empty
     * table of chl entries.
     */
    protected final void setupTables(int type, int ef, int snf, int dnf, int mk, int cg, int nb, int bc, int nik, int sa, int sshl, int chl) {
        this.levelZero = type;
        this.levelOne = ef;
        this.levelTwo = snf;
        this.levelThree = dnf;
        this.levelFour = mk;
        this.levelFive = cg;
        this.levelSix = nb;
        this.levelSeven = bc;
        this.levelEight = nik;

        int k;
        // Scale every table down proportionally when the total exceeds the budget
        if (this.strictMode && (k = type + snf * 4 + ef + mk * 4 + dnf + cg + nb + bc + nik) > this.budget) {
            // Each size becomes a per-mille share of the total k, rounded up by one when non-zero,
            // except nik, which is truncated; ef then takes whatever budget remains. For budget
            // 1000, type 1000, ef 1000 and the rest 0, k is 2000 and type's share is 500 + 1 =
            // 501, so type becomes 501 and ef gets 1000 - 501 = 499.
            int p = type * 1000 / k;
            int qf = p > 0 ? p + 1 : 0;
            p = snf * 4 * 1000 / k;
            int smf = p > 0 ? p + 1 : 0;
            p = mk * 4 * 1000 / k;
            int dmf = p > 0 ? p + 1 : 0;
            p = dnf * 1000 / k;
            int ff = p > 0 ? p + 1 : 0;
            p = nb * 1000 / k;
            int bcf = p > 0 ? p + 1 : 0;
            p = cg * 1000 / k;
            int hf = p > 0 ? p + 1 : 0;
            p = bc * 1000 / k;
            int jf = p > 0 ? p + 1 : 0;
            p = nik * 1000 / k;
            int nkf = p;
            int scaledType = this.budget * qf / 1000;
            type = scaledType;
            // snf and mk size int arrays, so they are counted at four bytes per entry and divided
            // by four again after scaling.
            snf = this.budget * smf / 1000 / 4;
            mk = this.budget * dmf / 1000 / 4;
            dnf = this.budget * ff / 1000;
            nb = this.budget * bcf / 1000;
            cg = this.budget * hf / 1000;
            bc = this.budget * jf / 1000;
            nik = this.budget * nkf / 1000;
            ef = this.budget - scaledType - snf * 4 - mk * 4 - dnf - nb - cg - bc - nik;
        }

        this.buffer.ensureCapacity(type);
        this.lengthA = ef + 1;
        // Only one page is kept; it is reallocated when missing or shorter than ef, otherwise the
        // existing page and its contents stay.
        if (this.pages.length == 0 || this.pages[0].length < ef) {
            this.pages = new byte[1][this.lengthA];
        }

        if (this.primaryIndex.length < snf) {
            this.primaryIndex = new int[snf + 1];
        }

        int i;
        // Every entry is reset to -1, the empty marker findIndex checks, including entries beyond
        // snf left over from an earlier, larger table.
        for (i = 0; i < this.primaryIndex.length; i++) {
            this.primaryIndex[i] = -1;
        }

        if (this.secondaryIndex.length < mk) {
            this.secondaryIndex = new int[mk + 1];
        }

        for (i = 0; i < this.secondaryIndex.length; i++) {
            this.secondaryIndex[i] = -1;
        }

        this.lengthB = dnf;
        if (this.spare.length < this.lengthB) {
            this.spare = new byte[this.lengthB];
        }

        if (this.extraDataA.length < cg) {
            this.extraDataA = new byte[cg + 1];
        }

        if (this.extraDataB.length < nb) {
            this.extraDataB = new byte[nb + 1];
        }

        if (this.extraDataC.length < bc) {
            this.extraDataC = new byte[bc + 1];
        }

        // Slot contents from any earlier setup are dropped; chl fixes how many slots loadResource
        // and storeChunk can address.
        this.slots = new byte[chl][];
        this.maxSize = nik + 1;
        this.setScale(sa);
        this.setAlpha(sshl);
    }

    /**
     * The cast throws ClassCastException unless the sink is a TileCache. setupTables runs first so
     * this cache's arrays are sized from the source's recorded sizes before the parent state and
     * contents are copied. Copying the slot table copies references, so both caches then share the
     * same slot byte arrays.
     */
    public final synchronized void setObserver(RouteSink saveGame) {
        TileCache source = (TileCache)saveGame;
        this.setupTables(source.levelZero, source.levelOne, source.levelTwo, source.levelThree, source.levelFour, source.levelFive, source.levelSix, source.levelSeven, source.levelEight, source.entries.length, source.headers.length, source.slots.length);
        super.setObserver(saveGame);
        System.arraycopy(source.pages[0], 0, this.pages[0], 0, source.pages[0].length);
        this.slots = new byte[source.slots.length][];
        System.arraycopy(source.slots, 0, this.slots, 0, source.slots.length);
        System.arraycopy(source.primaryIndex, 0, this.primaryIndex, 0, source.primaryIndex.length);
        System.arraycopy(source.secondaryIndex, 0, this.secondaryIndex, 0, source.secondaryIndex.length);
        System.arraycopy(source.spare, 0, this.spare, 0, source.spare.length);
    }

    /**
     * Maps an id to a packed locator, treating negative ids by magnitude. Ids below splitId use
     * primaryIndex, and id 0 never matches. The rest use secondaryIndex at id - splitId and are
     * tagged with top byte 0xFF so they resolve to the spare buffer: an entry of 16 gives
     * -16777216 + 16, top byte 255, offset 16. Returns -1 when not ready or not found.
     */
    protected final int findIndex(int questOfChapel) {
        int i = -1;
        if (this.ready) {
            if (questOfChapel < 0) {
                questOfChapel = -questOfChapel;
            }

            if (questOfChapel < this.splitId) {
                if (questOfChapel > 0 && questOfChapel < this.primaryIndex.length && this.primaryIndex[questOfChapel] != -1) {
                    i = this.primaryIndex[questOfChapel] & 16777215;
                }
            } else if (questOfChapel < this.splitId + this.secondaryIndex.length && this.secondaryIndex[questOfChapel - this.splitId] != -1) {
                i = -16777216 + (this.secondaryIndex[questOfChapel - this.splitId] & 16777215);
            }
        }

        return i;
    }

    protected final byte[] getRawChunk(int questOfChapel) {
        int i;
        return (i = questOfChapel >> 24 & 255) == 255 ? this.spare : this.pages[i];
    }

    protected final int getChunkOffset(int id) {
        return id & 16777215;
    }

    /**
     * Returns -1 when index is 0; otherwise it returns the id's low 24 bits, tagged for the spare
     * buffer when dead, in the same form findIndex produces.
     */
    protected final int findSlot(boolean dead, int id, int index) {
        int i = -1;
        if (index != 0) {
            i = id & 16777215;
            if (dead) {
                i += -16777216;
            }
        }

        return i;
    }

    /**
     * Enabling drops every table to an empty array before the parent is enabled, so the tables
     * hold nothing until setupTables sizes them again; the constructor relies on this to start
     * with non-null arrays.
     */
    public final void setActive(boolean enabled) {
        if (enabled) {
            this.pages = new byte[0][0];
            this.spare = new byte[0];
            this.slots = new byte[0][0];
        }

        super.setActive(enabled);
    }

    protected final int decodeValue(int trigger) {
        return trigger;
    }

    /**
     * Rebuilds the slot table with index + 1 entries, keeping the existing array only for slots
     * named at header[1], header[3] and so on within the first ranges entries; every other slot
     * becomes null.
     */
    protected final void buildRanges(short ranges, short index, short[] header) {
        byte[][] newSlots = new byte[index + 1][];

        for (int i = 0; i < ranges; i += 2) {
            short slot = header[i + 1];
            if (slot < this.slots.length) {
                newSlots[slot] = this.slots[slot];
            }
        }

        this.slots = newSlots;
    }

    protected final byte[] loadResource(int chapterIndex) {
        return this.slots[chapterIndex];
    }

    protected final byte[] allocBuffer(int size) {
        return new byte[size];
    }

    protected final void storeChunk(int chapterIndex, byte[] chapterData) {
        this.slots[chapterIndex] = chapterData;
    }

    /**
     * Weighted total of the sizes as requested, with snf and mk counted four per entry as in
     * setupTables; in strict mode this can exceed the budget actually allocated.
     */
    public final int getBlockCount() {
        return this.levelZero + 4 * this.levelTwo + this.levelOne + 4 * this.levelFour + this.levelThree + this.levelFive + this.levelSix + this.levelSeven + this.levelEight;
    }
}

package app.core.layout;

/**
 * One guidance record: what to show and say (kind 1 text, 2 turn or camera, 4 overview, 8
 * annotation, 32 end), where it triggers (distance, bounds, positions are metres left to the
 * destination) and its voice phrase codes (data/size for the instruction, phrases/phraseCount for
 * fixed phrases).
 */
public final class CodeBuffer {
    public int[] data = new int[8];
    public int size;
    public int group;
    public int kind;
    public int subKind;
    public int limit;
    public int weight;
    public int position;
    public int distance;
    public int priority;
    public int lowerBound;
    public int upperBound;
    public int glyph;
    public int signId;
    public int signKind;
    public int turnClass;
    public int leadFactor;
    public int announcePosition;
    public int announceValue;
    public boolean enabled;
    public boolean deferred;
    public boolean valid;
    public String text;
    public int[] phrases = new int[8];
    public int phraseCount;
    public int length;
    public int itemIndex;
    public int nodeRef;
    public int rangeStart;
    public int rangeEnd;
    public CodeEntryList glyphs = new CodeEntryList();

    public CodeBuffer() {
        reset();
    }

    public final void reset() {
        size = 0;
        group = 0;
        kind = 0;
        subKind = 0;
        limit = Integer.MAX_VALUE;
        weight = -1;
        position = 0;
        distance = 0;
        priority = 0;
        lowerBound = Integer.MIN_VALUE;
        upperBound = Integer.MAX_VALUE;
        glyph = 0;
        signId = -1;
        signKind = -1;
        turnClass = -1;
        leadFactor = 0;
        announcePosition = -1;
        announceValue = -1;
        enabled = true;
        deferred = false;
        valid = true;
        text = null;
        phraseCount = 0;
        length = 0;
        itemIndex = -1;
        nodeRef = 0;
        rangeStart = -1;
        rangeEnd = -1;
        glyphs.clear();
    }
}

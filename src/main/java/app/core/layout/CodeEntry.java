package app.core.layout;

/**
 * One route link of an overview record: its key, the start and end offsets of the shown part and
 * how it ends (flag 1 destination, 2 cut).
 */
public final class CodeEntry {
    public int id;
    public int kind;
    public int flag;
    public short startValue = -1;
    public short endValue = -1;
}

/*
 * Public mutable fields; reset() restores them to inactive, zero counts, a null title and selected
 * -1.
 */
package unnamed;

public final class ParseState {

    public final void reset() {
        active = false;
        index = 0;
        rowCount = 0;
        pageCount = 0;
        selected = -1;
        title = null;
    }

    public boolean active;

    public int index;
    
    public int rowCount;

    public int pageCount;

    public int selected;

    public String title;
}

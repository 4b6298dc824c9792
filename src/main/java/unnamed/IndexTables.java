/*
 * Groups three empty hashtables and a counter starting at zero into one holder; the context
 * argument is not kept.
 */
package unnamed;

import java.util.Hashtable;

final class IndexTables
{
    public Hashtable    entries;
    public Hashtable    pending;
    public Hashtable    lookup;
    public int          count;

    public IndexTables( CDeckController context ) {
        this.entries = new Hashtable();
        this.pending = new Hashtable();
        this.lookup = new Hashtable();
        this.count = 0;
    }

}

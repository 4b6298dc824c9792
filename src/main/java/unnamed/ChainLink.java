/*
 * Pairs two Slot references, both null initially, with a zero reference count.
 */
package unnamed;

final class ChainLink {
    public Slot first;
    public Slot second;
    public int refCount = 0;

    public ChainLink(CDeckController cDeckController) {
        first = null;
        second = null;
    }
}

/*
 * Decides whether the item at a given index is accepted.
 */
package unnamed;

public interface ItemFilter {
    boolean accepts(int index);
}

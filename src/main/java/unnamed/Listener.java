package unnamed;

/**
 * Receives the elements of a server form document as the parser reads it; each implementer has its own element, text and end-of-block methods, so the interface only marks them.
 */
public interface Listener {
}

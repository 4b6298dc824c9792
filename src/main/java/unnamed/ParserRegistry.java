package unnamed;

/**
 * Holds the listener that receives the elements of the server form being parsed.
 */
public final class ParserRegistry {
}

package unnamed;

/**
 * Byte data (category images) of the POI database by name.
 */
public final class TextIndex {
}

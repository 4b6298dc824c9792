package unnamed;

/**
 * A country of the address form: name, URLs and flag image.
 */
public final class MenuEntry {
}

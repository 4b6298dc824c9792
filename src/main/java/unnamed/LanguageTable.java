/*
 * Two parallel static arrays: the code at each index of codes pairs with the display name at the
 * same index of names.
 */
package unnamed;

/**
 * Static language code / display name table.
 */
public final class LanguageTable {

    public static final String[] codes = {
        "",
        "enus",
        "enuk",
        "he",
        "fr",
        "de",
        "nl",
        "es",
        "fi",
        "it"
    };

    /**
     * Must keep the same length and order as codes, because a name is matched to its code only by
     * position.
     */
    public static final String[] names = {
        "",
        "English (USA)",
        "English (UK)",
        "\u05E2\u05D1\u05E8\u05D9\u05EA",
        "Fran\u00E7ais",
        "Deutsch",
        "Nederlands",
        "Espa\u00F1ol",
        "Finnish",
        "Italiano"
    };
}

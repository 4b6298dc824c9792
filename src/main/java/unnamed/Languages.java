/*
 * Public constant listing two supported language code strings.
 */
package unnamed;

/**
 * Supported language codes.
 */
public class Languages extends BaseResources {

    public static final String languages[] = {
        "enuk", "fr"
    };
}

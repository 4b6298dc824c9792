package unnamed;

/**
 * Build switches of the keypad program (a release build: no debug output, no verbose server).
 */
public final class BuildFlags {

    public static final boolean DEBUG = false;
    public static final boolean VERBOSE = false;

    private BuildFlags() {
    }
}

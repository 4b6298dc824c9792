package unnamed;

/**
 * Collects the parameters of the server form screen being parsed.
 */
public final class ScreenManager {
}

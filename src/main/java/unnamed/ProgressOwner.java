package unnamed;

/**
 * Marks a handler that owns a running job the controller shows (a progress, a dialog or a
 * request); the implementers share no method, each is called back under its own name.
 */
public interface ProgressOwner {
}

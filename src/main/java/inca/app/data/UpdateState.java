package inca.app.data;

/**
 * Set when the user accepted an application update and the engine is logging out for it.
 */
public final class UpdateState {
    public static boolean pending = false;

    private UpdateState() {
    }
}

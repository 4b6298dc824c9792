package app.nav;

/**
 * Tuning values of pedestrian route-line attachment, in metres: how close a position must come
 * to the route line to attach to it, the same near a junction, and the extra distance before a
 * position detaches again. Edited at run time from the developer settings screen.
 */
public final class PedLcConfig {
    public static int attachDistance;
    public static int junctionAttachDistance;
    public static int detachBuffer;

    private PedLcConfig() {
    }
}

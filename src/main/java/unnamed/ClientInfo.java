package unnamed;

/**
 * Identity of this client as sent to the server (ChannelInfoPacket).
 */
public final class ClientInfo {

    /** Client version code: the highest 24-bit value, the keypad client's code. */
    public static final int versionCode = 8388607;

    private ClientInfo() {
    }
}

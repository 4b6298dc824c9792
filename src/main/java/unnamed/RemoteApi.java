package unnamed;

/**
 * Handset remote-control API returned by BaseMidlet.getRemoteAPI (none on this handset).
 */
public interface RemoteApi {
}

package unnamed;

/**
 * Receiver of handset contacts loaded by BaseMidlet.startLoadContacts (this handset loads none).
 */
public interface ContactSource {
}

/*
 * Receives string and byte values for a record, a per-request completion signal and an overall
 * finish.
 */
package unnamed;

public interface ResponseListener
{
    void onStringReceived(Record record, byte kind, String value);

    void onBytesReceived(Record record, byte kind, byte[] data);

    void onFinished();

    void onRequestDone(Record record);
}

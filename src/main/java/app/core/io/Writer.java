package app.core.io;

/**
 * Listener of a server request: reply chunks, errors, the done notice and the end of the reply.
 */
public interface Writer
{
    void onError(Message2 msg, byte type, String param);

    boolean onResponse(Message2 msg, byte code, byte[] data);

    void onAck(Message2 msg, boolean flag);

    void onComplete(Message2 msg);
}

package app.core.io;

/**
 * Listener of a server request: reply chunks, errors, the done notice and the end of the reply.
 */
public interface Writer
{
    void onError(ServerMessage msg, byte type, String param);

    boolean onResponse(ServerMessage msg, byte code, byte[] data);

    void onAck(ServerMessage msg, boolean flag);

    void onComplete(ServerMessage msg);
}

package app.core.io;

/**
 * Writes messages with a string or byte payload, then sends them.
 */
public interface Writer
{
    void write(Message2 msg, byte type, String param);

    boolean write(Message2 msg, byte code, byte[] data);

    void send(Message2 msg, boolean flag);

    void send(Message2 msg);
}

package app.core.io;

/**
 * Receives typed string messages until it is closed.
 */
public interface Sink
{
    public void close();

    public void write(byte type, String msg);
}

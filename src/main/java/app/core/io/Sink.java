package app.core.io;

/**
 * Receives typed string messages until it is closed.
 */
public interface Sink
{
    public void startSync();

    public void showError(byte type, String msg);
}

package app.core.io;

import java.io.IOException;

/**
 * Message connection: open an address, send a text to it, close.
 */
public interface Preferences
{
    public void close();

    public void open(String url) throws IOException;

    public void send(String url, String text) throws IOException;
}

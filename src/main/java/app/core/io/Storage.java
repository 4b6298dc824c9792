package app.core.io;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Named key/value store that also offers raw input and output streams.
 */
public interface Storage
{
    public void delete(String name);

    public int size();

    public void put(String key, String val);

    public void close();

    public String get(String key);

    public InputStream openInput();

    public OutputStream openOutput();

    public long getTimestamp();
}

package app.core.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One HTTP exchange: request method and headers, body streams, status and reply length.
 */
public interface Storage
{
    public void setMethod(String method) throws IOException;

    public int getStatusCode() throws IOException;

    public void setHeader(String key, String val) throws IOException;

    public void close();

    public String getHeader(String key);

    public InputStream openInputStream() throws IOException;

    public OutputStream openOutputStream() throws IOException;

    public long getContentLength();

    public byte[] getData() throws IOException;
}

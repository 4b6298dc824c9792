package http;

import app.core.io.Storage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The Storage the platform hands out for a URL (BaseMidlet.openStorage): an HTTP connection
 * opened through Connector on first use, with the given access mode and timeout flag.
 */
public final class HttpRequest implements Storage
{
    private final String url;
    private final int mode;
    private final boolean timeouts;
    private HttpConnection connection;

    public HttpRequest(String url, int mode, boolean timeouts)
    {
        this.url = url;
        this.mode = mode;
        this.timeouts = timeouts;
    }

    private HttpConnection connection() throws IOException
    {
        if (connection == null)
            connection = (HttpConnection) Connector.open(url, mode, timeouts);
        return connection;
    }

    public void setMethod(String method) throws IOException
    {
        connection().setRequestMethod(method);
    }

    public int getStatusCode() throws IOException
    {
        return connection().getResponseCode();
    }

    public void setHeader(String key, String val) throws IOException
    {
        connection().setRequestProperty(key, val);
    }

    public void close()
    {
        if (connection != null)
        {
            try
            {
                connection.close();
            }
            catch (IOException e)
            {
                // nothing left to release
            }
            connection = null;
        }
    }

    /** A request header set on this connection, or null before the connection is opened. */
    public String getHeader(String key)
    {
        return connection == null ? null : connection.getRequestProperty(key);
    }

    public InputStream openInputStream() throws IOException
    {
        return connection().openInputStream();
    }

    public OutputStream openOutputStream() throws IOException
    {
        return connection().openOutputStream();
    }

    /** The length of the reply body, or -1 when unknown. */
    public long getContentLength()
    {
        return connection == null ? -1 : connection.getLength();
    }

    /** The whole reply body. */
    public byte[] getData() throws IOException
    {
        InputStream in = openInputStream();
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] block = new byte[1024];
            int count;
            while ((count = in.read(block, 0, block.length)) != -1)
                out.write(block, 0, count);
            return out.toByteArray();
        }
        finally
        {
            in.close();
        }
    }
}

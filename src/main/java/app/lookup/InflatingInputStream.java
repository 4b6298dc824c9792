package app.lookup;

import com.jcraft.jzlib.InflaterInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream over a zlib-wrapped deflate block (a compressed reply chunk of the server, see
 * NetworkRequest.readResponse) that hands out the inflated bytes. The inflating is done by JZlib.
 */
public final class InflatingInputStream extends InflaterInputStream
{
    public InflatingInputStream(InputStream in) throws IOException
    {
        super(in);
    }
}

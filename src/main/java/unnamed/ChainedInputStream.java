package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class ChainedInputStream extends InputStream
{
    /**
     * The array of input streams to read from.
     */
    private InputStream[] streams;

    /**
     * The current index into the input streams.
     */
    private int streamIndex;

    /**
     * The position within the cumulative input stream.
     */
    private int position;

    /**
     * Sets the array of streams to read from. The stream
     * index starts at stream zero.
     *
     * @param streams the list of input streams
     */
    public final void setStreams(InputStream[] streams)
    {
        this.streams = streams;
        this.streamIndex = 0;
        position = 0;
    }


    /**
     * Resets all chained input streams.
     */
    public void reset() throws IOException
    {
        streamIndex = 0;
        position = 0;

        for (int i = 0; i < streams.length; i++)
            streams[i].reset();
    }

    /**
     * Calculates bytes available across all chained input streams.
     */
    public int available() throws IOException
    {
        int size = 0;

        for (int i = streamIndex; i < streams.length; i++)
            size += streams[i].available();

        return size;
    }

    /**
     * Reads from the current stream, setting up for the next if not
     * enough bytes are available. Returns -1 if all chained streams
     * are exhausted.
     */
    public int read(byte[] buf, int off, int asked) throws IOException
    {
        int totalRead = 0;
        while (streamIndex < streams.length && asked > 0)
        {
            int read = streams[streamIndex].read(buf, off, asked);

            if (read == -1)
                streamIndex++;

            else
            {
                totalRead += read;
                off += read;
                asked -= read;
            }
        }

        if (totalRead == 0)
            return -1;

        position += totalRead;

        return totalRead;
    }

    /**
     * Reads from the current stream. When the current
     * stream is exhausted, the position moves to the
     * next one, or to the end.
     */
    public int read() throws IOException
    {
        if (streamIndex >= streams.length)
            return -1;

        int value = streams[streamIndex].read();

        if (value == -1)
        {
            streamIndex++;

            return read();
        }

        position++;
        return value;
    }
}

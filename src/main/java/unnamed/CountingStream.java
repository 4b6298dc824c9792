package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A response stream with a count of the bytes read from it (HttpResponseReader adds to the count
 * as it reads the status line and headers).
 */
public final class CountingStream {

    public InputStream stream;
    public int bytesRead;

    public CountingStream(InputStream stream) {
        this.stream = stream;
    }

    /** Reads the rest of the stream (counting it) and closes it; errors end the reading. */
    public static void process(CountingStream source) {
        byte[] buffer = new byte[512];
        try {
            int n;
            while ((n = source.stream.read(buffer)) > 0) {
                source.bytesRead += n;
            }
        } catch (IOException e) {
        } finally {
            try {
                source.stream.close();
            } catch (IOException e) {
            }
        }
    }
}

package unnamed;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

/**
 * Light HTTP response reader which detects the HTTP response code and skips the header when the code is 200.
 */
public final class HttpResponseReader {
    // - constructors -----------------------------------------------------------------------------------------------

    /**
     * Creates a new instance of HttpResponseReader
     * 
     * @param conn
     *            HTTP connection (not used)
     */
    public HttpResponseReader(final HttpConnection conn) {
        // no-op
    }

    // - public methods ---------------------------------------------------------------------------------------------

    /**
     * Reads the HTTP response status code, and the header if the code was 200, leaving the stream ready for reading
     * the body.
     * 
     * @param source
     *            stream to read from
     * @return the HTTP status code, or -1 if none was found
     * @throws IOException
     *             if an IO error occurred while attempting to read
     */
    public final int readStatus(final CountingStream source) throws IOException {
        int bytesReadResponse = 0;
        int code = -1;
        final byte[] buf = new byte[12];

        int k = 0;

        // probably only one iteration will be needed
        while (bytesReadResponse != 12 && k != -1) {
            // read can return -1 at end of stream, in which case the loop stops without
            // counting it.
            k = source.stream.read(buf, bytesReadResponse, 12 - bytesReadResponse);
            if (k == -1) {
                break;
            }
            bytesReadResponse += k;
            source.bytesRead += k;
        }
        
        final String firstStr = new String(buf);

        // Assumes all 12 bytes arrived; a short read leaves zero bytes in the buffer.
        if (firstStr.substring(0, 4).equals("HTTP")) {
            code = parseStatusCode(firstStr);
        }

        // read until status line found
        while ((code == -1) && (k = source.stream.read()) != -1) {
            source.bytesRead++;
            
            for (int i = 0; i < 11; i++) {
                buf[i] = buf[i + 1];
            }
            buf[11] = (byte) k;

            final String bufferStr = new String(buf);

            if (bufferStr.substring(0, 4).equals("HTTP")) {
                code = parseStatusCode(bufferStr);
            }
        }

        // skip header after valid status code is obtained
        if (code == 200) {
            skipHeaders(source);
        }

        return code;
    }

    // - private static methods -------------------------------------------------------------------------------------

    /**
     * Reads until the empty line that ends the header.
     * 
     * @param input
     * @throws IOException
     */
    private static void skipHeaders(final CountingStream input) throws IOException {
        int received = 0;
        int k = 0;
        final byte[] beginHeader = new byte[4];

        int bytesReadHeader = 0;

        String part = "\n";

        // probably only one iteration will be needed
        while (bytesReadHeader != 4 && k != -1) {
            k = input.stream.read(beginHeader, bytesReadHeader, 4 - bytesReadHeader);
            if (k == -1) {
                break;
            }
            bytesReadHeader += k;
            input.bytesRead += k;
        }

        String bufferStr = new String(beginHeader);

        // read until the end of the header
        while (!bufferStr.equals("\r\n\r\n")) {
            if ((received = input.stream.read()) == -1) {
                break;
            }
            input.bytesRead++;
            for (int i = 0; i < 3; i++) {
                beginHeader[i] = beginHeader[i + 1];
            }
            beginHeader[3] = (byte) received;
            // part is built up but never read.
            part = new StringBuffer().append(part).append((char) received).toString();

            bufferStr = new String(beginHeader);
        }
    }

    /**
     * Extracts the HTTP status code from the status line. It is assumed that the given string corresponds to a valid
     * HTTP status line (i.e. begins with "HTTPx/yy ") and is long enough to contain a well-formed response code.
     * 
     * @return the response code, or -1 if it is not a number
     */
    private static int parseStatusCode(final String start) {
        int code = -1;

        try {
            // Example: "HTTP/1.1 200" gives "200"; the 12-byte window holds exactly three digits
            // from index 9.
            code = Integer.parseInt(start.substring(9));
        } catch (NumberFormatException e) {
            // other characters found in code region
        }

        return code;
    }

}

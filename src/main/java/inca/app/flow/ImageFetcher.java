/*
 * Downloads one image for each item on the owning profile handler's screen, on its own thread, and
 * stores each decoded image back on that item. run walks the screen's item list in order, passes
 * each item's payload as a URL to fetchImage, and scrolls the screen to the top after each
 * assignment. fetchImage keeps the open connection in a field so its finally block can close it,
 * and any failure yields null, which is still stored on the item.
 */
package inca.app.flow;

import app.core.io.Session;
import app.core.io.Storage;
import inca.request.info.RequestInfo;
import app.ui.widget.ToolkitImage;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

final class ImageFetcher
        implements Runnable {
    /**
     * Set for each fetch and cleared in the finally block, so it is non-null only while a download
     * is in progress.
     */
    private Storage connection;
    private Session http;

    private final TwitterProfileHandler owner;

    /**
     * The byte parameter only tells this constructor apart from the package-private one, which
     * delegates here.
     */
    private ImageFetcher(TwitterProfileHandler connector, byte unused) {
        this.owner = connector;
    }

    public final void run() {
        // The size of this same Vector is read again on every pass, so items appended while the
        // thread runs are fetched as well.
        Vector items = TwitterProfileHandler.getScreen(this.owner).getItems();

        int itemCount = 0;
        if (0 < items.size()) {
            do {
                RequestInfo item = (RequestInfo) items.elementAt(itemCount);
                // fetchImage returns null on a non-200 status or any error, and that null is
                // passed straight to setCertificate.
                ToolkitImage image = fetchImage(item.getPayload());
                item.setCertificate(image);
                TwitterProfileHandler.getScreen(this.owner).scrollToTop();
                itemCount++;
            }
            while (itemCount < items.size());
        }
    }

    private ToolkitImage fetchImage(String url) {
        DataInputStream mediaStream = null;
        ByteArrayOutputStream byteOutput = null;
        try {
            this.http = TwitterProfileHandler.getScreen(this.owner).getMidlet().getSession();
            this.connection = this.http.openConnection(url, 2, true);

            int statusCode;
            // Any status other than 200 ends the fetch early, and the finally block still closes
            // the connection.
            if ((statusCode = this.connection.getStatusCode()) != 200) {
                System.out.println(new StringBuffer().append("got error from server on url ").append(url).toString());
                return null;
            }

            mediaStream = new DataInputStream(this.connection.openInputStream());
            byte[] imageData;
            int length;
            // -1 means the length is unknown, so read until the end of the stream
            byteOutput = new ByteArrayOutputStream();
            // With a known length, each read takes at most 1024 bytes and never more than remains,
            // so a 2500-byte body is read as requests of 1024, 1024, then 452. If the stream ends
            // before length bytes arrive, EOFException aborts the fetch and null is returned.
            if ((length = (int) this.connection.getContentLength()) != -1) {
                byte[] chunk = new byte[1024];
                int remaining = length;
                while (remaining > 0) {
                    int count = mediaStream.read(chunk, 0, Math.min(chunk.length, remaining));
                    if (count == -1) {
                        throw new EOFException();
                    }
                    byteOutput.write(chunk, 0, count);
                    remaining -= count;
                }
            } else {
                // With an unknown length, bytes are copied one at a time until read returns -1.
                int byteValue;
                while ((byteValue = mediaStream.read()) != -1) {
                    byteOutput.write(byteValue);
                }
            }

            imageData = byteOutput.toByteArray();
            byteOutput.close();
            // Nulling each stream after closing it keeps the finally block from closing it a
            // second time.
            byteOutput = null;

            mediaStream.close();
            mediaStream = null;

            return ToolkitImage.decode(imageData, 0, imageData.length);
        }
        catch (IOException ie) {
            ie.printStackTrace();
        }
        catch (SecurityException se) {
            se.printStackTrace();
        }
        catch (Throwable t) {
            // Catches everything else, including decode failures, so the background thread does
            // not stop on one bad image; the method then falls through to return null.
            t.printStackTrace();
        }
        finally {
            if (mediaStream != null) {
                try {
                    mediaStream.close();
                }
                catch (IOException ioe) {
                }
            }
            if (byteOutput != null) {
                try {
                    byteOutput.close();
                }
                catch (IOException ignored) {
                }
            }
            // Runs on success and on failure, so each opened connection is released before the
            // next item is fetched.
            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
            }
        }
        return null;
    }

    /**
     * Package-private entry point, used by TwitterProfileHandler.loadImageInBackground.
     */
    ImageFetcher(TwitterProfileHandler connector) {
        this(connector, (byte) 0);
    }
}

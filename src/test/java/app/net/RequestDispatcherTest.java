package app.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.core.cell.CellInfo;
import app.core.io.ServerMessage;
import app.core.io.Reporter;
import app.core.io.Session;
import app.core.io.Sink;
import app.core.io.Storage;
import app.core.io.Writer;
import app.location.LocationInfo;
import app.location2.LocationItem;
import app.map.Tile;
import app.ui.widget.ToolkitImage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import http.HttpRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * One request through RequestDispatcher/NetworkRequest against a local HTTP server: the server
 * checks the request body the client writes and answers with a reply of one compressed and one
 * plain data chunk plus the end chunk; the listener must get both chunks decoded.
 */
public class RequestDispatcherTest
{
    private HttpServer server;
    private volatile String requestError;
    private volatile String requestLine;

    /** A request of type 26, version 30, whose body is one UTF string and one int. */
    static final class PingMessage extends ServerMessage
    {
        public byte getTypeCode() { return 26; }

        public byte getVersion() { return 30; }

        public boolean writeTo(DataOutputStream out) throws IOException
        {
            out.writeUTF("ping");
            out.writeInt(1234);
            return true;
        }
    }

    /** Records the callbacks of one request. */
    static final class Recorder implements Writer
    {
        final Vector codes = new Vector();
        final Vector payloads = new Vector();
        volatile String error;
        final CountDownLatch done = new CountDownLatch(1);

        public void onError(ServerMessage msg, byte type, String param)
        {
            error = type + ":" + param;
            done.countDown();
        }

        public boolean onResponse(ServerMessage msg, byte code, byte[] data)
        {
            codes.addElement(new Byte(code));
            payloads.addElement(data);
            return false;
        }

        public void onAck(ServerMessage msg, boolean flag) {}

        public void onComplete(ServerMessage msg)
        {
            done.countDown();
        }
    }

    /** The platform side of the connector: every URL is opened as the program's HttpRequest. */
    static final class HttpSession implements Session
    {
        public ToolkitImage getCategoryIcon(int id, boolean isSvg, boolean flag) { return null; }
        public void registerSink(Sink sink) {}
        public byte getErrorCode() { return 0; }
        public void requestCredentials(Reporter reporter, String tag, boolean critical) {}
        public int weightOf(int key) { return 0; }
        public boolean isEnabled() { return true; }
        public boolean checkRange(int[] tokens, int delim, int max) { return false; }
        public Vector findItems(byte kind, Tile tile) { return null; }
        public LocationItem findItem(byte kind, Tile tile) { return null; }
        public int getLevel() { return 0; }
        public LocationInfo getLocationInfo() { return null; }
        public CellInfo getCellInfo() { return null; }

        public Storage openConnection(String name, int mode, boolean create)
        {
            return new HttpRequest(name, mode, create);
        }
    }

    @Before
    public void startServer() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    @After
    public void stop()
    {
        RequestDispatcher.shutdown();
        server.stop(0);
    }

    /** Checks the request and writes the reply (chunked transfer, as its length is not given). */
    private void answer(HttpExchange exchange) throws IOException
    {
        requestLine = exchange.getRequestMethod() + " " + exchange.getRequestURI();
        requestError = checkRequest(exchange);

        exchange.sendResponseHeaders(200, 0);
        OutputStream body = exchange.getResponseBody();
        body.write(reply());
        body.close();
    }

    private static String checkRequest(HttpExchange exchange) throws IOException
    {
        if (!"MapClient".equals(exchange.getRequestHeaders().getFirst("User-Agent")))
            return "User-Agent";
        if (!"application/octet-stream".equals(exchange.getRequestHeaders().getFirst("Accept")))
            return "Accept";

        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        if (in.readByte() != 4) return "format byte";
        if (in.readInt() != -1) return "header value";
        if (in.readByte() != 26) return "type code";
        if (in.readInt() != 0) return "sequence";
        if (in.readBoolean()) return "response done flag";
        if (in.readByte() != 30) return "version";
        if (!in.readBoolean()) return "compression flag";
        if (in.readByte() != 0) return "cell tag count";
        if (!"ping".equals(in.readUTF())) return "body text";
        if (in.readInt() != 1234) return "body int";
        if (in.read() != -1) return "trailing bytes";
        return null;
    }

    /** Reply: version 0, header value, a compressed chunk 40, a plain chunk 41, the end chunk. */
    static byte[] reply() throws IOException
    {
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        DataOutputStream c = new DataOutputStream(chunk);
        c.writeByte(40);
        c.writeInt(PAYLOAD_40.length);
        c.write(PAYLOAD_40);
        byte[] plain = chunk.toByteArray();

        Deflater deflater = new Deflater();
        deflater.setInput(plain);
        deflater.finish();
        byte[] buffer = new byte[1024];
        int packed = deflater.deflate(buffer);
        deflater.end();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeInt(77);
        out.writeByte(1);
        out.writeInt(packed);
        out.writeInt(plain.length);
        out.write(buffer, 0, packed);
        out.writeByte(0);
        out.writeByte(41);
        out.writeInt(PAYLOAD_41.length);
        out.write(PAYLOAD_41);
        out.writeByte(0);
        out.writeByte(1);
        out.writeInt(0);
        return bytes.toByteArray();
    }

    static final byte[] PAYLOAD_40 = "a compressed chunk, a compressed chunk, a compressed chunk".getBytes();
    static final byte[] PAYLOAD_41 = {1, 2, 3, 4, 5};

    @Test
    public void requestIsWrittenAndCompressedReplyIsDelivered() throws Exception
    {
        Recorder defaultListener = new Recorder();
        RequestDispatcher dispatcher = RequestDispatcher.init(defaultListener, new HttpSession(),
            "http://127.0.0.1:" + server.getAddress().getPort(), 2, 0, true, false, false);
        // Outside the emulator there is no UI thread (the toolkit needs a device): callbacks run
        // on the network thread, as they do whenever the dispatcher's debug flag is off.
        dispatcher.debug = false;

        Recorder listener = new Recorder();
        dispatcher.submit(new PingMessage(), listener);

        assertTrue("no end of reply", listener.done.await(20, TimeUnit.SECONDS));
        assertEquals("POST /?sid=FF", requestLine);
        assertNull(requestError);
        assertNull(listener.error);
        assertEquals(2, listener.codes.size());
        assertEquals(new Byte((byte) 40), listener.codes.elementAt(0));
        assertArrayEquals(PAYLOAD_40, (byte[]) listener.payloads.elementAt(0));
        assertEquals(new Byte((byte) 41), listener.codes.elementAt(1));
        assertArrayEquals(PAYLOAD_41, (byte[]) listener.payloads.elementAt(1));
        // the default listener is offered each chunk first
        assertEquals(2, defaultListener.codes.size());
    }
}

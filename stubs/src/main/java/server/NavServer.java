/*
 * Stand-in for the programs' navigation server (Param-Server): a small local HTTP server, not the
 * real service. Touch program requests (URL with a `sid` parameter) go to TouchService, keypad
 * program requests (no `sid`) to KeypadService, plain GETs (avatars, layout images) get a
 * generated image. Each exchange is logged on one line.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public final class NavServer
{
    /** The port the stand-in listens on (links it hands out point back at it). */
    static int port;

    private NavServer()
    {
    }

    /**
     * Starts the stand-in on the port of the system property `server.port` (and the Bluetooth GPS
     * stand-in when `stub.btgps` is set), then runs the main
     * of the class named by the first argument with the remaining arguments (the emulator).
     */
    public static void main(String[] args) throws Exception
    {
        start(Integer.getInteger("server.port", 18080).intValue());
        if (System.getProperty("stub.btgps") != null)
        {
            BluetoothGps.start(System.getProperty("stub.btgps"));
        }
        if (args.length > 0)
        {
            String[] rest = new String[args.length - 1];
            System.arraycopy(args, 1, rest, 0, rest.length);
            Method main = Class.forName(args[0]).getMethod("main", String[].class);
            main.invoke(null, (Object) rest);
        }
    }

    /** Starts the stand-in on the given port of this machine (0 = any free port). */
    public static HttpServer start(int port) throws IOException
    {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        http.createContext("/", NavServer::exchange);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        NavServer.port = http.getAddress().getPort();
        log("listening on port " + http.getAddress().getPort());
        return http;
    }

    static void log(String line)
    {
        System.out.println("server: " + line);
    }

    private static void exchange(HttpExchange ex) throws IOException
    {
        try
        {
            String query = ex.getRequestURI().getRawQuery();
            if ("GET".equals(ex.getRequestMethod()))
            {
                byte[] image = Images.forPath(ex.getRequestURI().getPath());
                ex.sendResponseHeaders(200, image.length);
                ex.getResponseBody().write(image);
                log("GET " + ex.getRequestURI() + " -> image " + image.length + " bytes");
                return;
            }
            byte[] body = readAll(ex.getRequestBody());
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            if (param(query, "sid") == null)
            {
                KeypadService.handle(body, out);
            }
            else
            {
                TouchService.handle(param(query, "sid"), body, out);
            }
        }
        catch (IOException | RuntimeException e)
        {
            log(ex.getRequestMethod() + " " + ex.getRequestURI() + " failed: " + e);
        }
        finally
        {
            ex.close();
        }
    }

    /** The value of a query parameter, or null when the query does not name it. */
    static String param(String query, String name)
    {
        if (query != null)
        {
            for (String pair : query.split("&"))
            {
                int eq = pair.indexOf('=');
                if ((eq < 0 ? pair : pair.substring(0, eq)).equals(name))
                {
                    return eq < 0 ? "" : pair.substring(eq + 1);
                }
            }
        }
        return null;
    }

    static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] block = new byte[4096];
        for (int n; (n = in.read(block)) > 0; )
        {
            buf.write(block, 0, n);
        }
        return buf.toByteArray();
    }
}

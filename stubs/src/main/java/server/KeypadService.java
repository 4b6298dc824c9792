/*
 * Stand-in for the navigation server, keypad program side: requests posted without a `sid`
 * parameter (unnamed.NetworkRequest: type byte, version byte, body) come here. Placeholder: it
 * answers no blocks and closes the reply.
 */
package server;

import java.io.IOException;
import java.io.OutputStream;

public final class KeypadService
{
    private KeypadService()
    {
    }

    /** Answers one keypad request: body as posted, reply blocks (byte code, int len, bytes) to out. */
    static void handle(byte[] body, OutputStream out) throws IOException
    {
        NavServer.log("keypad request type " + (body.length > 0 ? body[0] : -1) + " -> (none)");
        out.close();
    }
}

/*
 * Stand-in for the navigation server, keypad program side: the reply of one request as the keypad
 * transport (unnamed.NetworkRequest) reads it.
 */
package server;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** The reply stream of one keypad request. */
final class KeypadReply
{
    private final DataOutputStream out;

    KeypadReply(OutputStream out)
    {
        this.out = new DataOutputStream(out);
    }

    /** One data block: code, length, payload. */
    void block(int code, byte[] payload) throws IOException
    {
        out.writeByte(code);
        out.writeInt(payload.length);
        out.write(payload);
    }

    /** An error block: a negative code (not -1 or -2, the program's own for a failed connection, which it sends again) and its text (UTF-8). */
    void error(int code, String text) throws IOException
    {
        block(code, text.getBytes("UTF-8"));
    }
}

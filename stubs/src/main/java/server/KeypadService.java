/*
 * Stand-in for the navigation server, keypad program side: requests posted without a `sid`
 * parameter (unnamed.NetworkRequest: type byte, version byte, body) come here. Each reply is
 * computed from the request and written as the keypad transport reads it: blocks of (byte code,
 * int len, len bytes) until the end of the reply; a negative code carries an error text.
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public final class KeypadService
{
    private KeypadService()
    {
    }

    /** Answers one keypad request: body as posted, reply blocks (byte code, int len, bytes) to out. */
    static void handle(byte[] body, OutputStream out) throws IOException
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        int type = in.readByte();
        int version = in.readByte();
        KeypadReply reply = new KeypadReply(out);
        String what;
        switch (type)
        {
            case 3: what = KeypadPlaces.nearby(in, reply); break;
            case 4: what = KeypadRoute.route(in, reply); break;
            case 5: what = KeypadPlaces.address(in, reply); break;
            case 6: what = KeypadRoute.view(in, version, reply); break;
            case 11: what = KeypadForms.resources(in, reply); break;
            case 14: what = traffic(in, reply); break;
            case 15: what = inbox(in); break;
            case 16: what = share(in); break;
            case 21: what = KeypadRoute.options(in, reply); break;
            case 22: what = poll(in, reply); break;
            case 25: what = KeypadForms.submit(in, reply); break;
            default:
                reply.error(-3, "request type " + type + " not served");
                what = "unknown";
        }
        NavServer.log("keypad request type " + type + "/" + version + " -> " + what);
        out.close();
    }

    /** 22: network check; reply 35 = minutes until the next check (offline 1: 30, no connection 2: 5). */
    private static String poll(DataInputStream in, KeypadReply reply) throws IOException
    {
        int mode = in.readByte();
        int minutes = mode == 1 ? 30 : 5;
        reply.block(35, new byte[] {(byte) minutes});
        return "next check in " + minutes + " min";
    }

    /**
     * 14: the driver's traffic report; reply 32 (report flags kept), 27 (the events republished: their age in seconds and
     * count) and 28 (the events, Route.events, on the last route's links: heavy traffic on a slow report), 34 (incidents,
     * severity).
     */
    private static String traffic(DataInputStream in, KeypadReply reply) throws IOException
    {
        int distance = in.readShort();
        int duration = in.readShort();
        int priority = in.readByte();
        int speed = in.readByte();
        // a slow report on a longer stretch is a jam (severity 2), else slow traffic (1)
        int incidents = distance > 0 && speed < 20 ? 1 + distance / 2000 : 0;
        int severity = speed < 10 ? 2 : 1;
        reply.block(32, new byte[] {(byte) (priority & 1)});
        List<Route.Link> links = Route.keypadLinks;
        if (links != null)
        {
            ByteArrayOutputStream events = new ByteArrayOutputStream();
            int n = Route.events(links, speed < 10, true, new DataOutputStream(events));
            reply.block(27, new byte[] {1, 0, 0, 0, 0, (byte) (n >> 8), (byte) n});
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(block);
            out.writeByte(2);
            out.writeShort(0);
            out.writeShort(events.size());
            events.writeTo(out);
            reply.block(28, block.toByteArray());
        }
        reply.block(34, new byte[] {(byte) Math.min(incidents, 127), (byte) severity});
        return "traffic report " + distance + " m, " + duration + " s: " + incidents + " incident(s)";
    }

    /** 15: inbox sync (tag, value pairs); nothing to send back but the end of the reply. */
    private static String inbox(DataInputStream in) throws IOException
    {
        int n = in.readByte();
        StringBuilder tags = new StringBuilder();
        for (int i = 0; i < n; i++)
        {
            tags.append(i == 0 ? "" : ",").append(in.readByte()).append('=').append(in.readInt());
        }
        return "inbox sync [" + tags + "], nothing new";
    }

    /** 16: a shared place deleted, or places changed or added (name first); acknowledged by the end of the reply. */
    private static String share(DataInputStream in) throws IOException
    {
        int tag = in.readByte();
        int longs = in.readByte();
        int changed = in.readByte();
        int added = in.readByte();
        long first = longs > 0 ? in.readLong() : 0;
        if (added + changed > 0)
        {
            in.readLong();
            return "share " + tag + (changed > 0 ? " changed " : " added ") + (added + changed) + " place(s), first \""
                + in.readUTF() + "\"";
        }
        return "share " + tag + " removed (" + longs + " id(s), first " + first + ")";
    }
}

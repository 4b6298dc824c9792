/*
 * Stand-in for the navigation server, touch program side (app.net.NetworkRequest): reads the
 * request envelope and body, computes the reply chunks from the request and writes them in the
 * framing NetworkRequest.readResponse reads (plain chunks, then the end chunk).
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class TouchService
{
    private TouchService()
    {
    }

    /** The reply being built: its header int and its data chunks in order. */
    static final class Reply
    {
        int header;
        final List<Integer> ids = new ArrayList<Integer>();
        final List<ByteArrayOutputStream> payloads = new ArrayList<ByteArrayOutputStream>();

        /** A new data chunk; the caller writes its payload into the returned stream. */
        DataOutputStream chunk(int id)
        {
            ids.add(id);
            payloads.add(new ByteArrayOutputStream());
            return new DataOutputStream(payloads.get(payloads.size() - 1));
        }
    }

    static void handle(String sid, byte[] body, OutputStream out) throws IOException
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        in.readByte();
        int header = in.readInt();
        int type = in.readByte();
        int sequence = in.readInt();
        in.readBoolean();
        int version = in.readByte();
        in.readBoolean();
        for (int n = in.readUnsignedByte(); n > 0; n--)
        {
            in.readInt();
            in.readUTF();
        }
        Reply reply = new Reply();
        reply.header = header;
        String note = answer(type, in, reply);
        DataOutputStream data = new DataOutputStream(out);
        data.writeByte(0);
        data.writeInt(reply.header);
        StringBuilder sent = new StringBuilder();
        for (int i = 0, run = 1; i < reply.ids.size(); i++)
        {
            byte[] payload = reply.payloads.get(i).toByteArray();
            data.writeByte(0);
            data.writeByte(reply.ids.get(i));
            data.writeInt(payload.length);
            data.write(payload);
            // A run of one id is logged once with its count: 16x40.
            if (i + 1 < reply.ids.size() && reply.ids.get(i + 1).equals(reply.ids.get(i)))
            {
                run++;
                continue;
            }
            sent.append(reply.ids.get(i)).append(run > 1 ? "x" + run : "").append(',');
            run = 1;
        }
        data.writeByte(0);
        data.writeByte(1);
        data.writeInt(0);
        data.flush();
        NavServer.log("sid=" + sid + " type " + type + " v" + version + " seq " + sequence
                + (note == null ? "" : " [" + note + "]") + " -> " + sent + "1");
    }

    /** Fills the reply to one request; returns a short note for the log line. */
    static String answer(int type, DataInputStream in, Reply reply) throws IOException
    {
        switch (type)
        {
            case 11:
                return Resources.answer(in, reply);
            case 8:
                return session(in, reply);
            case 18:
                return MapTiles.answer(in, reply);
            case 10:
            {
                Place p = new Place(in.readInt(), in.readInt());
                int zoom = in.readInt();
                // A position not set (my location before a fix) has no place: an error the client
                // counts as failed (-10 and -12 it counts as resolved), so the entry stays unnamed.
                if (!p.valid())
                {
                    DataOutputStream error = reply.chunk(0);
                    error.writeByte(-11);
                    error.writeUTF("No place: the position is not set");
                    return "resolve refused: no position";
                }
                resolved(p, zoom).write(reply.chunk(14));
                return "resolve " + p.lat + "," + p.lon;
            }
            case 28:
            {
                Place p = Place.read(in);
                p.attrs.remove("MINF");
                String name = p.attr("CL", Place.name("Place", p.lat, p.lon));
                p.with("SD", name + ": details for " + p.lat / 1e6 + ", " + p.lon / 1e6)
                        .with("PN", "+1" + Math.abs((long) p.lat * 31 + p.lon) % 10000000000L);
                p.write(reply.chunk(46));
                return "more info " + name;
            }
            case 25:
                return Search.answer(in, reply);
            case 4:
                return Route.answer(in, reply);
            case 22:
            {
                int flag = in.readByte();
                // Navigating (flag 1 or 2) checks again sooner than an idle map.
                reply.chunk(35).writeByte(flag > 0 ? 1 : 5);
                return "keep-alive " + flag;
            }
            case 23:
            {
                // a settings report (1) starts with its key 100, the time the last run ended
                int kind = in.readInt();
                int n = in.readInt();
                return "report " + kind + ": " + n + " values" + (kind == 1 && n > 0 ? ", " + in.readInt() + "=" + in.readUTF() : "");
            }
            case 24:
            {
                Place p = Place.read(in);
                String text = in.readUTF();
                // The SMS the client sends: the typed message, then the link named after the place.
                String name = p.attr("SN", Place.name("Place", p.lat, p.lon));
                reply.chunk(37).writeUTF(text + "\nhttp://127.0.0.1:" + NavServer.port + "/p?ll=" + p.lat / 1e6 + "," + p.lon / 1e6
                        + "&n=" + java.net.URLEncoder.encode(name, "UTF-8")
                        // The id the receiver's acknowledgement (15) sends back: the place's
                        // position, read back from it then.
                        + "&id=" + Long.toString((p.lat + 90000000L) * 360000001L + p.lon + 180000000L, 36));
                return "share " + name + ": " + text;
            }
            case 27:
                return ad(in, reply);
            case 26:
            {
                Place p = Place.read(in);
                int kind = in.readByte();
                DataOutputStream out = reply.chunk(40);
                out.writeByte(3);
                for (int i = 0; i < 3; i++)
                {
                    int code = Math.abs(p.lat / 10000 * 7 + p.lon / 10000 * 13 + i);
                    if (kind == 3)
                    {
                        // Weather of the next three days: temperatures in tenths of a degree
                        // Celsius (current, then the next two), falling with the latitude; the
                        // description type and the icon number.
                        int temp = 300 - Math.abs(p.lat / 1000000 % 90) * 5 + code % 50;
                        out.writeInt(temp - 20);
                        out.writeInt(temp);
                        out.writeInt(temp + 15);
                        out.writeByte(code % 7);
                        out.writeUTF(String.valueOf(code % 48));
                        continue;
                    }
                    out.writeInt(code);
                    out.writeInt(code % 1000 + i);
                    out.writeInt(60 * (i + 1));
                    out.writeByte(code % 7);
                    out.writeUTF(Place.name(p.attr("CL", "City"), p.lat + i * 50000, p.lon));
                }
                return (kind == 3 ? "weather " : "cities ") + kind;
            }
            case 29:
                return Services.answer(in, reply);
            case 15:
            {
                // The user-data sync (nothing new on the server: no data), or a received SMS's
                // acknowledgement (kind 7) with its link's id: chunk 15 answers it with the next
                // SMS id and the place the id names (none when it names none).
                int n = in.readUnsignedByte();
                int kind = n > 0 ? in.readByte() : 0;
                int count = n > 0 ? in.readInt() : 0;
                in.skipBytes(n * 5 + 5 - (n > 0 ? 5 : 0));
                String label = in.readUTF();
                if (kind != 7)
                {
                    return "user data " + n;
                }
                Place p = null;
                try
                {
                    long id = Long.parseLong(label, 36);
                    p = new Place((int) (id / 360000001L - 90000000L), (int) (id % 360000001L - 180000000L));
                }
                catch (NumberFormatException e)
                {
                }
                DataOutputStream out = reply.chunk(15);
                out.writeByte(1);
                out.writeByte(7);
                out.writeInt(count + 1);
                out.writeByte(0);
                out.writeByte(p == null ? 0 : 1);
                if (p != null)
                {
                    resolved(p, -1).write(out);
                }
                return "sms ack " + label + (p == null ? ", no place" : ", place " + p.lat + "," + p.lon);
            }
            case 16:
            {
                // The address-book upload: chunk 16 confirms it with a revision (counted here) and,
                // per uploaded place, the list type it is kept as (the place's own "RT").
                in.readByte();
                int ids = in.readByte(), places = in.readByte();
                in.readByte();
                in.skipBytes(ids * 8);
                DataOutputStream out = reply.chunk(16);
                out.writeInt(++revision);
                out.writeByte(places);
                StringBuilder note = new StringBuilder("user data upload, revision " + revision);
                for (int i = 0; i < places; i++)
                {
                    Place p = Place.read(in);
                    out.writeLong(Long.parseLong(p.attr("RT", "60")));
                    note.append(", '").append(p.attr("SN", "")).append("' as ").append(p.attr("RT", "60"));
                }
                return note.toString();
            }
            default:
                return "unknown type";
        }
    }

    /** Address-book revision: one more for each upload. */
    private static int revision;

    /** Number of sessions opened since the stand-in started; part of each session tag. */
    private static int sessions;

    /** The session request (type 8) answered with chunk 11. */
    static String session(DataInputStream in, Reply reply) throws IOException
    {
        long seq = in.readLong();
        String device = in.readUTF();
        for (int i = 0; i < 7; i++)
        {
            in.readUTF();
        }
        in.readInt();
        for (int n = in.readByte(); n > 0; n--)
        {
            in.readByte();
            in.readUTF();
        }
        int action = in.readByte();
        String comment = in.readUTF();
        in.readByte();
        int[] packages = new int[in.readInt()];
        for (int i = 0; i < packages.length; i++)
        {
            packages[i] = in.readInt();
        }
        for (int n = in.readByte(); n > 0; n--)
        {
            in.readByte();
            in.readUTF();
        }
        for (int n = in.readShort(); n > 0; n--)
        {
            in.readShort();
            in.readUTF();
        }
        in.readFully(new byte[5]);
        in.readInt();
        in.readInt();
        boolean enabled = in.readBoolean();
        String client = in.readUTF();

        int session;
        synchronized (TouchService.class)
        {
            session = ++sessions;
        }
        // The next screen: the start goes to the main map (or to the flow the setting names),
        // a named location and the accepted disclaimer go on to the main map, package requests
        // return to the package list; a purchase (action 4) is not paid here, so nothing changes.
        int next;
        switch (action)
        {
            case 1:
                next = Integer.getInteger("server.start", 1).intValue();
                break;
            case 2:
            case 4:
            case 9:
                next = 3;
                break;
            default:
                next = 1;
                break;
        }
        // server.error refuses the start session with that server text (error chunk 0, code 1).
        String refusal = action == 1 ? System.getProperty("server.error", "") : "";
        if (refusal.length() > 0)
        {
            DataOutputStream error = reply.chunk(0);
            error.writeByte(1);
            error.writeUTF(refusal + " (" + client + ")");
            return "session action " + action + " refused";
        }
        String message = action == 1 && !enabled ? System.getProperty("server.message", "") : "";
        // "text|label": a second button with that label opens the message's page (kind 1); plain
        // text has the one button (kind 2).
        int bar = message.indexOf('|');
        String more = bar < 0 ? "" : message.substring(bar + 1);
        message = bar < 0 ? message : message.substring(0, bar);
        reply.header = session;

        DataOutputStream out = reply.chunk(11);
        out.writeByte(next);
        out.writeUTF("FF" + Integer.toHexString((device + client).hashCode() & 0xffff) + session);
        out.writeLong(seq < 0 ? 1 : seq + 1);
        // Traffic, speed cameras, in-car, cell id, public transport, follow-me, ads, pedestrian,
        // simulation.
        out.writeInt(2 | 4 | 8 | 16 | 32 | 64 | 128 | 256 | 512);
        out.writeUTF("");
        out.writeByte(message.length() > 0 ? (more.length() > 0 ? 1 : 2) : -1);
        out.writeUTF(message.length() > 0 ? "Message" : "");
        out.writeUTF(message.length() > 0 ? "Today" : "");
        out.writeUTF(message);
        out.writeUTF(message.length() > 0 ? "OK" : "");
        // The second button opens the message's page in the browser (action 6).
        out.writeUTF(more);
        out.writeByte(message.length() > 0 ? 6 : next);
        out.writeUTF(message.length() > 0 ? "http://127.0.0.1:" + NavServer.port + "/message?c=" + client : "");
        out.writeByte(0);
        out.writeUTF("");
        out.writeUTF("");
        // The GPS disclaimer (next 7) shows the menu title with its buttons: accept (code 1),
        // decline (code 4).
        out.writeUTF(next == 7 ? "Your positions are sent to the server while you navigate." : "");
        out.writeByte(next == 7 ? 2 : 0);
        if (next == 7)
        {
            out.writeUTF("Accept");
            out.writeByte(1);
            out.writeUTF("Decline");
            out.writeByte(4);
        }
        // Package list: one table of packages, none active (nothing is bought here).
        out.writeByte(1);
        out.writeUTF("Packages");
        out.writeUTF("");
        out.writeByte(1);
        // Kind 6 (the table's second byte): the package rows of the packages screen.
        out.writeByte(1);
        out.writeByte(6);
        out.writeUTF("Packages");
        out.writeUTF("");
        out.writeByte(3);
        for (int id = 1; id <= 3; id++)
        {
            out.writeInt(id);
            out.writeUTF("Package " + id);
            out.writeUTF("Package " + id);
            out.writeUTF("");
            out.writeUTF("Map package " + id + (action == 3 ? " for " + comment : ""));
            out.writeInt(8);
            // The package's time in minutes (30 days).
            out.writeLong(30 * 24 * 60);
        }
        // Server parameters: with server.privacy, the privacy prompt's text (9) and the number (8)
        // that gets the answer, accepted (10) or declined (11); none otherwise. Then the reserved
        // int and shorts.
        String privacy = System.getProperty("server.privacy", "");
        out.writeShort(privacy.length() > 0 ? 4 : 0);
        for (int id = 8; id <= 11 && privacy.length() > 0; id++)
        {
            out.writeShort(id);
            out.writeUTF(id == 8 ? "+1" + Math.abs(client.hashCode() % 10000000) : id == 9 ? privacy
                    : (id == 10 ? "ACCEPT " : "DECLINE ") + client);
        }
        out.writeInt(0);
        out.writeShort(0);
        out.writeShort(0);
        // Tile sets and versions: version 1 of the base raster, traffic and POI layers.
        out.writeByte(3);
        for (int id = 1; id <= 3; id++)
        {
            out.writeInt(id);
            out.writeInt(1);
        }
        // Cell data interval in seconds: off.
        out.writeInt(-1);
        out.writeBoolean(false);
        out.writeInt(3);
        for (int id = 1; id <= 3; id++)
        {
            out.writeInt(id);
        }
        out.writeBoolean(false);
        return "session action " + action + " seq " + seq + " -> next " + next;
    }

    /**
     * The place a position resolves to: its address, named from its coordinates; no short name, so
     * a place the user named (saved before it was resolved) keeps its name.
     */
    static Place resolved(Place p, int zoom)
    {
        String street = Place.name("Street", p.lat, p.lon);
        p.with("CL", street)
                .with("FD", street + ", " + Math.abs(p.lat / 10000) + " " + Math.abs(p.lon / 10000))
                .with("ZL", String.valueOf(zoom < 0 ? 2 : zoom)).with("MINF", "true");
        return p;
    }

    /** The ad event (type 27) answered with an ad record (41) and the event's receipt (45). */
    static String ad(DataInputStream in, Reply reply) throws IOException
    {
        int subtype = in.readByte();
        String text = in.readUTF();
        int campaign = in.readInt();
        int flight = in.readInt();
        in.readLong();
        int lat = in.readInt();
        int lon = in.readInt();
        adRecord(reply, campaign, flight, new Place(lat + 2000, lon + 2000).with("CL", text.length() > 0 ? text : "Offer " + campaign));
        DataOutputStream receipt = reply.chunk(45);
        receipt.writeByte(subtype);
        receipt.writeInt(flight);
        receipt.writeByte(0);
        return "ad event " + subtype + " campaign " + campaign;
    }

    /**
     * An ad record (41) of one campaign at one place: banner (kind 2), banner and details
     * images, the events it counts (0 banner, 1 shown, 2 details, 3 click) and its address (9).
     */
    static void adRecord(Reply reply, int campaign, int flight, Place at) throws IOException
    {
        DataOutputStream out = reply.chunk(41);
        out.writeInt(10);
        out.writeByte(1);
        // the touch program's banner that a tap opens: an image (kind 2); an icon and text (kind 1)
        // opens only by key
        out.writeByte(2);
        String title = "Offer " + campaign;
        out.writeUTF(title);
        byte[] image = Images.forPath("/ad/" + campaign + "/" + flight);
        for (int i = 0; i < 2; i++)
        {
            out.writeInt(image.length);
            out.write(image);
        }
        out.writeUTF(at.attr("CL", title) + " near you");
        out.writeInt(image.length);
        out.write(image);
        String[] keys = {"banner", "shown", "details", "click", "http://127.0.0.1:" + NavServer.port + "/ad/" + campaign};
        out.writeByte(keys.length);
        for (int i = 0; i < keys.length; i++)
        {
            out.writeByte(i < 4 ? i : 9);
            out.writeUTF(keys[i]);
        }
        out.writeChar(0);
        out.writeByte(0);
        out.writeByte(1);
        at.with("SN", at.attr("CL", title)).with("FD", Place.name("Street", at.lat, at.lon)).with("CMPID", String.valueOf(campaign)).with("SFID", String.valueOf(flight)).with("AVA", "0123").with("ARP", "24");
        at.write(out);
        out.writeInt(campaign);
    }
}

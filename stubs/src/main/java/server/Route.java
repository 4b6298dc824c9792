/*
 * Stand-in for the navigation server: routes (request type 4). A route runs from the origin to
 * the destination as straight legs (first east-west to the destination's meridian, then
 * north-south; the alternative takes the other corner; a long leg cut into straight links of at most 30 km), with the maneuver at the corner and the
 * destination at the end; distances and times follow from the coordinates and the profile's
 * speed. It is sent as the route header (chunk 18) and the four route sections (5 header, 6 links,
 * 30 chapters, 36 time table) in the layout app.tile.TileMapReader reads.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Route
{
    /** The last route asked for by each route request id's device part: origin, destination, speed. */
    private static final Map<String, Object[]> last = new ConcurrentHashMap<String, Object[]>();

    /** The links of the last route served to the keypad program, whose traffic report (14) tells their events again. */
    static volatile List<Link> keypadLinks;

    /** One straight link: start and end in packed map units, the turn at its end, destination flag. */
    static final class Link
    {
        int x0, y0, x1, y1, turnKind, turnClass;
        int metres, seconds, length;
        boolean destination, keypad;

        Link(int x0, int y0, int x1, int y1)
        {
            this.x0 = x0;
            this.y0 = y0;
            this.x1 = x1;
            this.y1 = y1;
        }

        /** The street the link runs on, named after the latitude (east-west) or longitude it keeps. */
        String name()
        {
            return y0 == y1 ? Place.name("Street", Place.lat(y0), 0) : Place.name("Avenue", 0, Place.lon(x0));
        }

        int heading()
        {
            return (int) Math.round((Math.toDegrees(Math.atan2(x1 - x0, y0 - y1)) + 360) % 360);
        }
    }

    private Route()
    {
    }

    static String answer(DataInputStream in, TouchService.Reply reply) throws IOException
    {
        String id = in.readUTF();
        int direction = in.readByte();
        int mode = in.readByte();
        int flags = in.readByte();
        String key = id.indexOf('@') > 0 ? id.substring(0, id.indexOf('@')) : "";
        Place from, to;
        int speed;
        String options = "";
        List<Integer> avoided = new ArrayList<Integer>();
        if (mode == 0)
        {
            from = Place.read(in);
            to = Place.read(in);
            in.readInt();
            options = "preference " + in.readByte() + " avoid";
            in.readInt();
            in.readInt();
            in.readInt();
            for (int n = in.readShort(); n > 0; n--)
            {
                int kind = in.readByte();
                if (in.readShort() == 99)
                {
                    options += " " + kind;
                    avoided.add(kind);
                }
                in.readBoolean();
            }
            in.readFully(new byte[5]);
            speed = in.readByte() == 2 ? 5 : 50;
            last.put(key, new Object[] {from, to, speed, avoided});
            last.put("", last.get(key));
        }
        else
        {
            Object[] known = last.containsKey(key) ? last.get(key) : last.get("");
            if (known == null || mode == 3)
            {
                return "route keep-alive mode " + mode;
            }
            from = (Place) known[0];
            to = (Place) known[1];
            speed = (Integer) known[2];
            avoided = (List<Integer>) known[3];
        }
        if (!from.valid() || !to.valid())
        {
            DataOutputStream error = reply.chunk(0);
            error.writeByte(-40);
            error.writeUTF("No route: a place has no position");
            return "route without a position " + options;
        }
        // Routes are made up for a region: a destination over 1000 km away is too far (-42).
        if (Place.metres(from, to) > 1000000)
        {
            DataOutputStream error = reply.chunk(0);
            error.writeByte(-42);
            error.writeUTF("No route: over 1000 km");
            return "route refused as too long " + from.lat + "," + from.lon + " -> " + to.lat + "," + to.lon;
        }
        // A walk of more than 100 km is refused as too long (-42).
        if (speed == 5 && links(from, to, false, speed).get(0).metres > 100000)
        {
            DataOutputStream error = reply.chunk(0);
            error.writeByte(-42);
            error.writeUTF("Route too long to walk");
            return "route refused, too long to walk " + options;
        }
        // Mode 1 and the traffic alternative directions (12, 13) ask for the alternatives, mode 2
        // for the one its flags pick.
        int routes = mode == 1 || mode == 0 && (direction == 12 || direction == 13) ? 2 : 1;
        reply.chunk(44).writeByte(routes);
        int total = 0;
        for (int r = 0; r < routes; r++)
        {
            boolean other = routes == 2 ? r == 1 : mode == 2 && (flags & 1) != 0;
            List<Link> links = links(from, to, other, speed);
            total = links.get(0).metres;
            if (id.equals("keypad"))
            {
                // The keypad program's map units (unnamed.Geometry): metres, 0.11132 a millionth of a degree of latitude
                // (y to the south) and of longitude times the cosine of the latitude.
                for (Link l : links)
                {
                    int x0 = (int) (Place.lon(l.x0) * 0.11132 * Math.cos(Math.toRadians(Place.lat(l.y0) / 1e6))), y0 = (int) (-Place.lat(l.y0) * 11132L / 100000L);
                    l.x1 = (int) (Place.lon(l.x1) * 0.11132 * Math.cos(Math.toRadians(Place.lat(l.y1) / 1e6)));
                    l.y1 = (int) (-Place.lat(l.y1) * 11132L / 100000L);
                    l.x0 = x0;
                    l.y0 = y0;
                    l.keypad = true;
                }
            }
            write(reply, links, id.hashCode() + r, speed, other, avoided);
        }
        return "route mode " + mode + " direction " + direction + " routes " + routes + " " + from.lat + "," + from.lon + " -> " + to.lat + "," + to.lon + " " + total + " m " + (speed == 5 ? "walk " : "car ") + options;
    }

    /** The links of the route, with remaining metres and seconds filled in from the end. */
    static List<Link> links(Place from, Place to, boolean otherCorner, int speed)
    {
        int ox = Place.x(from.lon), oy = Place.y(from.lat), dx = Place.x(to.lon), dy = Place.y(to.lat);
        int cx = otherCorner ? ox : dx, cy = otherCorner ? dy : oy;
        List<Link> links = new ArrayList<Link>();
        if (Math.abs(cx - ox) + Math.abs(cy - oy) > 1)
        {
            leg(links, ox, oy, cx, cy);
        }
        // The second leg ends in a last short link that holds the destination: a tenth of the leg, at most 40 units (about 30 m).
        int mx = dx - Math.max(-40, Math.min(40, (dx - cx) / 10)), my = dy - Math.max(-40, Math.min(40, (dy - cy) / 10));
        if (Math.abs(mx - cx) + Math.abs(my - cy) > 1)
        {
            leg(links, cx, cy, mx, my);
        }
        links.add(new Link(links.isEmpty() ? ox : mx, links.isEmpty() ? oy : my, dx, dy));
        for (int i = 1; i < links.size(); i++)
        {
            int turn = ((links.get(i).heading() - links.get(i - 1).heading()) % 360 + 540) % 360 - 180;
            // The maneuver is told on the link that ends at it.
            Link l = links.get(i - 1);
            l.turnKind = Math.abs(turn) < 20 ? 0 : 1;
            // Turn classes: 2 slight, 3 plain, 4 sharp right; 8 slight, 7 plain, 6 sharp left.
            int a = Math.abs(turn);
            l.turnClass = a < 20 ? 0 : turn > 0 ? (a < 60 ? 2 : a < 135 ? 3 : 4) : (a < 60 ? 8 : a < 135 ? 7 : 6);
        }
        Link end = links.get(links.size() - 1);
        end.turnKind = 5;
        end.turnClass = 0;
        end.destination = true;
        int metres = 0;
        for (int i = links.size() - 1; i >= 0; i--)
        {
            Link l = links.get(i);
            Place a = new Place(Place.lat(l.y0), Place.lon(l.x0)), b = new Place(Place.lat(l.y1), Place.lon(l.x1));
            l.length = Place.metres(a, b);
            metres += Math.max(1, l.length);
            l.metres = metres;
            // A link with a next link keeps at least 1 s to go: guidance divides by its seconds.
            l.seconds = Math.max(i + 1 < links.size() ? 1 : 0, metres * 36 / (speed * 10));
        }
        return links;
    }

    /** A leg as straight links no longer than a link's two-byte length holds (32,767 m), with no maneuver between them. */
    private static void leg(List<Link> links, int x0, int y0, int x1, int y1)
    {
        int n = 1 + Place.metres(new Place(Place.lat(y0), Place.lon(x0)), new Place(Place.lat(y1), Place.lon(x1))) / 30000;
        for (int i = 0; i < n; i++)
        {
            links.add(new Link(x0 + (int) ((long) (x1 - x0) * i / n), y0 + (int) ((long) (y1 - y0) * i / n),
                    x0 + (int) ((long) (x1 - x0) * (i + 1) / n), y0 + (int) ((long) (y1 - y0) * (i + 1) / n)));
        }
    }

    private static void write(TouchService.Reply reply, List<Link> links, int routeId, int speed, boolean other, List<Integer> avoided) throws IOException
    {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (Link l : links)
        {
            minX = Math.min(minX, Math.min(l.x0, l.x1));
            maxX = Math.max(maxX, Math.max(l.x0, l.x1));
            minY = Math.min(minY, Math.min(l.y0, l.y1));
            maxY = Math.max(maxY, Math.max(l.y0, l.y1));
        }
        DataOutputStream header = reply.chunk(18);
        // The route's flags: bit 1 marks the other corner, so a switch to this route (mode 2) asks for it.
        header.writeInt(other ? 1 : 0);
        // The route notices: one code for each kind of road the request avoids (at level 99).
        header.writeShort(avoided.size());
        for (int kind : avoided)
        {
            header.writeByte(kind);
        }
        header.writeInt(Math.max(60, links.get(0).seconds / 4));
        header.writeByte(0);
        header.writeInt(routeId);
        // No texts to show before the guidance.
        header.writeByte(0);
        header.writeBoolean(true);
        header.writeInt(minY);
        header.writeInt(maxY);
        header.writeInt(maxX);
        header.writeInt(minX);

        // Street names and guidance: each link's label table (table A: count, offsets in table B)
        // names items of table B (item byte: type << 4, bit 0 options follow; the options byte,
        // bit 1 an extra byte; then the name's length and its bytes): type 0 the link's street, type 1
        // the instruction of the next maneuver (the turn at the end of a link, or the
        // destination), type 8 on the link that ends at it that maneuver's icon (extra byte); the
        // touch program's links name their street only.
        ByteArrayOutputStream labels = new ByteArrayOutputStream(), names = new ByteArrayOutputStream();
        // The links, each after the previous one in one chunk; the index holds their offsets.
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        int[] at = new int[links.size()];
        for (int i = 0; i < links.size(); i++)
        {
            at[i] = chunk.size();
            link(new DataOutputStream(chunk), links.get(i), minX, minY, i + 1 < links.size() ? i + 2 : 0, speed, labels.size());
            int j = i;
            while (links.get(j).turnKind == 0)
            {
                j++;
            }
            Link turn = links.get(j);
            String street = links.get(Math.min(j + 1, links.size() - 1)).name();
            int c = turn.turnClass;
            String what = turn.destination ? "Destination on " : (c == 2 || c == 8 ? "Bear " : c == 4 || c == 6 ? "Sharp " : "Turn ")
                    + (c < 5 ? "right" : "left") + " onto ";
            int icon = turn.destination ? 23 : c == 2 ? 4 : c == 8 ? 3 : c < 5 ? 2 : 1;
            boolean keypad = links.get(i).keypad;
            labels.write(!keypad ? 1 : j == i ? 3 : 2);
            item(labels, names, 0, -1, links.get(i).name(), keypad);
            if (keypad)
            {
                item(labels, names, 1, -1, what + street, true);
            }
            if (keypad && j == i)
            {
                item(labels, names, 8, icon, "", true);
            }
        }
        byte[] linkBytes = chunk.toByteArray();
        // the keypad program's routes carry the traffic events on their links (the traffic screen lists them)
        ByteArrayOutputStream events = new ByteArrayOutputStream();
        int eventCount = 0;
        if (links.get(0).keypad)
        {
            keypadLinks = links;
            eventCount = events(links, false, false, new DataOutputStream(events));
        }

        DataOutputStream section1 = reply.chunk(5);
        section1.writeInt(minX);
        section1.writeInt(minY);
        section1.writeInt(1);
        section1.writeByte(0);
        section1.writeShort(1);
        section1.writeInt(0);
        // the destination: the last link, at its end (offset along it in map units)
        Link end = links.get(links.size() - 1);
        section1.writeShort(links.size());
        section1.writeInt(Math.abs(end.x1 - end.x0) + Math.abs(end.y1 - end.y0));
        section1.writeShort(0);
        section1.writeInt(0);
        // Right-hand traffic, destination side unknown.
        section1.writeByte(1);
        section1.writeInt(linkBytes.length + 16);
        section1.writeShort(links.size() + 2);
        section1.writeInt(100);
        // Link ids from 100 on would be secondary links (there are none).
        section1.writeShort(100);
        section1.writeShort(10);
        // room for the label and name tables
        section1.writeShort(Math.max(100, labels.size()));
        section1.writeShort(Math.max(100, names.size()));
        section1.writeShort(100);
        section1.writeShort(eventCount);
        section1.writeShort(0);
        section1.writeInt(0);
        section1.writeInt(0);
        section1.writeInt(0);
        section1.writeInt(maxY - minY);
        section1.writeInt(maxX - minX);
        section1.writeByte(4);
        section1.writeInt(64);
        section1.writeShort(0);
        section1.writeInt(1000);
        section1.writeShort(0);

        DataOutputStream section2 = reply.chunk(6);
        section2.writeShort(1);
        section2.writeShort(links.size());
        section2.writeShort(-1);
        section2.writeShort(0);
        section2.writeInt(0);
        section2.writeShort(linkBytes.length);
        section2.writeInt(0);
        section2.writeShort(0);
        // the keypad program reads the names' offset and length, then the label tables' (their bytes come first)
        boolean keypad = links.get(0).keypad;
        section2.writeShort(0);
        section2.writeShort(keypad ? names.size() : labels.size());
        section2.writeShort(0);
        section2.writeShort(keypad ? labels.size() : names.size());
        section2.writeShort(0);
        section2.writeShort(0);
        for (int k = 0; k < 5; k++)
        {
            section2.writeShort(k == 1 ? events.size() : 0);
        }
        // One range: the spatial index of the links, a root node over the whole route (level 0, links present) that
        // holds the link ids 1..n, which the keypad program's route store searches for the links in view.
        section2.writeByte(1);
        u24(section2, 0);
        section2.writeByte(16);
        section2.write(new byte[] {3, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, (byte) links.size(), 0, 0, 0, 0});
        for (int offset : at)
        {
            u24(section2, offset);
        }
        section2.write(linkBytes);
        section2.write(labels.toByteArray());
        section2.write(names.toByteArray());
        events.writeTo(section2);

        // No chapters.
        DataOutputStream section3 = reply.chunk(30);
        section3.writeShort(0);
        section3.writeShort(0);
        section3.writeShort(0);

        // Time table: one range over one entry per link (remaining metres, seconds, link id).
        DataOutputStream section4 = reply.chunk(36);
        section4.writeShort(1);
        section4.writeShort(links.size());
        section4.writeShort(0);
        section4.writeShort(links.size() << 3);
        for (int i = 0; i < links.size(); i++)
        {
            u24(section4, links.get(i).metres);
            u24(section4, links.get(i).seconds);
            section4.writeShort(i + 1);
        }
    }

    /**
     * The traffic events on a route, one on each link but the destination's, as the keypad program's route store reads
     * them (unnamed.Buffer.readEntries): end and start in metres from the route's start, kind (5 heavy, 6 slow traffic:
     * the icon), the link, its text, bit 0 of the flags marking a report's update, the delay in seconds and the
     * route's delay in minutes. Returns their count.
     */
    static int events(List<Link> links, boolean heavy, boolean updated, DataOutputStream out) throws IOException
    {
        int total = links.get(0).metres, delay = 0;
        for (Link l : links)
        {
            delay += l.destination ? 0 : l.length / (heavy ? 4 : 10);
        }
        int n = 0;
        for (int i = 0; i < links.size() && !links.get(i).destination; i++, n++)
        {
            Link l = links.get(i);
            int start = total - l.metres;
            out.writeShort(Math.min(65535, start + l.length));
            out.writeShort(heavy ? 5 : 6);
            out.writeShort(i + 1);
            out.writeShort(i + 1);
            out.writeShort(Math.min(65535, start));
            out.writeByte(heavy ? 5 : 6);
            out.writeUTF((heavy ? "Heavy traffic on " : "Slow traffic on ") + l.name());
            out.writeShort(updated ? 1 : 0);
            out.writeShort(Math.min(32767, l.length / (heavy ? 4 : 10)));
            out.writeShort((delay + 59) / 60);
        }
        return n;
    }

    /** One primary link record (see TileMapReader's class comment). */
    private static void link(DataOutputStream out, Link l, int originX, int originY, int next, int speed, int label) throws IOException
    {
        u24(out, l.x0 - originX);
        u24(out, l.y0 - originY);
        out.writeByte(3 << 1 | 1 << 4);
        out.writeShort(label);
        int steps = Math.max(1, (Math.max(Math.abs(l.x1 - l.x0), Math.abs(l.y1 - l.y0)) + 126) / 127);
        out.writeShort(steps);
        int x = l.x0, y = l.y0;
        for (int i = 1; i <= steps; i++)
        {
            int nx = l.x0 + (int) ((long) (l.x1 - l.x0) * i / steps), ny = l.y0 + (int) ((long) (l.y1 - l.y0) * i / steps);
            out.writeByte(nx - x);
            out.writeByte(ny - y);
            x = nx;
            y = ny;
        }
        // Route links are locked, the destination link is not; a link ending in a turn is selected
        // and the turn spans it and the next link (right type 2); the keypad program's follower
        // takes a selected link, or the destination link the header names, as on the route.
        boolean turn = l.turnKind != 0 && !l.destination;
        out.writeByte((next == 0 ? 0 : 1) << 3 | (l.destination ? 0 : 1));
        out.writeByte((next == 0 ? 31 : 0) << 3 | (turn || l.keypad && next != 0 ? 2 : 0));
        if (next != 0)
        {
            out.writeShort(next);
            out.writeByte(3);
        }
        if (l.keypad)
        {
            // the keypad program's links also carry the branches of the way back: none, no next link
            out.writeByte(0);
            out.writeByte(31 << 3);
        }
        u24(out, l.metres);
        u24(out, l.seconds);
        out.writeShort(Math.min(32767, l.length));
        out.writeByte(l.turnKind << 4 | l.turnClass);
        out.writeByte(3);
        out.writeByte(speed);
        out.writeByte(l.heading() / 2);
        out.writeByte(l.heading() / 2);
        out.writeByte(l.destination ? 16 : 0);
        out.writeByte(turn ? 2 : 0);
        out.writeShort(l.destination ? Math.min(32767, l.length) : -1);
    }

    /** One item of table B, its offset in the link's label table; the keypad program reads a two-byte name length. */
    private static void item(ByteArrayOutputStream labels, ByteArrayOutputStream names, int type, int extra, String text, boolean keypad) throws IOException
    {
        byte[] name = text.getBytes("UTF-8");
        labels.write(names.size() >> 8);
        labels.write(names.size());
        names.write(type << 4 | (extra < 0 ? 0 : 1));
        if (extra >= 0)
        {
            names.write(2);
            names.write(extra);
        }
        if (keypad)
        {
            names.write(name.length >> 8);
        }
        names.write(name.length);
        names.write(name);
    }

    private static void u24(DataOutputStream out, int v) throws IOException
    {
        out.writeByte(v >> 16);
        out.writeByte(v >> 8);
        out.writeByte(v);
    }
}

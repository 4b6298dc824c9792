/*
 * Stand-in for the navigation server, keypad program side: route requests (4), route option pages
 * (21), map views of route pages and traffic alternatives (6). Answers are computed from the
 * places in the request (straight-line distance, a fixed average speed); the route itself is the
 * one the touch side's Route lays out between the same places.
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

final class KeypadRoute
{
    /** Average speeds (m/s) used for the made-up travel times: driving, walking. */
    private static final int DRIVE = 12, WALK = 1;

    /** The colour of a route drawn on a map view. */
    static final java.awt.Color ROUTE = new java.awt.Color(0x2050e0);

    /** The places of the last route served: a new route asked for while guiding (type 4 or 7 with no places) runs between them. */
    private static KeypadPlaces.Item lastFrom, lastTo;

    private KeypadRoute()
    {
    }

    /**
     * 4: a route; reply 18 = the route header (options, session timeout, level, messages), then
     * the route sections 5 (header), 6 (links), 30 (chapters) and 36 (time table) of the route the
     * touch side's Route builds between the same places, in the layout the route data decoder
     * (unnamed.Buffer) reads.
     */
    static String route(DataInputStream in, KeypadReply reply) throws IOException
    {
        byte[] head = new byte[6];
        in.readFully(head);
        boolean traffic = in.readBoolean();
        in.readBoolean();
        in.readBoolean();
        int preference = in.readInt();
        in.readInt();
        in.readInt();
        KeypadPlaces.Item from = in.readBoolean() ? KeypadPlaces.Item.read(in) : null;
        KeypadPlaces.Item to = in.readBoolean() ? KeypadPlaces.Item.read(in) : null;
        in.readUTF();
        in.skipBytes(17);
        if (in.readBoolean() && from != null && from.type == 12)
        {
            // a start at the own position: the GPS fix the request carries
            from.lat = in.readInt();
            from.lon = in.readInt();
        }
        if (from == null && to == null)
        {
            from = lastFrom;
            to = lastTo;
        }
        if (from == null || to == null || !from.located() || !to.located())
        {
            reply.error(-40, "Origin or destination unknown");
            return "route without places";
        }
        lastFrom = from;
        lastTo = to;
        boolean walk = preference == 1;
        int metres = KeypadPlaces.metres(new int[] {from.lat, from.lon}, new int[] {to.lat, to.lon});
        int seconds = metres / (walk ? WALK : DRIVE);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // the options the request asked for, as granted: request option, format, traffic
        out.writeShort(3);
        out.writeByte(head[2]);
        out.writeByte(head[3]);
        out.writeByte(traffic ? 1 : 0);
        // seconds between the route's updates (type 14) while guiding: a quarter of the trip, at least a minute
        out.writeInt(Math.max(60, seconds / 4));
        out.writeByte(head[0] == 0 ? 2 : 1);
        out.writeInt(0);
        out.writeByte(1);
        out.writeUTF((metres + 50) / 100 / 10.0 + " km, " + (seconds + 59) / 60 + " min");
        reply.block(18, bytes.toByteArray());

        // The same route as the touch side's request for these places (mode 0, one route).
        ByteArrayOutputStream touch = new ByteArrayOutputStream();
        DataOutputStream req = new DataOutputStream(touch);
        req.writeUTF("keypad");
        req.writeByte(0);
        req.writeByte(0);
        req.writeByte(0);
        new Place(from.lat, from.lon).write(req);
        new Place(to.lat, to.lon).write(req);
        req.writeInt(0);
        req.writeByte(0);
        req.writeInt(0);
        req.writeInt(0);
        req.writeInt(0);
        req.writeShort(0);
        req.write(new byte[5]);
        req.writeByte(walk ? 2 : 1);
        TouchService.Reply sections = new TouchService.Reply();
        String note = Route.answer(new DataInputStream(new ByteArrayInputStream(touch.toByteArray())), sections);
        for (int i = 0; i < sections.ids.size(); i++)
        {
            int id = sections.ids.get(i);
            if (id == 5 || id == 6 || id == 30 || id == 36)
            {
                reply.block(id, sections.payloads.get(i).toByteArray());
            }
        }
        return "route " + metres + " m, " + seconds + " s: " + note;
    }

    /**
     * 21: route option pages; reply 31 = int version, hints, pages. Mode 0 gives one page per
     * requested section, mode 1 one page per service.
     */
    static String options(DataInputStream in, KeypadReply reply) throws IOException
    {
        int mode = in.readByte();
        KeypadPlaces.Item from = KeypadPlaces.Item.read(in);
        KeypadPlaces.Item to = KeypadPlaces.Item.read(in);
        in.readByte();
        int n;
        String[] names;
        if (mode == 0)
        {
            in.readByte();
            n = in.readShort();
            names = new String[n];
            for (int i = 0; i < n; i++)
            {
                int type = in.readByte();
                int count = in.readShort();
                in.readBoolean();
                names[i] = "Section " + type + " (" + count + ")";
            }
        }
        else
        {
            n = mode == 1 ? in.readShort() : 0;
            names = new String[n];
            for (int i = 0; i < n; i++)
            {
                in.readShort();
                names[i] = in.readUTF();
            }
        }
        int metres = from.located() && to.located()
            ? KeypadPlaces.metres(new int[] {from.lat, from.lon}, new int[] {to.lat, to.lon}) : 0;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(metres);
        out.writeByte(1);
        out.writeUTF((metres + 50) / 100 / 10.0 + " km");
        int pages = Math.max(1, n);
        out.writeByte(pages);
        for (int p = 0; p < pages; p++)
        {
            // the page's place (item form with its format int and kind), then the page fields
            out.writeInt(1);
            out.writeByte(1);
            to.icon = n > 0 ? names[p] : to.icon;
            to.label = to.hint = to.title = to.url = to.path = to.sound = "";
            out.writeUTF(to.label);
            out.writeUTF(to.hint);
            out.writeUTF(to.title);
            out.writeUTF(to.url);
            out.writeUTF(to.path);
            out.writeUTF(to.sound);
            out.writeUTF(to.icon);
            out.writeInt(to.lat);
            out.writeInt(to.lon);
            out.writeUTF(to.icon);
            // the origin in the place's x and y: the map views of the page (6) carry it back, to draw the route
            out.writeInt(from.lat);
            out.writeInt(from.lon);
            out.writeInt(0);
            out.writeInt(0);
            out.writeByte(0);
            int seconds = metres / (mode == 1 ? WALK : DRIVE) * (p + 1);
            out.writeUTF((seconds + 59) / 60 + " min");
            out.writeByte(0);
            // the trip details' distance and time
            out.writeInt(metres);
            out.writeInt(seconds);
            // one entry per page: the whole way from origin to destination
            out.writeByte(1);
            out.writeShort(0);
            out.writeUTF(n > 0 ? names[p] : "Route");
            out.writeByte(1);
            out.writeInt(1);
            out.writeInt(0);
            out.writeInt(metres);
        }
        reply.block(31, bytes.toByteArray());
        return "route options mode " + mode + ": " + pages + " page(s), " + metres + " m";
    }

    /**
     * 6: a map view. With the area flag: the traffic alternatives of an area of the given size
     * (reply 9, one per alternative). Else the entries startIndex.. of a route page, or with no
     * entries the view of the place at the centre (reply 9 each:
     * int version, byte mode, short index, the view: centre, extent, origin, zoom, time, events, image).
     */
    static String view(DataInputStream in, int version, KeypadReply reply) throws IOException
    {
        boolean area = in.readBoolean();
        int cx = in.readInt();
        int cy = in.readInt();
        if (area)
        {
            int units = in.readByte();
            int count = 1 + (cx * cy) % 3;
            for (int id = 0; id < count; id++)
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                int metres = (cx + cy) * 40 * (id + 1);
                out.writeInt(0);
                out.writeByte(id);
                out.writeShort(0);
                out.writeByte(id);
                out.writeInt(id);
                out.writeInt(units == 0 ? metres : metres * 1000 / 1609);
                out.writeInt(metres / DRIVE);
                out.writeInt(id * 120);
                out.writeUTF("Alternative " + (id + 1));
                reply.block(9, bytes.toByteArray());
            }
            return "traffic alternatives for " + cx + "x" + cy + ": " + count;
        }
        in.readByte();
        in.readByte();
        int type = in.readByte();
        int w = in.readShort();
        int h = in.readShort();
        int spanLon = in.readInt() / 10;
        int spanLat = in.readInt() / 10;
        in.readInt();
        int mode = in.readByte();
        in.readInt();
        in.readInt();
        int start = in.readInt();
        int count = in.readInt();
        KeypadPlaces.Item at = KeypadPlaces.Item.read(in);
        // a route page's place carries its origin in x and y (see options): the route from there to the place is drawn
        int[] line = count > 0 && (at.x != 0 || at.y != 0) ? new int[] {at.x, at.y, at.lat, at.lon} : null;
        if (count == 0)
        {
            // no route page: the view of one place, its centre (cx = longitude, cy = latitude) in the request
            at.lon = cx;
            at.lat = cy;
            count = 1;
        }
        if (w <= 0 || h <= 0)
        {
            // the map screen not laid out yet: the size of a common screen
            w = 240;
            h = 320;
        }
        // micro-degrees a pixel: the asked extent over the screen, at least 10; 40 when the server chooses
        int zoom = spanLat <= 0 && spanLon <= 0 ? 40 : Math.max(10, Math.max((spanLat + h - 1) / h, (spanLon + w - 1) / w));
        for (int i = start; i < start + count; i++)
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(version * 1000 + i);
            out.writeByte(mode);
            out.writeShort(i);
            // the view of w x h pixels around the place: centre (latitude, longitude), extents (longitude,
            // latitude) at ten times micro-degrees, the west and south edges, micro-degrees a pixel
            out.writeInt(at.lat);
            out.writeInt(at.lon);
            out.writeInt(w * zoom * 10);
            out.writeInt(h * zoom * 10);
            out.writeInt(at.lon - w / 2 * zoom);
            out.writeInt(at.lat - h / 2 * zoom);
            out.writeInt(zoom);
            out.writeLong(System.currentTimeMillis());
            out.writeByte(0);
            byte[] png = area(at.lat + h / 2 * zoom, at.lon - w / 2 * zoom, w, h, zoom, line);
            out.writeInt(png.length);
            out.write(png);
            reply.block(9, bytes.toByteArray());
        }
        return "map view type " + type + ", entries " + start + ".." + (start + count - 1) + " at " + at.lat + "," + at.lon
            + ", " + w + "x" + h + " px of " + zoom;
    }

    /** The map image of w x h pixels of zoom micro-degrees whose top left corner is (north, west): the tile raster nearest in scale, scaled to it, with the line (lat, lon to lat, lon) if any. */
    static byte[] area(int north, int west, int w, int h, int zoom, int[] line) throws IOException
    {
        int x0 = Place.x(west), y0 = Place.y(north);
        int units = Math.max(1, Place.x(west + w * zoom) - x0), rows = Math.max(1, Place.y(north - h * zoom) - y0);
        int z = 0;
        while (z < 16 && units >> (z + 1) >= w)
        {
            z++;
        }
        BufferedImage tiles = ImageIO.read(new ByteArrayInputStream(Images.view(x0, y0, Math.max(1, units >> z), Math.max(1, rows >> z), z)));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.drawImage(tiles, 0, 0, w, h, null);
        if (line != null)
        {
            g.setColor(ROUTE);
            g.setStroke(new java.awt.BasicStroke(4));
            g.drawLine((line[1] - west) / zoom, (north - line[0]) / zoom, (line[3] - west) / zoom, (north - line[2]) / zoom);
        }
        g.dispose();
        return Images.png(img);
    }
}

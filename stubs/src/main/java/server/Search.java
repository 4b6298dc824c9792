/*
 * Stand-in for the navigation server: search and server pages (request type 25). The results are
 * made up from the query text and the position in the request: places named after the query,
 * spread around the map view (or the GPS fix), as many as the query's hash gives, one page at
 * the offset and size the client asks. A first page comes as a page response (chunk 38), later
 * pages as an update of that page (chunk 39); an empty query gets a "no results" status. A search's
 * first page carries the action that shows its places on the map, labelled with their count.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class Search
{
    private Search()
    {
    }

    static String answer(DataInputStream in, TouchService.Reply reply) throws IOException
    {
        String country = in.readUTF();
        in.readByte();
        int gpsLat = in.readInt();
        int gpsLon = in.readInt();
        in.readInt();
        int mode = in.readByte();
        int bottom = in.readInt(), top = in.readInt(), left = in.readInt(), right = in.readInt();
        String group = in.readUTF();
        String query = in.readUTF().trim();
        int offset = Math.max(0, in.readInt());
        int pageSize = Math.max(1, in.readInt());

        boolean page = mode == 1;
        String subject = page ? group : query;
        if (subject.length() == 0)
        {
            DataOutputStream out = reply.chunk(38);
            out.writeByte(2);
            out.writeUTF("0");
            out.writeUTF(query);
            out.writeUTF("No results");
            out.writeInt(0);
            out.writeInt(0);
            out.writeByte(1);
            return "search '' -> no results";
        }
        int lat = (bottom + top) / 2, lon = (left + right) / 2;
        if (!page && gpsLat != Place.UNSET && gpsLon != Place.UNSET && lat == 0 && lon == 0)
        {
            lat = gpsLat;
            lon = gpsLon;
        }
        int total = 3 + Math.abs(subject.hashCode() % 58);
        int count = Math.max(0, Math.min(pageSize, total - offset));
        String id = (page ? "page:" : "search:") + subject;
        String title = page ? subject : "Results for " + query;

        if (offset > 0 && group.length() > 0 && !page)
        {
            DataOutputStream out = reply.chunk(39);
            out.writeByte(1);
            out.writeUTF(id);
            out.writeUTF("");
            out.writeInt(0);
            out.writeInt(1);
            out.writeUTF(title);
            out.writeBoolean(offset + count < total);
            out.writeInt(total);
            items(out, subject, lat, lon, offset, count);
            return "search '" + query + "' in " + country + " " + offset + "+" + count + " of " + total;
        }
        DataOutputStream out = reply.chunk(38);
        out.writeByte(0);
        out.writeUTF(id);
        out.writeUTF("");
        out.writeUTF(title);
        out.writeUTF(country);
        out.writeBoolean(false);
        out.writeUTF("");
        out.writeUTF("");
        out.writeUTF("");
        out.writeUTF(subject);
        out.writeUTF(subject);
        out.writeUTF(total + " places");
        out.writeBoolean(false);
        out.writeBoolean(false);
        // One document with one page of results.
        out.writeInt(1);
        out.writeUTF(id);
        out.writeUTF("");
        out.writeByte(0);
        out.writeUTF(title);
        out.writeUTF("");
        out.writeInt(1);
        out.writeUTF(total + " places");
        out.writeInt(0);
        out.writeInt(1);
        out.writeUTF(title);
        out.writeInt(total);
        out.writeUTF("");
        out.writeInt(0);
        items(out, subject, lat, lon, offset, count);
        out.writeUTF("");
        // A search's one result-level action: its places on the map (an input item of step 2).
        out.writeInt(page ? 0 : 1);
        if (!page)
        {
            String label = "Show " + count + " on map";
            out.writeByte(0);
            out.writeByte(13);
            out.writeUTF("");
            out.writeUTF(label);
            out.writeByte(1);
            out.writeUTF(label);
            out.writeUTF("");
            out.writeByte(2);
            out.writeInt(0);
            out.writeUTF("");
            out.writeUTF(query);
            out.writeBoolean(true);
        }
        // Headers, data, items.
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        if (!page && offset + count < total)
        {
            // More places follow: an update of the page marks it cut at the total, so the list
            // asks for the next offset when it is scrolled.
            DataOutputStream more = reply.chunk(39);
            more.writeByte(1);
            more.writeUTF(id);
            more.writeUTF("");
            more.writeInt(0);
            more.writeInt(1);
            more.writeUTF(title);
            more.writeBoolean(true);
            more.writeInt(total);
            items(more, subject, lat, lon, offset, count);
        }
        return (page ? "page '" : "search '") + subject + "' in " + country + " " + offset + "+" + count + " of " + total;
    }

    /** Writes the count and the result items from the offset: places on a spiral around lat/lon. */
    private static void items(DataOutputStream out, String subject, int lat, int lon, int offset, int count)
            throws IOException
    {
        out.writeInt(count);
        Place centre = new Place(lat, lon);
        for (int i = offset; i < offset + count; i++)
        {
            double angle = i * 2.4, r = 1500 + 900 * i;
            Place p = new Place(lat + (int) (r * Math.sin(angle)), lon + (int) (r * Math.cos(angle)));
            String name = subject + " " + (i + 1);
            String street = Place.name("Street", p.lat, p.lon);
            p.with("CL", name).with("SN", name).with("FD", street + ", " + name)
                    .with("Dist", String.valueOf(Place.metres(centre, p)))
                    .with("IMG", "http://127.0.0.1:" + NavServer.port + "/place/" + p.lat + "," + p.lon);
            out.writeByte(0);
            out.writeUTF(name);
            out.writeUTF(street);
            out.writeByte(0);
            out.writeInt(0);
            out.writeUTF("");
            p.write(out);
        }
    }
}

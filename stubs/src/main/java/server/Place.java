/*
 * Stand-in for the navigation server: a place as the touch program's app.location2.LocationItem
 * writes and reads it on the wire, with the map coordinate math the server needs (packed map
 * units: x = lon * 2^25 / 360 + 2^24, y = 2^24 - Mercator(lat) in the same unit).
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

final class Place
{
    static final int UNSET = Integer.MIN_VALUE;
    static final double UNITS = 1 << 25;

    int type = 1;
    /** Degrees x 1e6. */
    int lat = UNSET;
    int lon = UNSET;
    final Map<String, String> attrs = new LinkedHashMap<String, String>();

    Place()
    {
    }

    Place(int lat, int lon)
    {
        this.lat = lat;
        this.lon = lon;
    }

    /** Reads one place in the wire layout of LocationItem.write. */
    static Place read(DataInputStream in) throws IOException
    {
        Place p = new Place();
        in.readByte();
        p.type = in.readByte();
        p.lat = in.readInt();
        p.lon = in.readInt();
        for (int i = 0; i < 6; i++)
        {
            in.readInt();
        }
        for (int n = in.readInt(); n > 0; n--)
        {
            p.attrs.put(in.readUTF(), in.readUTF());
        }
        return p;
    }

    boolean valid()
    {
        return lat != UNSET && lon != UNSET;
    }

    String attr(String key, String fallback)
    {
        String v = attrs.get(key);
        return v == null || v.length() == 0 ? fallback : v;
    }

    Place with(String key, String value)
    {
        attrs.put(key, value);
        return this;
    }

    /** Writes the place as LocationItem.readFrom reads it, resolved, with its packed position. */
    void write(DataOutputStream out) throws IOException
    {
        attrs.put("RS", "1");
        out.writeByte(10);
        out.writeByte(type);
        out.writeInt(lat);
        out.writeInt(lon);
        out.writeInt(valid() ? x(lon) : 0);
        out.writeInt(valid() ? y(lat) : 0);
        // A small box around the place: top, bottom, left, right.
        out.writeInt(valid() ? lat + 1000 : 0);
        out.writeInt(valid() ? lat - 1000 : 0);
        out.writeInt(valid() ? lon - 1000 : 0);
        out.writeInt(valid() ? lon + 1000 : 0);
        out.writeInt(attrs.size());
        for (Map.Entry<String, String> e : attrs.entrySet())
        {
            out.writeUTF(e.getKey());
            out.writeUTF(e.getValue());
        }
    }

    /** Packed map x of a longitude in degrees x 1e6. */
    static int x(int lon)
    {
        return (int) Math.round(lon / 1e6 * UNITS / 360 + UNITS / 2);
    }

    /** Packed map y of a latitude in degrees x 1e6. */
    static int y(int lat)
    {
        double phi = Math.toRadians(lat / 1e6);
        double merc = Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + phi / 2)));
        return (int) Math.round(UNITS / 2 - merc * UNITS / 360);
    }

    /** Longitude (degrees x 1e6) of a packed map x. */
    static int lon(double x)
    {
        return (int) Math.round((x - UNITS / 2) * 360 / UNITS * 1e6);
    }

    /** Latitude (degrees x 1e6) of a packed map y. */
    static int lat(double y)
    {
        double merc = Math.toRadians((UNITS / 2 - y) * 360 / UNITS);
        return (int) Math.round(Math.toDegrees(2 * Math.atan(Math.exp(merc)) - Math.PI / 2) * 1e6);
    }

    /** Great-circle distance in metres. */
    static int metres(Place a, Place b)
    {
        double p1 = Math.toRadians(a.lat / 1e6), p2 = Math.toRadians(b.lat / 1e6);
        double dl = Math.toRadians((b.lon - a.lon) / 1e6);
        double h = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(dl / 2), 2);
        return (int) Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
    }

    /** A street-style name derived from a text and a position, for places the server makes up. */
    static String name(String text, int lat, int lon)
    {
        return text + " " + (Math.abs(lat / 1000 + lon / 1000) % 97 + 1);
    }
}

/*
 * Stand-in for the navigation server, keypad program side: address search (request 5, reply 4)
 * and places near a point (request 3, reply 7). Places are made up from the request: positions
 * around the searched point or the region's centre, names from the query.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class KeypadPlaces
{
    private KeypadPlaces()
    {
    }

    /** A place in the keypad's plain item form (unnamed.DataItem: type, 7 texts, lat, lon, box, state). */
    static final class Item
    {
        int type = 1;
        String label = "", hint = "", title = "", url = "", path = "", sound = "", icon = "";
        int lat, lon, x, y, w, h;
        int state;

        /** Reads an item written with its type byte (DataItem.writeAll, plain form). */
        static Item read(DataInputStream in) throws IOException
        {
            Item it = new Item();
            it.type = in.readByte();
            it.label = in.readUTF();
            it.hint = in.readUTF();
            it.title = in.readUTF();
            it.url = in.readUTF();
            it.path = in.readUTF();
            it.sound = in.readUTF();
            it.icon = in.readUTF();
            it.lat = in.readInt();
            it.lon = in.readInt();
            it.x = in.readInt();
            it.y = in.readInt();
            it.w = in.readInt();
            it.h = in.readInt();
            it.state = in.readByte();
            return it;
        }

        /** Writes the fields DataItem.read reads (plain form, no type byte). */
        void write(DataOutputStream out) throws IOException
        {
            for (String s : new String[] {label, hint, title, url, path, sound, icon})
            {
                out.writeUTF(s);
            }
            out.writeInt(lat);
            out.writeInt(lon);
            out.writeInt(x);
            out.writeInt(y);
            out.writeInt(w);
            out.writeInt(h);
            out.writeByte(state);
        }

        /** True when the item carries a position (coordinates 0,0 or the program's unset mark mean none). */
        boolean located()
        {
            return (lat != 0 || lon != 0) && lat != Integer.MIN_VALUE && lon != Integer.MIN_VALUE;
        }
    }

    /** Centre (lat, lon in degrees x 1e6) and main town of a search region ("GB--", "FR--", ...). */
    static int[] centre(String region)
    {
        if (region.startsWith("FR"))
        {
            return new int[] {48856600, 2352200};
        }
        if (region.startsWith("IL"))
        {
            return new int[] {32085300, 34781800};
        }
        if (region.startsWith("DE"))
        {
            return new int[] {52520000, 13405000};
        }
        if (region.startsWith("NL"))
        {
            return new int[] {52370200, 4895200};
        }
        return new int[] {51507400, -127800};
    }

    static String town(String region)
    {
        return region.startsWith("FR") ? "Paris" : region.startsWith("IL") ? "Tel Aviv" : region.startsWith("DE") ? "Berlin"
            : region.startsWith("NL") ? "Amsterdam" : "London";
    }

    /** A point up to about 8 km from (lat, lon), picked by the text. */
    static int[] near(int lat, int lon, String text, int i)
    {
        java.util.Random r = new java.util.Random(text.hashCode() * 31L + i);
        return new int[] {lat + r.nextInt(140000) - 70000, lon + r.nextInt(220000) - 110000};
    }

    /** 5: address search; reply 4 = int, int, int n, n x (byte type, item). */
    static String address(DataInputStream in, KeypadReply reply) throws IOException
    {
        String server = in.readUTF();
        String region = in.readUTF();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 7; i++)
        {
            String field = in.readUTF().trim();
            if (field.length() > 0)
            {
                text.append(text.length() == 0 ? "" : ", ").append(field);
            }
        }
        boolean exact = in.readBoolean();
        int offset = in.readInt();
        int count = in.readInt();
        if (text.length() == 0)
        {
            reply.error(-3, "Nothing to search for");
            return "address search without text";
        }
        int[] c = centre(region);
        // an exact search finds the one place; else the place and the same name in two districts
        int found = exact ? 1 : 3;
        int n = Math.max(0, Math.min(count, found - offset));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(found);
        out.writeInt(offset);
        out.writeInt(n);
        for (int i = offset; i < offset + n; i++)
        {
            int[] p = near(c[0], c[1], text.toString(), i);
            Item it = new Item();
            it.label = region;
            it.title = text.toString();
            it.path = server;
            // the first is the place asked for, the others the same name in districts nearby
            it.icon = text + ", " + town(region) + (i == 0 ? "" : " " + (Math.abs(p[0] / 1000 + p[1] / 1000) % 20 + 1));
            it.lat = p[0];
            it.lon = p[1];
            out.writeByte(it.type);
            it.write(out);
        }
        reply.block(4, bytes.toByteArray());
        return "address \"" + text + "\" in " + region + ": " + n + " of " + found;
    }

    /** 3: places near a point; reply 7 = int total, int offset, int n, n x detailed place. */
    static String nearby(DataInputStream in, KeypadReply reply) throws IOException
    {
        int start = in.readInt();
        int end = in.readInt();
        int category = in.readInt();
        String region = in.readUTF();
        Item at = in.readBoolean() ? Item.read(in) : null;
        String query = in.readUTF().trim();
        in.readInt();
        if (at != null && !at.located())
        {
            reply.error(-40, "Place unknown");
            return "places near a place without a position";
        }
        int[] c = at != null ? new int[] {at.lat, at.lon} : centre(region);
        // the request's region is always GB--: the place's own (an address found holds its search's country; the own position none)
        String where = at != null ? at.label : region;
        String name = query.length() > 0 ? query : "Place";
        // each category holds its own number of places, 21 to 32: more than a page, so paging is exercised
        int total = 21 + Math.abs(category * 7 + query.length()) % 12;
        int n = Math.max(0, Math.min(end, total - 1) - start + 1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(total);
        out.writeInt(start);
        out.writeInt(n);
        // the category's places, nearest first
        int[][] all = new int[total][];
        for (int i = 0; i < total; i++)
        {
            all[i] = near(c[0], c[1], name + category, i);
        }
        java.util.Arrays.sort(all, (a, b) -> metres(c, a) - metres(c, b));
        for (int i = start; i < start + n; i++)
        {
            int[] p = all[i];
            out.writeLong(category * 1000L + i);
            out.writeUTF(where);
            out.writeUTF("");
            out.writeUTF(Place.name(name, p[0], p[1]));
            out.writeUTF(where.length() > 0 ? town(where) : "");
            out.writeUTF("");
            out.writeUTF(where.substring(0, Math.min(2, where.length())));
            out.writeByte(13);
            Item it = new Item();
            it.type = 13;
            it.title = Place.name(name, p[0], p[1]);
            it.lat = p[0];
            it.lon = p[1];
            it.write(out);
            out.writeInt(metres(c, p));
            out.writeInt(category);
            out.writeInt(0);
        }
        reply.block(7, bytes.toByteArray());
        return "places near " + c[0] + "," + c[1] + " in category " + category + ": " + start + ".." + (start + n - 1) + " of " + total;
    }

    static int metres(int[] a, int[] b)
    {
        return Place.metres(new Place(a[0], a[1]), new Place(b[0], b[1]));
    }
}

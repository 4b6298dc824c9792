/*
 * Stand-in for the navigation server: map tiles (request type 18). Each requested tile gets chunk
 * 30 with a generated 128-pixel image per requested raster layer, chunk 7 with the places that lie
 * inside it, as its request mask asks, and chunk 17 with its traffic objects (asked for or not:
 * the program's traffic events are the tiles' traffic objects); an ad record (41) for the first of
 * those places. The stand-in knows no country borders: a tile's label starts with
 * '-', which the map reads as no country, so a search names the country chosen in the program.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class MapTiles
{
    static final int POIS = 65536;

    private MapTiles()
    {
    }

    static String answer(DataInputStream in, TouchService.Reply reply) throws IOException
    {
        int n = in.readInt();
        StringBuilder note = new StringBuilder("tiles");
        Place ad = null;
        for (int i = 0; i < n; i++)
        {
            in.readInt();
            int x = in.readInt();
            int y = in.readInt();
            short zoom = in.readShort();
            int mask = in.readInt();
            in.readInt();
            in.readInt();
            in.readByte();
            in.readInt();
            note.append(' ').append(x).append('/').append(y).append('/').append(zoom).append(":").append(Integer.toHexString(mask));

            DataOutputStream out = reply.chunk(30);
            int layers = Integer.bitCount(mask & 15);
            out.writeInt(layers);
            for (int bit = 1; bit <= 8; bit <<= 1)
            {
                if ((mask & bit) == 0)
                {
                    continue;
                }
                byte[] image = Images.tile(x, y, zoom, bit);
                out.writeInt(image.length + 64);
                out.writeInt(x);
                out.writeInt(y);
                out.writeShort(zoom);
                out.writeInt(bit);
                out.writeInt(image.length);
                out.write(image);
                // Properties: label (7), source id (3), source index (2).
                out.writeInt(3);
                out.writeInt(7);
                out.writeByte(6);
                out.writeUTF("-" + x + "," + y + "," + zoom);
                out.writeInt(3);
                out.writeByte(3);
                out.writeInt(bit);
                out.writeInt(2);
                out.writeByte(3);
                out.writeInt(zoom);
            }
            int size = 128 << zoom;
            int seed = (x * 7919) ^ (y * 104729) ^ zoom;
            if ((mask & POIS) != 0)
            {
                int count = Math.abs(seed) % 3 + 1;
                DataOutputStream pois = reply.chunk(7);
                pois.writeInt(count);
                pois.writeInt(x);
                pois.writeInt(y);
                pois.writeShort(zoom);
                for (int k = 0; k < count; k++)
                {
                    double px = (long) x * size + size * (0.2 + 0.3 * k);
                    double py = (long) y * size + size * (0.25 + 0.25 * ((seed >>> k) & 1) + 0.2 * k);
                    Place p = new Place(Place.lat(py), Place.lon(px));
                    String name = Place.name("Place", p.lat, p.lon);
                    p.with("CL", name).with("SN", name).with("FD", name + ", " + Place.name("Street", p.lon, p.lat))
                            .with("IMG", "http://127.0.0.1:" + NavServer.port + "/place/" + p.lat + "," + p.lon);
                    p.write(pois);
                    if (i == 0 && k == 0)
                    {
                        ad = p;
                    }
                }
            }
            {
                int count = Math.abs(seed) % 2 + 1;
                DataOutputStream traffic = reply.chunk(17);
                traffic.writeInt(count);
                traffic.writeInt(x);
                traffic.writeInt(y);
                traffic.writeShort(zoom);
                traffic.writeByte(7);
                traffic.writeInt(0);
                for (int k = 0; k < count; k++)
                {
                    int px = x * size + size / 2 + k * size / 4;
                    int py = y * size + size / 2;
                    traffic.writeByte(k + 1);
                    traffic.writeUTF("Slow traffic " + Place.name("Street", Place.lat(py), Place.lon(px)));
                    traffic.writeInt(px);
                    traffic.writeInt(py);
                }
            }
        }
        // The first tile's first place carries an ad (its campaign from the place's position).
        if (ad != null)
        {
            TouchService.adRecord(reply, Math.abs(ad.lat / 1000 + ad.lon / 1000) % 900 + 100, 1, ad);
        }
        return note.toString();
    }
}

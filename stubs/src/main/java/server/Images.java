/*
 * Stand-in for the navigation server: generates the PNG images it hands out (map tile rasters,
 * avatars and layout images of plain GETs), drawn from the values that name them.
 */
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import javax.imageio.ImageIO;

final class Images
{
    private Images()
    {
    }

    /** An image for a GET path: a square whose colour and size follow from the path. */
    static byte[] forPath(String path)
    {
        int h = path.hashCode();
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(h & 0xffffff));
        g.fillRect(0, 0, 48, 48);
        g.setColor(Color.WHITE);
        g.drawString(path.length() > 1 ? path.substring(path.lastIndexOf('/') + 1, Math.min(path.length(), path.lastIndexOf('/') + 3)) : "?", 16, 30);
        g.dispose();
        return png(img);
    }

    /**
     * The raster of one tile layer: the base layer (bit 1) draws blocks and streets laid on a grid
     * of map units, so neighbouring tiles and zoom levels join up; the other layers are
     * transparent overlays (bit 2 colours the main streets as traffic).
     */
    static byte[] tile(int tileX, int tileY, int zoom, int layer)
    {
        BufferedImage img = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        long unit = 1L << zoom;
        long x0 = (long) tileX * 128 * unit, y0 = (long) tileY * 128 * unit;
        // Street spacing in map units: about 48 pixels whatever the zoom.
        long step = 48 * unit;
        if (layer == 1)
        {
            g.setColor(new Color(0xF2EFE9));
            g.fillRect(0, 0, 128, 128);
            for (long by = Math.floorDiv(y0, step); by * step < y0 + 128 * unit; by++)
            {
                for (long bx = Math.floorDiv(x0, step); bx * step < x0 + 128 * unit; bx++)
                {
                    long h = (bx * 31 + by * 17 + zoom) % 11;
                    if (h == 0 || h == 5)
                    {
                        g.setColor(h == 0 ? new Color(0xC8E6C0) : new Color(0xAAD3DF));
                        g.fillRect((int) ((bx * step - x0) / unit) + 4, (int) ((by * step - y0) / unit) + 4,
                                (int) (step / unit) - 8, (int) (step / unit) - 8);
                    }
                }
            }
        }
        for (long s = Math.floorDiv(x0, step) * step; s < x0 + 128 * unit; s += step)
        {
            boolean main = Math.floorMod(s / step, 4) == 0;
            line(g, layer, main, (int) ((s - x0) / unit), true);
        }
        for (long s = Math.floorDiv(y0, step) * step; s < y0 + 128 * unit; s += step)
        {
            boolean main = Math.floorMod(s / step, 4) == 0;
            line(g, layer, main, (int) ((s - y0) / unit), false);
        }
        g.dispose();
        return png(img);
    }

    /** A map view of w x h pixels whose top left corner is at map units (x0, y0): the tiles of the zoom laid side by side. */
    static byte[] view(int x0, int y0, int w, int h, int zoom)
    {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        int size = 128 << zoom;
        for (int ty = Math.floorDiv(y0, size); ty * size < y0 + h * (1 << zoom); ty++)
        {
            for (int tx = Math.floorDiv(x0, size); tx * size < x0 + w * (1 << zoom); tx++)
            {
                try
                {
                    g.drawImage(ImageIO.read(new java.io.ByteArrayInputStream(tile(tx, ty, zoom, 1))),
                            (tx * size - x0) >> zoom, (ty * size - y0) >> zoom, null);
                }
                catch (IOException e)
                {
                    throw new UncheckedIOException(e);
                }
            }
        }
        g.dispose();
        return png(img);
    }

    private static void line(Graphics2D g, int layer, boolean main, int at, boolean vertical)
    {
        if (layer == 1)
        {
            g.setColor(main ? new Color(0xF7C873) : Color.WHITE);
        }
        else if (layer == 2 && main)
        {
            g.setColor(new Color(0xE0, 0x40, 0x30, 0xC0));
        }
        else
        {
            return;
        }
        int w = main ? 6 : 3;
        if (vertical)
        {
            g.fillRect(at - w / 2, 0, w, 128);
        }
        else
        {
            g.fillRect(0, at - w / 2, 128, w);
        }
    }

    static byte[] png(BufferedImage img)
    {
        try
        {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            ImageIO.write(img, "png", buf);
            return buf.toByteArray();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }
}

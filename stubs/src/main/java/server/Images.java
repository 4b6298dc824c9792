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

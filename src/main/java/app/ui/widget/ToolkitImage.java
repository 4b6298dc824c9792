package app.ui.widget;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Image wrapper of the toolkit over an lcdui Image. Subclasses (FrameImage, ImageReference,
 * PaletteImage) pass null and override the accessors; a plain ToolkitImage works on its native image.
 */
public class ToolkitImage {
    /** The wrapped javax.microedition.lcdui.Image, or null for subclasses that hold no image. */
    protected Object nativeImage;

    protected ToolkitImage(Object nativeImage) {
        this.nativeImage = nativeImage;
    }

    // ---------------------------------------------------------------- factories

    /** Mutable image of the given size filled with argbFill (its alpha is ignored: lcdui mutable images are opaque). */
    public static ToolkitImage create(int width, int height, int argbFill) {
        Image img = Image.createImage(width, height);
        Graphics g = img.getGraphics();
        g.setColor(argbFill & 0xFFFFFF);
        g.fillRect(0, 0, width, height);
        return new ToolkitImage(img);
    }

    public static ToolkitImage createBlank(int width, int height, int argbFill) {
        return create(width, height, argbFill);
    }

    /** Decodes PNG (or other platform format) bytes. */
    public static ToolkitImage create(byte[] data, int offset, int length) {
        return new ToolkitImage(Image.createImage(data, offset, length));
    }

    public static ToolkitImage createImage(byte[] data, int offset, int length) {
        return create(data, offset, length);
    }

    public static ToolkitImage decode(byte[] data, int offset, int length) {
        return create(data, offset, length);
    }

    public static ToolkitImage decode(byte[] data) {
        return create(data, 0, data.length);
    }

    public static ToolkitImage fromBytes(byte[] data, int offset, int length) {
        return create(data, offset, length);
    }

    public static ToolkitImage createImage(InputStream in) throws IOException {
        return new ToolkitImage(Image.createImage(in));
    }

    public static ToolkitImage read(InputStream in) throws IOException {
        return createImage(in);
    }

    /** Immutable image from ARGB pixels, keeping their alpha. */
    public static ToolkitImage createRgbImage(int[] argb, int width, int height) {
        return new ToolkitImage(Image.createRGBImage(argb, width, height, true));
    }

    public static ToolkitImage createImage(int[] argb, int width, int height) {
        return createRgbImage(argb, width, height);
    }

    public static ToolkitImage fromPixels(int[] argb, int width, int height) {
        return createRgbImage(argb, width, height);
    }

    /** Loads an image from a resource path such as "/i/gui/button.png". */
    public static ToolkitImage loadImage(String resourcePath) throws IOException {
        InputStream in = ResourceLoader.defaultLoader.openStream(resourcePath);
        if (in == null) {
            throw new IOException(resourcePath);
        }
        try {
            return createImage(in);
        } finally {
            in.close();
        }
    }

    // ---------------------------------------------------------------- accessors

    public int getWidth() {
        return ((Image)nativeImage).getWidth();
    }

    public int getHeight() {
        return ((Image)nativeImage).getHeight();
    }

    public int getImageWidth() {
        return getWidth();
    }

    // Border slices are measured under these names: the top, bottom and centre slices by their
    // height (UiFactory.buildHeader/wrapCentered, SearchScreen, MyPlacesScreen), the left and right
    // slices by their width (UiFactory.wrapCentered).

    public int getSlot() {
        return getHeight();
    }

    public int getExtent() {
        return getHeight();
    }

    public int getPartHeight() {
        return getHeight();
    }

    public int getSize() {
        return getWidth();
    }

    public Object getNativeImage() {
        return nativeImage;
    }

    /** Draws this image with its top-left corner at x,y on the native graphics of g. */
    public void draw(Surface g, Object nativeGraphics, int x, int y) {
        ((Graphics)nativeGraphics).drawImage((Image)getNativeImage(), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Copies a w*h region starting at x,y as ARGB into buf from off, w values per row. */
    public void getRgb(int[] buf, int off, int x, int y, int w, int h) {
        ((Image)getNativeImage()).getRGB(buf, off, w, x, y, w, h);
    }

    public int[] getPixels() {
        int w = getWidth();
        int h = getHeight();
        int[] pixels = new int[w * h];
        getRgb(pixels, 0, 0, 0, w, h);
        return pixels;
    }

    public int[] getRGB() {
        return getPixels();
    }

    public boolean isMutable() {
        return ((Image)nativeImage).isMutable();
    }

    /** True when some pixel is not fully opaque. */
    public boolean hasAlpha() {
        int[] pixels = getPixels();
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] >>> 24) != 0xFF) {
                return true;
            }
        }
        return false;
    }

    /** New image transformed by an lcdui Sprite transform (TRANS_MIRROR, TRANS_ROT90, ...). */
    public ToolkitImage transform(int flags) {
        Image img = (Image)getNativeImage();
        return new ToolkitImage(Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(), flags));
    }

    /** New image turned clockwise by a multiple of 90 degrees. */
    public ToolkitImage rotate(int degrees) {
        switch (((degrees % 360) + 360) % 360) {
            case 90:
                return transform(Sprite.TRANS_ROT90);
            case 180:
                return transform(Sprite.TRANS_ROT180);
            case 270:
                return transform(Sprite.TRANS_ROT270);
            default:
                return this;
        }
    }

    /** Copy of this image with every pixel's alpha set to alpha (0 = transparent). */
    public ToolkitImage withAlpha(byte alpha) {
        int[] pixels = getPixels();
        int a = (alpha & 0xFF) << 24;
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (pixels[i] & 0xFFFFFF) | a;
        }
        return createRgbImage(pixels, getWidth(), getHeight());
    }

    /** Graphics of a mutable image. */
    public Surface getGraphics() {
        return new Surface(((Image)nativeImage).getGraphics());
    }

    /** Scales this image in place to width x height. */
    public void scale(int width, int height) {
        nativeImage = scaled(width, height).getNativeImage();
    }

    /** New image scaled (nearest neighbour) to width x height; this when the size matches. */
    public ToolkitImage scaled(int width, int height) {
        int srcW = getWidth();
        int srcH = getHeight();
        if (srcW == width && srcH == height) {
            return this;
        }
        int[] src = getPixels();
        int[] dst = new int[width * height];
        int xStep = (srcW << 16) / width;
        int yStep = (srcH << 16) / height;
        int sy = 0;
        for (int y = 0; y < height; y++) {
            int row = (sy >> 16) * srcW;
            int sx = 0;
            for (int x = 0; x < width; x++) {
                dst[y * width + x] = src[row + (sx >> 16)];
                sx += xStep;
            }
            sy += yStep;
        }
        return createRgbImage(dst, width, height);
    }

    public boolean isAnimated() {
        return false;
    }

    public int getId() {
        return hashCode();
    }
}

package app.ui.widget;

/**
 * Indexed-colour image: one byte per pixel indexing an ARGB palette. Drawn row by row through
 * Surface.drawRow, only the rows inside the vertical clip.
 */
public class PaletteImage extends ToolkitImage {
    /** Row buffer shared by all palette images (the UI thread draws one at a time). */
    protected static int[] rowBuffer;

    protected int[] palette;
    protected byte[] pixels;
    private int width;
    private int height;

    public PaletteImage(int width, int height, int[] palette, byte[] pixels) {
        super(null);
        this.width = width;
        this.height = height;
        this.palette = palette;
        this.pixels = pixels;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void draw(Surface g, Object target, int x, int y) {
        drawFrame(g, target, x, y);
    }

    /** Draws the base pixels with the top-left corner at destx,desty. */
    public void drawFrame(Surface g, Object target, int destx, int desty) {
        if (rowBuffer == null || rowBuffer.length < width) {
            rowBuffer = new int[width];
        }
        int clipTop = g.getClipY();
        int clipBottom = clipTop + g.getClipHeight();
        int y = 0;
        int endY = height;
        if (clipTop > desty) {
            y = clipTop - desty;
        }
        if (clipBottom < desty + height) {
            endY = clipBottom - desty;
        }
        for (; y < endY; y++) {
            int start = y * width;
            for (int x = 0; x < width; x++) {
                rowBuffer[x] = palette[pixels[start + x] & 255];
            }
            g.drawRow(rowBuffer, 0, destx, desty + y, width, 1, true);
        }
    }

    public void getRgb(int[] buf, int off, int x, int y, int w, int h) {
        for (int row = 0; row < h; row++) {
            int src = (y + row) * width + x;
            int dst = off + row * w;
            for (int col = 0; col < w; col++) {
                buf[dst + col] = palette[pixels[src + col] & 255];
            }
        }
    }

    public boolean isMutable() {
        return false;
    }

    public ToolkitImage transform(int flags) {
        return createRgbImage(getPixels(), width, height).transform(flags);
    }

    public Surface getGraphics() {
        throw new IllegalStateException("PaletteImage is immutable");
    }

    /**
     * Nearest-neighbour copy of src (this image's size) at targetWidth x targetHeight, stepping in
     * 16.16 fixed point from half a step.
     */
    protected byte[] resample(byte[] src, int targetWidth, int targetHeight) {
        byte[] dst = new byte[targetWidth * targetHeight];
        int xStep = (width << 16) / targetWidth;
        int yStep = (height << 16) / targetHeight;
        int sy = yStep / 2;
        for (int y = 0; y < targetHeight; y++) {
            int row = (sy >> 16) * width;
            int sx = xStep / 2;
            for (int x = 0; x < targetWidth; x++) {
                dst[y * targetWidth + x] = src[row + (sx >> 16)];
                sx += xStep;
            }
            sy += yStep;
        }
        return dst;
    }

    public ToolkitImage scaled(int targetWidth, int targetHeight) {
        if (targetWidth == width && targetHeight == height) {
            return this;
        }
        return new PaletteImage(targetWidth, targetHeight, palette, resample(pixels, targetWidth, targetHeight));
    }

    /** Resizes this image in place (the frames of subclasses follow). */
    public void resizeFrames(int targetWidth, int targetHeight) {
        pixels = resample(pixels, targetWidth, targetHeight);
        width = targetWidth;
        height = targetHeight;
    }

    public void scale(int targetWidth, int targetHeight) {
        resizeFrames(targetWidth, targetHeight);
    }
}

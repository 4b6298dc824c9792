package app.label;

import app.route.RouteWalker;
import app.tiles.path.PathBuilder;
import app.ui.widget.ToolkitImage;

/**
 * Draws route paths (map units) into a translucent map tile overlay. begin sets the tile size, the
 * zoom shift (map units per pixel = 1 << zoom) and the map point at the tile centre; setStyle
 * picks the car or pedestrian route style and the map units left out at the start and end of each
 * path.
 */
public final class PolyRenderer {
    private int[] pixels = new int[0];
    private int width;
    private int height;
    private int zoom;
    private int centerX;
    private int centerY;
    private int border;
    private boolean content;
    private int color;
    private int halfWidth;

    /** Starts a new, empty overlay of w x h pixels around (centerX, centerY). */
    public final void begin(int w, int h, int zoom, int centerX, int centerY, int border) {
        if (pixels.length < w * h) {
            pixels = new int[w * h];
        } else {
            for (int i = 0; i < w * h; i++) {
                pixels[i] = 0;
            }
        }
        this.width = w;
        this.height = h;
        this.zoom = zoom;
        this.centerX = centerX;
        this.centerY = centerY;
        this.border = border;
        this.content = false;
        setStyle(0, 0, 0);
    }

    /**
     * The route's colour, width and alpha: a route model's deviation, startOffset and endOffset,
     * which guidance sets (car, walk, or the alternatives' highlight colours).
     */
    public final void setStyle(int rgb, int w, int alpha) {
        this.color = (alpha <= 0 ? 0xFF : alpha & 0xFF) << 24 | rgb & 0xFFFFFF;
        this.halfWidth = (w <= 0 ? 4 : w) >> 1;
    }

    /** Draws a path; reverse walks it from its last point. */
    public final void addPath(PathBuilder path, boolean reverse) {
        if (path == null || path.count < 2) {
            return;
        }
        for (int k = 1; k < path.count; k++) {
            int a = reverse ? path.count - k : k - 1;
            int b = reverse ? path.count - k - 1 : k;
            drawStep(toPixelX(path.xs[a]), toPixelY(path.ys[a]), toPixelX(path.xs[b]), toPixelY(path.ys[b]));
        }
    }

    private int toPixelX(int mapX) {
        return (mapX - centerX >> zoom) + (width >> 1);
    }

    private int toPixelY(int mapY) {
        return (mapY - centerY >> zoom) + (height >> 1);
    }

    /** Paints every pixel within half the line width of the step. */
    private void drawStep(int x0, int y0, int x1, int y1) {
        int r = halfWidth;
        int minX = Math.max(Math.min(x0, x1) - r, -border);
        int maxX = Math.min(Math.max(x0, x1) + r, width - 1 + border);
        int minY = Math.max(Math.min(y0, y1) - r, -border);
        int maxY = Math.min(Math.max(y0, y1) + r, height - 1 + border);
        int limit = r * r;
        for (int y = Math.max(minY, 0); y <= maxY && y < height; y++) {
            for (int x = Math.max(minX, 0); x <= maxX && x < width; x++) {
                if (RouteWalker.segmentDistance(x, y, x0, y0, x1, y1) <= limit) {
                    pixels[y * width + x] = color;
                    content = true;
                }
            }
        }
    }

    public final boolean hasContent() {
        return content;
    }

    /** The overlay drawn since begin; the tile is done, the next one starts with begin. */
    public final ToolkitImage getImage() {
        int[] argb = new int[width * height];
        System.arraycopy(pixels, 0, argb, 0, argb.length);
        content = false;
        return ToolkitImage.createRgbImage(argb, width, height);
    }

    /** Forgets the overlay, so the next tile starts with begin. */
    public final void clear() {
        content = false;
    }
}

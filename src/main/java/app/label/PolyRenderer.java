package app.label;

import app.route.RouteWalker;
import app.tiles.path.PathBuilder;
import app.ui.widget.Image2;
import inca.connection.RouteModel;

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
    private int skipStart;
    private int skipEnd;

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

    /** deviation != 0 draws the pedestrian style. */
    public final void setStyle(int deviation, int startOffset, int endOffset) {
        int alpha = deviation != 0 ? RouteModel.routePedAlpha : RouteModel.routeAlpha;
        int rgb = deviation != 0 ? RouteModel.routePedColor : RouteModel.routeColor;
        int w = deviation != 0 ? RouteModel.routePedWidth : RouteModel.routeWidth;
        this.color = (alpha <= 0 ? 0xFF : alpha & 0xFF) << 24 | rgb & 0xFFFFFF;
        this.halfWidth = (w <= 0 ? 4 : w) >> 1;
        this.skipStart = startOffset > 0 ? startOffset : 0;
        this.skipEnd = endOffset > 0 ? endOffset : 0;
    }

    /** Draws a path; reverse walks it from its last point. */
    public final void addPath(PathBuilder path, boolean reverse) {
        if (path == null || path.count < 2) {
            return;
        }
        int length = 0;
        for (int i = 1; i < path.count; i++) {
            length += RouteWalker.distance(path.xs[i - 1], path.ys[i - 1], path.xs[i], path.ys[i]);
        }
        int from = skipStart;
        int to = length - skipEnd;
        int walked = 0;
        for (int k = 1; k < path.count && walked < to; k++) {
            int a = reverse ? path.count - k : k - 1;
            int b = reverse ? path.count - k - 1 : k;
            int x0 = path.xs[a];
            int y0 = path.ys[a];
            int x1 = path.xs[b];
            int y1 = path.ys[b];
            int d = RouteWalker.distance(x0, y0, x1, y1);
            if (d > 0 && walked + d > from) {
                // cut the step to the drawn part of the path
                int s = from > walked ? from - walked : 0;
                int e = to < walked + d ? to - walked : d;
                int sx = x0 + (x1 - x0) * s / d;
                int sy = y0 + (y1 - y0) * s / d;
                int ex = x0 + (x1 - x0) * e / d;
                int ey = y0 + (y1 - y0) * e / d;
                drawStep(toPixelX(sx), toPixelY(sy), toPixelX(ex), toPixelY(ey));
            }
            walked += d;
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
    public final Image2 getImage() {
        int[] argb = new int[width * height];
        System.arraycopy(pixels, 0, argb, 0, argb.length);
        content = false;
        return Image2.createRgbImage(argb, width, height);
    }

    /** Forgets the overlay, so the next tile starts with begin. */
    public final void clear() {
        content = false;
    }
}

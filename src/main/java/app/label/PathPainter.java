package app.label;

import app.ui.widget.Surface;

/**
 * Draws into the slide map surface: filled, framed polygons (label boxes, the vehicle marker) and
 * wide polylines (roads). Polylines are collected point by point with line() and drawn by flush().
 */
final class PathPainter {
    private Surface canvas;
    private int[] xs = new int[16];
    private int[] ys = new int[16];
    private int count;
    // polygon style
    private int fill;
    private int frame;
    private int alpha = 255;
    // road style
    private int roadFill;
    private int roadBorder;
    private int roadWidth = 3;
    private boolean road;

    final void setTarget(Surface canvas) {
        this.canvas = canvas;
    }

    /** Fill, frame colour and fill opacity (0-255) of the polygons that follow. */
    final void setLabelStyle(int fill, int frame, int alpha) {
        this.fill = fill;
        this.frame = frame;
        this.alpha = alpha;
    }

    /** Fill, border colour and width of the roads that follow. */
    final void setRoadStyle(int fill, int border, int width) {
        this.roadFill = fill;
        this.roadBorder = border;
        this.roadWidth = width < 1 ? 1 : width;
    }

    /** Starts a new shape of up to capacity points: a road when road is set, else a polygon. */
    final void begin(int capacity, boolean road) {
        if (xs.length < capacity) {
            xs = new int[capacity];
            ys = new int[capacity];
        }
        this.count = 0;
        this.road = road;
    }

    final void addPoint(int x, int y) {
        if (count == xs.length) {
            int[] nx = new int[count * 2];
            int[] ny = new int[count * 2];
            System.arraycopy(xs, 0, nx, 0, count);
            System.arraycopy(ys, 0, ny, 0, count);
            xs = nx;
            ys = ny;
        }
        xs[count] = x;
        ys[count] = y;
        count++;
    }

    /** Fills and frames the polygon of the points added since begin. */
    final void draw() {
        if (canvas == null || count < 3) {
            count = 0;
            return;
        }
        fillPolygon(xs, ys, count, fill, alpha);
        canvas.setColor(frame);
        for (int i = 0; i < count; i++) {
            int j = i + 1 == count ? 0 : i + 1;
            canvas.drawLine(xs[i], ys[i], xs[j], ys[j]);
        }
        count = 0;
    }

    /** true when (x, y) does not continue the road run collected so far (or none is open). */
    final boolean needsBreak(int x, int y) {
        return count == 0 || xs[count - 1] != x || ys[count - 1] != y;
    }

    /** Adds a road point; the last point of a path draws the run. */
    final void line(int x, int y, boolean last) {
        road = true;
        addPoint(x, y);
        if (last) {
            flush();
        }
    }

    /** Draws the collected road run, border first, and starts a new one. */
    final void flush() {
        if (canvas != null && road && count > 1) {
            drawRun(roadWidth + 2, roadBorder);
            drawRun(roadWidth, roadFill);
        }
        count = 0;
    }

    private void drawRun(int width, int color) {
        int[] qx = new int[4];
        int[] qy = new int[4];
        int half = width >> 1;
        for (int i = 1; i < count; i++) {
            int dx = xs[i] - xs[i - 1];
            int dy = ys[i] - ys[i - 1];
            int length = (int) Math.sqrt((double) dx * dx + (double) dy * dy);
            if (length == 0) {
                continue;
            }
            // normal of the step, half the width long
            int nx = -dy * half / length;
            int ny = dx * half / length;
            if (nx == 0 && ny == 0) {
                ny = half;
            }
            qx[0] = xs[i - 1] + nx;
            qy[0] = ys[i - 1] + ny;
            qx[1] = xs[i] + nx;
            qy[1] = ys[i] + ny;
            qx[2] = xs[i] - nx;
            qy[2] = ys[i] - ny;
            qx[3] = xs[i - 1] - nx;
            qy[3] = ys[i - 1] - ny;
            fillPolygon(qx, qy, 4, color, 255);
            // round the joints
            canvas.setColor(color);
            canvas.fillRect(xs[i] - half, ys[i] - half, half << 1 | 1, half << 1 | 1);
        }
    }

    /** Even-odd scanline fill, one row at a time. */
    private void fillPolygon(int[] px, int[] py, int n, int color, int opacity) {
        int minY = py[0];
        int maxY = py[0];
        for (int i = 1; i < n; i++) {
            if (py[i] < minY) {
                minY = py[i];
            }
            if (py[i] > maxY) {
                maxY = py[i];
            }
        }
        int clipTop = canvas.getClipY();
        int clipBottom = clipTop + canvas.getClipHeight();
        if (minY < clipTop) {
            minY = clipTop;
        }
        if (maxY >= clipBottom) {
            maxY = clipBottom - 1;
        }
        canvas.setColor(color);
        int[] cross = new int[n];
        for (int row = minY; row <= maxY; row++) {
            int found = 0;
            for (int i = 0; i < n; i++) {
                int j = i + 1 == n ? 0 : i + 1;
                int y0 = py[i];
                int y1 = py[j];
                if (y0 == y1 || row < Math.min(y0, y1) || row >= Math.max(y0, y1)) {
                    continue;
                }
                cross[found++] = px[i] + (int) ((long) (row - y0) * (px[j] - px[i]) / (y1 - y0));
            }
            // sort the few crossings
            for (int i = 1; i < found; i++) {
                int v = cross[i];
                int k = i - 1;
                while (k >= 0 && cross[k] > v) {
                    cross[k + 1] = cross[k];
                    k--;
                }
                cross[k + 1] = v;
            }
            for (int i = 0; i + 1 < found; i += 2) {
                int w = cross[i + 1] - cross[i] + 1;
                if (opacity >= 255) {
                    canvas.fillRect(cross[i], row, w, 1);
                } else {
                    canvas.fillAlpha(cross[i], row, w, 1, (byte) opacity);
                }
            }
        }
    }
}

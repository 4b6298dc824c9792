package app.label;

/**
 * Walks the points of a path through the view: each step is clipped to the visible ground in flat
 * coordinates and mapped to the screen. After visit, x/y and px/py hold the visible part of the
 * step (unless isClipped) and finish returns the number of visible steps.
 */
final class PathWalker {
    private final LabelCanvas view;
    int x;
    int y;
    int px;
    int py;
    private int lastX;
    private int lastY;
    private boolean clipped = true;
    private int visible;

    PathWalker(LabelCanvas view) {
        this.view = view;
    }

    /** Next map point; step is false for the first point of a path. */
    final void visit(int mapX, int mapY, boolean step) {
        view.project(mapX, mapY, true);
        int fx = view.x;
        int fy = view.y;
        clipped = true;
        if (step) {
            clip(lastX, lastY, fx, fy);
        }
        lastX = fx;
        lastY = fy;
    }

    final boolean isClipped() {
        return clipped;
    }

    /** Number of visible steps since the last finish. */
    final int finish() {
        int n = visible;
        visible = 0;
        clipped = true;
        return n;
    }

    /** Liang-Barsky clip of the flat step to the ground area ahead of and around the vehicle. */
    private void clip(int x0, int y0, int x1, int y1) {
        int w = view.getWidth();
        int h = view.getHeight();
        int minX = -w;
        int maxX = w << 1;
        int minY = view.bottom - (h << 2);
        int maxY = view.bottom;
        int dx = x1 - x0;
        int dy = y1 - y0;
        // parameters scaled by 1024
        int t0 = 0;
        int t1 = 1024;
        int[] p = {-dx, dx, -dy, dy};
        int[] q = {x0 - minX, maxX - x0, y0 - minY, maxY - y0};
        for (int i = 0; i < 4; i++) {
            if (p[i] == 0) {
                if (q[i] < 0) {
                    return;
                }
            } else {
                int t = (int) ((long) q[i] * 1024 / p[i]);
                if (p[i] < 0) {
                    if (t > t1) {
                        return;
                    }
                    if (t > t0) {
                        t0 = t;
                    }
                } else {
                    if (t < t0) {
                        return;
                    }
                    if (t < t1) {
                        t1 = t;
                    }
                }
            }
        }
        view.toScreen(x0 + (int) ((long) dx * t0 >> 10), y0 + (int) ((long) dy * t0 >> 10));
        x = view.x;
        y = view.y;
        view.toScreen(x0 + (int) ((long) dx * t1 >> 10), y0 + (int) ((long) dy * t1 >> 10));
        px = view.x;
        py = view.y;
        clipped = false;
        visible++;
    }
}

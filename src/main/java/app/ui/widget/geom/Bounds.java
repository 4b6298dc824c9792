package app.ui.widget.geom;

/**
 * Rectangle (x, y, width, height) of the toolkit. Minimal part of the geometry types; the rest of
 * the geometry belongs to the widget structure.
 */
public class Bounds {
    private int x;
    private int y;
    private int width;
    private int height;

    public Bounds() {
    }

    public Bounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** Rectangle at x,y with the given size. */
    public Bounds(int x, int y, Dimension size) {
        this(x, y, size.getWidth(), size.getHeight());
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The bottom edge: y plus height. */
    public int getExtent() {
        return y + height;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /** True when rectangle 1 and rectangle 2 share at least one pixel. */
    public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }
}

package app.label;

import app.core.io.Session;
import app.lookup.FixedMath;
import app.map.slide.MapListener;
import app.map.slide.SlideMapStyle;
import app.route.RouteSink;
import app.ui.widget.Surface;

/**
 * View of the slide map: turns map units into screen pixels. The map is turned so that the heading
 * points up and scaled around the vehicle, which sits low in the middle of the view ("flat"
 * coordinates); mapPoint then lays the flat picture back towards a horizon (perspective). Results
 * are reported through x and y.
 */
abstract class LabelCanvas {
    MapLabelView owner;
    RouteSink textSource;
    Session dataSource;
    LabelSurface surface;
    SlideMapStyle style;
    /** 0 idle, 1 rendering, 2 rendered. */
    int state;
    /** Horizon (first row of the ground) and last row of the view. */
    int top;
    int bottom;
    int right;
    /** Output of project, mapPoint and sideOf. */
    int x;
    int y;
    /** Perspective on: flat points are mapped towards the horizon. */
    boolean clampToBounds = true;

    int width;
    int height;
    /** Vehicle in flat coordinates. */
    int anchorX;
    int anchorY;
    /** View centre in map units and heading in degrees. */
    int centerX;
    int centerY;
    int heading;
    /** Pixels per map unit * 1024. */
    int scale = 1024;
    /** Vertical shift of the horizon set through clampOffset. */
    int offset;
    private int cos = 100000000;
    private int sin;

    LabelCanvas(int width, int height) {
        resize(width, height);
    }

    /** Lays out the view for the current size and offset. */
    void setup() {
        right = width;
        bottom = height;
        anchorX = width >> 1;
        anchorY = height * 3 / 4;
        top = height / 4 + offset;
        if (top < 0) {
            top = 0;
        }
        if (top > anchorY - 10) {
            top = anchorY - 10;
        }
    }

    void resize(int width, int height) {
        this.width = width;
        this.height = height;
        setup();
    }

    final int getWidth() {
        return width;
    }

    final int getHeight() {
        return height;
    }

    /**
     * Clamps a horizon shift to a quarter of the height each way (an eighth with smoothing, which
     * keeps more ground in view) and applies it.
     */
    final int clampOffset(boolean smoothing, int value) {
        int limit = smoothing ? height >> 3 : height >> 2;
        if (value > limit) {
            value = limit;
        }
        if (value < -limit) {
            value = -limit;
        }
        offset = value;
        setup();
        return value;
    }

    /** Centres the view on a map point with the heading up. */
    final void setView(int centerX, int centerY, int heading, int scale) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.heading = heading;
        this.scale = scale;
        // FixedMath.sin evaluates the cosine and FixedMath.cos the sine
        cos = FixedMath.sin(heading * 1000000);
        sin = FixedMath.cos(heading * 1000000);
    }

    /** Map point to flat coordinates, or to the screen when flat is false. */
    final void project(int mapX, int mapY, boolean flat) {
        long dx = mapX - centerX;
        long dy = mapY - centerY;
        long rx = (dx * cos + dy * sin) / 100000000L;
        long ry = (dy * cos - dx * sin) / 100000000L;
        x = anchorX + (int) (rx * scale >> 10);
        y = anchorY + (int) (ry * scale >> 10);
        if (!flat && clampToBounds) {
            mapPoint(x, y);
        }
    }

    /** Flat point to the screen: points further ahead move towards the horizon. */
    final void mapPoint(int flatX, int flatY) {
        int focal = height;
        int depth = bottom - flatY;
        if (depth < -(focal >> 1)) {
            depth = -(focal >> 1);
        }
        int ground = bottom - top;
        x = anchorX + (int) ((long) (flatX - anchorX) * focal / (focal + depth));
        y = top + (int) ((long) ground * focal / (focal + depth));
    }

    /** Flat point to the screen when the perspective is on, else unchanged. */
    final void toScreen(int flatX, int flatY) {
        if (clampToBounds) {
            mapPoint(flatX, flatY);
        } else {
            x = flatX;
            y = flatY;
        }
    }

    /**
     * Side of a road (map direction dirX, dirY) to put its label on, with the label offset in x and
     * y: 0 above and 1 below a road that runs across the view, 2 left and 3 right of one that runs
     * along it. spacing is the distance from the road, minor the shift along it.
     */
    final int sideOf(int dirX, int dirY, int spacing, int minor) {
        long rx = ((long) dirX * cos + (long) dirY * sin) / 100000000L;
        long ry = ((long) dirY * cos - (long) dirX * sin) / 100000000L;
        int quadrant;
        if (Math.abs(ry) >= Math.abs(rx)) {
            // along the view: beside the road, on the side its left normal points to
            boolean left = ry < 0;
            quadrant = left ? 2 : 3;
            x = left ? -spacing : spacing;
            y = ry < 0 ? -minor : minor;
        } else {
            boolean above = rx > 0;
            quadrant = above ? 0 : 1;
            x = rx < 0 ? -minor : minor;
            y = above ? -(spacing >> 1) : spacing >> 1;
        }
        return quadrant;
    }

    abstract void configure(boolean perspective, boolean showLabels);

    abstract void stop();

    abstract void setShowIcons(boolean day);

    abstract void setOverlay(MapListener overlay);

    abstract void invalidate();

    abstract void dispose();

    abstract void draw(Surface canvas, int x, int y);
}

/*
 * Records a movement trail as packed x/y ints derived from encoded latitude and longitude. Points
 * are stored in blocks of 128, and each block keeps a BoundingBox of its points. addLocation drops
 * fixes that are too close to the previous point, fills medium gaps with evenly spaced points and
 * appends far jumps as a single point. The static arrays hold 15 progressively faded versions of
 * two breadcrumb images. TrailPointIterator reads the stored blocks backwards, starting from the
 * newest point.
 */
package inca.navigation;

import app.core.cell.CellInfo;
import app.lookup.BitmapCache;
import app.route.RouteWalker;
import app.tiles.path.BoundingBox;
import app.ui.widget.ToolkitImage;

import java.util.Vector;

public final class BreadcrumbTrail {
    /**
     * Each element is an int[128] block. The sign bit of a stored x marks a break point.
     */
    Vector xs;
    Vector ys;
    private Vector extras;
    int size;
    private int lastX;
    private int lastY;
    /**
     * The last encoded position, set on every accepted fix. It starts at Long.MIN_VALUE.
     */
    private long lastPosition;
    /**
     * Shared by all instances and rebuilt each time a trail is constructed. Index 0 is the unfaded
     * image.
     */
    public static ToolkitImage[] breadcrumbImages = null;
    public static ToolkitImage[] breadcrumbImagesAlt = null;

    public BreadcrumbTrail() {
        this.lastPosition = Long.MIN_VALUE;
        loadImages();
        this.reset();
    }

    public final void reset() {
        this.xs = new Vector();
        this.ys = new Vector();
        this.extras = new Vector();
        this.size = 0;
        this.lastX = -1;
        this.lastY = -1;
    }

    /**
     * Each step fades the pixel array in place and snapshots it. Step 1 multiplies alpha by 96
     * percent, and step 2 multiplies that result by 92 percent, so an alpha of 255 becomes 244 and
     * then 224.
     */
    private static void loadImages() {
        breadcrumbImages = new ToolkitImage[15];
        breadcrumbImagesAlt = new ToolkitImage[15];
        breadcrumbImages[0] = BitmapCache.loadBitmap("/i/map/breadcrumb.png");
        breadcrumbImagesAlt[0] = BitmapCache.loadBitmap("/i/map/breadcrumb2.png");
        int[] pixels = breadcrumbImages[0].getPixels();
        int[] altPixels = breadcrumbImagesAlt[0].getPixels();

        // each step fades the already faded pixels a bit further
        for(int i = 1; i < 15; ++i) {
            fadeAlpha(pixels, i * -4);
            breadcrumbImages[i] = ToolkitImage.fromPixels(pixels, breadcrumbImages[0].getWidth(), breadcrumbImages[0].getHeight());
            fadeAlpha(altPixels, i * -4);
            breadcrumbImagesAlt[i] = ToolkitImage.fromPixels(altPixels, breadcrumbImagesAlt[0].getWidth(), breadcrumbImagesAlt[0].getHeight());
        }

    }

    private static final void fadeAlpha(int[] pixels, int percentDelta) {
        int percent = percentDelta + 100;

        for(int i = pixels.length - 1; i >= 0; --i) {
            // Integer math truncates, and masking with 16777215 keeps the RGB bits while the new
            // alpha replaces the top byte.
            int alpha = (pixels[i] >>> 24) * percent / 100;
            pixels[i] = (pixels[i] & 16777215) + ((alpha & 255) << 24);
        }

    }

    public final boolean hasPoints() {
        return this.size > 0;
    }

    /**
     * Slot = index >> 7 picks the block and index & 127 the position, so point 130 lands in block
     * 1 at slot 2. A new block is added each time size reaches a multiple of 128.
     */
    private void appendPoint(int x, int y, boolean breakPoint) {
        int index = this.size;
        // points are kept in blocks of 128
        int block = index >> 7;
        if (block >= this.xs.size()) {
            this.xs.addElement(new int[128]);
            this.ys.addElement(new int[128]);
            this.extras.addElement(new BoundingBox());
        }

        // the sign bit of x marks a break point
        int storedX = breakPoint ? x | -2147483648 : x;

        ((int[])this.xs.elementAt(block))[index & 127] = storedX;
        ((int[])this.ys.elementAt(block))[index & 127] = y;
        ((BoundingBox)this.extras.elementAt(block)).include(x, y);
        ++this.size;
        this.lastX = x;
        this.lastY = y;
    }

    public final void addLocation(CellInfo cell, boolean breakPoint) {
        // Only cells with state 1 are recorded, and any other cell is ignored, along with null.
        if (cell != null && cell.state == 1) {
            this.lastPosition = RouteWalker.encodeGeo(cell.latitude, cell.longitude);
            int x = RouteWalker.highWord(this.lastPosition);
            // The low 32 bits of the encoded position give y, and highWord gives x.
            int y = (int)this.lastPosition;
            if (this.size == 0) {
                this.appendPoint(x, y, breakPoint);
            } else {
                int dx = x - this.lastX;
                int dy = y - this.lastY;
                int distanceSquared;
                // A move of more than 100 units (squared distance above 10000) is stored as one
                // point with no fill. A move under 24 units is dropped, and because lastX and
                // lastY stay put, small moves add up until they reach 24.
                if ((distanceSquared = dx * dx + dy * dy) > 10000) {
                    this.appendPoint(x, y, breakPoint);
                } else if (distanceSquared >= 576) {
                    // fill the gap with points 24 units apart
                    double distance = Math.sqrt((double)distanceSquared);
                    // For example, dx = 60 and dy = 0 give a distance of 60, stepX = 24, stepY = 0
                    // and steps = 60 / 24 = 2. Points land at +24 and +48, and the final 12 units
                    // wait for a later fix.
                    int stepX = (int)((double)(dx * 24) / distance);
                    int stepY = (int)((double)(dy * 24) / distance);
                    int steps = 0;
                    // Dividing by the larger step component keeps the divisor non-zero and the
                    // count meaningful.
                    if (stepX != 0 && Math.abs(stepX) >= Math.abs(stepY)) {
                        steps = Math.abs(dx / stepX);
                    } else if (stepY != 0) {
                        steps = Math.abs(dy / stepY);
                    }

                    while(steps > 0) {
                        // appendPoint moves lastX and lastY, so each filled point is offset from
                        // the one just added.
                        this.appendPoint(this.lastX + stepX, this.lastY + stepY, breakPoint);
                        --steps;
                    }

                }
            }
        }
    }

    /**
     * level sets the stride as 2 to the power level, and limit caps how many points are returned.
     */
    public final TrailPointIterator iterator(int level, int limit) {
        return new TrailPointIterator(this, level, limit);
    }
}

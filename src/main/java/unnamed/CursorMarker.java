package unnamed;

/**
 * Where the map draws its route cursor image (MapView.backImage): the map point on the route
 * (anchor), the direction of the route there (tip, scaled to a length of 100), the image size,
 * flags (0x80: offset to the right of the route) and, once placed, the screen point.
 */
final class CursorMarker {
    int imageWidth;
    int imageHeight;
    int anchorX;
    int anchorY;
    int tipX;
    int tipY;
    int flags;
    int screenX;
    int screenY;
    boolean visible;
    private final PathWalker walk = new PathWalker();

    final void clear() {
        flags = 0;
        visible = false;
    }

    /**
     * Puts the cursor offset map units along the link (length units long) whose points line
     * holds; the link's sign gives the direction of travel.
     */
    final void place(int offset, int length, int link, RouteLine line) {
        walk.set(offset, length, link, line);
        anchorX = walk.x;
        anchorY = walk.y;
        tipX = walk.stepX;
        tipY = walk.stepY;
    }

    final void setScreen(int x, int y) {
        screenX = x;
        screenY = y;
        visible = true;
    }
}

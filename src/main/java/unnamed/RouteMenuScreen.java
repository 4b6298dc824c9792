package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Screen 400 of the screen factory (GameSettings): the guidance map, the route calculator's slot 400 (Cursor) that
 * the navigator shows when guidance starts and moves with the position. It draws the navigator's map (the
 * calculator's MapController), which is made at the size the calculator holds (startValue, endValue). Its commands
 * are the canvas's Menu (right soft key) and Back, as the other map screens' (499, 500): both leave the map.
 */
public final class RouteMenuScreen extends Widget {

    private final ScreenContext handler;

    public RouteMenuScreen(int id, ScreenContext handler) {
        super(id, null);
        this.handler = handler;
        ((RouteCalculator) handler).startValue = this.owner.getWidth();
        ((RouteCalculator) handler).endValue = this.owner.getHeight() - this.owner.getNavHeight();
        this.addCommand(6);
        this.addCommand(0);
    }

    protected void paintContent(Graphics g) {
        MapController map = ((RouteCalculator) this.handler).waiting;
        if (map != null) {
            map.paint(g, 0, 0);
        }
    }
}

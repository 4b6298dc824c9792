package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Screen 400 of the screen factory (GameSettings): the guidance map, the route calculator's slot 400 (Cursor) that
 * the navigator shows when guidance starts and moves with the position. A guidance screen as the arrow screen 401
 * (GuidanceScreen, whose keys leave key 6 to screen 400): it draws the navigator's map (the calculator's
 * MapController, made at the size the calculator holds: startValue, endValue) and over it the navigator's guidance
 * state (navData): the next maneuver's box (its icon, the distance to it), the instruction over the map and the
 * street under it; off the route the arrow to the road, a message in its box. Its options are the guidance items
 * (GuidanceScreen.initItems), the canvas's Menu (right soft key) leaves it.
 */
public final class RouteMenuScreen extends GuidanceScreen {

    private final ScreenContext handler;

    public RouteMenuScreen(int id, ScreenContext handler) {
        super(id, handler);
        this.handler = handler;
        this.gameContext.startValue = this.owner.getWidth();
        this.gameContext.endValue = this.owner.getHeight() - this.owner.getNavHeight();
        this.addCommand(6);
        this.initItems();
    }

    protected void onShow() {
        // the instruction, then the street, over the map (the map's height: the area the screen shows)
        this.lineIndex = 1;
        this.bottomY = this.gameContext.endValue;
        this.textY = this.font.lineHeight + 4;
        this.layout = new LayoutBox(0, this.textY + this.textFont.lineHeight + 4, this.width - 1, this.bottomY, 2);
        this.maxX = this.width - 6;
        this.iconX = 3;
        this.dataY = this.width - 6;
        this.textX = this.width / 2;
        this.initLayout();
        this.updateItems();
    }

    protected void buildItems() {
        synchronized (this.navData) {
            this.mode = this.navData.getType();
            this.updateFrame(65535);
        }
    }

    /** The distance to the next maneuver: to the end of the link that ends at it (the route plan's point step ahead). */
    protected void updateView(int flags) {
        int at = this.session.snapshot.frame;
        int left = -1;
        RoutePlan plan = this.session.routeList;
        for (int i = 0; i < plan.stepCount && left < 0; i++) {
            if (plan.steps[i].kind == 8 && plan.steps[i].latest >= at) {
                left = plan.steps[i].latest - at;
            }
        }
        if (left < 0 || this.session.mode == 5) {
            this.labelText = this.valueText = new char[0];
        } else {
            this.labelText = TextUtil.formatDistance(StoredSettings.isMetric(), left, (byte) 0, '\u0000', false);
            this.valueText = TextUtil.formatDistanceUnit(StoredSettings.isMetric(), left < 990 ? left : left + 50, (byte) 1); // the number's unit: km from 990 m
        }
    }

    protected void paintGuidance(Graphics g) {
        MapController map = this.gameContext.waiting;
        if (map != null) {
            map.paint(g, 0, 0);
        }
        if (this.mode == 1 || this.mode == 2) {
            this.paintArrow(g, this.mode == 2);
        } else if (this.mode == 3) {
            this.paintBackground(g);
        } else {
            g.setColor(this.screenBackground);
            g.fillRect(0, 0, this.width, this.layout.top);
            this.paintHeading(g, this.screenForeground);
            this.paintInfoPanel(g);
            this.paintItems(g);
        }
        this.paintOverlay(g);
        this.paintTitlePanel(g);
    }

    /** The canvas's Menu leaves the map for the screen before it (the planner). */
    protected void afterCommand() {
        if (this.client.getCurrentScreen() == this) {
            this.client.goBack();
        }
    }
}

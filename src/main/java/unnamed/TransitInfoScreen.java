package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Screen 403 of the screen factory (GameSettings): Stop route of the guidance options (key 2), one of the route
 * calculator's route screens, its handler the route data controller (Cursor). It asks first: Yes goes back to the
 * route planner and stops guidance as the navigator's forced stop does (RouteNavigator: the route reset, the planner
 * shown), No goes back to guidance.
 */
public final class TransitInfoScreen extends ScrollableList {

    private final Cursor handler;
    private TextLayout question;
    private MenuItem yes;

    public TransitInfoScreen(int id, ScreenContext handler) {
        super(id, Strings.get(401));
        this.handler = (Cursor) handler;
    }

    public final void initLayout() {
        super.initLayout();
        this.question = TextUtil.wrapResource(62, AppSettings.primaryIcon, 3, this.screenWidth - 18 - 12);
        this.yes = new MenuItem((short) 360, 9);
        super.addCommand(this.yes);
        super.addCommand(new MenuItem((short) 362, -1, -15));
    }

    public final void handleButton(MenuItem item) {
        if (item == this.yes) {
            this.client.returnTo(300);
            this.handler.listener.pendingUpdate = true;
        }
    }

    protected final void paintContent(Graphics g) {
        int y = 6;
        if (super.beginPaint(g)) {
            g.setColor(this.textColor);
            y = this.drawRows(this.question, AppSettings.primaryIcon, 6, y, 0, true);
        }
        super.paintItems(g, y);
    }
}

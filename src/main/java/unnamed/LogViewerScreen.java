package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen 404 of the screen factory (GameSettings): the route steps of the guidance options (Route steps, key 5),
 * one of the route calculator's route screens (Cursor). Its handler, the route step worker (RouteWorker), builds the
 * steps from the position on, one maneuver at a time, and hands each to this screen (handleEnd): a row with the
 * maneuver's icon and instruction. Close goes back to guidance.
 */
public final class LogViewerScreen extends ScrollableList {

    private final RouteWorker handler;
    private TextLayout[] rows = new TextLayout[8];
    private Image[] images = new Image[8];
    private int count;

    public LogViewerScreen(int id, ScreenContext handler) {
        super(id, Strings.get(403));
        this.handler = (RouteWorker) handler;
    }

    public final void initLayout() {
        super.initLayout();
        super.addCommand(5);
    }

    /** The steps are built anew each time the screen is shown. */
    protected final void onShow() {
        super.onShow();
        this.count = 0;
        this.handler.setListener(this);
        this.handler.stop();
        this.handler.start();
    }

    /**
     * The worker's news (its flags): 2 it begins (the list empties and the steps are computed), 4 a step in
     * stepInfo, 8 the last one.
     */
    public final synchronized void handleEnd() {
        RouteWorker worker = this.handler;
        if ((worker.flags & 2) != 0) {
            this.count = 0;
            worker.useCache = true;
        }
        if ((worker.flags & 4) != 0 && worker.stepInfo.title != null) {
            if (this.count == this.rows.length) {
                TextLayout[] rows = new TextLayout[this.count * 2];
                Image[] images = new Image[this.count * 2];
                System.arraycopy(this.rows, 0, rows, 0, this.count);
                System.arraycopy(this.images, 0, images, 0, this.count);
                this.rows = rows;
                this.images = images;
            }
            this.images[this.count] = worker.loadImage(worker.stepInfo);
            this.rows[this.count] = new TextLayout();
            this.rows[this.count].setText(worker.stepInfo.title);
            TextUtil.layoutText(this.rows[this.count], AppSettings.quinaryIcon, 20, this.screenWidth - 30 - this.images[this.count].getWidth());
            this.count++;
        }
        this.repaintPage();
    }

    protected final synchronized void paintContent(Graphics g) {
        int y = 0;
        if (super.beginPaint(g)) {
            g.setColor(this.textColor);
            for (int i = 0; i < this.count; ++i) {
                g.drawImage(this.images[i], 6, y + 3, 20);
                int end = super.drawRowsAt(this.rows[i], AppSettings.quinaryIcon, 12 + this.images[i].getWidth(), y + 3, 0);
                y = Math.max(end, y + 3 + this.images[i].getHeight());
            }
        }
        super.paintItems(g, y);
    }
}

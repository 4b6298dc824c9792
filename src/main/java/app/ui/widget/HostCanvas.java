package app.ui.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The lcdui Canvas the toolkit shows full screen: paints the current screen through a Surface and
 * hands key, pointer and size events to the Toolkit.
 */
public class HostCanvas extends Canvas {
    private final Toolkit toolkit;
    private final Surface surface = new Surface(null);
    private int lastWidth;
    private int lastHeight;

    HostCanvas(Toolkit toolkit) {
        this.toolkit = toolkit;
        setFullScreenMode(true);
        lastWidth = getWidth();
        lastHeight = getHeight();
    }

    protected void paint(Graphics g) {
        surface.setTarget(g);
        toolkit.paint(surface);
    }

    /** Lays the current screen out again for the current size and repaints. */
    public void relayout() {
        toolkit.sizeChanged(lastWidth, lastHeight);
    }

    protected void sizeChanged(int w, int h) {
        int oldWidth = lastWidth;
        int oldHeight = lastHeight;
        lastWidth = w;
        lastHeight = h;
        toolkit.sizeChanged(w, h);
    }

    protected void keyPressed(int keyCode) {
        toolkit.keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        toolkit.keyReleased(keyCode);
    }

    protected void keyRepeated(int keyCode) {
        toolkit.keyRepeated(keyCode);
    }

    protected void pointerPressed(int x, int y) {
        toolkit.pointerPressed(x, y);
    }

    protected void pointerDragged(int x, int y) {
        toolkit.pointerDragged(x, y);
    }

    protected void pointerReleased(int x, int y) {
        toolkit.pointerReleased(x, y);
    }
}

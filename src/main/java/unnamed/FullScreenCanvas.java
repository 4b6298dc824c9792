package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Plain canvas the MIDlet creates only to measure the display: after setFullScreenMode(true) its
 * width and height are the whole screen. It is never shown, so it paints nothing.
 */
public final class FullScreenCanvas extends Canvas {

    /** The MIDlet the canvas is measured for (the display it would be shown on). */
    public FullScreenCanvas(MIDlet midlet) {
    }

    protected void paint(Graphics g) {
    }
}

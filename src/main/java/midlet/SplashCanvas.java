/*
 * Full-screen launch screen that draws a centered splash image and a progress bar built from six
 * tile images. The constructor reads the bar width and bottom margin from the Splash-Vars
 * descriptor attribute, places the bar and picks a portrait or landscape image, and sizeChanged
 * repeats that placement. BaseMidlet writes progress as a percent and repaints, and the first
 * paint starts the loader thread that runs the midlet's engine startup.
 */
package midlet;

import app.core.io.Context;
import app.lookup.DelimTokenizer;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {
    private final BaseMidlet midlet;
    private Image splashImage;
    /**
     * Bar width and bottom margin in pixels, 50 and 30 unless Splash-Vars overrides them.
     */
    private int[] splashVars;
    private boolean firstPaint;
    /**
     * A percent from 0 to 100, written directly by BaseMidlet.setProgress.
     */
    public int progress;
    private Image[] progressImages;

    //Progress bar
    private int barWidth;
    private int barBottomMargin;
    private int canvasWidth;
    private int barY;
    /**
     * False until the images load; paint draws no bar while it is false.
     */
    private boolean barReady;

    public SplashCanvas(BaseMidlet midlet, Context context) {
        this.midlet = midlet;
        splashVars = new int[2];
        splashVars[0] = 50;
        splashVars[1] = 30;
        firstPaint = true;
        splashImage = null;

        setFullScreenMode(true);

        // BaseMidlet passes itself as both midlet and context, so this reads its descriptor
        // attribute.
        String splashSettings = context.readProperty("Splash-Vars");

        if (splashSettings == null) {
            System.err.println("Splash-Vars: loaded from jar failed");
        } else {
            DelimTokenizer tokenizer = new DelimTokenizer(splashSettings, ",");

            // Expects two comma-separated integers such as "60,40"; a non-numeric token makes the
            // constructor throw NumberFormatException.
            splashVars[0] = Integer.parseInt(tokenizer.nextToken());
            splashVars[1] = Integer.parseInt(tokenizer.nextToken());
        }

        //Position progress bar
        layoutProgressBar(getWidth(), getHeight(), splashVars[0], splashVars[1]);

        try {

            // A canvas taller than it is wide gets the portrait image.
            if (getHeight() > getWidth()) {
                splashImage = Image.createImage("/i/splash_screen/splash_screen_portrait/splash_screen_portrait.png");
            } else {
                splashImage = Image.createImage("/i/splash_screen/splash_screen_landscape/splash_screen_landscape.png");
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    protected final void sizeChanged(int w, int h) {
        try {

            //Position progress bar
            layoutProgressBar(w, h, splashVars[0], splashVars[1]);

            // Orientation is judged from getWidth and getHeight, not from w and h.
            if (getHeight() > getWidth()) {
                splashImage = Image.createImage("/i/splash_screen/splash_screen_portrait/splash_screen_portrait.png");
            } else {
                splashImage = Image.createImage("/i/splash_screen/splash_screen_landscape/splash_screen_landscape.png");
            }

            repaint();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private void layoutProgressBar(int screenWidth, int screenHeight, int baseWidth, int baseHeight) {
        barWidth = baseWidth;
        barBottomMargin = baseHeight;
        canvasWidth = screenWidth;
        barReady = false;

        try {

            // Images load only once; after a failure they are cleared, so a later layout tries
            // again.
            if (progressImages == null) {
                progressImages = new Image[6];
                progressImages[0] = Image.createImage("/i/gui/prog_bar/progbar_left_full.png");
                // height always uses the first image (they must all have the same height)
                progressImages[1] = Image.createImage("/i/gui/prog_bar/progbar_full.png");
                progressImages[2] = Image.createImage("/i/gui/prog_bar/progbar_tip.png");
                progressImages[3] = Image.createImage("/i/gui/prog_bar/progbar_empty.png");
                progressImages[4] = Image.createImage("/i/gui/prog_bar/progbar_right.png");
                progressImages[5] = Image.createImage("/i/gui/prog_bar/progbar_right_full.png");

            }
            if (progressImages[0] != null) {
                // The top of the bar sits the margin plus the bar height above the bottom; for
                // example, a 400 pixel screen and a 10 pixel tall image give 400 - 30 - 10 = 360.
                barY = screenHeight - barBottomMargin - progressImages[0].getHeight();
            }
            barReady = true;
        } catch (IOException ex) {
            barReady = false;
            progressImages = null;
            ex.printStackTrace();
        }
    }

    protected final void paint(Graphics g) {
        if (splashImage != null) {
            g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }

        if (barReady) {
            // With a 240 pixel wide canvas and the default width 50, the bar starts at 95, and
            // empty tiles are drawn while they start before 145 minus the right cap width.
            int leftX = (canvasWidth - barWidth) / 2;
            // math to place the tip in the correct location
            int fullSectionWidth = progress * barWidth / 100;

            int currentX = leftX;
            g.drawImage(progressImages[0], currentX, barY, 0); // left
            currentX += progressImages[0].getWidth();

            // draw the full parts
            while (currentX < leftX + fullSectionWidth - progressImages[2].getWidth()) {
                g.drawImage(progressImages[1], currentX, barY, 0); // span
                currentX += progressImages[1].getWidth();
            }

            // draw our tip
            g.drawImage(progressImages[2], currentX, barY, 0); // tip
            currentX += progressImages[2].getWidth();

            // draw the empty parts
            while (currentX < (canvasWidth + barWidth) / 2 - progressImages[4].getWidth()) {
                g.drawImage(progressImages[3], currentX, barY, 0); // span
                currentX += progressImages[3].getWidth();
            }

            // point the cap correctly depending on its progress state
            if (progress < 100) {
                g.drawImage(progressImages[4], currentX, barY, 0); // right (less)
            } else {
                g.drawImage(progressImages[5], currentX, barY, 0); // right (full)
            }
        }

        if (firstPaint) {
            firstPaint = false;

            // Starting the engine only after the first paint means the splash is already visible
            // while the engine boots.
            Thread loader = new Thread(midlet);
            loader.start();
        }
    }
}

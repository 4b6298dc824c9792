package app.ui.widget;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Drawing surface of the toolkit over an lcdui Graphics. Images are drawn through ToolkitImage.draw, so
 * frame and lazy images draw themselves; text in the system font (TextIndex) is drawn natively,
 * any other font draws its own glyphs through this surface.
 */
public class Surface {
    private Graphics target;
    private FontBase font;

    public Surface(Graphics target) {
        this.target = target;
    }

    /** The native lcdui Graphics. */
    public Object getTarget() {
        return target;
    }

    /** Points this surface at another native Graphics (the host canvas reuses one Surface). */
    void setTarget(Graphics target) {
        this.target = target;
    }

    // ---------------------------------------------------------------- images

    public void drawImage(ToolkitImage img, int x, int y) {
        img.draw(this, target, x, y);
    }

    // ---------------------------------------------------------------- text

    public void setFont(FontBase font) {
        this.font = font;
        if (font instanceof TextIndex) {
            Object handle = ((TextIndex)font).getHandle();
            if (handle != null) {
                target.setFont((Font)handle);
            }
        }
    }

    public FontBase getFont() {
        return font;
    }

    public void drawString(String str, int x, int y) {
        if (font == null || font instanceof TextIndex) {
            target.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            char[] chars = str.toCharArray();
            font.drawChars(this, chars, 0, chars.length, x, y);
        }
    }

    public void drawChars(char[] data, int offset, int length, int x, int y) {
        if (font == null || font instanceof TextIndex) {
            target.drawChars(data, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            font.drawChars(this, data, offset, length, x, y);
        }
    }

    public void drawChar(char c, int x, int y) {
        if (font == null || font instanceof TextIndex) {
            target.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            font.drawChar(this, c, x, y);
        }
    }

    // ---------------------------------------------------------------- colour

    public void setColor(int rgb) {
        target.setColor(rgb & 0xFFFFFF);
    }

    public int getColor() {
        return target.getColor();
    }

    public void setFill(int rgb) {
        setColor(rgb);
    }

    public void setFillColor(int rgb) {
        setColor(rgb);
    }

    public int getFillColor() {
        return getColor();
    }

    // ---------------------------------------------------------------- shapes

    public void fillRect(int x, int y, int w, int h) {
        target.fillRect(x, y, w, h);
    }

    public void fillBox(int x, int y, int w, int h) {
        fillRect(x, y, w, h);
    }

    public void fillBackground(int x, int y, int w, int h) {
        fillRect(x, y, w, h);
    }

    public void clearRect(int x, int y, int w, int h) {
        fillRect(x, y, w, h);
    }

    /** Fills with the current colour at the given opacity (0 transparent .. 255 opaque). */
    public void fillAlpha(int x, int y, int w, int h, byte alpha) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int argb = ((alpha & 0xFF) << 24) | (target.getColor() & 0xFFFFFF);
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        // Drawn as an image, which is blended and clipped (the host's drawRGB does neither).
        javax.microedition.lcdui.Image line = javax.microedition.lcdui.Image.createRGBImage(row, w, 1, true);
        for (int j = 0; j < h; j++) {
            target.drawImage(line, x, y + j, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawRect(int x, int y, int w, int h) {
        target.drawRect(x, y, w, h);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        target.drawLine(x1, y1, x2, y2);
    }

    // ---------------------------------------------------------------- pixels

    /** Draws w*h ARGB values from argb[off], w values per row. */
    public void drawRGB(int[] argb, int off, int x, int y, int w, int h, boolean processAlpha) {
        target.drawRGB(argb, off, w, x, y, w, h, processAlpha);
    }

    public void drawRow(int[] argb, int off, int x, int y, int w, int h, boolean processAlpha) {
        drawRGB(argb, off, x, y, w, h, processAlpha);
    }

    // ---------------------------------------------------------------- clip

    public int getClipX() {
        return target.getClipX();
    }

    public int getClipY() {
        return target.getClipY();
    }

    public int getClipWidth() {
        return target.getClipWidth();
    }

    public int getClipHeight() {
        return target.getClipHeight();
    }

    public void setClip(int x, int y, int w, int h) {
        target.setClip(x, y, w, h);
    }

    public void setClipBounds(int x, int y, int w, int h) {
        setClip(x, y, w, h);
    }

    /** Intersects the clip with the rectangle. */
    public void clipRect(int x, int y, int w, int h) {
        target.clipRect(x, y, w, h);
    }

    // ---------------------------------------------------------------- transform

    public void translate(int dx, int dy) {
        target.translate(dx, dy);
    }

    public int getTranslateX() {
        return target.getTranslateX();
    }

    public int getTranslateY() {
        return target.getTranslateY();
    }
}

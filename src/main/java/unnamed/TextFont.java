package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A font of the keypad UI wrapping an lcdui Font with a fixed line height.
 */
public class TextFont {

    /**
     * When set (emulator with right-to-left text), runs are drawn glyph by glyph so the host does
     * not reorder text that TextUtil already put into visual order.
     */
    private static boolean glyphMode = false;

    /**
     * The separator of a distance and its unit (TextUtil.formatDistance's '\032'): a
     * space that line wrapping does not break at. The device fonts draw and measure it as a space.
     */
    private static final char HARD_SPACE = '\032';

    private Font font;

    /** Vertical offset added when drawing, so glyphs sit lower (positive) or higher. */
    private int offsetY;

    /** Height of one text row: the font height adjusted by the height delta. */
    public int height;

    /** Distance between the tops of two wrapped lines: the font's height plus the spacing. */
    public int lineHeight;

    protected TextFont() {
    }

    /**
     * @param font      the lcdui font
     * @param offsetY   pixels added to y when drawing
     * @param heightAdj pixels added to the font height for the row height
     * @param lineAdj   not taken: trimmed from the line height, it put lines closer than the font's height
     * @param spacing   extra pixels between lines
     */
    public TextFont(Font font, int offsetY, int heightAdj, int lineAdj, int spacing) {
        this.font = font;
        this.offsetY = offsetY;
        this.height = font.getHeight() + heightAdj;
        this.lineHeight = font.getHeight() + spacing;
    }

    public static void setSecureMode(boolean on) {
        glyphMode = on;
    }

    public void setLineHeight(int lineHeight) {
        this.lineHeight = lineHeight;
    }

    public int getHeight() {
        return height;
    }

    public int getLineHeight() {
        return lineHeight;
    }

    public int charWidth(char c) {
        return font.charWidth(c == HARD_SPACE ? ' ' : c);
    }

    public int stringWidth(String text) {
        return font.stringWidth(text.replace(HARD_SPACE, ' '));
    }

    public int stringWidth(char[] chars) {
        return stringWidth(chars, 0, chars.length);
    }

    public int stringWidth(char[] chars, int offset, int length) {
        return stringWidth(new String(chars, offset, length));
    }

    public final int charsWidth(char[] chars, int offset, int length) {
        return stringWidth(chars, offset, length);
    }

    /** Width of a label; a null label measures 0. */
    public final int measureWidth(String text) {
        return text == null ? 0 : stringWidth(text);
    }

    public void drawChar(char c, Graphics g, int x, int y, int anchor) {
        g.setFont(font);
        g.drawChar(c == HARD_SPACE ? ' ' : c, x, y + offsetY, anchor);
    }

    public void drawChars(char[] chars, Graphics g, int x, int y, int anchor) {
        drawChars(chars, g, 0, chars.length, x, y, anchor);
    }

    public void drawChars(char[] chars, Graphics g, int offset, int length, int x, int y, int anchor) {
        g.setFont(font);
        if (!glyphMode) {
            g.drawString(new String(chars, offset, length).replace(HARD_SPACE, ' '), x, y + offsetY, anchor);
            return;
        }
        // glyph by glyph: turn the anchor into a left edge first
        int w = stringWidth(chars, offset, length);
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        }
        int vertical = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE);
        if (vertical == 0) {
            vertical = Graphics.TOP;
        }
        for (int i = offset; i < offset + length; i++) {
            g.drawChar(chars[i] == HARD_SPACE ? ' ' : chars[i], x, y + offsetY, Graphics.LEFT | vertical);
            x += charWidth(chars[i]);
        }
    }

    public void drawString(String text, Graphics g, int x, int y, int anchor) {
        drawChars(text.toCharArray(), g, 0, text.length(), x, y, anchor);
    }

    /**
     * Draws a wrapped label (lines separated by '\n'), one line per lineHeight from y.
     */
    public final void drawLabel(char[] label, Graphics g, int x, int y, int anchor) {
        if (label == null) {
            return;
        }
        int start = 0;
        for (int i = 0; i <= label.length; i++) {
            if (i == label.length || label[i] == '\n') {
                if (i > start) {
                    drawChars(label, g, start, i - start, x, y, anchor);
                }
                y += lineHeight;
                start = i + 1;
            }
        }
    }

    /** Draws a text given as chars (null draws nothing). */
    public final void drawText(char[] text, Graphics g, int x, int y, int anchor) {
        if (text != null) {
            drawChars(text, g, 0, text.length, x, y, anchor);
        }
    }
}

/*
 * Text font backed by PNG glyph sheets. A family, face, size and a light or dark shade pick one
 * sheet path under /fonts/, and each loaded sheet is kept in a class-wide cache keyed by that
 * path. Measuring calls load the sheet on demand with the stored style. Every drawing call reloads
 * it from the Graphics color, so the sheet in use follows the last color drawn with. Widths and
 * glyph rendering are delegated to GlyphSheet.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont extends TextFont {
    private int style;

    /**
     * Shared by all instances with one GlyphSheet per path, so fonts that need the same sheet
     * reuse it; a failed load leaves no entry, so a later call tries again.
     */
    private static Hashtable fontCache = new Hashtable();

    private int family;

    private int face;

    private int size;

    private GlyphSheet font;

    /**
     * Delegates with fixed values: family 0 resolves to system, face 1 to bold and size 16 to
     * large, giving a bold large system sheet.
     */
    public BitmapFont(int family, int face, int size) {
        this(0, 1, 16, 0);
    }

    private BitmapFont(int family, int face, int size, int color) {
        this.family = family;
        this.face = face;
        this.size = size;
        // Style 0 has every channel below 128, so the first load picks the dark sheet.
        this.style = 0;
        this.font = loadFont(this.family, this.face, this.size, this.style);
        // lineHeight and height are set only when the sheet loads; otherwise they keep their
        // inherited values.
        if (this.font != null) {
            this.lineHeight = this.font.getLineHeight();
            this.height = this.font.getHeight();
        }
    }

    public final int charWidth(char c) {
        if (this.font == null) {
            this.font = loadFont(this.family, this.face, this.size, this.style);
        }

        return this.font.charWidth(c);
    }

    public final int stringWidth(String text) {
        if (this.font == null) {
            this.font = loadFont(this.family, this.face, this.size, this.style);
        }

        GlyphSheet loaded = this.font;
        // Sums per-character widths from the sheet, so an empty string gives 0.
        int width = 0;

        for (int i = 0; i < text.length(); ++i) {
            width += loaded.charWidth(text.charAt(i));
        }

        return width;
    }

    public final int stringWidth(char[] chars) {
        return this.stringWidth(chars, 0, chars.length);
    }

    public final int stringWidth(char[] chars, int offset, int length) {
        if (this.font == null) {
            this.font = loadFont(this.family, this.face, this.size, this.style);
        }

        return this.font.stringWidth(chars, offset, length);
    }

    public final void drawChar(char c, Graphics graphics, int x, int y, int anchor) {
        // The current drawing color chooses the shade, so white text pulls the light sheet and
        // black text the dark one; the result replaces the font that later measuring uses.
        this.font = loadFont(this.family, this.face, this.size, graphics.getColor());
        this.font.drawChar(c, graphics, x, y);
    }

    public final void drawChars(char[] chars, Graphics graphics, int x, int y, int anchor) {
        this.drawChars(chars, graphics, 0, chars.length, x, y, anchor);
    }

    public final void drawChars(char[] chars, Graphics graphics, int offset, int length, int x, int y, int anchor) {
        this.font = loadFont(this.family, this.face, this.size, graphics.getColor());
        this.font.drawString(chars, graphics, offset, length, x, y, anchor);
    }

    public final void drawString(String text, Graphics graphics, int x, int y, int anchor) {
        // Copies the string into an array so that all drawing goes through the single char-range
        // path.
        char[] chars = new char[text.length()];
        text.getChars(0, chars.length, chars, 0);
        this.drawChars(chars, graphics, 0, chars.length, x, y, anchor);
    }

    private static GlyphSheet loadFont(int family, int face, int size, int color) {
        String familyName;
        // Unknown family, face or size values fall back to system, plain (p) and medium (m).
        switch (family) {
            case 32:
                familyName = "monospace";
                break;
            case 64:
                familyName = "proprtional";
                break;
            default:
                familyName = "system";
        }

        String faceName;
        switch (face) {
            case 1:
                faceName = "b";
                break;
            case 2:
                faceName = "i";
                break;
            default:
                faceName = "p";
        }

        String sizeName;
        switch (size) {
            case 8:
                sizeName = "s";
                break;
            case 16:
                sizeName = "l";
                break;
            default:
                sizeName = "m";
        }

        // Light glyphs are used when every color channel is at least half intensity.
        String shade;
        if (((color >> 16 & 255) >= 128) && ((color & 255) >= 128) && ((color >> 8 & 255) >= 128)) {
            shade = "light";
        } else {
            shade = "dark";
        }

        // Example: family 32, face 2, size 8 and color 0xFFFFFF give
        // /fonts/monospace_i_s_light.png.
        String path = (new StringBuffer()).append("/fonts/").append(familyName).append("_").append(faceName).append("_").append(sizeName).append("_").append(shade).append(".png").toString();
        GlyphSheet loaded;
        if ((loaded = (GlyphSheet) fontCache.get(path)) == null) {
            try {
                loaded = new GlyphSheet(path);
                fontCache.put(path, loaded);
            } catch (Exception e) {
                ;
            }
        }

        return loaded;
    }

    public final int getHeight() {
        // Reports the height of the sheet loaded last, which can change after drawing in another
        // color.
        return this.font.getHeight();
    }
}

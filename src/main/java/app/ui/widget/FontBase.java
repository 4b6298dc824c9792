package app.ui.widget;

/**
 * Abstract font of the toolkit. TextIndex (the system font) implements the measuring primitives
 * under its names (indexOfChar = char width, indexOfChars = chars width, indexOfRange = substring
 * width, indexOfString = string width, getLength = line height); the bitmap fonts (BitmapFontBase and
 * its subclasses) implement charsWidth, charWidth and getLineHeight instead. Each pair below
 * defaults to the other, so a font overrides one of each pair.
 */
public abstract class FontBase {

    /** The system font of the given lcdui face, style and size. */
    public static FontBase create(byte face, byte style, byte size) {
        return new TextIndex(face, style, size);
    }

    // ---------------------------------------------------------------- primitives / caller API pairs

    /** Width of one char. */
    public int indexOfChar(char c) {
        return charsWidth(new char[] { c }, 0, 1);
    }

    public int charWidth(char c) {
        return indexOfChar(c);
    }

    /** Width of len chars of s from off. */
    public int indexOfChars(char[] s, int off, int len) {
        return charsWidth(s, off, len);
    }

    public int charsWidth(char[] s, int off, int len) {
        return indexOfChars(s, off, len);
    }

    /** Width of len chars of str from off. */
    public int indexOfRange(String str, int off, int len) {
        return charsWidth(str.toCharArray(), off, len);
    }

    public int substringWidth(String str, int off, int len) {
        return indexOfRange(str, off, len);
    }

    /** Width of a string. */
    public int indexOfString(String str) {
        return charsWidth(str.toCharArray(), 0, str.length());
    }

    public int stringWidth(String str) {
        return indexOfString(str);
    }

    /** Line height. */
    public int getLength() {
        return getLineHeight();
    }

    public int getLineHeight() {
        return getLength();
    }

    // ---------------------------------------------------------------- aliases

    public int getStringWidth(String str) {
        return stringWidth(str);
    }

    public int measureText(String str) {
        return stringWidth(str);
    }

    public int measure(char[] s, int off, int len) {
        return charsWidth(s, off, len);
    }

    public int measureRun(String str, int off, int len) {
        return substringWidth(str, off, len);
    }

    /** Advance of one char (its width). */
    public int charAdvance(char c) {
        return charWidth(c);
    }

    public int getHeight() {
        return getLineHeight();
    }

    /** The line height: Tooltip moves itself down by half of it (halfWidth). */
    public int getWidth() {
        return getHeight();
    }

    public int getTextHeight() {
        return getHeight();
    }

    /** Pixels above the baseline: four fifths of the line height unless a font knows better. */
    public int getAscent() {
        return (getLineHeight() << 2) / 5;
    }

    public int getBaseline() {
        return getAscent();
    }

    public int getLeading() {
        return 0;
    }

    public int getKerning(char c1, char c2) {
        return 0;
    }

    /**
     * Index of the last char from off (of len chars) that still fits in maxWidth, or off + len - 1
     * when all fit.
     */
    public int charsWidthClipped(char[] s, int off, int len, int maxWidth) {
        int end = off + len;
        int width = 0;
        for (int i = off; i < end; i++) {
            width += charWidth(s[i]);
            if (width > maxWidth) {
                return i - 1;
            }
        }
        return end - 1;
    }

    /** Font kind: 0 system, 1 legacy bitmap, 2 bitmap, 3 rich, 4 styled. */
    public int getFontType() {
        return 0;
    }

    public String getName() {
        return "system";
    }

    public FontBase getBaseFont() {
        return this;
    }

    // ---------------------------------------------------------------- effects (hooks)

    public void setEffects(boolean effects) {
    }

    public void setTranslucent(boolean translucent) {
    }

    public void setColor(int rgb) {
    }

    // ---------------------------------------------------------------- drawing

    public void drawChar(Surface g, char c, int x, int y) {
        drawChars(g, new char[] { c }, 0, 1, x, y);
    }

    public abstract void drawChars(Surface g, char[] data, int offset, int length, int x, int y);
}

/*
 * Draws text line by line from a character array and a per-line table. charPos indexes the table,
 * and lineStart indexes the first character of the current line. charCount is the number of table
 * entries to walk, and it is set from outside. Each setter resets it to zero, so the table must be
 * refilled before drawing. rewind restarts the walk, and skipLine advances like drawLine without
 * drawing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Holds text together with a per-line table, used to draw the text line by line.
 */
public final class TextLayout {

    /**
     * Shared zero-length table, which ensureWidths grows from zero.
     */
    private static final short[] EMPTY = new short[0];

    public short layoutWidth;

    // layout table: low 12 bits hold the line's character count,
    // 0x1000 draws a trailing hyphen, 0x2000 skips one separator after the line
    public short[] widths;

    char[] chars;
    public short charCount;

    private short charPos;
    private short lineStart;

    public TextLayout() {
        widths = TextLayout.EMPTY;
    }

    public TextLayout(char[] chars, int lines) {
        this.chars = chars;
        // A line count outside 1 to 8 gives 8 entries: 0 gives 8 and 20 gives 8.
        widths = new short[((lines > 0) && (lines <= 8)) ? lines : 8];
    }

    public final void setChars(char[] value) {
        charCount = 0;
        lineStart = 0;
        charPos = 0;
        chars = value;
    }

    public final void setText(String value) {
        charCount = 0;
        lineStart = 0;
        charPos = 0;
        if (value != null) chars = value.toCharArray();
        else chars = null;
    }

    public final void setCharsCopy(char[] value, boolean isCopied) {
        charCount = 0;
        lineStart = 0;
        charPos = 0;
        // Without a copy, the caller's array is shared, and drawLine briefly writes into it to
        // draw a hyphen.
        if (isCopied && (value != null)) {
            chars = new char[value.length];
            System.arraycopy(value, 0, chars, 0, value.length);
        }
        else chars = value;
    }

    public final char[] getChars(boolean ifCopied) {
        char[] value = null;
        // Returns null when no lines are laid out. With widths[0] of 0x2005, the copy holds the
        // first 5 chars.
        if (charCount > 0) {
            value = chars;
            // The low 12 bits of widths[0] are taken as the length to copy.
            if (ifCopied && ((widths[0] & 0xfff) > 0)) {
                value = new char[widths[0] & 0xfff];
                System.arraycopy(chars, 0, value, 0, value.length);
            }
        }
        return(value);
    }

    public final boolean rewind() {
        lineStart = 0;
        charPos = 0;
        // Returns whether there is any line to draw after restarting.
        return(charCount > 0);
    }

    public final boolean hasText() {
        return((chars != null) && (chars.length > 0));
    }

    public final boolean hasMore() {
        return(charPos < charCount);
    }

    public final int drawLine(Graphics g, TextFont font, int x, int y, int anchor) {
        // Returns -1 once every table entry has been drawn.
        if (charPos >= charCount) return -1;

        int charsToDraw = widths[charPos] & 0xfff;
        char eholChar = '\0';

        if (charsToDraw > 0) {
            // For a hyphen line, the char just past the line is swapped for '-', drawn with it and
            // then restored. With count 4 at lineStart 10, chars 10 to 14 are drawn and 14 shows
            // '-', so index 14 must exist.
            if ((widths[charPos] & 0x1000) != 0) {
                eholChar = this.chars[lineStart + charsToDraw];
                this.chars[lineStart + charsToDraw] = '-';
                charsToDraw++;
            }
            font.drawChars(chars, g, lineStart, charsToDraw, x, y, anchor);
            if (eholChar != '\0') {
                charsToDraw--;
                this.chars[lineStart + charsToDraw] = eholChar;
            }
            // Advances by the line's own count, without the hyphen.
            lineStart += charsToDraw;
        }

        // is EOL
        if ((widths[charPos] & 0x2000) != 0) lineStart++;
        charPos++;
        return charsToDraw;
    }

    /**
     * Moves past one line exactly as drawLine would, without drawing, and returns its count or -1.
     */
    public final int skipLine() {
        if (charPos >= charCount) return -1;

        int charsToDraw = widths[charPos] & 0xfff;
        if (charsToDraw > 0) lineStart += charsToDraw;

        // is EOL
        if ((widths[charPos] & 0x2000) != 0) lineStart++;
        charPos++;
        return charsToDraw;
    }

    public final int ensureWidths(int desiredCapacity) {
        int currentWidthCount = this.widths.length;

        // Never shrinks; returns the current length when it already fits.
        if (desiredCapacity <= currentWidthCount) return this.widths.length;

        int newWidthCount = desiredCapacity;
        // Grows by at most 8 per call: 8 entries asked for 30 become 16, so callers may need to
        // call again.
        if (newWidthCount - currentWidthCount > 8)
          newWidthCount = currentWidthCount + 8;

        short[] newWidthsArray = new short[newWidthCount];

        for (int i = 0; i < currentWidthCount; i++) {
            newWidthsArray[i] = this.widths[i];
        }
        this.widths = newWidthsArray;
        return widths.length;
    }
}

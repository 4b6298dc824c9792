package unnamed;

/**
 * Byte and character helpers of the keypad program: language names, decimal parsing, the
 * length-prefixed UTF-8 strings of server data, and the line wrapping behind TextLayout.
 */
public final class ByteUtil {

    /** True when text is shown right to left and must be put into visual (reversed) order. */
    private static boolean reorder = false;

    private ByteUtil() {
    }

    /**
     * Takes the text direction settings of the active key maps (TextUtil.setRoute). Only the
     * reorder flag affects this class: decoded names are then reversed into visual order.
     */
    public static void configure(KeyCode current, KeyCode next, boolean leftToRight,
            boolean reorderText) {
        reorder = reorderText;
    }

    // ---- languages ---------------------------------------------------------------------------

    /** Display name of a language code from LanguageTable, or the code itself when unknown. */
    public static String languageName(String code) {
        if (code == null) {
            return null;
        }
        for (int i = 0; i < LanguageTable.codes.length; i++) {
            if (code.equals(LanguageTable.codes[i])) {
                return LanguageTable.names[i];
            }
        }
        return code;
    }

    /** The text shown for a language code (its display name). */
    public static String toText(String code) {
        return languageName(code);
    }

    // ---- numbers --------------------------------------------------------------------------------

    /**
     * Parses a signed decimal such as "51.5074" from chars[start..length) into a fixed-point int
     * with the given number of decimals (extra digits are cut, missing ones are zeros): "51.5074"
     * with 6 decimals gives 51507400.
     */
    public static int parseFixedDigits(char[] chars, short length, int start, int decimals) {
        int i = start;
        boolean negative = false;
        if (i < length && (chars[i] == '-' || chars[i] == '+')) {
            negative = chars[i] == '-';
            i++;
        }
        int value = 0;
        while (i < length && chars[i] >= '0' && chars[i] <= '9') {
            value = value * 10 + (chars[i++] - '0');
        }
        if (i < length && chars[i] == '.') {
            i++;
        }
        for (int d = 0; d < decimals; d++) {
            value *= 10;
            if (i < length && chars[i] >= '0' && chars[i] <= '9') {
                value += chars[i++] - '0';
            }
        }
        return negative ? -value : value;
    }

    // ---- strings in server data -----------------------------------------------------------------

    /** Bytes taken by the string at offset: a two-byte big-endian length and that many bytes. */
    public static int encodedLength(byte[] data, int offset) {
        return 2 + (((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff));
    }

    /**
     * Decodes the length-prefixed UTF-8 string at offset. maxChars limits the result (0 = no
     * limit); visual puts right-to-left text into display order.
     */
    public static char[] decodeChars(byte[] data, int offset, int maxChars, boolean visual) {
        int length = encodedLength(data, offset) - 2;
        int pos = offset + 2;
        int end = pos + length;
        char[] buffer = new char[length];
        int count = 0;
        while (pos < end && (maxChars <= 0 || count < maxChars)) {
            int c = data[pos++] & 0xff;
            if (c >= 0xe0 && pos + 1 < end + 1) {
                c = ((c & 0x0f) << 12) | ((data[pos] & 0x3f) << 6) | (data[pos + 1] & 0x3f);
                pos += 2;
            } else if (c >= 0xc0) {
                c = ((c & 0x1f) << 6) | (data[pos] & 0x3f);
                pos++;
            }
            buffer[count++] = (char) c;
        }
        char[] result = new char[count];
        System.arraycopy(buffer, 0, result, 0, count);
        if (visual && reorder && count > 1) {
            reverse(result, 0, count);
        }
        return result;
    }

    public static char[] getChars(byte[] data, int offset, int maxChars, boolean visual) {
        return decodeChars(data, offset, maxChars, visual);
    }

    /** Reverses chars[offset..offset+length) in place. */
    public static void reverse(char[] chars, int offset, int length) {
        for (int i = offset, j = offset + length - 1; i < j; i++, j--) {
            char c = chars[i];
            chars[i] = chars[j];
            chars[j] = c;
        }
    }

    // ---- wrapping -------------------------------------------------------------------------------

    private static boolean contains(char[] set, char c) {
        if (set != null) {
            for (int i = 0; i < set.length; i++) {
                if (set[i] == c) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Splits the layout's text into lines no wider than width pixels, at most maxLines lines, and
     * writes the line table (see TextLayout.widths): a line ends at a line-break char (skipped),
     * after a separator char, at a space (skipped), or, inside a word too long for the line, with
     * a hyphen. Returns the number of lines.
     */
    public static int wrapText(TextLayout layout, TextFont font, char[] separators,
            char[] lineBreaks, int maxLines, int width) {
        char[] chars = layout.chars;
        int length = chars == null ? 0 : chars.length;
        int lines = 0;
        int widest = 0;
        int pos = 0;
        if (maxLines <= 0) {
            maxLines = 1;
        }

        while (pos < length && lines < maxLines) {
            if (lines >= layout.widths.length && layout.ensureWidths(lines + 1) <= lines) {
                break;
            }
            boolean last = lines == maxLines - 1;
            int lineWidth = 0;
            int breakAt = -1;       // index of the last break chance
            boolean breakSkips = false;
            int i = pos;
            int count = -1;
            int flags = 0;
            int next = length;

            while (i < length) {
                char c = chars[i];
                if (contains(lineBreaks, c)) {
                    count = i - pos;
                    flags = last ? 0 : 0x2000;
                    next = i + 1;
                    break;
                }
                int w = font.charWidth(c);
                if (lineWidth + w > width && i > pos) {
                    if (breakAt > pos || (breakAt == pos && !breakSkips)) {
                        if (breakSkips) {
                            count = breakAt - pos;
                            flags = last ? 0 : 0x2000;
                            next = breakAt + 1;
                        } else {
                            count = breakAt + 1 - pos;
                            next = breakAt + 1;
                        }
                    } else if (i - pos > 1 && !last) {
                        // no break chance: cut the word and draw a hyphen in the last place
                        count = i - 1 - pos;
                        flags = 0x1000;
                        next = i - 1;
                    } else {
                        count = i - pos;
                        next = i;
                    }
                    break;
                }
                lineWidth += w;
                if (c == ' ') {
                    breakAt = i;
                    breakSkips = true;
                } else if (contains(separators, c)) {
                    breakAt = i;
                    breakSkips = false;
                }
                i++;
            }
            if (count < 0) {
                count = length - pos;
                next = length;
            }

            layout.widths[lines++] = (short) ((count & 0xfff) | flags);
            int drawn = font.stringWidth(chars, pos, count);
            if (drawn > widest) {
                widest = drawn;
            }
            pos = next;
        }

        layout.charCount = (short) lines;
        layout.layoutWidth = (short) widest;
        layout.rewind();
        return lines;
    }
}

package app.lookup;

import app.ui.widget.FontBase;

/**
 * Text helpers: decoding of strings packed in downloaded data (street and place names in route
 * data: a length byte followed by that many bytes of UTF-8), line wrapping into a TextLayout and
 * reading of decimal numbers with a fixed number of fraction digits.
 */
public final class StringCodec {

    /**
     * The characters of the string at offset, at most maxChars of them (0 = all); null when the
     * offset is outside the data. The last argument is not used by this encoding.
     */
    public static char[] decode(byte[] data, int offset, int maxChars, boolean unused) {
        if (data == null || offset < 0 || offset >= data.length) {
            return null;
        }
        int end = offset + 1 + (data[offset] & 0xFF);
        if (end > data.length) {
            end = data.length;
        }
        char[] chars = new char[end - offset - 1];
        int n = 0;
        for (int p = offset + 1; p < end && (maxChars == 0 || n < maxChars);) {
            int b = data[p++] & 0xFF;
            if (b < 0x80) {
                chars[n++] = (char) b;
            } else if (b < 0xE0 && p < end) {
                chars[n++] = (char) ((b & 0x1F) << 6 | data[p++] & 0x3F);
            } else if (p + 1 < end) {
                chars[n++] = (char) ((b & 0x0F) << 12 | (data[p] & 0x3F) << 6 | data[p + 1] & 0x3F);
                p += 2;
            } else {
                break;
            }
        }
        if (n == chars.length) {
            return chars;
        }
        char[] exact = new char[n];
        System.arraycopy(chars, 0, exact, 0, n);
        return exact;
    }

    /**
     * Breaks the text of layout into runs no wider than width: after a separator, at a space
     * (skipped), at a newline (skipped), and when breakWords inside a word with a hyphen. At most
     * limit runs (0 = no limit); wrapped is set when text was left over. Returns the run count.
     * The line limit comes before the width, as every caller of DistanceFormat.wrapText passes them.
     */
    public static int wrapText(TextLayout layout, FontBase font, char[] separators, char[] newlines, int limit, int width, boolean breakWords) {
        layout.runCount = 0;
        layout.lineCount = 0;
        layout.charOffset = 0;
        layout.wrapped = false;
        char[] t = layout.text;
        if (t == null) {
            return 0;
        }
        int n = t.length;
        int start = 0;
        while (start < n) {
            if (limit > 0 && layout.runCount >= limit) {
                layout.wrapped = true;
                break;
            }
            int end = start;
            int cut = -1;
            boolean skip = false;
            while (end < n && !contains(newlines, t[end])) {
                // a space may always end a line, so it is not measured
                if (t[end] == ' ') {
                    cut = end;
                    skip = true;
                    end++;
                    continue;
                }
                if (end > start && font.measure(t, start, end - start + 1) > width) {
                    break;
                }
                if (contains(separators, t[end])) {
                    cut = end + 1;
                    skip = false;
                }
                end++;
            }
            int length;
            int flags = 0;
            int next;
            if (end >= n) {
                length = n - start;
                next = n;
            } else if (contains(newlines, t[end])) {
                length = end - start;
                flags = 0x2000;
                next = end + 1;
            } else if (cut > start) {
                length = cut - start;
                flags = skip ? 0x2000 : 0;
                next = skip ? cut + 1 : cut;
            } else if (breakWords && end - start > 1) {
                // leave room for the hyphen drawn in place of the next character
                length = end - start - 1;
                flags = 0x1000;
                next = start + length;
            } else {
                length = end - start;
                next = end;
            }
            layout.ensureCapacity(layout.runCount + 1);
            layout.runLengths[layout.runCount] = (short) (length | flags);
            int w = font.measure(t, start, length);
            if ((flags & 0x1000) != 0) {
                w += font.charWidth('-');
            }
            layout.runWidths[layout.runCount] = (short) w;
            layout.runCount++;
            start = next;
        }
        layout.lineCount = layout.runCount;
        return layout.runCount;
    }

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
     * Reads a decimal number ("-12.3456") from chars[offset..length) as an int with the given
     * number of fraction digits (12.3456 with 6 gives 12345600); further digits are dropped.
     */
    public static int computeHash(char[] chars, short length, int offset, int digits) {
        int value = 0;
        int fraction = -1;
        boolean negative = false;
        for (int i = offset; i < length; i++) {
            char c = chars[i];
            if (c == '-' && i == offset) {
                negative = true;
            } else if (c == '.' && fraction < 0) {
                fraction = 0;
            } else if (c >= '0' && c <= '9') {
                if (fraction < 0) {
                    value = value * 10 + (c - '0');
                } else if (fraction < digits) {
                    value = value * 10 + (c - '0');
                    fraction++;
                }
            }
        }
        for (int i = fraction < 0 ? 0 : fraction; i < digits; i++) {
            value *= 10;
        }
        return negative ? -value : value;
    }
}

package app.ui.widget.text;

/**
 * Bidirectional text helper: turns text in logical order into the visual order in which a
 * left-to-right font draws it, so right-to-left scripts (Hebrew, Arabic) read correctly while
 * embedded left-to-right runs (Latin words, numbers) keep their own order.
 *
 * Text without right-to-left characters is returned unchanged. Otherwise the line is taken as a
 * right-to-left paragraph: its runs are laid out from right to left, right-to-left runs have
 * their characters reversed (with mirrored brackets), left-to-right and number runs keep theirs.
 * Neutral characters between two runs of the same direction join them; others follow the
 * paragraph.
 *
 * Direction classes returned by getDirection: 0 neutral, 1 left-to-right, 2 number,
 * 3 right-to-left.
 */
public final class ArrayGuard {
    public static final int NEUTRAL = 0;
    public static final int LTR = 1;
    public static final int NUMBER = 2;
    public static final int RTL = 3;

    private ArrayGuard() {
    }

    /**
     * The direction class of a character.
     */
    public static int getDirection(char c) {
        // Hebrew, Arabic, Syriac, Thaana, NKo and their presentation forms.
        if ((c >= '\u0590' && c <= '\u08FF') || (c >= '\uFB1D' && c <= '\uFDFF')
                || (c >= '\uFE70' && c <= '\uFEFF')) {
            if (c >= '\u0660' && c <= '\u0669' || c >= '\u06F0' && c <= '\u06F9') {
                return NUMBER;
            }
            return RTL;
        }
        if (c >= '0' && c <= '9') {
            return NUMBER;
        }
        if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
            return LTR;
        }
        if (c >= '\u00C0' && c < '\u0590' && c != '\u00D7' && c != '\u00F7') {
            return LTR;
        }
        if (c >= '\u0900' && c < '\u2000' || c >= '\u3040' && c < '\uFB1D') {
            return LTR;
        }
        return NEUTRAL;
    }

    private static boolean hasRtl(char[] text, int off, int len) {
        for (int i = off; i < off + len; i++) {
            if (getDirection(text[i]) == RTL) {
                return true;
            }
        }
        return false;
    }

    private static char mirror(char c) {
        switch (c) {
            case '(': return ')';
            case ')': return '(';
            case '[': return ']';
            case ']': return '[';
            case '{': return '}';
            case '}': return '{';
            case '<': return '>';
            case '>': return '<';
            default: return c;
        }
    }

    /**
     * Reorders text[off..off+len) from logical to visual order in place.
     */
    public static void reorder(char[] text, int off, int len) {
        if (text == null || !hasRtl(text, off, len)) {
            return;
        }
        int end = off + len;
        // Resolve each character to an embedding side: true = left-to-right run (LTR or number).
        boolean[] ltr = new boolean[len];
        for (int i = off; i < end; i++) {
            int d = getDirection(text[i]);
            if (d == LTR || d == NUMBER) {
                ltr[i - off] = true;
            } else if (d == RTL) {
                ltr[i - off] = false;
            } else {
                // A neutral joins a left-to-right run only when both strong neighbours are
                // left-to-right (or numbers).
                int p = i - 1;
                while (p >= off && getDirection(text[p]) == NEUTRAL) {
                    p--;
                }
                int n = i + 1;
                while (n < end && getDirection(text[n]) == NEUTRAL) {
                    n++;
                }
                ltr[i - off] = p >= off && n < end && getDirection(text[p]) != RTL
                        && getDirection(text[n]) != RTL;
            }
        }
        // Reverse the whole line (the paragraph is right-to-left), mirroring the characters of
        // right-to-left runs, then restore the order inside each left-to-right run.
        char[] out = new char[len];
        for (int i = 0; i < len; i++) {
            char c = text[off + i];
            out[len - 1 - i] = ltr[i] ? c : mirror(c);
        }
        int i = 0;
        while (i < len) {
            if (!ltr[len - 1 - i]) {
                i++;
                continue;
            }
            int j = i;
            while (j < len && ltr[len - 1 - j]) {
                j++;
            }
            for (int a = i, b = j - 1; a < b; a++, b--) {
                char t = out[a];
                out[a] = out[b];
                out[b] = t;
            }
            i = j;
        }
        System.arraycopy(out, 0, text, off, len);
    }

    /**
     * Visual order of a string; null stays null.
     */
    public static String convert(String text) {
        if (text == null) {
            return null;
        }
        char[] chars = text.toCharArray();
        if (!hasRtl(chars, 0, chars.length)) {
            return text;
        }
        reorder(chars, 0, chars.length);
        return new String(chars);
    }

    /** Reorders a whole array in place. */
    public static void check(char[] text) {
        if (text != null) {
            reorder(text, 0, text.length);
        }
    }

    /** A reordered copy of text; the argument is left as it is. */
    public static char[] copyChars(char[] text) {
        char[] copy = new char[text.length];
        System.arraycopy(text, 0, copy, 0, text.length);
        reorder(copy, 0, copy.length);
        return copy;
    }

    public static String check(String text) {
        return convert(text);
    }

    public static String guard(String text) {
        return convert(text);
    }

    public static String normalize(String text) {
        return convert(text);
    }

    public static String format(String text) {
        return convert(text);
    }

    public static String protect(String text) {
        return convert(text);
    }

    public static String wrap(String text) {
        return convert(text);
    }
}

package app.ui.widget;

import app.ui.widget.style.Style;

import java.util.Vector;

/**
 * Multi-line text widget (base of app.ui.TextArea and of TextField). The text is cut into rows
 * that fit the width inside the padding, measured with the style's font: a row breaks at '\n',
 * otherwise after the last blank that still fits, and a word wider than the row is cut by
 * characters. The look-and-feel paints the rows (getRowCount / getRowText).
 *
 * Flags: 2 centres each row, 4 centres the block vertically, 8 justifies, 0x10000 hides the
 * characters (password).
 */
public class TextValue extends Component {
    public static final int FLAG_CENTER = 2;
    public static final int FLAG_VCENTER = 4;
    public static final int FLAG_JUSTIFY = 8;
    public static final int FLAG_PASSWORD = 0x10000;

    private String text = "";
    private int maxLines = 1;
    private int columns;
    private int flags;
    private int maxChars;
    private int lineSpacing;
    private boolean editable = true;
    private boolean readOnly;
    private boolean singleLine = true;
    private boolean wrap = true;
    private boolean growByContent;
    private boolean rightAligned;
    private boolean editing;
    private String hint;

    /** Wrapped rows, valid for rowsWidth and text while rowsValid. */
    private Vector rows;
    private int rowsWidth = -1;
    private boolean rowsValid;

    private Component nextFocusDown;
    private Component nextFocusUp;
    private Component nextFocusLeft;
    private Component nextFocusRight;

    public TextValue() {
        this("");
    }

    public TextValue(String text) {
        this.text = text == null ? "" : text;
        setName("TextArea");
    }

    // ------------------------------------------------------------------ text

    public String getText() {
        return text;
    }

    /** The text as shown (the text itself). */
    public String getLabel() {
        return getText();
    }

    /** A short description of the field: its hint, or its text. */
    public String getDescription() {
        return hint != null ? hint : getText();
    }

    public void setHintText(String hint) {
        this.hint = hint;
    }

    public void setText(String text) {
        if (text == null) {
            text = "";
        }
        if (maxChars > 0 && text.length() > maxChars) {
            text = text.substring(0, maxChars);
        }
        this.text = text;
        onStateChanged(true);
    }

    /** Sets the text together with the style that gives its font. */
    public void setTextAndFont(String text, Style style) {
        if (style != null) {
            setStyle(style);
        }
        setText(text);
    }

    /** The character the look-and-feel multiplies by the column count for the field width. */
    public static char getSampleChar() {
        return 'W';
    }

    public int getMaxChars() {
        return maxChars;
    }

    public void setMaxChars(int maxChars) {
        this.maxChars = maxChars;
    }

    /** Position of the caret; a text without a caret is read to its end. */
    public int getCaretPosition() {
        return getText().length();
    }

    /** Input direction of the text (0 for plain text; an input field tells its mode). */
    public int getInputMode() {
        return 0;
    }

    // ------------------------------------------------------------------ rows

    /** Width for the rows: inside the padding. */
    protected int getRowWidth() {
        Style s = getStyle();
        return getWidth() - s.getPadding(1) - s.getPadding(3);
    }

    /** Whether long rows are wrapped at the width. */
    protected boolean allowsWordWrap() {
        return wrap && !singleLine;
    }

    private Vector getRows() {
        int width = getRowWidth();
        if (!rowsValid || rows == null || width != rowsWidth) {
            FontBase font = getStyle().getFont();
            rows = wrap(getText(), font, allowsWordWrap() ? width : -1);
            rowsWidth = width;
            rowsValid = true;
            onLayoutDone();
        }
        return rows;
    }

    /**
     * Cuts text into rows no wider than width in font (a width of -1 or no font cuts only at
     * '\n').
     */
    static Vector wrap(String text, FontBase font, int width) {
        Vector out = new Vector();
        int start = 0;
        while (true) {
            int nl = text.indexOf('\n', start);
            wrapLine(text, start, nl < 0 ? text.length() : nl, font, width, out);
            if (nl < 0) {
                return out;
            }
            start = nl + 1;
        }
    }

    private static void wrapLine(String text, int start, int end, FontBase font, int width, Vector out) {
        if (font == null || width <= 0) {
            out.addElement(text.substring(start, end));
            return;
        }
        while (font.substringWidth(text, start, end - start) > width) {
            // the longest run that fits, then back to the last blank inside it
            int fit = start;
            while (fit < end && font.substringWidth(text, start, fit + 1 - start) <= width) {
                fit++;
            }
            int cut = fit;
            int blank = text.lastIndexOf(' ', fit);
            if (blank > start && blank <= fit) {
                cut = blank;
            } else if (fit == start) {
                cut = start + 1;
            }
            out.addElement(text.substring(start, cut));
            start = cut;
            while (start < end && text.charAt(start) == ' ') {
                start++;
            }
            if (start >= end) {
                return;
            }
        }
        out.addElement(text.substring(start, end));
    }

    /** Number of wrapped rows of the text. */
    public int getRowCount() {
        return getRows().size();
    }

    public String getRowText(int row) {
        Vector r = getRows();
        return row >= 0 && row < r.size() ? (String) r.elementAt(row) : "";
    }

    /** Rows the field shows (its line setting). */
    public int getVisibleRows() {
        return maxLines;
    }

    public int getVisibleLines() {
        return maxLines;
    }

    public int getLineCount() {
        return maxLines;
    }

    public int getLines() {
        return maxLines;
    }

    /** Minimum height in rows. */
    public int getMinimumHeight() {
        return maxLines;
    }

    public void setMaxLines(int lines) {
        if (lines != maxLines) {
            this.maxLines = lines;
            onStateChanged(true);
        }
    }

    public void setRows(int rows) {
        setMaxLines(rows);
    }

    public void setLines(int lines) {
        setMaxLines(lines);
    }

    public void setLineCount(int lines) {
        setMaxLines(lines);
    }

    public void setVisibleRows(int rows) {
        setMaxLines(rows);
    }

    public void setMinLines(int lines) {
        if (maxLines < lines) {
            setMaxLines(lines);
        }
    }

    /** Single-line text is not wrapped. */
    public void setSingleLine(boolean singleLine) {
        this.singleLine = singleLine;
        onStateChanged(true);
    }

    public void setMultiline(boolean multiline) {
        setSingleLine(!multiline);
    }

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
        onStateChanged(true);
    }

    public void setWrapping(boolean wrap) {
        setWrap(wrap);
    }

    public void setGrowByContent(boolean grow) {
        this.growByContent = grow;
        invalidate();
    }

    public int getLineSpacing() {
        return lineSpacing;
    }

    public int getLineGap() {
        return lineSpacing;
    }

    public void setRowSpacing(int spacing) {
        this.lineSpacing = spacing;
        invalidate();
    }

    public int getColumns() {
        return columns;
    }

    public void setColumns(int columns) {
        this.columns = columns;
        invalidate();
    }

    /** Hook after the rows were wrapped again. */
    protected void onLayoutDone() {
    }

    /** The text or its layout changed: the rows are wrapped again and the size recomputed. */
    protected void onStateChanged(boolean changed) {
        if (changed) {
            rowsValid = false;
            invalidate();
            repaint();
        }
    }

    /** Preferred size: the text (or the columns) wide, the rows high, inside the padding. */
    protected app.ui.widget.geom.Dimension calcPreferredSize() {
        Style s = getStyle();
        FontBase font = s.getFont();
        int w = 0;
        int n = Math.max(1, growByContent || !singleLine ? Math.max(getRowCount(), maxLines) : maxLines);
        int h = 0;
        if (font != null) {
            w = columns > 0 ? font.charWidth(getSampleChar()) * columns : font.stringWidth(getText());
            h = n * font.getHeight() + (n - 1) * lineSpacing;
        }
        return new app.ui.widget.geom.Dimension(w + s.getPadding(1) + s.getPadding(3),
                h + s.getPadding(0) + s.getPadding(2));
    }

    // ------------------------------------------------------------------ alignment and flags

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
        repaint();
    }

    public boolean isRightAligned() {
        return rightAligned;
    }

    /** Horizontal alignment (Drawable values): centre and right set the row placement. */
    public void setAlignment(int alignment) {
        rightAligned = alignment == Drawable.RIGHT;
        if (alignment == Drawable.CENTER) {
            flags |= FLAG_CENTER;
        } else {
            flags &= ~FLAG_CENTER;
        }
        repaint();
    }

    public void setAlign(int alignment) {
        setAlignment(alignment);
    }

    public void setTextAlignment(int alignment) {
        setAlignment(alignment);
    }

    /** Centres the rows both ways. */
    public void setCentered(boolean centered) {
        if (centered) {
            flags |= FLAG_CENTER | FLAG_VCENTER;
        } else {
            flags &= ~(FLAG_CENTER | FLAG_VCENTER);
        }
        repaint();
    }

    /** One word per field (a single line). */
    public boolean isSingleWord() {
        return singleLine;
    }

    /** Aligns the rows both ways: centre, or a side (Drawable values). */
    public void setAnchor(int anchor) {
        setAlignment(anchor);
        if (anchor == Drawable.CENTER) {
            flags |= FLAG_VCENTER;
        } else {
            flags &= ~FLAG_VCENTER;
        }
    }

    /** The height follows the rows of the text. */
    public void setAutoGrow(boolean grow) {
        setGrowByContent(grow);
    }

    /** The text scrolls inside the field. */
    public void setAutoScroll(boolean scroll) {
        setScrollable(scroll);
    }

    public boolean isFocusEnabled() {
        return isFocusable();
    }

    /** The styles of the field (the style of the current state). */
    public Style getStyles() {
        return getStyle();
    }

    // ------------------------------------------------------------------ editing state

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /** A field that cannot be edited is locked. */
    public boolean isLocked() {
        return !editable;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isEditing() {
        return editing;
    }

    /** Starts editing an editable field. */
    public void activate() {
        if (editable && !readOnly && isEnabled()) {
            editing = true;
            repaint();
        }
    }

    /** Ends editing. */
    public void closeEditing() {
        if (editing) {
            editing = false;
            repaint();
        }
    }

    // ------------------------------------------------------------------ pointer

    public void onPointerPressed(int px, int py) {
        onPointerDown(px, py);
    }

    public void onPointerReleased(int px, int py) {
        onPointerUp(px, py);
    }

    /** Press on the text. */
    public void onPointerDown(int px, int py) {
        setPressed(true);
    }

    /** Release on the text: a press that ends inside starts editing. */
    public void onPointerUp(int px, int py) {
        boolean wasPressed = isPressed();
        setPressed(false);
        if (wasPressed && containsPoint(px, py)) {
            activate();
        }
    }

    // ------------------------------------------------------------------ focus neighbours

    public Component getNextFocusDown() {
        return nextFocusDown;
    }

    public Component getNextFocusUp() {
        return nextFocusUp;
    }

    public void setNextFocusDown(Component next) {
        nextFocusDown = next;
    }

    public void setNextFocus(Component next) {
        nextFocusDown = next;
    }

    public void setDownFocus(Component next) {
        nextFocusDown = next;
    }

    public void setNextField(Component next) {
        nextFocusDown = next;
    }

    public void setNextFocusUp(Component prev) {
        nextFocusUp = prev;
    }

    public void setUpFocus(Component prev) {
        nextFocusUp = prev;
    }

    public void setPreviousFocus(Component prev) {
        nextFocusUp = prev;
    }

    public void setPrevField(Component prev) {
        nextFocusUp = prev;
    }

    public void setNextFocusLeft(Component left) {
        nextFocusLeft = left;
    }

    public void setLeftFocus(Component left) {
        nextFocusLeft = left;
    }

    public void setNextFocusRight(Component right) {
        nextFocusRight = right;
    }

    public void setRightFocus(Component right) {
        nextFocusRight = right;
    }

    /** Text for debugging. */
    protected String describe() {
        return toString();
    }
}

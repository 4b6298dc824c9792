package app.ui.widget;

import app.ui.widget.geom.Dimension;
import app.ui.widget.style.ConfigStore;
import app.ui.widget.style.Style;

/**
 * Label widget: a text and an optional icon, placed inside the style's padding by the horizontal
 * and vertical alignment (sides as in Style: 0 top, 1 left, 2 bottom, 3 right, 4 centre). The
 * look-and-feel (ConfigStore.getPainterFactory) paints and measures it. Text wider than the label
 * can run as a ticker: setTimeOffset starts it, every frame update() moves the text on, and
 * reset() puts it back.
 */
public class Drawable extends Component {
    /** Alignment values (the Style side numbers, plus centre). */
    public static final int TOP = 0;
    public static final int LEFT = 1;
    public static final int BOTTOM = 2;
    public static final int RIGHT = 3;
    public static final int CENTER = 4;

    /** Gap between the icon and the text, as the look-and-feel leaves it. */
    private static final int ICON_GAP = 2;

    private String text = "";
    private ToolkitImage icon;
    private int alignment = LEFT;
    private int verticalAlignment = CENTER;
    private int gap = ICON_GAP;
    private int lines = 1;
    private boolean autoSize = true;
    private String description;
    private Command command;

    /** Ticker: pixels the text has moved, ms per pixel, time of the last step. */
    private int shift;
    private long stepTime;
    private long lastStep;
    private boolean ticking;

    public Drawable() {
        this("");
    }

    public Drawable(String text) {
        this.text = text == null ? "" : text;
        setName("Label");
    }

    public Drawable(ToolkitImage icon) {
        this("");
        this.icon = icon;
    }

    // ------------------------------------------------------------------ text and icon

    public String getText() {
        return text;
    }

    /** The text the label shows. */
    public String getLabel() {
        return text;
    }

    public void setText(String text) {
        if (text == null) {
            text = "";
        }
        if (!text.equals(this.text)) {
            this.text = text;
            shift = 0;
            invalidate();
            repaint();
        }
    }

    /** Text the look-and-feel draws; the label text unless a description was set. */
    public String getDescription() {
        return description != null ? description : text;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ToolkitImage getImage() {
        return icon;
    }

    public ToolkitImage getIcon() {
        return icon;
    }

    public void setImage(ToolkitImage icon) {
        if (icon != this.icon) {
            this.icon = icon;
            invalidate();
            repaint();
        }
    }

    public void setIcon(ToolkitImage icon) {
        setImage(icon);
    }

    /** Sets the icon (Button passes its icon under this name). */
    public void setStyle(ToolkitImage icon) {
        setImage(icon);
    }

    /** The icon the label shows when none was set. */
    protected ToolkitImage createDefaultStyle() {
        return icon;
    }

    public Command getCommand() {
        return command;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    // ------------------------------------------------------------------ alignment and layout

    public int getAlignment() {
        return alignment;
    }

    /** Horizontal alignment: LEFT, RIGHT or CENTER. */
    public void setAlignment(int alignment) {
        this.alignment = alignment;
        repaint();
    }

    public void setAlign(int alignment) {
        setAlignment(alignment);
    }

    public void setHorizontalAlignment(int alignment) {
        setAlignment(alignment);
    }

    public void setTextAlignment(int alignment) {
        setAlignment(alignment);
    }

    public int getVerticalAlignment() {
        return verticalAlignment;
    }

    /** Vertical alignment: TOP, BOTTOM or CENTER. */
    public void setVerticalAlignment(int alignment) {
        this.verticalAlignment = alignment;
        repaint();
    }

    /** Centres the content both ways, or puts it back to the top-left. */
    public void setCentered(boolean centered) {
        setAlignment(centered ? CENTER : LEFT);
        setVerticalAlignment(centered ? CENTER : TOP);
    }

    /** Gap between icon and text. */
    public int getGap() {
        return gap;
    }

    public void setSpacing(int gap) {
        this.gap = gap;
        invalidate();
    }

    public int getLines() {
        return lines;
    }

    /** Number of text lines the preferred height has room for. */
    public void setLines(int lines) {
        this.lines = lines;
        invalidate();
    }

    public void setRows(int rows) {
        setLines(rows);
    }

    /** Whether the preferred size follows the content. */
    public void setAutoSize(boolean autoSize) {
        this.autoSize = autoSize;
        invalidate();
    }

    /** Where the text begins inside the padding: after the icon and the gap. */
    public int getTextIndent() {
        return icon == null ? 0 : icon.getWidth() + gap;
    }

    /** Width of the text in the style's font. */
    public int getTextWidth() {
        FontBase f = getStyle().getFont();
        return f == null || text.length() == 0 ? 0 : f.stringWidth(text);
    }

    protected Dimension calcPreferredSize() {
        return createPainter();
    }

    /**
     * Measures the label (Button asks the look-and-feel instead): padding, icon, gap and text,
     * lines rows high when more than one.
     */
    protected Dimension createPainter() {
        Style s = getStyle();
        FontBase f = s.getFont();
        int w = s.getPadding(1) + s.getPadding(3);
        int h = 0;
        if (icon != null) {
            w += icon.getWidth();
            h = icon.getHeight();
        }
        if (text.length() > 0 && f != null) {
            if (icon != null) {
                w += gap;
            }
            w += autoSize ? f.stringWidth(text) : 0;
            h = Math.max(h, f.getHeight() * Math.max(1, lines));
        }
        return new Dimension(w, h + s.getPadding(0) + s.getPadding(2));
    }

    public void paint(Surface g) {
        paintBackground(g);
        paintBorder(g);
        ConfigStore.getInstance().getPainterFactory().paintEditor(g, this);
    }

    /** Aligns the content both ways (centre, or a Style side). */
    public void setAnchor(int anchor) {
        setAlignment(anchor);
        setVerticalAlignment(anchor);
    }

    /** More than one line of text. */
    public void setMultiline(boolean multiline) {
        setLines(multiline ? Math.max(2, lines) : 1);
    }

    public void setWrap(boolean wrap) {
        setMultiline(wrap);
    }

    public void setWrapped(boolean wrap) {
        setMultiline(wrap);
    }

    /** Shows an image (the icon). */
    public void draw(ToolkitImage image) {
        setImage(image);
    }

    /** Style of the text in the normal state. */
    public Style getTextStyle() {
        return getStyle();
    }

    /** Style of the text while selected. */
    public Style getHighlightStyle() {
        return getSelectedStyle();
    }

    private Style selectedStyle;

    private Style getSelectedStyle() {
        if (selectedStyle == null) {
            selectedStyle = new Style(getStyle());
        }
        return selectedStyle;
    }

    /** The style of the current state: the highlight style while selected. */
    public Style getStyle() {
        if (isSelected() && selectedStyle != null) {
            return selectedStyle;
        }
        return super.getStyle();
    }

    private int kind;
    private int depth;
    private int mode;
    private boolean edgeFlag;

    /** Kind of label the builder made (a builder type number). */
    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    /** Kind of button the look-and-feel draws (the combo box sets its own). */
    public void setButtonType(int type) {
        setKind(type);
    }

    /** Paint order among overlapping siblings. */
    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    /** Display mode of the label (icon, text or both), as set by its owner. */
    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
        repaint();
    }

    /** Mark shown at the edge of a row that is scrolled to its end. */
    public boolean isEdgeFlag() {
        return edgeFlag;
    }

    public void setEdgeFlag(boolean edgeFlag) {
        this.edgeFlag = edgeFlag;
        repaint();
    }

    /** Moves the text by offset pixels (same as offsetRecursive). */
    public void setOffset(int offset) {
        offsetRecursive(offset);
    }

    /**
     * Room left for the text of label c after its icon and margins: negative when the text is
     * wider than the label (0 for a component that is no label).
     */
    public static int measureOffset(Component c) {
        if (!(c instanceof Drawable)) {
            return 0;
        }
        Drawable d = (Drawable) c;
        Style s = d.getStyle();
        return d.getWidth() - d.getTextIndent() - s.getMargin(1) - s.getMargin(3) - d.getTextWidth();
    }

    // ------------------------------------------------------------------ ticker

    /** True when the text is wider than the room after the icon. */
    public boolean isTruncated() {
        Style s = getStyle();
        return getTextWidth() > getWidth() - getTextIndent() - s.getPadding(1) - s.getPadding(3);
    }

    /** A label can run its text when the text does not fit. */
    public boolean canAnimate() {
        return isTruncated();
    }

    public boolean isAnimating() {
        return ticking;
    }

    /** Right-to-left text runs the other way. */
    public boolean isScrollReversed() {
        return isRtl();
    }

    /**
     * Where the end of the text is, measured from the start of the text area, while the ticker
     * moves it; negative when the text runs right to left.
     */
    public int getScrollOffset() {
        int end = getTextWidth() - shift;
        return isScrollReversed() ? -end : end;
    }

    /** Pixels the text is moved by the ticker. */
    public int getShift() {
        return shift;
    }

    /** Moves the text by offset pixels. */
    public void offsetRecursive(int offset) {
        shift = offset;
        repaint();
    }

    /**
     * Starts the ticker: the text moves one pixel every time ms. Incremental keeps the distance
     * already run; otherwise the text starts again from its place.
     */
    public void setTimeOffset(long time, boolean incremental) {
        stepTime = time <= 0 ? 1 : time;
        if (!incremental) {
            shift = 0;
        }
        lastStep = System.currentTimeMillis();
        if (!ticking) {
            Dispatcher d = getScreen();
            if (d != null) {
                ticking = true;
                d.register(this);
            }
        }
    }

    /** Stops the ticker and puts the text back. */
    public void reset() {
        ticking = false;
        shift = 0;
        repaint();
    }

    /** Moves a running ticker on by the time passed. */
    public boolean update() {
        boolean changed = super.update();
        if (ticking) {
            long now = System.currentTimeMillis();
            int steps = (int) ((now - lastStep) / stepTime);
            if (steps > 0) {
                shift += steps;
                lastStep += steps * stepTime;
                changed = true;
            }
        }
        return changed;
    }

    protected void onHide() {
        super.onHide();
        ticking = false;
    }

    // ------------------------------------------------------------------ hooks of Button

    /** The screen is suspended (Button resets its state). */
    protected void onSuspend() {
        reset();
    }

    /** The screen is resumed. */
    void onResume() {
        repaint();
    }

    /** The listeners' event must be made again (Button makes it from its command). */
    void rebuildListeners() {
    }
}

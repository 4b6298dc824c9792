package app.ui.widget.style;

import app.ui.widget.FontBase;
import app.ui.widget.ToolkitImage;

/**
 * The visual attributes of a component in one state: padding per side (0 top, 1 left, 2 bottom,
 * 3 right), font and text colour. Minimal: only what the theme store and the look-and-feel base
 * read; the widget toolkit completes it.
 */
public class Style {
    private final int[] padding = new int[4];
    private FontBase font;
    private int color;

    private final int[] margin = new int[4];
    private int background;
    private int transparency;
    private Border border;
    private ToolkitImage backgroundImage;
    private ToolkitImage fontImage;
    private int alignment;
    private int width = -1;
    private int height = -1;
    private int position;
    private int mode;
    private int orientation;
    private int clipX;
    private int clipY;
    private float clipWidth;
    private float clipHeight;
    private Object listener;
    /** Bits of the properties set on this style (see isSet). */
    public int flags;

    public Style() {
    }

    /** A copy of other. */
    public Style(Style other) {
        copyFrom(other);
    }

    /** Copies every attribute of other into this style. */
    public void copyFrom(Style other) {
        System.arraycopy(other.padding, 0, padding, 0, 4);
        System.arraycopy(other.margin, 0, margin, 0, 4);
        font = other.font;
        color = other.color;
        background = other.background;
        transparency = other.transparency;
        border = other.border;
        backgroundImage = other.backgroundImage;
        fontImage = other.fontImage;
        alignment = other.alignment;
        width = other.width;
        height = other.height;
        position = other.position;
        mode = other.mode;
        orientation = other.orientation;
        clipX = other.clipX;
        clipY = other.clipY;
        clipWidth = other.clipWidth;
        clipHeight = other.clipHeight;
        listener = other.listener;
        flags = other.flags;
    }

    /** True when any attribute was set. */
    public boolean isSet() {
        return flags != 0;
    }

    // ------------------------------------------------------------ margins (0 top, 1 left, 2 bottom, 3 right)

    public int getMargin(int side) {
        return margin[side];
    }

    /** The margin of side; with rtl the left and right sides swap. */
    public int getMargin(boolean rtl, int side) {
        return margin[mirror(rtl, side)];
    }

    static int mirror(boolean rtl, int side) {
        if (rtl && (side == 1 || side == 3)) {
            return 4 - side;
        }
        return side;
    }

    public int getSideMargin(boolean rtl, int side) {
        return getMargin(rtl, side);
    }

    public int getMarginSize(int side) {
        return margin[side];
    }

    public int getSpacing(boolean rtl, int side) {
        return getMargin(rtl, side);
    }

    public int getSide(int side) {
        return margin[side];
    }

    /** Sets the margins: top, bottom, left, right. */
    public void setMargin(int top, int bottom, int left, int right) {
        margin[0] = top;
        margin[2] = bottom;
        margin[1] = left;
        margin[3] = right;
        flags |= 0x08;
    }

    /** Sets the margin of all four sides: the space kept around the component. */
    public void setSpacing(int value) {
        setMargin(value, value, value, value);
    }

    /** Sets the margin of one side. */
    public void setMargin(int side, int value) {
        margin[side] = value;
        flags |= 0x08;
    }

    public void setMargins(int side, int value) {
        setMargin(side, value);
    }

    public void setSide(int side, int value) {
        setMargin(side, value);
    }

    public void setSpan(int side, int value) {
        setMargin(side, value);
    }

    public void setGap(int side, int value) {
        setMargin(side, value);
    }

    /** Sets the margin of one side to 0. */
    public void clearSide(int side) {
        setMargin(side, 0);
    }

    // ------------------------------------------------------------ padding

    /** The padding of side; with rtl the left and right sides swap. */
    public int getPadding(boolean rtl, int side) {
        return padding[mirror(rtl, side)];
    }

    public int getInset(int side) {
        return padding[side];
    }

    public int getInsetAt(int side) {
        return padding[side];
    }

    public int getSideInset(boolean rtl, int side) {
        return getPadding(rtl, side);
    }

    public int getEdge(int side) {
        return padding[side];
    }

    public int getEdgeOffset(boolean rtl, int side) {
        return getPadding(rtl, side);
    }

    public int getOffset(boolean rtl, int side) {
        return getPadding(rtl, side);
    }

    public int padding(int side) {
        return padding[side];
    }

    public int sideSize(boolean rtl, int side) {
        return getPadding(rtl, side);
    }

    public int resolveInset(boolean rtl, int side) {
        return getPadding(rtl, side);
    }

    public int getValue(int side) {
        return padding[side];
    }

    /** This style seen as its paddings (getTop, getLeft, getBottom, getRight). */
    public Style getPadding() {
        return this;
    }

    public int getTop() {
        return padding[0];
    }

    public int getLeft() {
        return padding[1];
    }

    public int getBottom() {
        return padding[2];
    }

    public int getRight() {
        return padding[3];
    }

    /** Top plus bottom margin. */
    public int total() {
        return margin[0] + margin[2];
    }

    public int getSpan(boolean rtl, int side) {
        return getMargin(rtl, side);
    }

    public void setValue(int side, int value) {
        setPadding(side, value);
    }

    /** Left plus right padding. */
    public int getHorizontal() {
        return padding[1] + padding[3];
    }

    /** Sets the paddings: top, bottom, left, right. */
    public void setPadding(int top, int bottom, int left, int right) {
        padding[0] = top;
        padding[2] = bottom;
        padding[1] = left;
        padding[3] = right;
        flags |= 0x10;
    }

    /** Sets the padding of one side. */
    public void setPadding(int side, int value) {
        padding[side] = value;
        flags |= 0x10;
    }

    public void setInset(int side, int value) {
        setPadding(side, value);
    }

    public void setEdge(int side, int value) {
        setPadding(side, value);
    }

    /** Sets all four paddings to value. */
    public void setAll(int value) {
        setPadding(value, value, value, value);
    }

    public void setAll(int top, int bottom, int left, int right) {
        setPadding(top, bottom, left, right);
    }

    // ------------------------------------------------------------ layout-record attributes
    // (ComponentBuilder: position, auto edges, sizes and the style a layout entry refers to)

    private final int[] sizes = { -1, -1, -1, -1 };
    private Style referenced;

    /** Top position of the component (kept as the top margin). */
    public void setTop(int top) {
        setMargin(0, top);
    }

    /** Left position of the component (kept as the left margin). */
    public void setLeft(int left) {
        setMargin(1, left);
    }

    /** Lets the right edge follow the content. */
    public void setRightAuto() {
        flags |= 0x1000;
    }

    /** Lets the bottom edge follow the content. */
    public void setBottomAuto() {
        flags |= 0x2000;
    }

    /** The padding that setPadding keeps in the given slot (same slot order as setPadding). */
    public int defaultPadding(int slot) {
        return padding[slot];
    }

    /** Sets width, height, maximum width and maximum height. */
    public void setSize(int width, int height, int maxWidth, int maxHeight) {
        sizes[0] = width;
        sizes[2] = height;
        sizes[1] = maxWidth;
        sizes[3] = maxHeight;
        this.width = width;
        this.height = height;
        flags |= 0x03;
    }

    /** The size kept in the given slot: 0 width, 2 height, 1 maximum width, 3 maximum height. */
    public int defaultSize(int slot) {
        return sizes[slot];
    }

    /** The style this layout entry refers to, or null. */
    public Style getStyle() {
        return referenced;
    }

    public void setStyle(Style style) {
        referenced = style;
    }

    // ------------------------------------------------------------ font, colours, images

    public void setFont(FontBase font) {
        this.font = font;
        flags |= 0x20;
    }

    public void setFont(FontBase font, boolean override) {
        setFont(font);
    }


    public FontBase getTextFont() {
        return font;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getForeground() {
        return color;
    }

    public int getBaseColor() {
        return color;
    }

    /** Background colour (0xRRGGBB), painted when the transparency is not 0. */
    public int getBackground() {
        return background;
    }

    public void setBackgroundColor(int rgb) {
        background = rgb;
    }

    /** 0 = transparent background, 255 = opaque. */
    public int getTransparency() {
        return transparency;
    }

    public void setTransparency(int transparency) {
        this.transparency = transparency;
    }

    public void setOpacity(int opacity) {
        setTransparency(opacity);
    }

    public ToolkitImage getBackgroundImage() {
        return backgroundImage;
    }

    public ToolkitImage getImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(ToolkitImage image) {
        backgroundImage = image;
    }

    public void setSkinImage(ToolkitImage image, boolean override) {
        backgroundImage = image;
        flags |= 0x80;
    }

    public ToolkitImage getFontImage() {
        return fontImage;
    }

    public void setFontImage(ToolkitImage image, boolean override) {
        fontImage = image;
        flags |= 0x100;
    }

    /** The style whose border a pressed widget shows: this one. */
    public Style getSkin() {
        return this;
    }

    /** The theme entry of this style (the style itself, like getSkin). */
    public Style getTheme() {
        return this;
    }

    /** Colour of a separator line drawn with this style: its foreground colour. */
    public int getSeparator() {
        return color;
    }

    /**
     * Widens the padding so a border of the given line style (Border.getId) fits inside: when this
     * style's border has that style, each side gets at least the border thickness.
     */
    public void applyStyle(int lineStyle) {
        if (border != null && border.getId() == lineStyle) {
            int t = border.getThickness();
            for (int side = 0; side < 4; side++) {
                if (padding[side] < t) {
                    setPadding(side, t);
                }
            }
        }
    }

    public Border getBorder() {
        return border;
    }

    public void setBorder(Border border) {
        this.border = border;
        flags |= 0x40;
    }

    public void setBorder(Border border, boolean override) {
        setBorder(border);
    }

    public int getAlignment() {
        return alignment;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    /** The background painter hook (an object with a paint method), or null. */
    public Object getListener() {
        return listener;
    }

    public void setListener(Object listener) {
        this.listener = listener;
    }

    // ------------------------------------------------------------ theme spec attributes

    /** Fixed width from the theme, -1 when free. */
    public int getWidth() {
        return width;
    }

    public void setWidth(int width, boolean override) {
        this.width = width;
        flags |= 0x01;
    }

    /** Fixed height from the theme, -1 when free. */
    public int getHeight() {
        return height;
    }

    public void setHeight(int height, boolean override) {
        this.height = height;
        flags |= 0x02;
    }

    public int getPosition() {
        return position;
    }

    /** The theme's byte 2 of a style: its opacity (as the pop-ups read it), kept as the transparency too. */
    public void setPosition(int position, boolean override) {
        this.position = position;
        this.transparency = position;
        flags |= 0x04;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode, boolean override) {
        this.mode = mode;
        flags |= 0x200;
    }

    public void setLayoutMode(byte mode) {
        this.mode = mode;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation, boolean override) {
        this.orientation = orientation;
        flags |= 0x400;
    }

    public void setClipX(int x, boolean override) {
        clipX = x;
        flags |= 0x800;
    }

    public void setClipY(int y, boolean override) {
        clipY = y;
        flags |= 0x800;
    }

    public void setClipWidth(float w, boolean override) {
        clipWidth = w;
        flags |= 0x800;
    }

    public void setClipHeight(float h, boolean override) {
        clipHeight = h;
        flags |= 0x800;
    }

    public int getClipX() {
        return clipX;
    }

    public int getClipY() {
        return clipY;
    }

    public float getClipWidth() {
        return clipWidth;
    }

    public float getClipHeight() {
        return clipHeight;
    }

    public int getPadding(int side) {
        return padding[side];
    }

    public FontBase getFont() {
        return font;
    }

    public int getColor() {
        return color;
    }
}

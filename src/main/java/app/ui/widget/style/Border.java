package app.ui.widget.style;

import app.ui.widget.Surface;
import app.ui.widget.Component;
import app.ui.widget.ToolkitImage;
import app.ui.widget.Painter;
import app.ui.widget.geom.Bounds;

/**
 * Frame painted around a component, made by the theme (StyleSpec) through the factories: empty,
 * line, round, etched (lowered/raised), bevel (lowered/raised), or images (three, or nine in the
 * order top, bottom, left, right, top-left, top-right, bottom-left, bottom-right, centre). A
 * border may also be a background Painter with a line colour.
 */
public class Border {
    public static final int EMPTY = 0;
    public static final int LINE = 1;
    public static final int ROUND = 2;
    public static final int ETCHED_LOWERED = 3;
    public static final int ETCHED_RAISED = 4;
    public static final int BEVEL_LOWERED = 5;
    public static final int BEVEL_RAISED = 6;
    public static final int IMAGE = 7;

    /** Border kind (the constants above; subclasses use their own values). */
    protected int type;
    /** Image slices of an image border (also visible as cells, parts and images). */
    public ToolkitImage[] children;
    public ToolkitImage[] cells;
    public ToolkitImage[] parts;
    public ToolkitImage[] images;
    public ToolkitImage[] slices;
    private int thickness = 1;
    private int color;
    private boolean themeColor;
    private int arcWidth;
    private int arcHeight;
    private int highlight;
    private int highlightInner;
    private int shadow;
    private int shadowInner;
    private Painter painter;

    protected Border() {
        setImages(new ToolkitImage[9]);
    }

    /** A border that fills the component with painter and draws a line of the colour color. */
    public Border(Painter painter, int color) {
        this();
        this.type = LINE;
        this.painter = painter;
        this.color = color;
    }

    /** The images of an image border, under each of the names its readers use. */
    public void setImages(ToolkitImage[] slices) {
        children = slices;
        cells = slices;
        parts = slices;
        images = slices;
        this.slices = slices;
    }

    public static Border createEmpty() {
        Border b = new Border();
        b.type = EMPTY;
        return b;
    }

    /** A line of the given thickness in the component's text colour. */
    public static Border createLine(int thickness) {
        Border b = createLine(thickness, 0);
        b.themeColor = true;
        return b;
    }

    public static Border createLine(int thickness, int color) {
        Border b = new Border();
        b.type = LINE;
        b.thickness = thickness;
        b.color = color;
        return b;
    }

    /** A one pixel line of the colour color. */
    public static Border of(int color) {
        return createLine(1, color);
    }

    public static Border createRound(int arcWidth, int arcHeight) {
        Border b = createRound(arcWidth, arcHeight, 0);
        b.themeColor = true;
        return b;
    }

    public static Border createRound(int arcWidth, int arcHeight, int color) {
        Border b = new Border();
        b.type = ROUND;
        b.arcWidth = arcWidth;
        b.arcHeight = arcHeight;
        b.color = color;
        return b;
    }

    public static Border createEtchedLowered() {
        return createEtchedLowered(0xFFFFFF, 0x808080);
    }

    public static Border createEtchedLowered(int highlight, int shadow) {
        Border b = new Border();
        b.type = ETCHED_LOWERED;
        b.highlight = highlight;
        b.shadow = shadow;
        return b;
    }

    public static Border createEtchedRaised() {
        return createEtchedRaised(0xFFFFFF, 0x808080);
    }

    public static Border createEtchedRaised(int highlight, int shadow) {
        Border b = createEtchedLowered(highlight, shadow);
        b.type = ETCHED_RAISED;
        return b;
    }

    public static Border createBevelLowered() {
        return createBevelLowered(0xFFFFFF, 0xC0C0C0, 0x404040, 0x808080);
    }

    public static Border createBevelLowered(int highlightOuter, int highlightInner, int shadowOuter, int shadowInner) {
        Border b = new Border();
        b.type = BEVEL_LOWERED;
        b.highlight = highlightOuter;
        b.highlightInner = highlightInner;
        b.shadow = shadowOuter;
        b.shadowInner = shadowInner;
        return b;
    }

    public static Border createBevelRaised() {
        return createBevelRaised(0xFFFFFF, 0xC0C0C0, 0x404040, 0x808080);
    }

    public static Border createBevelRaised(int highlightOuter, int highlightInner, int shadowOuter, int shadowInner) {
        Border b = createBevelLowered(highlightOuter, highlightInner, shadowOuter, shadowInner);
        b.type = BEVEL_RAISED;
        return b;
    }

    /** Image border from a top edge, a top-left corner and a centre; the other sides reuse them. */
    public static Border createImageBorder(ToolkitImage top, ToolkitImage topLeft, ToolkitImage center) {
        return createImageBorder(top, top, null, null, topLeft, topLeft, topLeft, topLeft, center);
    }

    /** Image border from nine slices (the centre may be null). */
    public static Border createImageBorder(ToolkitImage top, ToolkitImage bottom, ToolkitImage left, ToolkitImage right, ToolkitImage topLeft, ToolkitImage topRight,
            ToolkitImage bottomLeft, ToolkitImage bottomRight, ToolkitImage center) {
        Border b = new Border();
        b.type = IMAGE;
        b.setImages(new ToolkitImage[] {top, bottom, left, right, topLeft, topRight, bottomLeft, bottomRight, center});
        return b;
    }

    public int getType() {
        return type;
    }

    public int getColor() {
        return color;
    }

    public int getThickness() {
        return thickness;
    }

    /** The line style of this border: the border itself (its id is the type). */
    public Border getLineStyle() {
        return this;
    }

    /** Id of the line style: the border type (EMPTY, LINE, ROUND ...). */
    public int getId() {
        return type;
    }

    /** Paints the border around c (at c's position in the current coordinates). */
    public void paint(Surface g, Component c) {
        int x = c.getX();
        int y = c.getY();
        int w = c.getWidth();
        int h = c.getHeight();
        if (painter != null) {
            painter.paint(g, new Bounds(x, y, w, h));
        }
        int lineColor = themeColor ? c.getStyle().getColor() : color;
        switch (type) {
        case LINE:
            g.setColor(lineColor);
            for (int i = 0; i < thickness; i++) {
                g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
            }
            break;
        case ROUND:
            g.setColor(lineColor);
            // corners cut by the arc size
            int ax = Math.min(arcWidth / 2, w / 2);
            int ay = Math.min(arcHeight / 2, h / 2);
            g.drawLine(x + ax, y, x + w - 1 - ax, y);
            g.drawLine(x + ax, y + h - 1, x + w - 1 - ax, y + h - 1);
            g.drawLine(x, y + ay, x, y + h - 1 - ay);
            g.drawLine(x + w - 1, y + ay, x + w - 1, y + h - 1 - ay);
            g.drawLine(x, y + ay, x + ax, y);
            g.drawLine(x + w - 1 - ax, y, x + w - 1, y + ay);
            g.drawLine(x, y + h - 1 - ay, x + ax, y + h - 1);
            g.drawLine(x + w - 1 - ax, y + h - 1, x + w - 1, y + h - 1 - ay);
            break;
        case ETCHED_LOWERED:
        case ETCHED_RAISED: {
            boolean raised = type == ETCHED_RAISED;
            g.setColor(raised ? highlight : shadow);
            g.drawRect(x, y, w - 2, h - 2);
            g.setColor(raised ? shadow : highlight);
            g.drawRect(x + 1, y + 1, w - 2, h - 2);
            break;
        }
        case BEVEL_LOWERED:
        case BEVEL_RAISED: {
            boolean raised = type == BEVEL_RAISED;
            int topOuter = raised ? highlight : shadow;
            int topInner = raised ? highlightInner : shadowInner;
            int bottomOuter = raised ? shadow : highlight;
            int bottomInner = raised ? shadowInner : highlightInner;
            g.setColor(topOuter);
            g.drawLine(x, y, x + w - 1, y);
            g.drawLine(x, y, x, y + h - 1);
            g.setColor(topInner);
            g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
            g.drawLine(x + 1, y + 1, x + 1, y + h - 2);
            g.setColor(bottomOuter);
            g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
            g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
            g.setColor(bottomInner);
            g.drawLine(x + 1, y + h - 2, x + w - 2, y + h - 2);
            g.drawLine(x + w - 2, y + 1, x + w - 2, y + h - 2);
            break;
        }
        case IMAGE:
            paintImages(g, x, y, w, h);
            break;
        default:
            break;
        }
    }

    /** Corners at the corners, edges tiled between them, the centre tiled inside. */
    private void paintImages(Surface g, int x, int y, int w, int h) {
        ToolkitImage[] s = children;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        int top = s[0] != null ? s[0].getHeight() : 0;
        int bottom = s[1] != null ? s[1].getHeight() : top;
        int left = s[2] != null ? s[2].getWidth() : (s[4] != null ? s[4].getWidth() : 0);
        int right = s[3] != null ? s[3].getWidth() : left;
        if (s[8] != null) {
            tile(g, s[8], x + left, y + top, w - left - right, h - top - bottom);
            g.setClip(cx, cy, cw, ch);
        }
        if (s[0] != null) {
            tile(g, s[0], x + left, y, w - left - right, top);
            g.setClip(cx, cy, cw, ch);
        }
        if (s[1] != null) {
            tile(g, s[1], x + left, y + h - bottom, w - left - right, bottom);
            g.setClip(cx, cy, cw, ch);
        }
        if (s[2] != null) {
            tile(g, s[2], x, y + top, left, h - top - bottom);
            g.setClip(cx, cy, cw, ch);
        }
        if (s[3] != null) {
            tile(g, s[3], x + w - right, y + top, right, h - top - bottom);
            g.setClip(cx, cy, cw, ch);
        }
        if (s[4] != null) {
            g.drawImage(s[4], x, y);
        }
        if (s[5] != null) {
            g.drawImage(s[5], x + w - s[5].getWidth(), y);
        }
        if (s[6] != null) {
            g.drawImage(s[6], x, y + h - s[6].getHeight());
        }
        if (s[7] != null) {
            g.drawImage(s[7], x + w - s[7].getWidth(), y + h - s[7].getHeight());
        }
    }

    private static void tile(Surface g, ToolkitImage img, int x, int y, int w, int h) {
        int iw = img.getWidth();
        int ih = img.getHeight();
        if (w <= 0 || h <= 0 || iw <= 0 || ih <= 0) {
            return;
        }
        g.clipRect(x, y, w, h);
        for (int ty = y; ty < y + h; ty += ih) {
            for (int tx = x; tx < x + w; tx += iw) {
                g.drawImage(img, tx, ty);
            }
        }
    }
}

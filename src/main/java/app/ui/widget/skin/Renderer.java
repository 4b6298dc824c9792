package app.ui.widget.skin;

import app.ui.widget.Button;
import app.ui.widget.Surface;
import app.ui.widget.Component;
import app.ui.widget.Drawable;
import app.ui.widget.FontBase;
import app.ui.widget.ToolkitImage;
import app.ui.widget.TextValue;
import app.ui.widget.geom.Dimension;
import app.ui.widget.style.ConfigStore;
import app.ui.widget.style.Style;

/**
 * Look-and-feel base: paints and measures labels and buttons (icon, then text, inside the style's
 * padding) and holds the global rendering switches (text direction, flags, opacity, tiling).
 * app.screen.SkinRenderer is the application's look-and-feel; the theme store hands the current
 * one out (ConfigStore.getSkin / getPainterFactory).
 *
 * Style sides: 0 top, 1 left, 2 bottom, 3 right.
 */
public abstract class Renderer {
    /** Gap between a label's icon and its text. */
    private static final int ICON_GAP = 2;

    /** Images of list rows: [0] for a normal row, [1] for the selected row. */
    public ToolkitImage[] listFonts;

    private int flags;
    private boolean opaque = true;
    private boolean tiled;
    private boolean rtl;
    private boolean enabledState = true;

    protected Renderer() {
    }

    // ------------------------------------------------------------------ switches

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setOpaque(boolean opaque) {
        this.opaque = opaque;
    }

    public void setTiled(boolean tiled) {
        this.tiled = tiled;
    }

    /** Right-to-left layout. */
    public void setRtl(boolean rtl) {
        this.rtl = rtl;
    }

    public boolean isRtl() {
        return rtl;
    }

    public boolean isRightToLeft() {
        return rtl;
    }

    /** Whether images are mirrored, as last passed to ConfigStore.applyMode. */
    public boolean isMirrored() {
        return ConfigStore.getInstance().isMirrored();
    }

    public void setEnabledState(boolean enabled) {
        this.enabledState = enabled;
    }

    /** Gives a component the renderer's text direction. */
    public void applyRtlSetting(Component c) {
        c.setRtl(rtl);
    }

    /** Extra left padding the look-and-feel adds inside components; none by default. */
    public int getLeftPadding() {
        return 0;
    }

    // ------------------------------------------------------------------ labels and buttons

    /** The text a text field shows. */
    protected String textOf(TextValue field) {
        return field.getText();
    }

    /**
     * Paints a label: its icon at the left edge of the padded area, vertically centred, then its
     * text after the icon.
     */
    public void paintEditor(Surface g, Drawable item) {
        Style style = item.getStyle();
        int left = style.getPadding(1);
        int top = style.getPadding(0);
        int inner = item.getHeight() - top - style.getPadding(2);
        ToolkitImage icon = item.getImage();
        String text = item.getText();
        boolean hasText = text != null && text.length() > 0;
        // The label's alignment places icon and text as one block inside the padding (centre 4,
        // right 3, otherwise left); a running ticker moves the text by the label's shift.
        int room = item.getWidth() - left - style.getPadding(3);
        int block = (icon != null ? icon.getWidth() : 0) + (hasText ? item.getTextWidth() : 0)
                + (icon != null && hasText ? item.getGap() : 0);
        if (block < room) {
            if (item.getAlignment() == Drawable.CENTER) {
                left += (room - block) / 2;
            } else if (item.getAlignment() == Drawable.RIGHT) {
                left += room - block;
            }
        }
        if (icon != null) {
            int iy = (inner - icon.getHeight()) / 2;
            if (item.getVerticalAlignment() == Drawable.TOP) {
                iy = 0;
            } else if (item.getVerticalAlignment() == Drawable.BOTTOM) {
                iy = inner - icon.getHeight();
            }
            g.drawImage(icon, item.getX() + left, item.getY() + top + iy);
            left += icon.getWidth() + item.getGap();
        }
        if (hasText) {
            paintTextRun(g, item, text, left - item.getShift(), top, item.getWidth() - style.getPadding(3));
        }
    }

    /**
     * Draws text in the item's font and colour, starting offsetX from the item's left edge and
     * vertically centred below startY. right is the offset where the run area ends. Returns the
     * width of the text.
     */
    protected int paintTextRun(Surface g, Drawable item, String text, int offsetX, int startY, int right) {
        Style style = item.getStyle();
        FontBase font = style.getFont();
        int inner = item.getHeight() - startY - style.getPadding(2);
        g.setFont(font);
        g.setColor(style.getColor());
        g.drawString(text, item.getX() + offsetX, item.getY() + startY + (inner - font.getHeight()) / 2);
        return font.stringWidth(text);
    }

    /** Paints a button the way a label is painted. */
    public void paint(Surface g, Button button) {
        paintEditor(g, button);
    }

    /** Preferred size of a button: padding plus icon, gap and text, as tall as the taller one. */
    public Dimension createPainter(Button button) {
        Style style = button.getStyle();
        int width = style.getPadding(1) + style.getPadding(3);
        int height = 0;
        ToolkitImage icon = button.getImage();
        if (icon != null) {
            width += icon.getWidth();
            height = icon.getHeight();
        }
        String text = button.getText();
        if (text != null && text.length() > 0) {
            FontBase font = style.getFont();
            if (icon != null) {
                width += ICON_GAP;
            }
            width += font.stringWidth(text);
            height = Math.max(height, font.getHeight());
        }
        return new Dimension(width, height + style.getPadding(0) + style.getPadding(2));
    }
}

package app.ui.widget.style;

import app.ui.widget.FontBase;

/**
 * The visual attributes of a component in one state: padding per side (0 top, 1 left, 2 bottom,
 * 3 right), font and text colour. Minimal: only what the theme store and the look-and-feel base
 * read; the widget toolkit completes it.
 */
public class Style {
    private final int[] padding = new int[4];
    private FontBase font;
    private int color;

    public Style() {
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

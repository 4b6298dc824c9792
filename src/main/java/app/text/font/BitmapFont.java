/*
 * Bitmap font backed by a TextIndex that is built from two constructor codes. Measuring and
 * drawing go straight to that index, and drawing first sets the index on the Surface.
 */
package app.text.font;

import app.ui.widget.Surface;
import app.ui.widget.FontBase;
import app.ui.widget.TextIndex;

public final class BitmapFont extends BitmapFontBase {

	/**
	 * Keeps the raw codes for getName, then maps i 0 or 1 to 8, 2 to 0, and 3 or 4 to 16, and maps
	 * j 1 or 10 to 1; any other value passes through unchanged.
	 */
	public BitmapFont(int i, int j) {
		leftPadding = i;
		rightPadding = j;
		switch (i) {
		case 0: // '\0'
			i = 8;
			break;

		case 1: // '\001'
			i = 8;
			break;

		case 2: // '\002'
			i = 0;
			break;

		case 3: // '\003'
			i = 16;
			break;

		case 4: // '\004'
			i = 16;
			break;
		}
		switch (j) {
		case 0: // '\0'
			j = 0;
			break;

		case 1: // '\001'
			j = 1;
			break;

		case 10: // '\n'
			j = 1;
			break;
		}
		font = new TextIndex(64, j, i);
	}

	public final int charAdvance(char c) {
		return font.indexOfChar(c);
	}

	public final int charsWidth(char ac[], int i, int j) {
		return font.indexOfChars(ac, i, j);
	}

	public final void drawChar(Surface g, char c, int i, int j) {
		g.setFont(font);
		g.drawChar(c, i, j);
	}

	public final void drawChars(Surface g, char ac[], int i, int j, int k,
			int l) {
		g.setFont(font);
		g.drawChars(ac, i, j, k, l);
	}

	/**
	 * Four fifths of the line height, rounded down: height 20 gives 80/5 = 16.
	 */
	public final int getAscent() {
		BitmapFont bitmapfont = this;
		return (bitmapfont.font.getLength() << 2) / 5;
	}

	public final int getLineHeight() {
		return font.getLength();
	}

	public final String getName() {
		return BitmapFontBase.fontKey(leftPadding, rightPadding);
	}

	public final int getFontType() {
		return 1;
	}

	/**
	 * Returns the index of the last char whose running width from i stays within k, or i - 1 if
	 * the first char alone already exceeds k.
	 */
	public final int charsWidthClipped(char ac[], int i, int j, int k) {
		for (int l = i; l < i + j; l++)
			if (font.indexOfChars(ac, i, l - i + 1) > k)
				return l - 1;

		return i + j - 1;
	}

	/**
	 * Every pair gets 2, whatever the chars.
	 */
	public final int getKerning(char c1, char c2) {
		return 2;
	}

	private FontBase font;
}

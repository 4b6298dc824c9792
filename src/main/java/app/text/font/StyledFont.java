/*
 * Wraps another BitmapFontBase and adds stroke, gradient, opacity, highlight and underline
 * settings held in a flag word. Each measuring or drawing call pushes the enabled settings to the
 * wrapped font through applyPending, delegates, and then sets the wrapped font's line spacing back
 * to 0. Ascent, leading, base font, effects and toString are forwarded without applying anything.
 */
package app.text.font;

import app.ui.widget.Surface;

final class StyledFont extends BitmapFontBase {
	public StyledFont(BitmapFontBase fontRenderer) {
		base = fontRenderer;
		flags = 0;
		strokeColor = 0xffffff;
		strokePower = 60;
		gradientFrom = 0;
		gradientTo = 255;
		opacity = 100;
		highlightColor = 0xff0000;
	}

	// Pushes this wrapper's effect settings to the wrapped font before a call.
	private void applyPending() {
		// The whole flag word is passed as line spacing. Only settings whose bit is set are
		// pushed: 2 stroke, 4 gradient, 8 opacity, 16 highlight.
		base.setLineSpacing(flags);
		if ((flags & 2) == 2)
			base.setStroke(strokeColor, strokePower);
		if ((flags & 4) == 4)
			base.setGradient(gradientFrom, gradientTo);
		if ((flags & 8) == 8)
			base.setOpacity(opacity);
		if ((flags & 0x10) == 16)
			base.setHighlightColor(highlightColor);
	}

	public final void setGradientEnabled(boolean flag) {
		if (flag)
			flags |= 4;
		else
			flags &= -5;
	}

	public final void setStrokeEnabled(boolean flag) {
		if (flag)
			flags |= 2;
		else
			flags &= -3;
	}

	public final void setUnderline(boolean flag) {
		if (flag)
			flags |= 1;
		else
			flags &= -2;
	}

	public final void setHighlight(boolean flag) {
		if (flag)
			flags |= 0x10;
		else
			flags &= -17;
	}

	/**
	 * Setting values does not enable them; setGradientEnabled, setStrokeEnabled and setHighlight
	 * set those bits, while setOpacity sets its own bit.
	 */
	public final void setGradient(int i, int j) {
		gradientFrom = i;
		gradientTo = j;
	}

	public final void setOpacity(int i) {
		opacity = i;
		flags |= 8;
	}

	public final void setStroke(int i, int j) {
		strokeColor = i;
		strokePower = j;
	}

	public final void setHighlightColor(int rgb) {
		highlightColor = rgb;
	}

	public final int getLeading() {
		return base.getLeading();
	}

	public final void setEffects(boolean flag) {
		base.setEffects(flag);
	}

	public final BitmapFontBase getBaseFont() {
		return base.getBaseFont();
	}

	public final int charAdvance(char c) {
		applyPending();
		int i = base.charAdvance(c);
		base.setLineSpacing(0);
		return i;
	}

	public final int getLineHeight() {
		applyPending();
		int i = base.getLineHeight();
		base.setLineSpacing(0);
		return i;
	}

	public final void drawChar(Surface g, char c, int i, int j) {
		applyPending();
		base.drawChar(g, c, i, j);
		base.setLineSpacing(0);
	}

	public final void drawChars(Surface g, char ac[], int i, int j, int k,
			int l) {
		applyPending();
		base.drawChars(g, ac, i, j, k, l);
		base.setLineSpacing(0);
	}

	public final int getAscent() {
		return base.getAscent();
	}

	public final int charsWidth(char ac[], int i, int j) {
		applyPending();
		int k = base.charsWidth(ac, i, j);
		base.setLineSpacing(0);
		// Also returns the wrapped font's opacity to 100 after measuring.
		base.setOpacity(100);
		return k;
	}

	public final String getName() {
		// The key gains stroke, gradient and opacity values when their bits are set; highlight and
		// underline never appear. Example: bit 8 with opacity 50 appends ,opacity=50.
		String s = BitmapFontBase.fontKey(leftPadding, rightPadding);
		if ((flags & 2) == 2)
			s = s + ",stroke_color=" + Integer.toString(strokeColor) + ",stroke_power="
					+ Integer.toString(strokePower);
		if ((flags & 4) == 4)
			s = s + ",gradient=<" + Integer.toString(gradientFrom) + ","
					+ Integer.toString(gradientTo) + ">";
		if ((flags & 8) == 8)
			s = s + ",opacity=" + Integer.toString(opacity);
		return s;
	}

	public final int getFontType() {
		return 4;
	}

	public final String toString() {
		return base.toString();
	}

	public final int charsWidthClipped(char ac[], int i, int j, int k) {
		applyPending();
		int l = base.charsWidthClipped(ac, i, j, k);
		base.setLineSpacing(0);
		return l;
	}

	public final int getKerning(char c1, char c2) {
		applyPending();
		int i = base.getKerning(c1, c2);
		base.setLineSpacing(0);
		return i;
	}

	private BitmapFontBase base;
	private int flags;
	private int strokeColor;
	private int strokePower;
	private int gradientFrom;
	private int gradientTo;
	private int opacity;
	private int highlightColor;
}

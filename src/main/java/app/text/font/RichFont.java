package app.text.font;

import app.lookup.BitmapCache;
import app.screen.SkinRenderer;
import app.ui.widget.Surface;
import app.ui.widget.ToolkitImage;
import app.ui.widget.text.ArrayGuard;

import java.util.Hashtable;

/// Wrap fonts and support markups.
public final class RichFont extends BitmapFontBase {
	private BitmapFontBase boldFont;
	private BitmapFontBase current;
	private BitmapFontBase baseFont;
	private boolean markupEnabled = false;
	/**
	 * Images by name from img tags, created on first use and never cleared.
	 */
	private Hashtable imageCache;
	private char pendingChar;
	private StringBuffer attrBuffer;
	private StringBuffer tagBuffer;
	private StringBuffer textBuffer;
	
	/**
	 * Color g had before the last color tag; -1 means none is saved.
	 */
	private int savedColor = -1;
	private int color;

	/// Prefixes a string with the markup marker.
	public static String normalizeName(String plain) {
		return '\uE000' + plain;
	}
	public final void reset() {
	}

	/// Measures string containing markup info.
	public final int measure(String str) {
		// With markup on, the whole string is parsed even without a leading marker; otherwise
		// charsWidth decides from its first char.
		if (markupEnabled)
			return str == null || str.length() == 0 ? 0 : parseMarkup(null, str.toCharArray(), 0, str.length(), 0, 0);
		else
			return str == null || str.length() == 0 ? 0 : charsWidth(str.toCharArray(), 0, str.length());
	}
	
	public final int charWidth(char ch) {
		int width;
		if (ch == '\uE003') {
			current = boldFont;
			width = 0;
		} else if (ch == '\uE004') {
			current = baseFont;
			width = 0;
		} else
			width = baseFont.charWidth(ch);
		return width;
	}
	public final int getLineHeight() {
		return baseFont.getLineHeight();
	}
	public final void drawChar(Surface g, char ch, int x, int y) {
		baseFont.drawChar(g, ch, x, y);
	}
	/// Enables or disables markup; disabling resets the current font.
	public final void setEffects(boolean enable) {
		markupEnabled = enable;
		// Turning markup off also stops parse mode from carrying into later drawChars and
		// charsWidth calls.
		if (!markupEnabled) {
			current = baseFont;
			pendingEscape = false;
		}
	}
	
	/**
	 * Returns the horizontal space a tag takes: the image width for img, 0 for everything else.
	 * With g null only font and underline state change and images are still measured, so measuring
	 * and drawing stay in step.
	 */
	private int drawTag(String name, String name2, Surface g, int pad, int y, boolean rtl) {
		ToolkitImage img = null;
		if (name.equals("b")) {
			current = boldFont;
			return 0;
		} else if (name.equals("/b")) {
			current = baseFont;
			return 0;
		} else if (name.equals("ul")) {
			// Underline flag 1 is set on the current font only; a later switch to the other font
			// does not carry it.
			current.setBaseline(1);
			return 0;
		} else if (name.equals("/ul")) {
			current.setTracking(1);
			return 0;
		} else if (name.equals("color")) {
			if (g == null)
				return 0;
			// Only one color is saved, so a nested color tag replaces it with the outer color and
			// its closing tag returns to that.
			savedColor = g.getColor();
			try {
				// The value is read as hex, so "FF0000" becomes 0xFF0000; a bad value leaves g's
				// color unchanged.
				color = Integer.parseInt(name2, 16);
				g.setColor(color);
			} catch (Exception mine) {
				System.out.println("Illegal color: " + name2);
			}
			return 0;
		} else if (name.equals("/color")) {
			if (g == null)
				return 0;
			color = savedColor;
			g.setColor(color);
			return 0;
		} else if (name.equals("img")) {
			
			Object o = null;
			if (imageCache != null)
				o = imageCache.get(name2);
			if (o != null)
				img = (ToolkitImage)o;
			else {
				// Images missing from the cache are loaded and stored; a failed load is not
				// stored, so it is tried again next time.
				img = BitmapCache.loadBitmap(name2);
				if (img != null)
					(imageCache == null? imageCache = new Hashtable(): imageCache).
							put(name2, img);
			}
			if (img != null) {
				int w = img.getWidth();
				if (g != null) {
					// In right-to-left drawing pad is the right edge, so the image starts w pixels
					// left of it.
					if (rtl) pad -= w;
					ToolkitImage image = img;
					if (image != null) {
						int oldClipX = g.getClipX();
						int oldClipY = g.getClipY();
						int oldClipWidth = g.getClipWidth();
						int oldClipHeight = g.getClipHeight();
						// An image taller than the line first gets the line area filled with
						// background, and the clip is restored after drawing.
						if(image.getHeight() > this.baseFont.getLineHeight()) {
							g.fillBackground(pad, y,
								image.getWidth(), this.baseFont.getLineHeight());
						}
						// Centered on the line: a 17-pixel line and an 11-pixel image give an
						// offset of 3.
						g.drawImage(image, pad, y + (this.baseFont.getLineHeight() - image.getHeight()) / 2);
						if(image.getHeight() > this.baseFont.getLineHeight()) {
							g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
						}
					}
				}
				return w;
			}
		}
		return 0;
	}
	
	private int drawPlain(char[] b, Surface g, int pad, int y, boolean rtl) {
		ArrayGuard.check(b);
		// Draws with the current font; in right-to-left mode pad is the right edge, so the run
		// ends there.
		int width = current.charsWidth(b, 0, b.length);
		if (g != null && width > 0) {
			current.drawChars(g, b, 0, b.length, rtl? pad - width: pad, y);
		}
		return width;
	}
	
	/// Measures text with tags and entities; also draws it when g is not null.
	private int parseMarkup(Surface g, char[] b, int offs, int count, int pad, int y) {
		// Drawing in right-to-left layout moves the pen leftwards from the right end; measuring
		// always runs forward.
		BitmapFontBase saved = current; boolean topDown;
		int width = 0;
		boolean rtl = SkinRenderer.getInstance().isRtl();
		topDown = !(g != null && rtl);
		if (!topDown)
			pad += charsWidth(b, offs, count);
		int width2;
		char c;
		boolean inQuote = false;
		attrBuffer.delete(0, attrBuffer.length());
		tagBuffer.delete(0, tagBuffer.length());
		textBuffer.delete(0, textBuffer.length());
		char quote = '>';
		boolean inTag = false;
		pendingChar = 0;
		
		// The scanner is in one of three states: plain text collected in textBuffer, a tag closed
		// by '>', or an entity closed by ';'. For example, "<color=FF0000>" gives tag "color" with
		// value "FF0000", and "&lt;" adds '<'.
		for (int src = 0; src < count; src++) {
			c = b[offs + src];
			if (inTag) {
				if (c == quote) {
					// Tag and entity names are lowercased, so "<B>" works like "<b>".
					String tagName = tagBuffer.toString().toLowerCase();
					if (quote == '>') {
						width2 = drawTag(tagName, attrBuffer.toString(),
								g, pad, y, rtl);
						width += width2;
						pad += width2 * (topDown? 1: -1);
						inQuote = false;
						attrBuffer.delete(0, attrBuffer.length());
					} else {
						// Unknown entities such as "&nbsp;" add nothing.
						c = 0;
						if (tagName.equals("gt")) {
							c = '>';
						} else if (tagName.equals("lt")) {
							c = '<';
						} else if (tagName.equals("amp")) {
							c = '&';
						}
						if (c != 0)
							textBuffer.append(c);
					}
					inTag = false;
					tagBuffer.delete(0, tagBuffer.length());
				} else if (c == '=' && quote == '>') {
					inQuote = true;
				} else if (inQuote) {
					if (c != '"' && c != '\'')
						attrBuffer.append(c);
				} else {
					tagBuffer.append(c);
				}
			} else if (c != '\uE000') {
				// Text collected so far is flushed with the font in effect before the tag can
				// change it.
				if (c == '<') {
					// dump cached text after measure
					width2 = drawPlain(textBuffer.toString().toCharArray(),
							g, pad, y, rtl);
					width += width2;
					textBuffer.delete(0, textBuffer.length());
					if (g != null && !textBuffer.equals(""))
						pad += width2 * (topDown? 1: -1);
					
					inTag = true;
					quote = '>';
				} else if (c == '&') {
					inTag = true;
					quote = ';';
				} else {
					textBuffer.append(c);
				}
			}
		}
		if (!textBuffer.equals("")) {
			// dump cached text after measure
			width += drawPlain(textBuffer.toString().toCharArray(),
					g, pad, y, rtl);
		}
		// With markup off, each parse ends on the base font and restores the saved color; with
		// markup on, font and color stay for the next call.
		if (!markupEnabled) {
			current = baseFont;
			if (savedColor != -1) {
				if (g != null)
					g.setColor(savedColor);
				savedColor = -1;
			}
		}
		// A measuring pass with markup off leaves current as it found it, undoing the reset above.
		if (g == null && markupEnabled == false)
			current = saved;
		return width;
	}

	public final int charsWidth(char[] b, int offs, int count) {
		if (b == null || count == 0)
			return 0;
		// Markers are recognised only at b[0], not at b[offs]; the on and off markers return width
		// 0 and measure nothing else.
		if ((b[0]) == '\uE001') { // start markup
			setEffects(true);
			return 0;
		} else if ((b[0]) == '\uE002') { // stop markup
			setEffects(false);
			return 0;
		} else if ((b[0]) == '\uE000' || this.pendingEscape) {
			// current is restored so measuring tags does not change the font used by the next
			// draw.
			BitmapFontBase old = current;
			int width = parseMarkup(null, b, offs, count, 0, 0);
			current = old;
			return width;
		} else
			return baseFont.charsWidth(b, offs, count);
	}
	
	private boolean pendingEscape = false;
	public final void drawChars(Surface g, char[] b, int offs, int count, int pad, int y) {
		if (b == null || count == 0)
			return;
		// Once marked text is drawn with markup on, pendingEscape stays true and later draws are
		// parsed too, until setEffects(false).
		boolean useProcess = false;
		if (b[0] == '\uE000')
			useProcess = true;
		if (markupEnabled) {
			if (pendingEscape)
				useProcess = true;
			pendingEscape = useProcess;
		}
		if (!useProcess)
			baseFont.drawChars(g, b, offs, count, pad, y);
		else
			parseMarkup(g, b, offs, count, pad, y);
	}
	// delegate methods
	
	public final BitmapFontBase getBaseFont() {
		return baseFont;
	}
	public final int getKerning(char ch1, char ch2) {
		return current.getKerning(ch1, ch2);
	}
	
	public RichFont(BitmapFontBase normal, BitmapFontBase bold) {
		baseFont = normal;
		boldFont = bold;
		current = baseFont;
		// Sets the weight slot read by getName; the size slot keeps its inherited value.
		rightPadding = 10;
		
		attrBuffer = new StringBuffer();
		tagBuffer = new StringBuffer();
		textBuffer = new StringBuffer();
	}
	public final String getName() {
		return BitmapFontBase.fontKey(leftPadding, rightPadding);
	}
	public final int getFontType() {
		return 3;
	}
	public final int getAscent() {
		// Follows the current font, so bold text may report a different ascent.
		return current.getAscent();
	}
	public final void setHighlightColor(int v) {
		boldFont.setHighlightColor(v);
		baseFont.setHighlightColor(v);
	}
	
	public final int charsWidthClipped(char[] b, int offs, int count, int maxWidth) {
		// With markup off the base font is used even while current points at the bold font.
		if (markupEnabled)
			return current.charsWidthClipped(b, offs, count, maxWidth);
		else
			return baseFont.charsWidthClipped(b, offs, count, maxWidth);
	}
	
	/**
	 * Style setters apply to both fonts so switching fonts keeps the same look.
	 */
	public final void setOpacity(int v) {
		boldFont.setOpacity(v);
		baseFont.setOpacity(v);
	}
	public final void setStroke(int color, int spacing) {
		boldFont.setStroke(color, spacing);
		baseFont.setStroke(color, spacing);
	}
	public final void setGradient(int upper, int lower) {
		boldFont.setGradient(upper, lower);
		baseFont.setGradient(upper, lower);
	}
	final void setLineSpacing(int lineSpacing) {
		boldFont.setLineSpacing(lineSpacing);
		baseFont.setLineSpacing(lineSpacing);
	}
	final void setBaseline(int flags) {
		boldFont.setBaseline(flags);
		baseFont.setBaseline(flags);
	}
	final void setTracking(int flags) {
		boldFont.setTracking(flags);
		baseFont.setTracking(flags);
	}
}

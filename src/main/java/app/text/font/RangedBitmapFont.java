/*
 * Loads a bitmap font made of several character ranges from a data stream, then measures and
 * paints text with it. The constructor and reset both run loadFont, which builds a file name from
 * the size and weight codes, reads one FontRange per comma-separated entry of fontRanges, and
 * folds their metrics into the font-wide values used everywhere else. measureText and paintChars
 * walk the text, handling spaces and tabs themselves, skipping CR and LF, and handing other chars
 * to the FontRange chosen by findBlock, which advances a shared index array. Style flags decide
 * whether spaces are underlined and whether a highlight box is drawn behind the text.
 */
package app.text.font;

import app.ui.widget.Surface;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Renders letters from bitmap font data.
 */
public final class RangedBitmapFont extends BitmapFontBase {
	/**
	 * One entry per comma-separated item of fontRanges, read in file order; entries after a read
	 * failure stay null.
	 */
	private FontRange[] blocks;
	private int blockCount;
	/**
	 * Cache of the last range that held a glyph, checked first by findBlock.
	 */
	private FontRange lastBlock;

	private int cellWidth;  // pixels
	private int cellHeight; // pixels
	int baseline;   // pixels
	public int maxGlyphWidth;
	private int lineHeight; //pixels
	protected int descent;  // pixels
	/**
	 * Six-slot pen state handed to FontRange.drawText: start index, current index, end index, x, y
	 * and a slot set to zero.
	 */
	private int[] drawState;
	
	/**
	 * Static pixel buffers shared by every instance, sized cellWidth*cellHeight and grown in
	 * paintChars; loadFont drops them so the next draw reallocates.
	 */
	private static int[] sharedBuffer;
	static int[] sharedBuffer2;

	/**
	 * One-slot index that FontRange.layoutText advances, so one call can consume several chars.
	 */
	private int[] cursor;
	public String fontName2;
	private boolean leftToRight;

	/**
	 * Loads the font for the given size and weight.
	 */
	public RangedBitmapFont(int fontSize, int fontWeight) {
		// The size and weight codes are kept in the inherited padding fields, which loadFont and
		// getName read.
		leftPadding = fontSize;
		rightPadding = fontWeight;
		loadFont();
	}
	
	private void loadFont() {
		int i = 0, rangeCount = 0;
		boolean anyRangePresented = false;
		String weightSuffix;
		// Weight 1 selects the "b" file; 0 and any other value fall back to "p".
		switch (rightPadding) {
		case 0:
			weightSuffix = "p"; break;
		
		case 1:
			weightSuffix = "b"; break;

		default: // unknown weight
			weightSuffix = "p"; break;
		}
		
		String sizeSuffix;
		// Size codes 0 to 4 map to keys looked up in the fontSize parameter string; any other code
		// logs and aborts the load.
		switch (leftPadding) {
		case 3:
			sizeSuffix = BitmapFontBase.
					getParam(fontSize, " l:"); break;
			
		case 4:
			sizeSuffix = BitmapFontBase.
					getParam(fontSize, " xl:"); break;
			
		case 2:
			sizeSuffix = BitmapFontBase.
			getParam(fontSize, " m:"); break;

		case 1:
			sizeSuffix = BitmapFontBase.
					getParam(fontSize, " s:"); break;

		case 0:
			sizeSuffix = BitmapFontBase.
					getParam(fontSize, " xs:"); break;

		default:
			logFont(false, "'Font-Size'=" + leftPadding + " param is unfamiliar!");
			return;
		}
		if (sizeSuffix == null) {
			logFont(false, "'Font-Size'=" + leftPadding + 
					" param not found in: " + fontSize);
			return;
		}

		fontName2 = fontName + "_" + sizeSuffix + "_" + weightSuffix;
		DataInputStream din = null;
		InputStream is = null;
		if (BitmapFontBase.resourceLoader != null)
			is = BitmapFontBase.resourceLoader.
					openStream("/fonts/" + fontName2 + ".dat");
		else
			BitmapFontBase.logFont(false, "Font " + fontName2
					+ ".dat not found in " + "/fonts/"
					);
		// Without a loader or a stream the method returns here, before any range table, buffer or
		// default style is set.
		if (is != null)
			din = new DataInputStream(is);
		else
			return;

		// Counts ranges as one more than the commas found from index 1 on: for "a,b,c" indexOf
		// returns 1, 3, then -1, giving 3.
		int pos = 0; rangeCount = 0;
		while (pos >= 0) {
			pos = fontRanges.indexOf(',', pos + 1);
			rangeCount++;
		}
		blockCount = rangeCount;
		blocks = new FontRange[blockCount];
		cursor = new int[1];
		maxGlyphWidth = 0;
		leftToRight = false;
		int ULMax = 0, UL = 0;
		
		try {
			// Ranges are read back to back from one stream, so their order must match fontRanges;
			// an unloaded range gets defaultAdvance 1 and adds nothing to the metrics.
			for (i = 0; i < blockCount; ++i) {
				blocks[i] = new FontRange(din, this);
				anyRangePresented |= blocks[i].loaded;
				if (!blocks[i].loaded) {
					blocks[i].defaultAdvance = 1;
				} else {
					// Each font-wide metric is the largest value over the loaded ranges; cellWidth
					// and cellHeight size the shared buffers, and ULMax plus UL give lineHeight.
					if (cellWidth < blocks[i].baseline) {
						cellWidth = blocks[i].baseline;
					}
					if (cellHeight < blocks[i].glyphHeight) {
						cellHeight = blocks[i].glyphHeight;
					}
					if (ULMax < blocks[i].strikePos) {
						ULMax = blocks[i].strikePos;
					}
					if (UL < blocks[i].slant) {
						UL = blocks[i].slant;
					}
					if (maxGlyphWidth < blocks[i].lineGap) {
						maxGlyphWidth = blocks[i].lineGap;
					}
					if (descent < blocks[i].underlinePos) {
						descent = blocks[i].underlinePos;
					}
					// A single range with hasSubpixel is enough to turn on the per-row arrays
					// below.
					leftToRight |= blocks[i].hasSubpixel;
				}
			}
		} catch (IOException mine) {
			if (mine.getMessage() != null && mine.getMessage().length() == 0)
				logFont(false, "Font " + (String) null
						+ "-.dat not found in " + "/fonts/" + " or has a problem: "
						+ (mine.getMessage() != null? mine.getMessage(): null));
			// A failed read marks the range being read as not loaded and ends the loop, so later
			// entries stay null.
			if (blocks[i] != null) {
				blocks[i].loaded = false;
			}
		} finally {
			try {
				// din cannot be null here, because a null stream returned above.
				din.close();
			} catch (IOException e) {
			}
		}
		// Example: ULMax 13 and UL 4 give lineHeight 17 and baseline 13; each cell dimension then
		// gets 2 pixels of margin.
		lineHeight = ULMax + UL;
		cellWidth += 2;
		cellHeight += 2;
		baseline = ULMax;
		// If no range loaded, fixed metrics replace the computed ones so measuring and drawing
		// still have sizes to work with.
		if (anyRangePresented == false) {
			// Fallback metrics
			cellHeight = 17;
			cellWidth = 8;
			lineHeight = 17;
			baseline = 13;
			maxGlyphWidth = 15;
			descent = 13;
		}
		drawState = new int[6]; // drawstate
		// Clearing the statics makes the next paintChars call allocate buffers that fit this
		// font's cell.
		sharedBuffer = null;
		sharedBuffer2 = null;
		lock = new Object();
		// The per-row arrays have lineHeight entries; paintChars copies initState into the other
		// three before each draw.
		if (leftToRight) {
			// Per-row state buffers
			leftGaps = new int[lineHeight];
			rightGaps = new int[lineHeight];
			yState = new int[lineHeight];
			initState = new int[lineHeight];
			for (i = 0; i < lineHeight; i = i + 1) {
				initState[i] = 0x03E7;
			}
		}
		// Drawing attributes return to their defaults on every load that gets this far, so reset
		// discards earlier setter calls.
		style = 0x0000; // Normal
		color = 0x00FFFFFF; // Pure white
		spacing = 60;
		shadowColor = 0x00000000;
		shadowAlpha = 0xFF;
		alpha = 100;
		outlineColor = 0x00FF0000;
		lastDrawTime = 0;
		leading = 1; // pixels below baseline (underline offs)
		return;
	}
	
	public final void reset() {
		loadFont();
	}
	
	protected int style;
	public final void setGradient(int shadowColor, int shadowAlpha) {
		this.shadowColor = shadowColor;
		this.shadowAlpha = shadowAlpha;
	}
	public final void setOpacity(int value) {
		alpha = value;
	}
	protected int leading;
	protected int shadowAlpha;
	protected int alpha;
	public final void setStroke(int color, int spacing) { // RGB
		this.color = color;
		this.spacing = spacing;
	}
	
	protected int spacing;
	protected int color;
	public final void setHighlightColor(int value) {
		outlineColor = value;
	}
	
	private int outlineColor;
	protected int shadowColor;
	
	/**
	 * Replaces all style flags at once; in paintChars bit 1 underlines spaces and bit 0x10 draws a
	 * highlight box.
	 */
	final void setLineSpacing(int value) {
		style = value;
	}
	
	/**
	 * ORs flags into style, leaving the others as they are.
	 */
	final void setBaseline(int flags) {
		style |= flags;
	}
	/**
	 * Clears only the given flags.
	 */
	final void setTracking(int flags) {
		style &= ~flags;
	}
	private long lastDrawTime;
	
	/**
	 * A char belongs to a range when it lies between firstChar and lastChar and its charIndex slot
	 * is not -1; the last hit is cached so runs from one range skip the scan. Returns null if no
	 * loaded range has the char.
	 */
	private FontRange findBlock(char ch) {
		if (lastBlock != null
				&& lastBlock.loaded && lastBlock.firstChar <= ch
				&& ch <= lastBlock.lastChar
				&& lastBlock.charIndex[ch - lastBlock.firstChar] != -1) {
			return lastBlock;
		}
		for (int i = 0; i < blockCount; ++i) {
			if (blocks[i] != null && blocks[i].loaded && blocks[i].firstChar <= ch
					&& ch <= blocks[i].lastChar
					&& blocks[i].charIndex[ch - blocks[i].firstChar] != -1) {
				return lastBlock = blocks[i];
			}
		}
		return null; // range unavailable
	}
	
	// delegate methods
	
	private char[] charBuf = { ' ' };
	
	/**
	 * Returns the baseline offset computed in loadFont, not a gap between lines.
	 */
	public final int getLeading() {
		return baseline;
	}
	
	public final int measure(String str) {
		if (str == null)
			return 0;
		else
			return charsWidth(str.toCharArray(), 0, str.length());
	}
	
	public final int charWidth(char ch) {
		charBuf[0] = ch;
		return charsWidth(charBuf, 0, 1);
	}
	
	int[] leftGaps;
	int[] yState;
	int[] rightGaps;
	private int[] initState;
	
	public final int getKerning(char ch, char ch2) {
		int kerningAdjust = 0;
		final FontRange block = findBlock(ch);
		if (block != null)
			kerningAdjust = block.kerning(ch, ch2);
		else
			return 0;
		return kerningAdjust;
	}
	
	/**
	 * Returns an index into b, not a width: the position where text exceeding maxWidth stops.
	 */
	public final int charsWidthClipped(char[] b, int offs, int count,
			int maxWidth) {
		return measureText(b, offs, count, true, maxWidth);
	}
	
	public final int charsWidth(char[] b, int offs, int count) {
		return measureText(b, offs, count, false, 0);
	}
	
	/**
	 * Returns the total width, or with wrapAtBreak the end index in b. Space and tab widths come
	 * from the first range, and chars with no range count as 8 pixels. Example: three spaces of
	 * width 4 with maxWidth 6 reach 8 after the second space, so cursor 2 minus 1 returns 1.
	 */
	private int measureText(char[] b, int offs, int count, boolean wrapAtBreak,
			int maxWidth) {
		int totalWidth = 0;
		int i = offs, n = i + count;
		cursor[0] = i;
		for (; cursor[0] < n; ++i) {
			char c = b[cursor[0]];
			
			switch (c) {
			case ' ':
				totalWidth += blocks[0] != null ? blocks[0].spaceWidth: 0;
				++cursor[0];
				break;

			case '\t':
				totalWidth += blocks[0] != null ? blocks[0].tabWidth: 0;
				++cursor[0];
				break;

			case '\r':
				++cursor[0];
				break;

			case '\n':
				++cursor[0];
				break;

			default:
				final FontRange block = findBlock(c);
				if (block != null) {
					// layoutText moves cursor past the chars it lays out and receives the width
					// still left; a zero advance while clipping ends the loop at the current
					// index.
					int advance = block.layoutText(b, cursor, n,
							wrapAtBreak, maxWidth - totalWidth);
					totalWidth += advance;
					if (advance == 0 && wrapAtBreak)
						n = cursor[0];
				} else {
					// range unavailable
					totalWidth += 8;
					++cursor[0];
				}
				break;
			}
			if (wrapAtBreak && maxWidth < totalWidth)
				return cursor[0] - 1;
		}
		if (wrapAtBreak)
			return cursor[0];
		else
			return totalWidth;
	}
	/**
	 * Returns maxGlyphWidth, the largest lineGap read from the ranges, which paintChars also adds
	 * to y for underlines and placeholder boxes.
	 */
	public final int getAscent() {
		return maxGlyphWidth;
	}
	
	public final void drawChars(Surface g, char[] b, int offs, int count, int x,
			int y) {
		paintChars(b, g, offs, count, x, y);
	}
	
	private Object lock;
	/**
	 * Draws in untranslated coordinates: the current translation is added to x and y, removed from
	 * g, and put back at the end. The highlight runs before the lock; the lock guards drawState
	 * and the shared buffers.
	 */
	private void paintChars(char[] b, Surface g, int offs, int count, int x, int y) {
		lastDrawTime = System.currentTimeMillis();				
		int oldTranslateX = g.getTranslateX(), oldTranslateY = g.getTranslateY();
		g.translate(-oldTranslateX, -oldTranslateY);
		final int originalX = x + oldTranslateX;
		final int originalY = y + oldTranslateY;

		// Style bit 0x10 fills the full text width with outlineColor, one pixel inside the top and
		// bottom of the line, then restores g's color.
		if ((style & 0x10) == 0x10) {
			final int color = g.getColor();
			g.setColor(outlineColor);
			g.fillRect(originalX, originalY + 1, charsWidth(b, offs, count),
					lineHeight - 2);
			g.setColor(color);
		}
		
		synchronized (lock) {
			// drawState contains mutable parameters
			drawState[0] = offs;
			drawState[1] = offs;
			drawState[2] = offs + count;
			drawState[3] = originalX;
			drawState[4] = originalY;
			drawState[5] = 0;
			
			// Buffers only grow, so a smaller font reuses a larger buffer allocated by another
			// instance.
			if (sharedBuffer == null
					|| cellHeight * cellWidth > sharedBuffer.length) {
					sharedBuffer = new int[cellHeight * cellWidth];
					sharedBuffer2 = new int[cellHeight * cellWidth];
			}
			// Row state is reset from initState so one draw does not carry into the next.
			if (leftToRight) {
				System.arraycopy(initState, 0, yState, 0, lineHeight);
				System.arraycopy(initState, 0, rightGaps, 0, lineHeight);
				System.arraycopy(initState, 0, leftGaps, 0, lineHeight);
			}
			int advance;
			char c;
			// Draw each character
			while (drawState[1] < drawState[2]) {
				c = b[drawState[1]];
	
				switch (c) {
				case ' ':
					advance = blocks[0] != null ? blocks[0].spaceWidth: 0;
					// Underline the space as part of the word
					if ((style & 1) == 1 && advance > 0) {
						// The line sits leading pixels below the maxGlyphWidth offset and spans
						// exactly the space's advance.
						g.drawLine(drawState[3],
								drawState[4] + maxGlyphWidth + leading,
								drawState[3] + advance,
								drawState[4] + maxGlyphWidth + leading);
					}
					drawState[3] += advance;
					++drawState[1];
					continue;
				case '\t':
					drawState[3] += blocks[0] != null ? blocks[0].tabWidth: 0;
					++drawState[1];
					continue;
				case '\r':
					++drawState[1];
					continue;
				case '\n':
					++drawState[1];
					continue;
				default:
					final FontRange block = findBlock(c);
					if (block != null) {
						block.drawText(b, g, drawState, sharedBuffer);
					}
					// Missing or disabled glyphs get a box 4 pixels wide and baseline pixels high.
					// When no range was found, drawState[1] is still below drawState[2], so both
					// advances apply: with defaultAdvance 1, x moves 4+1+1=6.
					if (block == null || !block.enabled) {
						g.fillBox(drawState[3],
								drawState[4] + maxGlyphWidth - baseline, 4,
								baseline);
						drawState[3] += 4
								+ (blocks[0] != null? blocks[0].defaultAdvance
								: 0);
						drawState[3] += drawState[1] >= drawState[2] ? 0
								: (blocks[0] == null? 1: blocks[0].defaultAdvance);
						++drawState[1];
						// range unavailable
						logFont(false, "Char \\u"
								+ Integer.toHexString(c)
								+ " is out of any range or doesn't have alpha data! "
								);
						continue;
					}
				}
			}
			System.currentTimeMillis();
			// restore translate value
			g.translate(oldTranslateX, oldTranslateY);
		}
	}

	public final int getFontType() {
		return 2;
	}

	public final void drawChar(Surface g, char ch, int x, int y) {
		charBuf[0] = ch;
		drawChars(g, charBuf, 0, 1, x, y);
	}

	public final int getLineHeight() {
		return lineHeight;
	}
	
	public final String getName() {
		// The key is built from the size and weight codes kept in the padding fields.
		return BitmapFontBase.fontKey(leftPadding, rightPadding);
	}
}

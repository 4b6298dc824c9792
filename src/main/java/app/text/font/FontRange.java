/*
 * Loads one character range of a bitmap font from a header stream, then measures and draws text
 * with it; glyph pixels come from a run-length alpha file that is loaded on first draw. Each range
 * that reads its header joins one static list shared by all ranges. cacheDrop walks that list to
 * free the alpha data of the least recently drawn ranges when the total loaded bytes would pass
 * cacheLimit. layoutText and drawText both stop at the first char outside the range, and both add
 * pair kerning from kerning between glyphs. drawText renders each glyph through renderGlyph into a
 * caller-supplied ARGB buffer, and takes style, colors and per-row gap state from the owning
 * RangedBitmapFont.
 */
package app.text.font;

import app.ui.widget.Surface;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FontRange {

	/**
	 * When no resource loader is set, the range stays unloaded and the stream is not read.
	 * Otherwise the header is read and the range is appended to the end of the static list, so
	 * list order is construction order.
	 */
	public FontRange(DataInputStream dis, RangedBitmapFont fontTextStyle)
			throws IOException {
		nextRange = null;
		loaded = false;
		enabled = true;
		fontStyle = fontTextStyle;
		if (BitmapFontBase.resourceLoader == null) {
			loaded = false;
			return;
		} else {
			readHeader(dis);
			FontRange range = firstRange;
			if (firstRange == null)
				firstRange = this;
			else {
				while (range.nextRange != null) {
					range = range.nextRange;
				}
				range.nextRange = this;
			}
			BitmapFontBase.logFont(false, "Range " + resourceName + " loaded "
					+ " \\u"
					+ Integer.toHexString(firstChar)
					+ "-\\u"
					+ Integer.toHexString(lastChar));
			loaded = true;
			return;
		}
	}

	/**
	 * Reads fields in a fixed stream order and discards the values it does not keep; reordering
	 * any read would misalign every later field.
	 */
	private void readHeader(DataInputStream dis) throws IOException {
		dis.readInt();
		dataSize = dis.readInt();
		numEntries = dis.readInt();
		defaultAdvance = dis.readInt();
		spaceWidth = dis.readInt();
		tabWidth = dis.readInt();
		dis.readInt();
		baseline = dis.readInt();
		glyphHeight = dis.readInt();
		lineGap = dis.readInt();
		strikePos = dis.readInt();
		slant = dis.readInt();
		underlinePos = dis.readInt();
		// The alpha data is later read from this name plus .alpha, built from fontName2 and a name
		// taken from the stream.
		resourceName = "/fonts/" + fontStyle.fontName2 + "_" + dis.readUTF();
		firstChar = dis.readChar();
		lastChar = dis.readChar();
		dis.readBoolean();
		dis.readByte();
		hasSubpixel = dis.readBoolean();
		hasKerning = dis.readBoolean();
		kerningFormat = dis.readByte();
		int entryCount = dis.readInt();
		// Format 2 stores (left, right, kern) byte triples, with glyph bytes masked to 0..255,
		// into a numEntries-square table. Format 3 stores the full table row by row, and format 4
		// keeps no table. With no table, kerning adds defaultAdvance for each pair.
		if (hasKerning)
			if (kerningFormat == 2) {
				kerningTable = new byte[numEntries][numEntries];
				if (entryCount > 0) {
					for (int i = 0; i < entryCount; i++) {
						byte leftByte;
						byte rightByte;
						int leftGlyph = (leftByte = dis.readByte()) & 0xff;
						int rightGlyph = (rightByte = dis.readByte()) & 0xff;
						byte kern = dis.readByte();
						kerningTable[leftGlyph][rightGlyph] = kern;
					}
				}
			} else if (kerningFormat == 3) {
				kerningTable = new byte[numEntries][numEntries];
				for (int j = 0; j < numEntries; j++)
					dis.readFully(kerningTable[j]);

			} else if (kerningFormat == 4) {
				kerningTable = (byte[][]) null;
			}
		glyphOffsets = new int[numEntries];
		glyphLeft = new byte[numEntries];
		glyphAdvance = new byte[numEntries];
		glyphRows = new byte[numEntries];
		// charIndex spans every char from firstChar to lastChar; -1 marks a char in the span that
		// has no glyph.
		charIndex = new short[(lastChar - firstChar) + 1];
		for (int i1 = 0; i1 < charIndex.length; i1++)
			charIndex[i1] = -1;

		// The nth char of this string is glyph n, so the string needs at least numEntries chars,
		// each within firstChar..lastChar. Each glyph's start offset into the alpha data follows.
		String glyphChars = dis.readUTF();
		for (short glyph = 0; glyph < numEntries; glyph++) {
			charIndex[glyphChars.charAt(glyph) - firstChar] = glyph;
			glyphOffsets[glyph] = dis.readInt();
		}

		dis.readFully(glyphAdvance);
		dis.readFully(glyphLeft);
		dis.readFully(glyphRows);
	}

	/**
	 * Measures from index[0] up to end and advances index[0] in place. At the first char this range
	 * cannot draw, it returns the width so far with index[0] on that char. When wrapAtBreak is set and
	 * the width passes maxWidth, it returns the width before the overflowing char. Example: space 4,
	 * glyph advance 6, no kerning: "a b" gives 16.
	 */
	public final int layoutText(char str[], int index[], int end, boolean wrapAtBreak, int maxWidth) {
		// An unloaded range measures nothing and leaves index[0] where it was.
		if (!loaded)
			return 0;
		int width = 0;
		int prevWidth = 0;
		while (index[0] < end) {
			int pos = index[0];
			char c;
			switch (c = str[pos]) {
			case 32: // ' '
				// prevWidth keeps the width from before the current char, which is what a wrap
				// returns.
				prevWidth = width;
				width += spaceWidth;
				break;

			case 9: // '\t'
				prevWidth = width;
				width += tabWidth;
				break;

			// Line breaks add no width and do not stop measuring.
			case 10: // '\n'
			case 13: // '\r'
				break;

			default:
				if (str[index[0]] < firstChar || lastChar < str[index[0]])
					return width;
				short glyph;
				if ((glyph = charIndex[str[index[0]] - firstChar]) == -1)
					return width;
				prevWidth = width;
				width += glyphAdvance[glyph];
				// Kerning is added only when another char follows within end.
				if (index[0] + 1 < end)
					width += kerningAt(str, pos, end);
				break;
			}
			// The overflowing char is not consumed: index[0] stays on it, so the caller can break
			// the line there.
			if (wrapAtBreak && width > maxWidth)
				return prevWidth;
			index[0]++;
		}
		if (wrapAtBreak && width > maxWidth) {
			index[0]--;
			return prevWidth;
		} else {
			return width;
		}
	}

	/**
	 * drawState[1] and drawState[2] are the start and end indexes, drawState[3] the pen x, drawState[4] the top y. buffer is a
	 * scratch ARGB buffer that must hold (advance+2)*(rows+2) pixels.
	 */
	public final void drawText(char str[], Surface g, int drawState[],
			int buffer[]) {
		// A range that is not loaded, or whose alpha data failed to load, draws nothing and leaves
		// drawState unchanged.
		if (!loaded || !enabled)
			return;
		int clipY = g.getClipY();
		// A line lying wholly above or below the clip is skipped: its chars count as drawn, but
		// the pen x in drawState[3] does not move.
		if (drawState[4] + fontStyle.getLineHeight() < clipY || drawState[4] > clipY + g.getClipHeight()) {
			drawState[1] = drawState[2];
			return;
		}
		int color = g.getColor();
		// Space is freed before this range's alpha data loads, so that the cache total plus
		// dataSize can fit under cacheLimit.
		cacheDrop();
		// The load is checked again under this range's lock, so two concurrent draws do not both
		// read the alpha file.
		if (alphaData == null)
			synchronized (lock) {
				byte[] data;
				if ((data = alphaData) == null)
					data = loadAlpha();
				alphaData = data;
			}
		// loadAlpha clears enabled when the .alpha file is missing or unreadable; drawing then
		// stops here, and later calls stop at the first check.
		if (!enabled)
			return;
		// The draw time feeds the least-recently-used choice in cacheDrop.
		lastUsed = System.currentTimeMillis();
		int clipX = g.getClipX();
		int clipWidth = g.getClipWidth();
		int startX = drawState[3];
		int pos;
		label0: for (pos = drawState[1]; pos < drawState[2];) {
			char c;
			switch (c = str[pos]) {
			case 32: // ' '
				// With style bit 1, each space draws its own line segment at ascent plus leading
				// below the top y.
				if ((fontStyle.style & 1) == 1)
					g.drawLine(drawState[3], drawState[4] + fontStyle.getAscent()
							+ fontStyle.leading, drawState[3]
							+ spaceWidth, drawState[4] + fontStyle.getAscent() + fontStyle.leading);
				drawState[3] += spaceWidth;
				break;

			case 9: // '\t'
				drawState[3] += tabWidth;
				break;

			case 10: // '\n'
			case 13: // '\r'
				break;

			default:
				int glyph;
				// A char outside the range, or one without a glyph, ends drawing at once.
				if (str[pos] < firstChar || lastChar < str[pos] || (glyph = charIndex[str[pos]
						- firstChar]) == -1)
					break label0;
				int advance = glyphAdvance[glyph];
				// Vertical offset of the glyph rows below the top y: the font baseline minus the
				// glyph's glyphLeft byte.
				int yOffset = fontStyle.baseline - glyphLeft[glyph];
				boolean visible = true;
				// A glyph lying wholly left or right of the clip is not rendered, but the pen
				// still moves past it.
				if (drawState[3] + advance < clipX || drawState[3] > clipX + clipWidth)
					visible = false;
				// Style bit 2 adds an outline pass first. renderGlyph in shadow mode fills a
				// buffer two pixels wider and taller, which is drawn one pixel up and left of the
				// glyph. The buffer is then reset from sharedBuffer2 before the glyph itself is
				// rendered into it.
				if (visible && (fontStyle.style & 2) == 2) {
					int strokeShift = renderGlyph(buffer, advance + 2, glyph,
							fontStyle.color, true);
					g.drawRGB(buffer, 0, (drawState[3] - 1) - strokeShift,
							(drawState[4] - 1) + yOffset, advance + 2, glyphRows[glyph] + 2, true);
					System
							.arraycopy(RangedBitmapFont.sharedBuffer2, 0, buffer, 0, (advance + 2)
									* (glyphRows[glyph] + 2));
				}
				if (visible) {
					// With subpixel data, renderGlyph returns how far this glyph may tuck under
					// the previous one, and the pen moves left by that much before drawing.
					int overlap = renderGlyph(buffer, advance, glyph, color, false);
					drawState[3] -= overlap;
					g.drawRGB(buffer, 0, drawState[3], drawState[4] + yOffset, advance, glyphRows[glyph],
							true);
					System.arraycopy(RangedBitmapFont.sharedBuffer2, 0, buffer, 0, advance
							* glyphRows[glyph]);
				}
				// The pen moves by the advance plus the pair kerning, which is defaultAdvance when
				// there is no table entry; nothing is added after the last char of the run.
				int penStep = advance;
				if (pos + 1 < drawState[2])
					penStep += kerningAt(str, pos, drawState[2]);
				drawState[3] += penStep;
				break;
			}
			pos++;
		}

		// One line spans the whole run and ends defaultAdvance short of the final pen: start 10,
		// pen 50 and defaultAdvance 2 draw from x 10 to 48.
		if ((fontStyle.style & 1) == 1) {
			int underlineOffset = fontStyle.getAscent() + fontStyle.leading;
			g.drawLine(startX, drawState[4] + underlineOffset, drawState[3]
					- defaultAdvance, drawState[4] + underlineOffset);
		}
		// drawState[1] is the first char not drawn, so the caller can continue with another range.
		drawState[1] = pos;
	}

	/**
	 * Kerning between the char at i and the next one. Past the array end, the next char is taken
	 * as '\0', which gives defaultAdvance.
	 */
	private int kerningAt(char str[], int i, int end) {
		char c = i + 1 < str.length ? str[i + 1] : '\0';
		int kern;
		return kern = kerning(str[i], c);
	}

	/**
	 * Pairs touching a space, tab or line break get 0. left must lie in the range and have a
	 * glyph, because its index is used unchecked. A right char outside the range or without a
	 * glyph, or any pair when there is no table, gets defaultAdvance.
	 */
	public final int kerning(char left, char right) {
		if (left == ' ' || right == ' ' || left == '\n' || right == '\n'
				|| left == '\t' || right == '\t' || left == '\r'
				|| right == '\r')
			return 0;
		// For left chars from U+05D0 to U+05EA, the table is read with the pair's sides swapped.
		boolean rightToLeft = '\u05D0' <= left && left <= '\u05EA';
		short leftGlyph = charIndex[left - firstChar];
		int kern = 0;
		if (kerningTable != null && right != 0 && firstChar <= right
				&& right <= lastChar) {
			short rightGlyph;
			if (-1 != (rightGlyph = charIndex[right - firstChar]))
				kern += rightToLeft ? kerningTable[rightGlyph][leftGlyph]
						: kerningTable[leftGlyph][rightGlyph];
			else
				kern += defaultAdvance;
		} else {
			kern += defaultAdvance;
		}
		return kern;
	}

	// Decodes the glyph's run-length alpha data into pixels; in shadow mode the
	// alpha is spread to the eight neighbouring pixels.
	private int renderGlyph(int pixels[], int rowLen, int glyphIdx,
			int color, boolean shadow) {
		// Returns how many pixels the glyph may shift left, which is nonzero only with subpixel
		// data outside shadow mode. rowLen is the buffer row width, and only shadow mode uses it.
		int yOffset = fontStyle.baseline
				- glyphLeft[glyphIdx];
		int bearing = 0;
		byte advance = glyphAdvance[glyphIdx];
		int gradientStep = 0;
		int gradientEnd = fontStyle.shadowAlpha;
		int k2 = 0;
		int strokeOpacity = fontStyle.spacing;
		int strokeColor = fontStyle.color;
		int opacityPercent = fontStyle.alpha;
		boolean havePostOpacity = (fontStyle.style & 8) == 8;
		boolean haveGradient = (fontStyle.style & 4) == 4;
		byte data[] = alphaData;
		// Rows above bearing are skipped. After that, the level grows by gradientStep per row, capped at
		// gradientEnd. Example: start 0, end 255, span 5 gives gradientStep = 51. Three rows past bearing
		// the level is 153, and alpha 200 becomes 200*153>>8 = 119.
		if (haveGradient) {
			// Gradient style needs fontStyle.descent to be nonzero, because the level range is
			// divided by it.
			int gradOff;
			bearing = (gradOff = glyphLeft[glyphIdx]
					- fontStyle.descent) >= 0 ? gradOff : 0;
			int stepDen = fontStyle.descent;
			gradientStep = (gradientEnd - fontStyle.shadowColor) / stepDen;
		}
		// Data format: a nonzero byte is the alpha of the next pixel. A zero byte is followed by a
		// skip count; a nonzero count is followed by the next pixel's alpha, and a zero count ends
		// the glyph. Example: 200, 0, 3, 90, 0, 0 sets pixel 0 to alpha 200 and pixel 4 to alpha
		// 90, and leaves pixels 1 to 3 unwritten.
		int baseIdx = glyphOffsets[glyphIdx];
		int dataIx = baseIdx;
		int pixIx = 0;
		boolean hasMore = true;
		label0: do {
			label1: {
				if (!hasMore)
					break label0;
				int alpha;
				if ((alpha = data[dataIx] & 255) == 0) {
					dataIx++;
					pixIx += data[dataIx];
					if (data[dataIx] != 0) {
						dataIx++;
						alpha = data[dataIx] & 255;
					} else {
						hasMore = false;
						break label1;
					}
				}
				if (haveGradient) {
					if (pixIx < bearing * advance) {
						pixIx++;
						dataIx++;
						continue;
					}
					int lvl;
					if ((lvl = gradientStep * ((pixIx / advance) - bearing)) > gradientEnd)
						lvl = gradientEnd;
					alpha = (alpha * lvl) >> 8;
				}
				// For each line row (glyph row plus yOffset), keeps the smallest gap from the left
				// and from the right edge among this glyph's coded pixels. The overlap step below
				// uses them to fit this glyph against the previous one.
				if (hasSubpixel) {
					int colPos;
					fontStyle.leftGaps[colPos = (pixIx / advance) + yOffset] = Math
							.min(fontStyle.leftGaps[colPos], pixIx
									% advance);
					fontStyle.rightGaps[colPos] = Math
							.min(fontStyle.rightGaps[colPos], (advance
									- (pixIx % advance)) - 1);
				}
				if (!shadow) {
					// Style bit 8 scales alpha by a percentage first: alpha 200 at 50 gives 100.
					if (havePostOpacity)
						alpha = (alpha * opacityPercent) / 100;
					pixels[pixIx] = color | (alpha << 24);
				} else {
					// The outline alpha is scaled by fontStyle.spacing as a percentage. Glyph
					// pixel (row r, column c) maps to (r+1, c+1) in the padded buffer, and that
					// pixel's 3 by 3 neighbourhood, minus the centre, receives the alpha.
					alpha = strokeOpacity * alpha / 100;
					int strokeIx = pixIx + ((pixIx / advance) << 1);
					for (int rowIt = -1; rowIt <= 1; rowIt++) {
						int colIt = strokeIx + (rowIt + 1) * rowLen;
						for (int blurIt = -1; blurIt <= 1; blurIt++, colIt++) {
							if ((rowIt == 0 && blurIt == 0) || colIt < 0
									|| colIt >= pixels.length)
								continue;
							int alpha2 = pixels[colIt] >>> 24;
							int blended = alpha;
							// Overlapping outline pixels combine as a + b - a*b/255, so 128 over
							// 128 gives 192; a full 255, or an empty target, simply takes the new
							// alpha.
							if (alpha != 255 && alpha2 != 0)
								blended = (alpha + alpha2) - ((alpha * alpha2) / 255);
							pixels[colIt] = strokeColor | (blended << 24);
						}

					}

				}
				pixIx++;
				dataIx++;
			}
		} while (true);
		// The overlap is the smallest sum, over all rows, of the previous glyph's right gap
		// (yState) and this glyph's left gap: gaps 2 and 1 on the closest row give 3, and with no
		// row under 999 it is 0. This glyph's right gaps then become yState and both gap arrays
		// reset, so glyphs must be rendered in drawing order.
		if (hasSubpixel && !shadow) {
			int rowCount = fontStyle.getLineHeight();
			int minGap = 999;
			int minRow = rowCount;
			int overlap = 0;
			for (int k = 0; k < rowCount; k++) {
				int sum;
				if ((sum = fontStyle.yState[k] + fontStyle.leftGaps[k]) < minGap) {
					minGap = sum;
					minRow = k;
				}
			}

			overlap = minRow >= rowCount ? 0 : minGap;
			for (int i2 = 0; i2 < rowCount; i2++) {
				fontStyle.yState[i2] = fontStyle.rightGaps[i2];
				fontStyle.leftGaps[i2] = 999;
				fontStyle.rightGaps[i2] = 999;
			}

			return overlap;
		} else {
			return 0;
		}
	}

	// Frees the least recently used ranges' alpha data while the cache is over its limit.
	private void cacheDrop() {
		// Nothing is freed when this range is already loaded or its load still fits. Example: with
		// limit 100000, 90000 cached and dataSize 20000, the least recently drawn loaded range is
		// dropped; if that frees 30000, then 60000 + 20000 fits and dropping stops.
		if (cacheBytes + dataSize < cacheLimit || alphaData != null)
			return;
		FontRange oldest = firstRange;
		FontRange drop = null;
		long age = System.currentTimeMillis();
		boolean keepDropping = false;
		do {
			// Finds the loaded range with the oldest lastUsed; on a tie, the later range in the
			// list wins.
			for (keepDropping = false; oldest != null; oldest = oldest.nextRange) {
				if (oldest.alphaData != null && age >= oldest.lastUsed) {
					age = oldest.lastUsed;
					drop = oldest;
					keepDropping = true;
				}
			}

			if (drop != null && drop.alphaData != null) {
				BitmapFontBase.logFont(false, "Dropping font range "
						+ drop.resourceName + ".alpha");
				cacheBytes -= drop.alphaData.length;
				drop.alphaData = null;
			}
			// Repeats only while the last pass found a range and the cache still cannot fit this
			// range's data.
			if (keepDropping && cacheBytes + dataSize > cacheLimit) {
				drop = null;
				oldest = firstRange;
				age = System.currentTimeMillis();
			} else {
				return;
			}
		} while (true);
	}

	/**
	 * Reads exactly dataSize bytes from resourceName plus .alpha and adds them to the shared cache
	 * count. A missing file or a read error, including a file shorter than dataSize, clears
	 * enabled and returns null.
	 */
	private byte[] loadAlpha() {
		try {
			String path;
			InputStream is = BitmapFontBase.resourceLoader
					.openStream(path = resourceName + ".alpha");
			if (is == null) {
				enabled = false;
				BitmapFontBase
						.logFont(false, "Font range " + resourceName
								+ ".alpha not found in " + "/fonts/");
				enabled = false;
				return null;
			}
			DataInputStream dis = new DataInputStream(is);
			byte data[] = new byte[dataSize];
			loadMillis = System.currentTimeMillis();
			try {
				dis.readFully(data, 0, dataSize);
			} finally {
				dis.close();
			}
			loadMillis = System.currentTimeMillis() - loadMillis;
			cacheBytes += data.length;
			if (peakCacheBytes < cacheBytes)
				peakCacheBytes = cacheBytes;
			loadCount++;
			BitmapFontBase.logFont(false, "Load " + resourceName
					+ ".alpha ms=" + loadMillis);
			enabled = true;
			return data;
		} catch (IOException e) {
			BitmapFontBase
					.logFont(false, "Font range " + resourceName
							+ ".alpha not found in " + "/fonts/");
		}
		enabled = false;
		return null;
	}

	/**
	 * Byte limit on all ranges' loaded alpha data together, 100000 by default, enforced by
	 * cacheDrop.
	 */
	public static int cacheLimit = 0x186a0;
	private static long cacheBytes = 0L;
	private static long peakCacheBytes = 0L;
	private static int loadCount = 0;
	/**
	 * Head of the static list holding every range that read its header; cacheDrop walks it.
	 */
	private static FontRange firstRange = null;
	private FontRange nextRange;
	private RangedBitmapFont fontStyle;
	/**
	 * Time of the last drawText call that reached the glyph loop; cacheDrop uses it to pick which
	 * range to drop.
	 */
	private long lastUsed;
	private long loadMillis;
	private String resourceName;
	public char firstChar;
	public char lastChar;
	public int baseline;
	public int glyphHeight;
	public int spaceWidth;
	public int tabWidth;
	public int defaultAdvance;
	private byte[] alphaData;
	private int[] glyphOffsets;
	public short[] charIndex;
	private int dataSize;
	private byte[] glyphLeft;
	private byte[] glyphAdvance;
	private byte[] glyphRows;
	private byte[][] kerningTable;
	public boolean hasSubpixel;
	private boolean hasKerning;
	private byte kerningFormat;
	private int numEntries;
	public int lineGap;
	public int underlinePos;
	public int strikePos;
	public int slant;
	public boolean loaded;
	public boolean enabled;
	/**
	 * Per-range lock guarding the lazy alpha load in drawText.
	 */
	private Object lock = new Object();
}

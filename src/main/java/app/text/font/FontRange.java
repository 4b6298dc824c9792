package app.text.font;

import app.ui.widget.Canvas2;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One character range of a bitmap font. Glyph alpha data is loaded on first draw from resourceName
 * + ".alpha". All ranges share a static list starting at firstRange, in load order, and one byte
 * budget, cacheLimit.
 */
public final class FontRange {

	public FontRange(DataInputStream dis, BitmapFont2 fontTextStyle)
			throws IOException {
		nextRange = null;
		loaded = false;
		enabled = true;
		fontStyle = fontTextStyle;
		// With no loader nothing is read and the range is not linked. loaded stays false, so
		// layoutText returns 0 and drawText draws nothing.
		if (BitmapFont3.resourceLoader == null) {
			loaded = false;
			return;
		} else {
			readHeader(dis);
			FontRange fontrange = firstRange;
			if (firstRange == null)
				firstRange = this;
			else {
				while (fontrange.nextRange != null) {
					fontrange = fontrange.nextRange;
				}
				fontrange.nextRange = this;
			}
			BitmapFont3.logFont(false, "Range " + resourceName + " loaded "
					+ " \\u"
					+ Integer.toHexString(firstChar)
					+ "-\\u"
					+ Integer.toHexString(lastChar));
			loaded = true;
			return;
		}
	}

	private void readHeader(DataInputStream dis) throws IOException {
		// The header fields are read in a fixed order; the unnamed reads skip values that are not
		// kept.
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
		resourceName = "/fonts/" + fontStyle.fontName2 + "_" + dis.readUTF();
		firstChar = dis.readChar();
		lastChar = dis.readChar();
		dis.readBoolean();
		dis.readByte();
		hasSubpixel = dis.readBoolean();
		hasKerning = dis.readBoolean();
		kerningFormat = dis.readByte();
		// entryCount is read for every kerning format.
		int entryCount = dis.readInt();
		if (hasKerning)
			if (kerningFormat == 2) {
				kerningTable = new byte[numEntries][numEntries];
				if (entryCount > 0) {
					for (int i = 0; i < entryCount; i++) {
						byte byte0;
						byte byte1;
						int l = (byte0 = dis.readByte()) & 0xff;
						int l2 = (byte1 = dis.readByte()) & 0xff;
						byte byte2 = dis.readByte();
						kerningTable[l][l2] = byte2;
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
		// charIndex maps c - firstChar to a glyph index, or -1 when the range has no glyph for c.
		charIndex = new short[(lastChar - firstChar) + 1];
		for (int i1 = 0; i1 < charIndex.length; i1++)
			charIndex[i1] = -1;

		String s = dis.readUTF();
		// The i-th char of the string gets glyph i. Every char must lie in firstChar..lastChar.
		for (short word0 = 0; word0 < numEntries; word0++) {
			charIndex[s.charAt(word0) - firstChar] = word0;
			glyphOffsets[word0] = dis.readInt();
		}

		dis.readFully(glyphAdvance);
		dis.readFully(glyphLeft);
		dis.readFully(glyphRows);
	}

	/**
	 * Measures from index[0] up to l and advances index[0] in place. At the first char this range
	 * cannot draw, it returns the width so far with index[0] on that char. When flag is set and
	 * the width passes i1, it returns the width before the overflowing char. Example: space 4,
	 * glyph advance 6, no kerning: "a b" gives 16.
	 */
	public final int layoutText(char str[], int index[], int l, boolean flag, int i1) {
		if (!loaded)
			return 0;
		int j1 = 0;
		int k1 = 0;
		while (index[0] < l) {
			int l1 = index[0];
			char c;
			switch (c = str[l1]) {
			case 32: // ' '
				k1 = j1;
				j1 += spaceWidth;
				break;

			case 9: // '\t'
				k1 = j1;
				j1 += tabWidth;
				break;

			case 10: // '\n'
			case 13: // '\r'
				break;

			default:
				if (str[index[0]] < firstChar || lastChar < str[index[0]])
					return j1;
				short word0;
				if ((word0 = charIndex[str[index[0]] - firstChar]) == -1)
					return j1;
				k1 = j1;
				j1 += glyphAdvance[word0];
				// Kerning is added only when another char follows within l.
				if (index[0] + 1 < l)
					j1 += kerningAt(str, l1, l);
				break;
			}
			if (flag && j1 > i1)
				return k1;
			index[0]++;
		}
		if (flag && j1 > i1) {
			index[0]--;
			return k1;
		} else {
			return j1;
		}
	}

	/**
	 * ai[1] and ai[2] are the start and end indexes, ai[3] the pen x, ai[4] the top y. ai1 is a
	 * scratch ARGB buffer that must hold (advance+2)*(rows+2) pixels.
	 */
	public final void drawText(char str[], Canvas2 g, int ai[],
			int ai1[]) {
		if (!loaded || !enabled)
			return;
		int i1 = g.getClipY();
		// When the line is outside the clip vertically, every char counts as drawn without
		// rendering.
		if (ai[4] + fontStyle.getLineHeight() < i1 || ai[4] > i1 + g.getClipHeight()) {
			ai[1] = ai[2];
			return;
		}
		int color = g.getColor();
		cacheDrop();
		// The alpha data is loaded at most once under the lock. Eviction runs first so the new
		// data fits the budget.
		if (alphaData == null)
			synchronized (lock) {
				byte[] abyte0;
				if ((abyte0 = alphaData) == null)
					abyte0 = loadAlpha();
				alphaData = abyte0;
			}
		// loadAlpha clears enabled when the data cannot be read.
		if (!enabled)
			return;
		lastUsed = System.currentTimeMillis();
		int k1 = g.getClipX();
		int l1 = g.getClipWidth();
		int i2 = ai[3];
		int i3;
		label0: for (i3 = ai[1]; i3 < ai[2];) {
			char c;
			switch (c = str[i3]) {
			case 32: // ' '
				if ((fontStyle.style & 1) == 1)
					g.drawLine(ai[3], ai[4] + fontStyle.getAscent()
							+ fontStyle.leading, ai[3]
							+ spaceWidth, ai[4] + fontStyle.getAscent() + fontStyle.leading);
				ai[3] += spaceWidth;
				break;

			case 9: // '\t'
				ai[3] += tabWidth;
				break;

			case 10: // '\n'
			case 13: // '\r'
				break;

			default:
				int j2;
				if (str[i3] < firstChar || lastChar < str[i3] || (j2 = charIndex[str[i3]
						- firstChar]) == -1)
					break label0;
				int k2 = glyphAdvance[j2];
				int j3 = fontStyle.baseline - glyphLeft[j2];
				boolean flag = true;
				// Glyphs outside the clip horizontally still move the pen but are not rendered.
				if (ai[3] + k2 < k1 || ai[3] > k1 + l1)
					flag = false;
				// The stroke is drawn first, in a box one pixel larger on each side, and the fill
				// is drawn over it. The buffer is blanked after each pass.
				if (flag && (fontStyle.style & 2) == 2) {
					int k3 = renderGlyph(ai1, k2 + 2, j2,
							fontStyle.color, true);
					g.drawRGB(ai1, 0, (ai[3] - 1) - k3,
							(ai[4] - 1) + j3, k2 + 2, glyphRows[j2] + 2, true);
					System
							.arraycopy(BitmapFont2.sharedBuffer2, 0, ai1, 0, (k2 + 2)
									* (glyphRows[j2] + 2));
				}
				if (flag) {
					int l2 = renderGlyph(ai1, k2, j2, color, false);
					// renderGlyph returns the subpixel overlap, which moves the pen back.
					ai[3] -= l2;
					g.drawRGB(ai1, 0, ai[3], ai[4] + j3, k2, glyphRows[j2],
							true);
					System.arraycopy(BitmapFont2.sharedBuffer2, 0, ai1, 0, k2
							* glyphRows[j2]);
				}
				int byte0 = k2;
				if (i3 + 1 < ai[2])
					byte0 += kerningAt(str, i3, ai[2]);
				ai[3] += byte0;
				break;
			}
			i3++;
		}

		// The run underline ends defaultAdvance before the final pen x.
		if ((fontStyle.style & 1) == 1) {
			int l3 = fontStyle.getAscent() + fontStyle.leading;
			g.drawLine(i2, ai[4] + l3, ai[3]
					- defaultAdvance, ai[4] + l3);
		}
		// ai[1] is the first char not drawn, so the caller can continue with another range.
		ai[1] = i3;
	}

	private int kerningAt(char str[], int i, int l) {
		// At the array end the right char is '\0', and kerning then returns defaultAdvance.
		char c = i + 1 < str.length ? str[i + 1] : '\0';
		int i1;
		return i1 = kerning(str[i], c);
	}

	public final int kerning(char left, char right) {
		if (left == ' ' || right == ' ' || left == '\n' || right == '\n'
				|| left == '\t' || right == '\t' || left == '\r'
				|| right == '\r')
			return 0;
		// Left chars in U+05D0..U+05EA, a right-to-left script, look up the table transposed. left
		// must have a glyph in this range.
		boolean flag = '\u05D0' <= left && left <= '\u05EA';
		short word0 = charIndex[left - firstChar];
		int i1 = 0;
		// With no table, or when right is outside the range or has no glyph, the result is
		// defaultAdvance.
		if (kerningTable != null && right != 0 && firstChar <= right
				&& right <= lastChar) {
			short word1;
			if (-1 != (word1 = charIndex[right - firstChar]))
				i1 += flag ? kerningTable[word1][word0]
						: kerningTable[word0][word1];
			else
				i1 += defaultAdvance;
		} else {
			i1 += defaultAdvance;
		}
		return i1;
	}

	// Decodes the glyph's run-length alpha data into ai; in shadow mode the
	// alpha is spread to the eight neighbouring pixels.
	private int renderGlyph(int ai[], int rowLen, int glyphIdx,
			int color, boolean shadow) {
		int yOffset = fontStyle.baseline
				- glyphLeft[glyphIdx];
		int bearing = 0;
		byte byte0 = glyphAdvance[glyphIdx];
		int k1 = 0;
		int j2 = fontStyle.shadowAlpha;
		int k2 = 0;
		int l2 = fontStyle.spacing;
		int i3 = fontStyle.color;
		int j3 = fontStyle.alpha;
		boolean havePostOpacity = (fontStyle.style & 8) == 8;
		boolean haveGradient = (fontStyle.style & 4) == 4;
		byte abyte0[] = alphaData;
		// Rows above bearing are skipped. After that, the level grows by k1 per row, capped at
		// gradientEnd. Example: start 0, end 255, span 5 gives k1 = 51. Three rows past bearing
		// the level is 153, and alpha 200 becomes 200*153>>8 = 119.
		if (haveGradient) {
			int gradOff;
			bearing = (gradOff = glyphLeft[glyphIdx]
					- fontStyle.descent) >= 0 ? gradOff : 0;
			int stepDen = fontStyle.descent;
			k1 = (j2 - fontStyle.shadowColor) / stepDen;
		}
		int baseIdx = glyphOffsets[glyphIdx];
		int j1 = baseIdx;
		int pixIx = 0;
		boolean hasMore = true;
		label0: do {
			label1: {
				if (!hasMore)
					break label0;
				int alpha;
				// A zero byte is followed by a skip count added to pixIx. A zero skip count ends
				// the glyph. pixIx is row * advance + column.
				if ((alpha = abyte0[j1] & 255) == 0) {
					j1++;
					pixIx += abyte0[j1];
					if (abyte0[j1] != 0) {
						j1++;
						alpha = abyte0[j1] & 255;
					} else {
						hasMore = false;
						break label1;
					}
				}
				if (haveGradient) {
					if (pixIx < bearing * byte0) {
						pixIx++;
						j1++;
						continue;
					}
					int lvl;
					if ((lvl = k1 * ((pixIx / byte0) - bearing)) > j2)
						lvl = j2;
					alpha = (alpha * lvl) >> 8;
				}
				if (hasSubpixel) {
					int colPos;
					fontStyle.leftGaps[colPos = (pixIx / byte0) + yOffset] = Math
							.min(fontStyle.leftGaps[colPos], pixIx
									% byte0);
					fontStyle.rightGaps[colPos] = Math
							.min(fontStyle.rightGaps[colPos], (byte0
									- (pixIx % byte0)) - 1);
				}
				if (!shadow) {
					if (havePostOpacity)
						alpha = (alpha * j3) / 100;
					ai[pixIx] = color | (alpha << 24);
				} else {
					alpha = l2 * alpha / 100;
					// Adds 2 per row to shift into the wider stroke buffer. rowLen is advance + 2.
					int k3 = pixIx + ((pixIx / byte0) << 1);
					for (int rowIt = -1; rowIt <= 1; rowIt++) {
						int colIt = k3 + (rowIt + 1) * rowLen;
						for (int blurIt = -1; blurIt <= 1; blurIt++, colIt++) {
							if ((rowIt == 0 && blurIt == 0) || colIt < 0
									|| colIt >= ai.length)
								continue;
							int alpha2 = ai[colIt] >>> 24;
							int blended = alpha;
							// Combines as a + b - ab/255. For example, 128 and 128 give 192.
							if (alpha != 255 && alpha2 != 0)
								blended = (alpha + alpha2) - ((alpha * alpha2) / 255);
							ai[colIt] = i3 | (blended << 24);
						}

					}

				}
				pixIx++;
				j1++;
			}
		} while (true);
		// Only the fill pass computes the overlap and resets the gaps, and 999 means no pixel in
		// that row. The overlap is the smallest sum, over all rows, of the previous glyph's right
		// gap and this glyph's left gap. Gaps 2 and 1 give 3.
		if (hasSubpixel && !shadow) {
			int rowCount = fontStyle.getLineHeight();
			int aa = 999;
			int bb = rowCount;
			int h = 0;
			for (int k = 0; k < rowCount; k++) {
				int sum;
				if ((sum = fontStyle.yState[k] + fontStyle.leftGaps[k]) < aa) {
					aa = sum;
					bb = k;
				}
			}

			h = bb >= rowCount ? 0 : aa;
			for (int i2 = 0; i2 < rowCount; i2++) {
				fontStyle.yState[i2] = fontStyle.rightGaps[i2];
				fontStyle.leftGaps[i2] = 999;
				fontStyle.rightGaps[i2] = 999;
			}

			return h;
		} else {
			return 0;
		}
	}

	// Frees the least recently used ranges' alpha data while the cache is over its limit.
	private void cacheDrop() {
		// Nothing is freed when this range already holds its data or the new load fits.
		if (cacheBytes + dataSize < cacheLimit || alphaData != null)
			return;
		FontRange oldest = firstRange;
		FontRange drop = null;
		long age = System.currentTimeMillis();
		boolean keepDropping = false;
		do {
			for (keepDropping = false; oldest != null; oldest = oldest.nextRange) {
				// Picks the range with the oldest lastUsed that still holds data. Eviction repeats
				// until the load fits or no range holds data.
				if (oldest.alphaData != null && age >= oldest.lastUsed) {
					age = oldest.lastUsed;
					drop = oldest;
					keepDropping = true;
				}
			}

			if (drop != null && drop.alphaData != null) {
				BitmapFont3.logFont(false, "Dropping font range "
						+ drop.resourceName + ".alpha");
				cacheBytes -= drop.alphaData.length;
				drop.alphaData = null;
			}
			if (keepDropping && cacheBytes + dataSize > cacheLimit) {
				drop = null;
				oldest = firstRange;
				age = System.currentTimeMillis();
			} else {
				return;
			}
		} while (true);
	}

	private byte[] loadAlpha() {
		try {
			String s;
			InputStream is = BitmapFont3.resourceLoader
					.openStream(s = resourceName + ".alpha");
			if (is == null) {
				enabled = false;
				BitmapFont3
						.logFont(false, "Font range " + resourceName
								+ ".alpha not found in " + "/fonts/");
				enabled = false;
				return null;
			}
			DataInputStream dis = new DataInputStream(is);
			// Exactly dataSize bytes are read and counted against the shared budget.
			byte abyte0[] = new byte[dataSize];
			loadMillis = System.currentTimeMillis();
			try {
				dis.readFully(abyte0, 0, dataSize);
			} finally {
				dis.close();
			}
			loadMillis = System.currentTimeMillis() - loadMillis;
			cacheBytes += abyte0.length;
			if (peakCacheBytes < cacheBytes)
				peakCacheBytes = cacheBytes;
			loadCount++;
			BitmapFont3.logFont(false, "Load " + resourceName
					+ ".alpha ms=" + loadMillis);
			enabled = true;
			return abyte0;
		} catch (IOException e) {
			BitmapFont3
					.logFont(false, "Font range " + resourceName
							+ ".alpha not found in " + "/fonts/");
		}
		enabled = false;
		return null;
	}

	/**
	 * 100000 bytes, shared by every range.
	 */
	public static int cacheLimit = 0x186a0;
	private static long cacheBytes = 0L;
	private static long peakCacheBytes = 0L;
	private static int loadCount = 0;
	private static FontRange firstRange = null;
	private FontRange nextRange;
	private BitmapFont2 fontStyle;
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
	private Object lock = new Object();
}

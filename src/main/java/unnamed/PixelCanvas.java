/*
 * Draws into a row-major int canvas where the low 24 bits hold RGB and the bits above hold flag
 * bits that later drawing calls test. allocate sizes the canvas, and fillPatternBackground tiles
 * it with four shades and picks which way the shade curve is read. setPaint or setTintedPaint then
 * set the colours, flag bits and masks that fillSpan and the three soft-edge routines read from
 * fields. fillSpan copies runs from pattern, and fillPatternBackground overwrites the first four
 * entries of pattern, which a later paint call refills. Edge blending weights come from the curve
 * table built in the constructor.
 */
package unnamed;

final class PixelCanvas
{

	/**
	 * Pixel (x, y) lives at y * width + x; drawing routines clip so that column 0 and row 0 are
	 * left unwritten.
	 */
	private int[] pixels;
	int width;
	int height;
	int maxX;
	int maxY;
	int minY;
	int minX;
	int baseColor;
	private int primaryColor;
	private int secondaryColor;
	private int tintAlpha;
	private int edgeColor;
	private int maskA; /* pixels having these bits keep their own color when blended */
	private int maskB; /* neighbour pixels having these bits are left untouched */
	private int highBitsA; /* flag bits set on blended fill pixels */
	private int highBitsB; /* flag bits set on blended line pixels */
	/**
	 * A run of 64 copies of the primary colour, so that fillSpan can fill long spans with bulk
	 * array copies.
	 */
	private final int[] pattern = new int[64];
	/**
	 * Only entries 0..255 are filled; every lookup clamps or fixes its index within that range.
	 */
	private final short[] curve = new short[257];
	private boolean hasSecondaryColor;
	private boolean invertCurve = true;

	/**
	 * Clips to columns 1..maxX-1 and rows 1..maxY-1; with width 100, maxX is 99, so toX 120
	 * becomes 98.
	 */
	final void fillSpan(int y, int fromX, int toX)
	{
		if (fromX < 1)
			fromX = 1;
		if (toX >= maxX)
			toX = maxX - 1;
		if (toX < fromX || y <= 0 || y >= maxY)
			return;
		int pixel = (y * width) + fromX;
		int i = (toX - fromX) + 1;
		if (tintAlpha <= 0) {
			int j;
			// Runs shorter than four pixels are written one by one; longer runs are copied from
			// pattern in blocks of at most 64, so 150 pixels go as 64, 64 and 22.
			if (i < 4) {
				while (i-- > 0)
					pixels[pixel++] = primaryColor;
			} else {
				while (i > 0) {
					j = i > pattern.length ? pattern.length : i;
					System.arraycopy(pattern, 0, pixels, pixel, j);
					pixel += j;
					i -= j;
				}
			}
		} else {
			// Each channel becomes (dest * (255 - a) + tint * a) >> 8; dividing by 256 rounds
			// down, so a = 128 over black with a tint channel of 255 gives 127.
			int inverseAlpha = 255 - tintAlpha;
			int tintRed = (primaryColor >> 16) & 0xff;
			int tintGreen = (primaryColor >> 8) & 0xff;
			int tintBlue = primaryColor & 0xff;
			for (int count = i; count-- > 0;) {
				int dest = pixels[pixel];
				int red = ((inverseAlpha * ((dest >> 16) & 0xff)) + (tintAlpha * tintRed)) >> 8;
				int green = ((inverseAlpha * ((dest >> 8) & 0xff)) + (tintAlpha * tintGreen)) >> 8;
				int blue = ((inverseAlpha * (dest & 0xff)) + (tintAlpha * tintBlue)) >> 8;
				pixels[pixel++] = highBitsA | (red << 16) | (green << 8) | blue;
			}

		}
		// Both copy loops count i down to zero, so the span length is recomputed here.
		i = (toX - fromX) + 1;
		/* dotted edge line, every fourth pixel, shifted per row */
		if (i > 2 && edgeColor != -16777216) {
			int j;
			int l;
			// Dots start two pixels in, shifted by y % 3, and stop after toX; fromX 10, toX 20, y
			// 4 puts dots at 13 and 17.
			j = (y * width) + fromX + 2;
			l = j + i - 2;
			for (j += y % 3; j < l; j += 4)
				pixels[j] = edgeColor;

		}
	}

	/**
	 * Blends |stop - start| pixels along row y, beginning at start, with a shade that grows by
	 * step before each pixel and is clamped to 0..255. Each edge pixel mixes its own colour (or
	 * lineColor when it lacks the maskA bits) with the fill colour. The pixel one row up
	 * (direction 16) or down is pulled toward lineColor with the opposite weight. Flag 0x100 skips
	 * pixels that already carry maskA bits and writes no flag bits.
	 */
	final void drawSoftLine(int y, int start, int stop, int shade, int step, int flags)
	{
		int fillColor = primaryColor;
		int lineColor = hasSecondaryColor ? secondaryColor : primaryColor;
		int fillOpaqueFlag = (flags & 0x100) != 0 ? 0 : highBitsA;
		int lineOpaqueFlag = (flags & 0x100) != 0 ? 0 : highBitsB;
		int i;
		int dir;
		int pixelIndex;
		int neighbourIndex;
		if (stop > start) {
			i = stop - start;
			dir = 1;
			// The index starts one step before start because the loop moves it before each write.
			pixelIndex = (y * width) + start - 1;
		} else {
			i = start - stop;
			dir = -1;
			pixelIndex = (y * width) + start + 1;
		}
		if ((flags & 0xf0) == 16)
			neighbourIndex = pixelIndex - width;
		else
			neighbourIndex = pixelIndex + width;
		for (;;) {
			if (i-- <= 0)
				break;
			shade += step;
			pixelIndex += dir;
			neighbourIndex += dir;
			int n;
			int m;
			n = pixels[pixelIndex];
			if ((n & maskA) == 0) /* pixel has none of the mask bits */
				m = lineColor;
			else if ((flags & 0x100) != 0) /* dont overwrite */
				continue;
			else 
				m = n; /* pixel color */
			// The clamped value is stored back, so later steps carry on from 0 or 255.
			if (shade > 255)
				shade = 255;
			else
			if (shade < 0)
				shade = 0;
			int value;
			if (invertCurve)
				value = 255 - curve[255 - shade];
			else
				value = curve[shade];
			// Averages the curve with the straight shade; with shade 126 and no inversion,
			// curve[126] is 192, so value is 159 and n is 96.
			value = (value + shade) >> 1;
			n = 255 - value;
			pixels[pixelIndex] = fillOpaqueFlag | ((1 * 
					(((m >> 16) & 0xff) * value + 
					(((fillColor >> 16) & 0xff) * n))) >> 8) << 16 | 
					((1 * ((((m >> 8) & 0xff) * value + 
					(((fillColor >> 8) & 0xff) * n)))) >> 8) << 8 |
							((1 * (((m & 0xff) * value + (
									(fillColor & 0xff) * n)))) >> 8);
			int p =  pixels[neighbourIndex];
			if ((p & maskB) == 0) {
				if (invertCurve)
					m = curve[shade];
				else
					m = 255 - curve[255 - shade];
				n = 255 - m;
				pixels[neighbourIndex] = lineOpaqueFlag | ((1 * ((m * ((p >> 16) & 0xff)) + (
						(n * ((lineColor >> 16) & 0xff)))) >> 8)
						<< 16)
						| ((1 * ((m * ((p >> 8) & 0xff)) +
								(n * ((lineColor >> 8) & 0xff))) >> 8) << 8) 
						|(1 * ((m * (p & 0xff)) +
								(n * (lineColor & 0xff))) >> 8);
			}
		}
	}

	/**
	 * Runs the start side first and then the end side, blending one edge pixel and one horizontal
	 * neighbour, with alpha taken from bits 16..23 of each side's flags. Direction 128 puts the
	 * neighbour to the right, and any other nonzero direction puts it to the left. A zero
	 * direction skips that side.
	 */
	final void drawSoftEdge(int y, int startX, int startFlags, int endX, int endFlags)
	{
		int lastX = maxX - 1;
		int fillColor = primaryColor;
		int lineColor = hasSecondaryColor ? secondaryColor : primaryColor;
		int fillOpaqueFlag;
		int lineOpaqueFlag;
		for (int side = 1; side >= 0; side--) {
			boolean atBorder = false;
			int flags;
			int x;
			if (side == 0) {
				flags = endFlags;
				x = endX;
				if (endX >= lastX)
					atBorder = true;
			} else {
				flags = startFlags;
				x = startX;
				// At the clip column the neighbour write is skipped, so the neighbour never falls
				// in column 0 or at maxX.
				if (startX <= 1)
					atBorder = true;
			}
			int direction;
			if ((direction = flags & 0xf0) == 0)
				continue;
			fillOpaqueFlag = (flags & 0x100) != 0 ? 0 : highBitsA;
			lineOpaqueFlag = (flags & 0x100) != 0 ? 0 : highBitsB;
			int index = (y * width) + x;
			int color = pixels[index];
			if ((color & maskA) == 0)
				color = lineColor;
			else if ((flags & 0x100) != 0)
				continue;
			int alpha = (flags >> 16) & 0xff;
			int neighbour = index + (direction == 128 ? 1 : -1);
			int weight;
			if (invertCurve)
				weight = 255 - curve[255 - alpha];
			else
				weight = curve[alpha];
			weight = (weight + alpha) >> 1;
			int inverse = 255 - weight;
			pixels[index] = fillOpaqueFlag | ((1 * ((weight * ((color >> 16) & 0xff)) + (
					(inverse * ((fillColor >> 16) & 0xff)))) >> 8) << 16)
					| ((1 * ((weight * ((color >> 8) & 0xff)) + (
							(inverse * ((fillColor >> 8) & 0xff)))) >> 8) << 8)
					| (1 * ((weight * (color & 0xff)) + (inverse * (fillColor & 0xff))) >> 8);
			if (!atBorder) {
				int neighbourColor = pixels[neighbour];
				if ((neighbourColor & maskB) == 0) {
					color = lineOpaqueFlag;
					if (!invertCurve)
						weight = curve[alpha];
					else
						weight = 255 - curve[255 - alpha];
					inverse = 255 - weight;
					pixels[neighbour] = color | ((1 * ((weight * ((neighbourColor >> 16) & 0xff)) + (
							(inverse * ((lineColor >> 16) & 0xff)))) >> 8)
							<< 16)
							| ((1 * ((weight * ((neighbourColor >> 8) & 0xff)) + (
									(inverse * ((lineColor >> 8) & 0xff)))) >> 8) << 8)
							| (1 * ((weight * (neighbourColor & 0xff)) + (inverse * (lineColor & 0xff))) >> 8);
				}
			}
		}
	}

	/**
	 * Tints a run of pixels in row y, or in the row above it, toward lineColor at one fixed
	 * weight. Pixels that carry maskA bits are left alone. With direction 0, the row above is
	 * chosen when the pixel at fromX + 1 has bit 0x1000000.
	 */
	final void drawSoftVerticalEdge(int y, int fromX, int toX, int ignore, int flags)
	{
		// Needs 2 <= y <= maxY - 2 so that moving up a row stays inside the drawable rows.
		if (y - 1 <= 0 || y + 1 >= maxY)
			return;
		if (fromX <= 0)
			fromX = 1;
		if (toX >= maxX)
			toX = maxX - 1;
		if (toX <= fromX)
			return;
		int lineColor = hasSecondaryColor ? secondaryColor : primaryColor;
		int opaqueFlag = (flags & 0x100) != 0 ? 0 : highBitsB;
		int i = y * width + fromX;
		if ((flags & 0xf0) == 0) {
			int j;
			if (((j = pixels[i + 1]) & 0x1000000) != 0)
				i -= width;
		} else if ((flags & 0xf0) == 16)
			i -= width;
		for (int k = fromX; k <= toX; k++) {
			int j;
			if (((j = pixels[i]) & maskA) == 0) {
				int weight, inverse;
				if (invertCurve)
					weight = 255 - curve[78];
				else
					weight = curve[177];
				inverse = 255 - weight;
				pixels[i] = opaqueFlag | ((1 * ((weight * ((lineColor >> 16) & 0xff)) + (
						inverse * ((j >> 16) & 0xff))) >> 8) << 16)
						| ((1 * ((weight * ((lineColor >> 8) & 0xff)) + (
								inverse * ((j >> 8) & 0xff))) >> 8) << 8)
						| (1 * ((weight * (lineColor & 0xff)) + (inverse * (j & 0xff))) >> 8);
			}
			i++;
		}
	}

	/**
	 * Centres the sprite at (x, y) plus one. The top byte of each sprite pixel is its opacity: 0
	 * skips the pixel, 255 copies its RGB and clears the flag bits, and any other value blends
	 * with >> 8.
	 */
	final void drawSprite(Sprite sprite)
	{
		int xA = 0;
		int yA = 0;
		int xB = sprite.x - (sprite.width >> 1) + 1;
		int xC = xB + sprite.width;
		int yB = sprite.y - (sprite.height >> 1) + 1;
		int yC = yB + sprite.height;
		// Left and top clipping skip source pixels; with width 10 and x 3, xB is -1, so one source
		// column is skipped.
		if (xB < 0) {
			xA += 0 - xB;
			xB = 0;
		}
		if (xC > maxX)
			xC = maxX;
		if (yB < 0) {
			yA += 0 - yB;
			yB = 0;
		}
		if (yC > maxY)
			yC = maxY;
		int sl = xC - xB;
		int i = (yA * sprite.width) + xA;
		int j = (yB * width) + xB;
		for (int k = yC - yB; k-- > 0;) {
			int x;
			int y = j;
			for (x = sl; x-- > 0;) {
				int dest;
				int source = sprite.pixels[i++];
				int opacity = source >>> 24;
				if (opacity > 0) {
					if (opacity >= 255)
						pixels[y++] = source & 0xffffff;
					else {
						int oneMinusOpacity = 255 - opacity;
						dest = pixels[y];
						pixels[y++] = (opacity * ((source >> 16) & 0xff)
								+ oneMinusOpacity * ((dest >> 16) & 0xff)
							   >> 8) << 16
							| (opacity * ((source >> 8) & 0xff) +
								oneMinusOpacity * ((dest >> 8) & 0xff) >> 8) << 8
							| opacity * (source & 0xff) +
								oneMinusOpacity * (dest & 0xff) >> 8;
					}
				} else
					y++;
			}

			// Steps past the source columns clipped on both left and right.
			i += sprite.width - sl;
			j += width;
		}
	}

	final void setPaint(int primary, int secondary)
	{
		edgeColor = -16777216;
		// Fill pixels get bits 0x4000000 and 0x1000000, and secondary pixels get 0x2000000.
		primaryColor = primary & 0xffffff | 0x4000000 | 0x1000000;
		if (secondary == -16777216) /* black */
			hasSecondaryColor = false;
		else {
			hasSecondaryColor = true;
			secondaryColor = 0x2000000 | (secondary & 0xffffff);
		}
		// highBitsA includes the maskA bit, so fill pixels written by soft edges count as already
		// filled for later edge calls.
		highBitsA = 83886080;
		highBitsB = 50331648;
		maskA = 67108864;
		maskB = 83886080;
		tintAlpha = 0;
		for (int i = 0; i < 64; i++)
			pattern[i] = primaryColor;
	}

	final void setTintedPaint(int primary, int secondary, int alpha)
	{
		edgeColor = -16777216;
		primaryColor = primary & 0xffffff | 0x1000000;
		if (secondary == -16777216) { /* black */
			hasSecondaryColor = false;
		} else {
			hasSecondaryColor = true;
			secondaryColor = secondary & 0xffffff;
		}
		highBitsA = 16777216;
		highBitsB = 16777216;
		// With zero masks every pixel counts as unfilled, so edges always start from lineColor and
		// always blend their neighbours.
		maskA = 0;
		maskB = 0;
		tintAlpha = alpha;
		for (int i = 0; i < 64; i++)
			pattern[i] = primaryColor;
	}

	/**
	 * Unlike setPaint, this sets maskB to the same bits as maskA.
	 */
	final void setSoftEdges(boolean b)
	{
		if (b) {
			maskA = 67108864;
			maskB = 67108864;
		} else {
			maskA = 0;
			maskB = 0;
		}
	}

	PixelCanvas()
	{
		// A two-piece ramp: 0..126 maps to 0..192 with rounding, and 127..255 maps to about
		// 192..255, so curve[0] is 0 and curve[255] is 255.
		for (int i = 0; i < 256; i++) {
			int j;
			if (i <= 126)
				j = (i * 192 + 63) / 126;
			else
				j = 192 + ((i - 126) * 63 + 64) / 129;
			curve[i] = (short) j;
		}
	}

	final void allocate(int width, int height) {
		pixels = new int[width * height];
		this.height = height;
		this.width = width;
		minX = 0;
		maxX = width - 1;
		minY = 0;
		maxY = height - 1;
	}

	final int[] getPixels() {
		return pixels;
	}

	final void fillPatternBackground(int colorA, int colorB, boolean invert)
	{
		invertCurve = invert;
		baseColor = colorA;
		pattern[0] = colorA;
		int aR = (colorA >> 16) & 0xff;
		int aG = (colorA >> 8) & 0xff;
		int aB = colorA & 0xff;
		int bR = (colorB >> 16) & 0xff;
		int bG = (colorB >> 8) & 0xff;
		int bB = colorB & 0xff;
		// Mixes colorA with 16, 8 and 18 parts in 256 of colorB; the weights sum to 255, so each
		// shade is slightly darker than a straight mix.
		pattern[1] = (aR * 239 + bR * 16 >> 8) << 16
				| (aG * 239 + bG * 16 >> 8) << 8
				| (aB * 239 + bB * 16 >> 8);
		pattern[2] = (aR * 247 + bR * 8 >> 8) << 16
				| (aG * 247 + bG * 8 >> 8) << 8
				| (aB * 247 + bB * 8 >> 8);
		pattern[3] = (aR * 237 + bR * 18 >> 8) << 16
				| (aG * 237 + bG * 18 >> 8) << 8
				| (aB * 237 + bB * 18 >> 8);
		int i = 0;
		// Row k starts the four-shade cycle at entry k, so the shades run in diagonal stripes.
		for (int j = width, k = 0; k < 4; k++) {
			for (int l = i, patternIndex = k; l < j; l++) {
				pixels[l] = pattern[(patternIndex++) % 4];
			}
			i = j;
			j += width;
		}

		/* repeat the first four rows over the rest of the canvas */
		int offset = width << 2;
		int blocks = height >> 2;
		int count = width << 2;
		// Block 0 is the source, so with height 10 there are 2 blocks and only rows 4..7 are
		// copied here.
		while (--blocks > 0) {
			System.arraycopy(pixels, 0, pixels, offset, count);
			offset += count;
		}
		// Leftover rows are copied from the top; with height 10, rows 0 and 1 fill rows 8 and 9.
		count = height - (height >> 2 << 2);
		for (int row = 0; row < count; row++) {
			int source = row * width;
			System.arraycopy(pixels, source, pixels, offset, width);
			offset += width;
		}
	}
}

package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextUtil
{
	private static char[] separators = new char[] {',', ':', ';', '/', '\\'};

	private static char[] lineBreaks = new char[] {'\n', '\r'};

	public static final char[] shortPlaceholder = new char[] {'-', '-'};

	public static final char[] longPlaceholder = new char[] {'-', '-', ':', '-', '-'};

	private static KeyCode currentRoute;

	private static KeyCode nextRoute;

	private static boolean speakEnabled;

	private static final int TENTH_MILE_YARDS = 176;
	private static final int HALF_MILE_YARDS  = 880;
	private static final int MILE_YARDS       = 1760;
	private static final int MILE_YARDS_X100  = 176000;
	private static final int FEET_30_MM       = 9144;

	private static StringBuffer buffer = new StringBuffer();
	private static TextLayout sharedText = new TextLayout();

	public static final void setRoute(KeyCode current, KeyCode next)
	{
		nextRoute = next;
		currentRoute = current;

		// texts get reordered unless every active route is left-to-right
		if (current.leftToRight && (next == null || next.leftToRight))
			speakEnabled = false;
		else
			speakEnabled = true;

		AppSettings.autoConnect = current.leftToRight;
		AppSettings.secureMode = speakEnabled;
		AppSettings.debugMode = (current != null && next != null && current != next);

		ByteUtil.configure(current, next, AppSettings.autoConnect, speakEnabled);
	}

	public static final String getRouteName(boolean current)
	{
		String result = null;

		if (current)
			result = currentRoute.name;
		else if (nextRoute != null)
			result = nextRoute.name;

		return result;
	}

	public static final int findCharCode(int first, int unused, int second, boolean isLast)
	{
		int result = currentRoute.getCharCode(first, second, false);

		char ch = (char)result;

		if ((ch >= currentRoute.firstLetter && ch <= currentRoute.lastLetter) || (ch >= currentRoute.firstCode && ch <= currentRoute.lastCode))
			return result;
		else
			return 0;
	}

	public static final boolean sameCharClass(char a, char b)
	{
		return (currentRoute.sameClass(a, b));
	}

	public static final int blendColor(int alpha, int src, int dst)
	{
		int sr = ((src >> 16) & 0xFF) * alpha;
		int sg = ((src >> 8) & 0xFF) * alpha;
		int sb = (src & 0xFF) * alpha;

		int inv = 255 - alpha;

		int dr = (dst >> 16) & 0xFF;
		int dg = (dst >> 8) & 0xFF;
		int db = dst & 0xFF;

		return (((inv * dr) + sr) >> 8) << 16
			 | (((inv * dg) + sg) >> 8) << 8
			 | (((inv * db) + sb) >> 8);
	}

	public static final Image createSolidImage(int width, int height, int rgb, int alpha)
	{
		int colorMask = 0xFF;
		int alphaPacked = (alpha & colorMask) << 24;
		int finalColor = rgb & 0xFFFFFF | alphaPacked;
		int pixelCount;
		int rgba[] = new int[pixelCount = width * height];

		for (int i = 0; i < pixelCount; i++)
			rgba[i] = finalColor;

		Image result = null;
		result = Image.createRGBImage(rgba, width, height, true);

		return result;
	}

	public static final void drawBevel(Graphics gx, int x1, int y1, int x2, int y2, int style, int state)
	{
		drawBevelStyle(gx, x1, y1, x2, y2, style, state, -16777216, -16777216, true);
	}

	public static final void drawBevel(Graphics gx, int x1, int y1, int x2, int y2, int style, int state, boolean flipped)
	{
		drawBevelStyle(gx, x1, y1, x2, y2, style, state, -16777216, -16777216, flipped);
	}

	public static final void drawBevel(Graphics gx, int x1, int y1, int x2, int y2, int style, int state, int primary, int accent)
	{
		drawBevelStyle(gx, x1, y1, x2, y2, style, state, primary, accent, true);
	}

	private static void drawBevelStyle(Graphics gx, int x1, int y1, int x2, int y2, int style, int state, int primary, int accent, boolean flipped)
	{
		int borderColor = -16777216;

		switch (style)
		{
			case 0:
				borderColor = 2833217;
				break;

			case 1:
				borderColor = 16737792;
				break;

			case 2:
			case 4:
			{
				int colorWhite = 16777215;
				int colorOrange = 16737792;
				int colorBlack = 0;

				int defaultColor = (style == 2) ? (state > 0 ? colorOrange : colorWhite)
												: (state > 0 ? colorBlack : colorWhite);

				int resolvedAccent = defaultColor;

				if (state > 0)
				{
					resolvedAccent = accent;

					if (accent == -16777216)
						resolvedAccent = defaultColor;
				}
				else
				{
					resolvedAccent = primary;

					if (primary == -16777216)
						resolvedAccent = defaultColor;
				}

				if (!flipped)
					resolvedAccent = (resolvedAccent == accent ? primary : accent);

				borderColor = resolvedAccent;
				break;
			}
		}

		if (borderColor != -16777216)
		{
			gx.setColor(borderColor);

			gx.drawLine(x1, y1 + 2, x1, y2 - 2);
			gx.drawLine(x2, y1 + 2, x2, y2 - 2);
			gx.drawLine(x1 + 2, y1, x2 - 2, y1);
			gx.drawLine(x1 + 2, y2, x2 - 2, y2);
		}

		switch (style)
		{
			case 0:
				gx.drawLine(x1 + 1, y1 + 1, x1 + 1, y1 + 1);
				gx.drawLine(x2 - 1, y1 + 1, x2 - 1, y1 + 1);
				gx.drawLine(x1 + 1, y2 - 1, x1 + 1, y2 - 1);
				gx.drawLine(x2 - 1, y2 - 1, x2 - 1, y2 - 1);

				if (state > 0)
				{
					gx.setColor(9410199);

					gx.drawLine(x1 + 2, y1 + 1, x2 - 2, y1 + 1);
					gx.drawLine(x1 + 1, y1 + 2, x2 - 1, y1 + 2);

					gx.drawLine(x2 - 1, y1 + 2, x2 - 1, y2 - 1);
					gx.drawLine(x2 - 2, y1 + 2, x2 - 2, y2 - 1);
				}
				else if (state < 0)
				{
					gx.setColor(9410199);

					gx.drawLine(x1 + 2, y1 + 1, x2 - 1, y1 + 1);
					gx.drawLine(x1 + 2, y2 - 1, x2 - 1, y2 - 1);

					gx.drawLine(x1 + 1, y1 + 2, x1 + 1, y2 - 2);
					gx.drawLine(x1 + 2, y1 + 2, x1 + 2, y1 + 2);
					gx.drawLine(x1 + 2, y2 - 2, x1 + 2, y2 - 2);
				}
				break;

			case 1:
				break;

			case 2:
			{
				int defaultColor = 16777215;
				int colorHighlight = (state > 0) ? 0 : 16777215;

				int resolvedAccent = defaultColor;

				if (state > 0)
				{
					resolvedAccent = accent;

					if (accent == -16777216)
						resolvedAccent = colorHighlight;
				}
				else
				{
					resolvedAccent = primary;

					if (primary == -16777216)
						resolvedAccent = defaultColor;
				}

				if (!flipped)
					resolvedAccent = (resolvedAccent == accent ? primary : accent);

				gx.setColor(resolvedAccent);

				gx.drawLine(x1 + 3, y2, x2 - 3, y2);
				gx.drawLine(x2, y2 - 2, x2, y2 - 2);
				gx.drawLine(x2 - 1, y2 - 1, x2 - 1, y2 - 1);
				gx.drawLine(x2 - 2, y2, x2 - 2, y2);
				gx.drawLine(x1, y2 - 2, x1, y2 - 2);
				gx.drawLine(x1 + 1, y2 - 1, x1 + 1, y2 - 1);
				gx.drawLine(x1 + 2, y2, x1 + 2, y2);
				break;
			}

			case 3:
			{
				gx.setColor(14608105);
				gx.drawRect(x1 + 3, y1 + 3, x2 - x1 - 6, y2 - y1 - 6);

				gx.setColor(16777215);

				gx.drawLine(x1 + 3, y2 - 1, x2 - 3, y2 - 1);
				gx.drawLine(x1 + 3, y2 - 2, x2 - 2, y2 - 2);
				gx.drawLine(x2 - 1, y1 + 3, x2 - 1, y2 - 3);
				gx.drawLine(x2 - 2, y1 + 2, x2 - 2, y2 - 2);

				int shadowLight;
				int shadowDark = (state > 1) ? 9211791 : 11909820;

				if (state > 1)
					shadowLight = (primary == -16777216 ? shadowDark : primary);
				else
					shadowLight = (primary == -16777216 ? shadowDark : primary);

				gx.setColor(shadowLight);

				gx.drawLine(x1 + 1, y1 + 2, x1 + 1, y2 - 1);
				gx.drawLine(x1 + 2, y1 + 2, x1 + 2, y2 - 1);
				gx.drawLine(x2 - 1, y1 + 3, x2 - 1, y2 - 3);

				gx.drawLine(x1 + 2, y1 + 1, x2 - 2, y1 + 1);
				gx.drawLine(x1 + 2, y1 + 2, x2 - 1, y1 + 2);
				gx.drawLine(x1 + 2, y2, x2 - 3, y2);

				gx.drawLine(x2 - 2, y2 - 1, x2 - 2, y2 - 1);
				gx.drawLine(x2 - 1, y2 - 2, x2 - 1, y2 - 2);

				gx.setColor(9211791);

				gx.drawLine(x1, y1 + 2, x1, y2 - 2);
				gx.drawLine(x1 + 2, y1, x2 - 3, y1);
				gx.drawLine(x2 - 2, y1 + 1, x2 - 2, y1 + 1);
				gx.drawLine(x2 - 1, y1 + 2, x2 - 1, y1 + 2);
				gx.drawLine(x1 + 1, y1 + 1, x1 + 1, y1 + 1);
				break;
			}

			case 4:
			{
				int defaultColor = 16777215;
				int colorHighlight = (state > 0) ? 0 : 16777215;

				int resolvedAccent = defaultColor;

				if (state > 0)
				{
					resolvedAccent = accent;

					if (accent == -16777216)
						resolvedAccent = colorHighlight;
				}
				else
				{
					resolvedAccent = primary;

					if (primary == -16777216)
						resolvedAccent = defaultColor;
				}

				if (!flipped)
					resolvedAccent = (resolvedAccent == accent ? primary : accent);

				gx.setColor(resolvedAccent);

				gx.drawLine(x2, y2 - 2, x2, y2 - 2);
				gx.drawLine(x2 - 1, y2 - 1, x2 - 1, y2 - 1);
				gx.drawLine(x2 - 2, y2, x2 - 2, y2);
				gx.drawLine(x1, y2 - 2, x1, y2 - 2);
				gx.drawLine(x1 + 1, y2 - 1, x1 + 1, y2 - 1);
				gx.drawLine(x1 + 2, y2, x1 + 2, y2);

				gx.drawLine(x2, y1 + 2, x2, y1 + 2);
				gx.drawLine(x2 - 1, y1 + 1, x2 - 1, y1 + 1);
				gx.drawLine(x2 - 2, y1, x2 - 2, y1);
				gx.drawLine(x1, y1 + 2, x1, y1 + 2);
				gx.drawLine(x1 + 1, y1 + 1, x1 + 1, y1 + 1);
				gx.drawLine(x1 + 2, y1, x1 + 2, y1);

				gx.drawLine(x1 + 3, y2 + 1, x2 - 3, y2 + 1);
				gx.drawLine(x2, y2 - 1, x2, y2 - 1);
				gx.drawLine(x2 - 1, y2, x2 - 1, y2);
				gx.drawLine(x2 - 2, y2 + 1, x2 - 2, y2 + 1);
				gx.drawLine(x1, y2 - 1, x1, y2 - 1);
				gx.drawLine(x1 + 1, y2, x1 + 1, y2);
				gx.drawLine(x1 + 2, y2 + 1, x1 + 2, y2 + 1);
				break;
			}
		}
	}

	public static final void drawArrow(Graphics gx, int startX, int startY, int thickness, int direction)
	{
		int advance = ((direction & 1) == 0) ? 1 : -1;

		int y = 6;

		if (direction >= 3)
		{
			while (y >= 0)
			{
				gx.drawLine(startX, startY - y, startX, startY + y);
				y--;
				startX += advance;
			}
		}
		else
		{
			while (y >= 0)
			{
				gx.drawLine(startX - y, startY, startX + y, startY);
				y--;
				startY += advance;
			}
		}
	}

	public static final void drawArrowOutline(Graphics gx, int startX, int startY, int thickness, int direction)
	{
		int advance = ((direction & 1) == 0) ? 1 : -1;

		int y = 6;

		if (direction >= 3)
		{
			gx.drawLine(startX - advance, startY - 6 - 1, startX - advance, startY + 6 + 1);

			while (y >= 0)
			{
				gx.drawLine(startX, startY - y - 1, startX, startY - y - 1);
				gx.drawLine(startX, startY + y + 1, startX, startY + y + 1);
				y--;
				startX += advance;
			}
		}
		else
		{
			gx.drawLine(startX - 6 - 1, startY - advance, startX + 6 + 1, startY - advance);

			while (y >= 0)
			{
				gx.drawLine(startX - y - 1, startY, startX - y - 1, startY);
				gx.drawLine(startX + y + 1, startY, startX + y + 1, startY);
				y--;
				startY += advance;
			}
		}
	}

	public static final TextLayout wrapResource(int id, TextFont font, int maxLines, int flags)
	{
		char[] chars = Strings.getChars(id);

		TextLayout text = null;

		ByteUtil.wrapText(text = new TextLayout(chars, maxLines), font, separators, lineBreaks, maxLines, flags);

		return text;
	}

	public static final TextLayout wrapString(String content, TextFont font, int maxLines, int flags)
	{
		char[] chars = content.toCharArray();

		TextLayout text = null;

		ByteUtil.wrapText(text = new TextLayout(chars, maxLines), font, separators, lineBreaks, maxLines, flags);

		return text;
	}

	public static final int layoutText(TextLayout text, TextFont font, int maxLines, int flags)
	{
		if (maxLines <= 0)
			maxLines = 1;

		ByteUtil.wrapText(text, font, separators, lineBreaks, maxLines, flags);

		return text.charCount;
	}

	public static final char[] wrapResourceText(int id, TextFont font, int maxLines)
	{
		char[] chars = Strings.getChars(id);

		sharedText.setCharsCopy(chars, false);

		ByteUtil.wrapText(sharedText, font, separators, lineBreaks, 1, maxLines);

		return sharedText.getChars(true);
	}

	public static final char[] wrapStringText(String content, TextFont font, int maxLines)
	{
		sharedText.setText(content);

		ByteUtil.wrapText(sharedText, font, separators, lineBreaks, 1, maxLines);

		return sharedText.getChars(true);
	}

	public static final char[] loadText(int id)
	{
		char[] chars = Strings.getChars(id);

		if (chars != null && chars.length >= 2)
		{
			if (speakEnabled)
				ByteUtil.reverse(chars, 0, chars.length);
		}

		return chars;
	}

	/** Splits the text of a text box into at most maxLines lines of the width. */
	public static final void wrap(TextBox box, TextFont font, int maxLines, int width)
	{
		box.layout(font, maxLines, width);
	}

	/** A text as shown: the characters put into display order (see processText). */
	public static final char[] toDisplay(String text)
	{
		return processText(text.toCharArray());
	}

	public static final char[] toDisplay(char[] chars)
	{
		return processText(chars);
	}

	public static final char[] processText(char[] chars)
	{
		char[] result = chars;

		if (chars != null && chars.length >= 2)
		{
			if (speakEnabled)
				ByteUtil.reverse(chars, 0, chars.length);
		}

		return result;
	}

	public static char[] formatDistance(boolean metric, int value, byte unitMode, char separator, boolean showSign)
	{
		char[] result = null;

		if (metric)
		{
			boolean strictSign = showSign;
			char separatorChar = separator;
			byte units = unitMode;

			buffer.setLength(0);

			if (value < 0)
			{
				if (!strictSign)
					return shortPlaceholder;

				buffer.append('-');
				value = -value;
			}

			if (value >= 100000)
			{
				int valueKm = value / 1000;

				buffer.append(valueKm);
			}
			else if (value >= 990)
			{
				value += 50;

				int valueKm = value / 100;

				int nearestKm = valueKm / 10;

				buffer.append(nearestKm);
				buffer.append('.');
				buffer.append(valueKm - (nearestKm * 10));
			}
			else if (value >= 0)
			{
				value += 5;

				int nearestM = (value / 10) * 10;

				buffer.append(nearestM);
			}
			else
				buffer.append('0');

			if (units != (byte)0)
			{
				if (separatorChar != '\u0000')
					buffer.append(separatorChar);

				buffer.append(distanceUnit(value, units));
			}

			char[] output = new char[buffer.length()];

			buffer.getChars(0, output.length, output, 0);

			result = output;
		}
		else
		{
			boolean strictSign = showSign;
			char separatorChar = separator;
			byte units = unitMode;

			buffer.setLength(0);

			if (value < 0)
			{
				if (!strictSign)
					return shortPlaceholder;

				buffer.append('-');
				value = -value;
			}

			int yards = (int)(((long)value * 10000) / FEET_30_MM);

			if (yards >= MILE_YARDS_X100)
			{
				int valueMi = yards / MILE_YARDS;

				buffer.append(valueMi);
			}
			else if (yards >= HALF_MILE_YARDS)
			{
				int valueMi = (yards + (TENTH_MILE_YARDS >> 1)) / TENTH_MILE_YARDS;

				int nearestMi = valueMi / 10;

				buffer.append(nearestMi);
				buffer.append('.');
				buffer.append(valueMi - (nearestMi * 10));
			}
			else if (yards >= 0)
			{
				int nearestYd = ((yards + 5) / 10) * 10;

				buffer.append(nearestYd);
			}
			else
				buffer.append('0');

			if (units != (byte)0)
			{
				if (separatorChar != '\u0000')
					buffer.append(separatorChar);

				buffer.append(distanceUnitImperial(value, units));
			}

			char[] output = new char[buffer.length()];

			buffer.getChars(0, output.length, output, 0);

			result = output;
		}

		return result;
	}

	public static char[] formatDistanceUnit(boolean metric, int value, byte unitMode)
	{
		char[] result = null;

		if (metric)
			result = distanceUnit(value, unitMode);
		else
			result = distanceUnitImperial(value, unitMode);

		return result;
	}

	private static char[] distanceUnit(int value, byte size)
	{
		char[] result = null;

		if (size == (byte)1)
		{
			if (value < 1000)
				result = Strings.getChars(518);
			else
				result = Strings.getChars(520);
		}
		else
		{
			if (value < 1000)
				result = Strings.getChars(519);
			else
				result = Strings.getChars(521);
		}

		return result;
	}

	private static char[] distanceUnitImperial(int value, byte size)
	{
		char[] result = null;

		int yards = (int)(((long)value * 10000) / FEET_30_MM);

		if (size == (byte)1)
		{
			if (yards < HALF_MILE_YARDS)
				result = Strings.getChars(522);
			else
				result = Strings.getChars(524);
		}
		else
		{
			if (yards < HALF_MILE_YARDS)
				result = Strings.getChars(523);
			else
				result = Strings.getChars(525);
		}

		return result;
	}

	public static char[] formatSpeed(boolean metric, int value, char separator)
	{
		char[] result = null;
		char separatorChar;

		if (metric)
		{
			separatorChar = separator;

			if (value >= 0)
			{
				buffer.setLength(0);

				int scaled = (value * 36) / 10;

				buffer.append(scaled);
				buffer.append(separatorChar);
				buffer.append(Strings.get(529));

				char[] output = new char[buffer.length()];

				buffer.getChars(0, output.length, output, 0);

				result = output;
			}
			else
				result = shortPlaceholder;
		}
		else
		{
			separatorChar = separator;

			if (value < 0)
				return shortPlaceholder;

			buffer.setLength(0);

			int scaledMph = (value * 223) / 100;

			buffer.append(scaledMph);
			buffer.append(separatorChar);
			buffer.append(Strings.get(528));

			char[] output = new char[buffer.length()];

			buffer.getChars(0, output.length, output, 0);

			result = output;
		}

		return result;
	}

	/** A distance (accuracy of a GPS fix) in the default unit size, without sign. */
	public static char[] formatDistance(boolean metric, int value, char separator)
	{
		return formatDistance(metric, value, (byte) 1, separator, false);
	}

	/** A speed; the unit size and sign of the distance form do not apply to speeds. */
	public static char[] formatSpeed(boolean metric, int value, byte unitMode, char separator, boolean showSign)
	{
		return formatSpeed(metric, value, separator);
	}

	/** The decimal digits of a number. */
	public static char[] formatNumber(int value)
	{
		return Integer.toString(value).toCharArray();
	}

	public static char[] getCompassDirection(int heading)
	{
		char[] result = shortPlaceholder;

		if (heading > 338 || heading <= 23)
			result = Strings.getChars(506);

		if (heading > 23 && heading <= 68)
			result = Strings.getChars(507);

		if (heading > 68 && heading <= 113)
			result = Strings.getChars(508);

		if (heading > 113 && heading <= 158)
			result = Strings.getChars(509);

		if (heading > 158 && heading <= 203)
			result = Strings.getChars(510);

		if (heading > 203 && heading <= 248)
			result = Strings.getChars(511);

		if (heading > 248 && heading <= 293)
			result = Strings.getChars(512);

		if (heading > 293 && heading <= 338)
			result = Strings.getChars(513);

		return result;
	}

	public static char[] formatTime(long seconds, boolean includeDays, byte format)
	{
		char[] result = null;

		if (seconds >= 0L)
		{
			buffer.setLength(0);

			int hours = (int)(seconds / 3600L);

			// only the displayed hours wrap at a day; minutes and seconds use the full count
			int shownHours = includeDays ? hours % 24 : hours;

			if (shownHours < 10)
				buffer.append('0');

			buffer.append(shownHours);
			buffer.append(':');

			int minutes = (int)((seconds - (hours * 3600)) / 60L);

			if (minutes < 10)
				buffer.append('0');

			buffer.append(minutes);

			if (format == (byte)1)
			{
				buffer.append(':');

				int secs = (int)((seconds - (hours * 3600)) - (minutes * 60));

				if (secs < 10)
					buffer.append('0');

				buffer.append(secs);
			}

			if (format == (byte)2)
			{
				buffer.append(' ');
				buffer.append('h');
			}

			char[] output = new char[buffer.length()];

			buffer.getChars(0, output.length, output, 0);

			result = output;
		}
		else
			result = longPlaceholder;

		return result;
	}

	public static char[] formatHourMinute(int hour, int minute)
	{
		buffer.setLength(0);

		buffer.append(hour);
		buffer.append(':');

		if (minute < 10)
			buffer.append('0');

		buffer.append(minute);

		char[] output = new char[buffer.length()];

		buffer.getChars(0, output.length, output, 0);

		return output;
	}

	public static char[] formatCoordinate(int coord, byte direction)
	{
		int degrees = 0;
		int minutes = 0;
		int seconds = 0;

		buffer.setLength(0);

		int coordAbs = (coord < 0) ? -coord : coord;

		// coordinates are in millionths of a degree
		degrees = coordAbs / 1000000;

		int totalMin = (coordAbs - (degrees * 1000000)) * 60;

		minutes = totalMin / 1000000;

		int totalSec = (totalMin - (minutes * 1000000)) * 60;

		seconds = totalSec / 1000000;

		buffer.append(degrees);
		buffer.append(' ');

		if (minutes < 10)
			buffer.append('0');

		buffer.append(minutes);
		buffer.append('\'');

		if (seconds < 10)
			buffer.append('0');

		buffer.append(seconds);
		buffer.append('"');

		int stringID = -1;

		if (direction == (byte)0)
		{
			if (coord > 0)
				stringID = 514;
			else
				stringID = 515;
		}
		else if (direction == (byte)1)
		{
			if (coord > 0)
				stringID = 516;
			else
				stringID = 517;
		}

		char[] output = Strings.getFormatted(stringID, "<coord>", buffer.toString());

		return output;
	}

	public static String stripNonNumeric(String phoneNumber)
	{
		char[] chars = phoneNumber.toCharArray();

		StringBuffer buffer = new StringBuffer(chars.length);

		for (int index = 0; index < chars.length; index++)
		{
			char ch;

			if ((ch = chars[index]) >= '0' && ch <= '9' || ch == '+' || ch == '*')
				buffer.append(ch);
		}

		return buffer.toString();
	}
}

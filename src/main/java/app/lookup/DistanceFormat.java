/*
 * Turns integer distances and second counts into display strings using label entries from
 * StringTable, and passes text wrapping to StringCodec with fixed break characters. setUnitSystem
 * fills the shared static scale fields read by the non-metric branch of formatDistance, by
 * speedUnit and by convertUnits. It must run with a nonzero system before any of them, because
 * unitDivisor starts at zero and their divisions would throw ArithmeticException. Metric
 * formatting uses only its own constants.
 */
package app.lookup;

import app.ui.widget.FontBase;

/**
 * Formats distance and time values according to the active unit settings and wraps text.
 */
public final class DistanceFormat
{


	//
	// Properties and Global Variables
	//

	/**
	 * Characters at which text may be wrapped.
	 */
	private static char[] separators = new char[]
            {
                ',', ':', ';', '/', '\\'
            };
	/**
	 * Passed to StringCodec.wrapText alongside separators as the line-break characters.
	 */
	private static char[] newlines = new char[]{'\n', '\r'};
	private static int scaleSmall;
	private static int scaleMedium;
	private static int scaleLarge;
	private static int scaleHuge;
	private static int unitDivisor;
	private static byte unitSystem;
	/**
	 * Replaced by a fresh 100-character buffer at the start of each formatDistance branch, so
	 * nothing carries over between calls.
	 */
	private static StringBuffer buffer = new StringBuffer();



	public static final void setUnitSystem(byte system)
	{
		// Zero leaves the previous system and scales untouched; 3 selects the first table, and
		// every other value selects the second.
		if (system == 0) return;
		unitSystem = system;
		if (system == 3)
		{
			scaleSmall = 528;
			scaleMedium = 528;
			scaleLarge = 5280;
			scaleHuge = 528000;
			unitDivisor = 3048;
		}
		else
		{
			scaleSmall = 176;
			scaleMedium = 880;
			scaleLarge = 1760;
			scaleHuge = 176000;
			unitDivisor = 9144;
		}
	}

	/**
	 * Same as the five-argument form with breakWords set to true.
	 */
	public static final int wrapText(TextLayout textLayout,FontBase font,int viewportWidth,int limit)
	{
		return wrapText(textLayout,font,viewportWidth,limit,true);
	}



	/**
	 * Widths of zero or less are raised to 1 before wrapping; the result is the runCount that
	 * StringCodec.wrapText leaves in textLayout.
	 */
	public static final int wrapText(TextLayout textLayout,FontBase font,int viewportWidth,int limit,boolean breakWords)
	{
		if (viewportWidth <= 0)
		{
			viewportWidth = 1;
		}
		StringCodec.wrapText(textLayout,font,separators,newlines,viewportWidth,limit,breakWords);
		return textLayout.runCount;
	}

	public static String formatDistance(boolean metric,int distance,byte unit,char unitSeparator,boolean distanceAsDouble)
	{
		// Negative values are never signed; they are shown as "--".
		int signAllowed = 0;

		if(metric)
		{
			buffer = new StringBuffer(100);
			if(distance < 0)
			{
				if(signAllowed == 0)
					return "--";
				buffer.append('-');
				distance = -distance;
			}
			// Three bands: from 100000, whole thousands truncated (150000 gives "150"); from 990,
			// one decimal rounded (1234 plus 50 is 1284, tenths 12, giving "1.2"); otherwise
			// rounded to tens (437 plus 5 is 442, giving "440").
			if(distance >= 100000)
				buffer.append(distance/1000);
			else
				if(distance >= 990)
				{
					distance += 50;
					int tenths = distance/100;
					int whole = tenths/10;
					buffer.append(whole);
					buffer.append('.');
					buffer.append(tenths-(whole*10));
				}
				else
					if(distance >= 0)
					{
						distance += 5;
						buffer.append(distance/10*10);
					}
					else
						buffer.append('0');
			if(unit != 0)
			{
				if(unitSeparator != '\0')
					buffer.append(unitSeparator);
				// The label is chosen from the rounded-up value, so 990 becomes 1040, matches its
				// "1.0" text and takes the at-or-over-1000 entry.
				buffer.append(distanceUnit(distance,unit));
			}
			return buffer.toString();
		}
		else
		{
			buffer = new StringBuffer(100);
			if(distance < 0)
			{
				if(signAllowed == 0)
					return "--";
				buffer.append('-');
				distance = -distance;
			}
			int converted;
			// Scaled by 10000/unitDivisor in long arithmetic so large distances do not overflow
			// int, then banded against the scales from setUnitSystem. With a system other than 3,
			// 1000 gives 10000000/9144 = 1093.
			if((converted = (int)((((long)distance)*10000)/unitDivisor)) >= scaleHuge)
				buffer.append(converted/scaleLarge);
			else
				if(converted >= scaleMedium)
				{
					// Adds half of scaleSmall to round; continuing 1093, (1093+88)/176 = 6, so
					// whole is 0 and the text is "0.6".
					int tenths = (converted+(scaleSmall >> 1))/scaleSmall;
					int whole = tenths/10;
					buffer.append(whole);
					buffer.append('.');
					buffer.append(tenths-(whole*10));
				}
				else
					if(converted >= 0)
					{
						// Below scaleMedium the value is rounded to tens, e.g. 500 converts to 546
						// and prints "550".
						buffer.append((converted+5)/10*10);
					}
					else
						buffer.append('0');
			if(unit != 0)
			{
				if(unitSeparator != '\0')
					buffer.append(unitSeparator);
				// speedUnit receives the unconverted distance and applies the same conversion
				// itself before choosing a label.
				buffer.append(speedUnit(distance,unit));
			}
			return buffer.toString();
		}
	}

	public static String formatDistanceUnit(boolean metric,int distance,byte unit)
	{
		// Requests the first label pair, unit 1, for either system.
		return(metric ? distanceUnit(distance,(byte)1):speedUnit(distance,(byte)1));
	}


	public static String formatTime(long seconds,boolean wrapDay,byte style)
	{
		// Negative counts print "--:--".
		if(seconds < 0L)
			return "--:--";
		StringBuffer out = new StringBuffer();
		int hours = (int)(seconds/3600L);
		// wrapDay folds hours into 0 to 23; minutes and seconds come from the full hour count, so
		// wrapping does not change them.
		int shownHours = (wrapDay ? (hours%24):(hours));
		int pm = 0;
		int hours12;
		// Style 3 is a 12-hour form: hours12 is below shownHours only from 12 up, so 14 becomes 2
		// and 12 stays 12, both with the entry 243 suffix; lower hours keep their value and get
		// entry 242. This style has no leading zero.
		if(style == 3 && (hours12 = (shownHours%12)) < shownHours)
		{
			pm = 1;
			if(hours12 == 0)
				shownHours = 12;
			else
				shownHours = hours12;
		}
		if(shownHours < 10 && style != 3)
			out.append('0');
		out.append(shownHours);
		out.append(':');
		int minutes;
		// E.g. 50400 seconds is 14 hours, and the minutes are (50400-50400)/60 = 0, padded to
		// "00".
		if((minutes = ((int)((seconds-(hours*3600))/60L))) < 10)
			out.append('0');
		out.append(minutes);
		// Style 1 appends zero-padded seconds; style 2 appends entry 244; other styles return
		// hours and minutes only.
		if(style == 1)
		{
			out.append(':');
			int secs;
			if((secs = ((int)((seconds-(hours*3600))-(minutes*60)))) < 10)
				out.append('0');
			out.append(secs);
		}
		else
			if(style == 2)
				return out.toString()+" "+StringTable.get(244);
			else
				if(style == 3)
					if(pm != 0)
						return out.toString()+" "+StringTable.get(243);
					else
						return out.toString()+" "+StringTable.get(242);
		return out.toString();
	}


	// Unit label for metric distances; unit 1 selects the first pair of entries.
	private static String distanceUnit(int value, byte unit)
	{
		String name;
		// Values under 1000 take the first entry of the pair chosen by unit, others the second.
		if (unit == 1)
		{
			if (value < 1000) name = StringTable.get(232);
			else name = StringTable.get(234);
		}
		else
		{
			if (value < 1000) name = StringTable.get(233);
			else name = StringTable.get(235);
		}
		return name;
	}

	public static int convertUnits(int meters)
	{
		// Scales meters by 10000/unitDivisor in long arithmetic, the same conversion that
		// formatDistance and speedUnit use.
		if (unitSystem == 3) return (int)(((long)meters * 10000) / unitDivisor);
		return (int)(((long)meters * 10000) / unitDivisor);
	}

	// Unit label for non-metric distances; unit 1 selects the first pair of entries.
	private static String speedUnit(int value, byte unit)
	{
		// The comparison uses the converted value. System 3 takes entries 240/241 below
		// scaleMedium, other systems take 236/237, and from scaleMedium up both share 238/239.
		if (unitSystem == 3)
		{
			value = (int)(((long)value * 10000) / unitDivisor);
			String name;
			if (unit == 1)
			{
				if (value < scaleMedium) name = StringTable.get(240);
				else name = StringTable.get(238);
			}
			else
			{
				if (value < scaleMedium) name = StringTable.get(241);
				else name = StringTable.get(239);
			}
			return name;
		}
		value = (int)(((long)value * 10000) / unitDivisor);
		String name;
		if (unit == 1)
		{
			if (value < scaleMedium) name = StringTable.get(236);
			else name = StringTable.get(238);
		}
		else
		{
			if (value < scaleMedium) name = StringTable.get(237);
			else name = StringTable.get(239);
		}
		return name;
	}


}
